/*
 * Shows a month calendar for one location, loads the whole visible six-week range in the
 * background, and lists the planned visits and visit reports of the selected day below the grid.
 * Arrow clicks, day clicks and activity results change the shared calendar field and the selection
 * fields, then start LoadCalendarDataForRange. Its onPostExecute calls refreshDaysForCurrentMonth,
 * which fills the adapter and draws the day's lists. Clicking a planned visit or the add button
 * opens EditScheduleItemActivity for a result, and onActivityResult passes the returned schedule
 * ids to the CalendarManager before reloading. The day to select must be in dayClickedInGridView
 * before a load starts, because it is read only when the load finishes.
 */
package com.brabetix.android.ui.visit_plans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;
import com.brabetix.android.R;
import com.brabetix.android.adapter.CalendarAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.ui.util.GridViewScrollable;
import com.brabetix.android.ui.util.TitleHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The day grid is indexed from 0 over 42 cells. Cells before getPreviousMonthBlankDays() belong to
 * the previous month, and day N of the shown month sits at index N + blankDays - 1. Cells from
 * blankDays + lastDayOfMonth onward belong to the next month.
 */
public class ClientCalendarFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to tell the edit flow from the new-plan flow.
     */
    private static final int REQUEST_FOR_EDIT = 1;
    private static final int REQUEST_FOR_NEW_PLAN = 2;
    /**
     * Static, and overwritten in every onCreateView from the default locale. It uses the Calendar
     * constants, from 1 = Sunday to 7 = Saturday.
     */
    private static int FIRST_DAY_OF_WEEK;
    /**
     * Captured once when the fragment is created. It is used only to give today's cell its red
     * text again when another cell is selected.
     */
    private final Calendar todayCalendar = Calendar.getInstance();
    /**
     * The month shown in the grid. Every call to getPreviousMonthBlankDays resets its day to the
     * 1st.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final Locale locale = Locale.getDefault();
    /**
     * Grid index of the highlighted cell, or -1 before any cell is selected.
     */
    private int lastSelectedDayIndex = -1;
    /**
     * Holds a day of the month, not a grid index. It is -1 when a result carried no returnedDay
     * extra.
     */
    private int dayClickedInGridView = -1;
    private CalendarAdapter calendarAdapter;
    private String lokacijaId;
    /**
     * Set after each load and on each day click. It stays null until the first load finishes, and
     * until then newPlanListener shows a toast instead of opening the editor.
     */
    private Date selectedDate;
    private boolean repsCanEdit;
    /**
     * These four flags are read from ConfigHelper in onCreateView. They decide which counters
     * setMiniIconsForVisit may show.
     */
    private boolean formsAvailable;
    private boolean productsAvailable;
    private boolean priceScanAvailable;
    private boolean photosAvailable;

    private GridViewScrollable calendarGrid;
    private ViewSwitcher calendarSwitcher;
    private TextView currentMonth;
    private CalendarManager ca;
    /**
     * One CalendarDay per grid cell, in grid order, from the last finished load.
     * drawLayoutBelowCalendar reads it by grid position.
     */
    private ArrayList<CalendarDay> calendarDaysForCurrentMonth;
    private ProgressBar pbCalendarDays;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The arguments bundle must exist. If the key is missing, the location id is null.
        lokacijaId = getArguments().getString("LokacijaId", null);
        ca = new CalendarManager(lokacijaId);

        repsCanEdit = ConfigHelper.isRepsCanEdit();
        FIRST_DAY_OF_WEEK = Calendar.getInstance().getFirstDayOfWeek();

        RelativeLayout calendarLayout = (RelativeLayout) inflater.inflate(R.layout.calendar, container, false);

        GridView calendarDayGrid = (GridView) calendarLayout.findViewById(R.id.calendar_days_grid);
        calendarGrid = (GridViewScrollable) calendarLayout.findViewById(R.id.calendar_grid);
        calendarSwitcher = (ViewSwitcher) calendarLayout.findViewById(R.id.calendar_switcher);
        currentMonth = (TextView) calendarLayout.findViewById(R.id.current_month);
        ImageView prevMonth = (ImageView) calendarLayout.findViewById(R.id.previous_month);
        ImageView nextMonth = (ImageView) calendarLayout.findViewById(R.id.next_month);
        pbCalendarDays = (ProgressBar) calendarLayout.findViewById(R.id.pbCalendarDays);

        // Both section labels stay hidden until drawLayoutBelowCalendar finds entries for the
        // selected day.
        calendarLayout.findViewById(R.id.plannedVisitsLable).setVisibility(View.GONE);
        calendarLayout.findViewById(R.id.visitsLabel).setVisibility(View.GONE);

        // The adapter starts with today at midnight as its selected date. Later selections reach
        // it through setNewCalendarValues.
        calendarAdapter = new CalendarAdapter(this.getActivity(), calendar, new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTime());

        nextMonth.setOnClickListener(new NextMonthClickListener());

        prevMonth.setOnClickListener(new PreviousMonthClickListener());

        calendarGrid.setOnItemClickListener(new DayItemClickListener());

        // DateFormatSymbols.getWeekdays() is indexed by the Calendar constants 1 to 7, and its
        // slot 0 is unused. The loop therefore stores the upper-case first letters Sunday-first in
        // slots 0 to 6.
        String[] daysInitialsArray = new String[7];
        String[] weekdays = new DateFormatSymbols(locale).getWeekdays();

        int k = 0;

        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            daysInitialsArray[k] = String.valueOf(weekdays[i].toUpperCase(locale).charAt(0));
            k++;
        }

        int j = 0;

        // For example, with FIRST_DAY_OF_WEEK = Monday (2), i = 0 to 5 take the initials at
        // indices 1 to 6 (Monday to Saturday). At i = 6, 2 + 6 > 7, so the wrapped branch adds
        // index 0 (Sunday) last.
        if (FIRST_DAY_OF_WEEK != Calendar.SUNDAY) {

            // rotate the day initials so the grid starts on the locale's first day of week
            String[] daysInitialsArrayFirstDayOfWeek = new String[7];

            for (int i = 0; i < 7; i++) {
                if ((FIRST_DAY_OF_WEEK + i) > 7) {
                    daysInitialsArrayFirstDayOfWeek[i] = daysInitialsArray[j];
                    j++;
                } else {

                    daysInitialsArrayFirstDayOfWeek[i] = daysInitialsArray[FIRST_DAY_OF_WEEK + i - 1];

                }
            }

            calendarDayGrid.setAdapter(new ArrayAdapter<>(this.getActivity(), R.layout.calendar_day_item, daysInitialsArrayFirstDayOfWeek));

        } else {
            calendarDayGrid.setAdapter(new ArrayAdapter<>(this.getActivity(), R.layout.calendar_day_item, daysInitialsArray));
        }

        calendarGrid.setAdapter(calendarAdapter);
        // The grid is set to expanded, which GridViewScrollable uses to lay out its cells.
        calendarGrid.setExpanded(true);

        // Today is selected first. For example, the 15th with 3 blank cells gives grid index 15 +
        // 3 - 1 = 17.
        dayClickedInGridView = calendar.get(Calendar.DAY_OF_MONTH);
        lastSelectedDayIndex = dayClickedInGridView + getPreviousMonthBlankDays() - 1;

        // The first load covers the first and last visible cells of the current month.
        new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});

        fab = (FloatingActionButton) calendarLayout.findViewById(R.id.btnAddNewPlan);

        if (getActivity() != null) {
            fab.setShowAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom));
            fab.setHideAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom));
        }

        // The add button is shown only when reps may edit. onPostExecute shows it again after each
        // load under the same condition.
        if (repsCanEdit) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(newPlanListener);

        } else {
            fab.setVisibility(View.GONE);
        }


        // These flags are read after the load has started. That order holds because onPostExecute,
        // which leads to setMiniIconsForVisit, runs on the main thread only after onCreateView has
        // returned.
        formsAvailable = ConfigHelper.isFormsAvailable();
        productsAvailable = ConfigHelper.isProductsAvailable();
        priceScanAvailable = ConfigHelper.isPricescanAvailable();
        photosAvailable = ConfigHelper.isPhotoAvailable();

        return calendarLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FOR_EDIT) { //request code for editing

            if (resultCode == Activity.RESULT_OK) {

                int editEventMode = data.getIntExtra("editEventMode", 0); //0 = no mode supplied
                int deleteEventMode = data.getIntExtra("deleteEventMode", 0); //0 = no mode supplied

                // Delete modes 1, 2 and 3 are handled the same way. Each one returns early, which
                // skips the edit-mode checks and the lastSelectedDayIndex update at the end of the
                // method.
                if (deleteEventMode == 1) {
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);
                    String originalScheduleId;
                    originalScheduleId = data.getExtras().getString("originalScheduleId");

                    ca.updateScheduleEntry(originalScheduleId);
                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});

                    return;
                } else if (deleteEventMode == 2) {

                    String originalScheduleId;
                    originalScheduleId = data.getExtras().getString("originalScheduleId");
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    ca.updateScheduleEntry(originalScheduleId);
                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});

                    return;
                } else if (deleteEventMode == 3) {

                    String originalScheduleId;
                    originalScheduleId = data.getExtras().getString("originalScheduleId");
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    ca.updateScheduleEntry(originalScheduleId);
                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});

                    return;
                }

                // Edit modes 1 and 3 pass both the original and the new schedule id to the
                // manager. Mode 2 passes only the original id.
                if (editEventMode == 1) {

                    String originalScheduleId;
                    String newScheduleId;

                    originalScheduleId = data.getExtras().getString("originalScheduleId");
                    newScheduleId = data.getExtras().getString("newScheduleId");
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    ca.updateScheduleEntry(originalScheduleId);
                    ca.considerNewScheduleEntry(newScheduleId);

                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});

                } else if (editEventMode == 2) {

                    String originalScheduleId;

                    originalScheduleId = data.getExtras().getString("originalScheduleId");
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    ca.updateScheduleEntry(originalScheduleId);

                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
                } else if (editEventMode == 3) {

                    String originalScheduleId;
                    String newScheduleId;

                    originalScheduleId = data.getExtras().getString("originalScheduleId");
                    newScheduleId = data.getExtras().getString("newScheduleId");
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    ca.updateScheduleEntry(originalScheduleId);
                    ca.considerNewScheduleEntry(newScheduleId);

                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
                } else {

                    // Any other edit mode, including 0 when no mode was supplied, is treated like
                    // mode 2: only the original id is passed on, and then the month reloads.
                    dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                    String originalScheduleId;

                    originalScheduleId = data.getExtras().getString("originalScheduleId");

                    ca.updateScheduleEntry(originalScheduleId);

                    new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
                }

            }

            // A cancelled edit reloads nothing. It only remembers which day the editor returned.
            if (resultCode == Activity.RESULT_CANCELED) {
                dayClickedInGridView = data.getIntExtra("returnedDay", -1);
            }

        } else if (requestCode == REQUEST_FOR_NEW_PLAN) { //request code for adding NEW plan

            // The new plan's id goes to considerNewScheduleEntry before the reload, so the fetched
            // range can include it.
            if (resultCode == Activity.RESULT_OK) {

                String newScheduleId = data.getExtras().getString("newScheduleId");

                ca.considerNewScheduleEntry(newScheduleId);

                //refresh calendar for selected day...

                dayClickedInGridView = data.getIntExtra("returnedDay", -1);

                new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                dayClickedInGridView = data.getIntExtra("returnedDay", -1);
            }
        }

        // The highlighted grid index is recomputed from the returned day. For example, day 10 with
        // 2 blank cells gives index 11.
        lastSelectedDayIndex = dayClickedInGridView + getPreviousMonthBlankDays() - 1;
    }

    // day below calendar draw
    private void drawLayoutBelowCalendar(int position, Date d) {

        // Rebuilds the two lists under the grid for one grid cell: planned entries, then visit
        // reports. It also shows the empty view when the cell has neither. The work is skipped if
        // the fragment has no view.
        View v = getView();

        // The position must be a valid index into calendarDaysForCurrentMonth. A null list means
        // the cell has no entries of that kind.
        ArrayList<ScheduleEntry> seList = calendarDaysForCurrentMonth.get(position).getScheduleEntries();
        ArrayList<DnevnoIzvjesce> diList = calendarDaysForCurrentMonth.get(position).getVisits();


        if (v != null) {

            LinearLayout plannedVisitButtonsLayout = (LinearLayout) v.findViewById(R.id.plannedVisitButtonsLayout);
            LinearLayout visitsButtonsLayout = (LinearLayout) v.findViewById(R.id.visitsButtonsLayout);
            // Rows from the previously selected day are removed before new ones are added.
            plannedVisitButtonsLayout.removeAllViews();
            visitsButtonsLayout.removeAllViews();

            if (seList == null) {

                plannedVisitButtonsLayout.setVisibility(View.GONE);
                v.findViewById(R.id.plannedVisitsLable).setVisibility(View.GONE);

            } else {

                // Entries are sorted in place, so the CalendarDay's own list is reordered as well.
                Collections.sort(seList, new WeeklyClientsCalendarFragment.ScheduleEntryComparator());

                plannedVisitButtonsLayout.setVisibility(View.VISIBLE);
                v.findViewById(R.id.plannedVisitsLable).setVisibility(View.VISIBLE);

                Calendar cal = Calendar.getInstance(); // get current date

                final Date currentDay = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTime();              // today at 00:00

                // A date before today's midnight takes the "missed" label. For example, yesterday
                // gets the missed title, while today or a later day gets the normal planned title.
                if (currentDay.compareTo(d) > 0) {

                    TitleHelper.setTitleText(v.findViewById(R.id.plannedVisitsLable), getString(R.string.calendar_planned_visits_label_missed), getResources().getColor(R.color.turqouise));

                } else {

                    TitleHelper.setTitleText(v.findViewById(R.id.plannedVisitsLable), getString(R.string.calendar_planned_visits_label), getResources().getColor(R.color.turqouise));
                }


                for (ScheduleEntry se : seList) {

                    final RelativeLayout plannedVisitFrame = (RelativeLayout) getActivity().getLayoutInflater()
                            .inflate(R.layout.template_planned_visit_turqouise, plannedVisitButtonsLayout, false);

                    // editClickListener finds which entry was clicked through the schedule id
                    // stored as the tag below.
                    plannedVisitFrame.setOnClickListener(editClickListener);

                    // schedule ID stored as tag
                    TextView tvScheduleId = (TextView) plannedVisitFrame.findViewById(R.id.tvScheduleId);
                    tvScheduleId.setTag(se.id);

                    // planned visit time
                    final TextView tvTimeOfSchedule = (TextView) plannedVisitFrame.findViewById(R.id.tvTimeOfSchedule);
                    // All-day entries show a fixed "any time" text instead of a clock time.
                    if (se.isAllDay()) {
                        tvTimeOfSchedule.setText(getString(R.string.clients_calendar_any_time));
                    } else {
                        tvTimeOfSchedule.setText(DateTimeUtil.getSystemTimeFromDate(se.getTime()));
                    }

                    // planned visit note or schedule item
                    TextView tvScheduleItemNote = (TextView) plannedVisitFrame.findViewById(R.id.tvScheduleItem);
                    // An empty or null note leaves whatever text the row layout already holds.
                    if (!StringUtil.isNullOrEmpty(se.getNote())) {
                        tvScheduleItemNote.setText(se.getNote());
                    }

                    //planned visit recurring info
                    TextView tvScheduleRecurringType = (TextView) plannedVisitFrame.findViewById(R.id.tvScheduleRecurringType);

                    // Only the none and week periods set this text. Any other period leaves the
                    // layout's own text.
                    if (se.getRecurringPeriod() == ScheduleEntry.RecurringPeriod.none) {

                        tvScheduleRecurringType.setText(getResources().getString(R.string.recurring_one_time));

                    }

                    if (se.getRecurringPeriod() == ScheduleEntry.RecurringPeriod.week) {

                        // The interval picks the plural form and also fills the placeholder. For
                        // example, an interval of 2 yields the form for 2 with 2 inserted.
                        tvScheduleRecurringType.setText(getResources().getQuantityString(R.plurals.recurring_type, se.getRecurringInterval(), se.getRecurringInterval()));
                    }

                    plannedVisitButtonsLayout.addView(plannedVisitFrame);
                }

            }

            // The visit-report section follows the same null rule as the planned section.
            if (diList == null) {

                visitsButtonsLayout.setVisibility(View.GONE);
                v.findViewById(R.id.visitsLabel).setVisibility(View.GONE);

            } else {

                Collections.sort(diList, new WeeklyClientsCalendarFragment.DnevnoIzvjesceComparator());

                visitsButtonsLayout.setVisibility(View.VISIBLE);
                v.findViewById(R.id.visitsLabel).setVisibility(View.VISIBLE);

                TitleHelper.setTitleText(v.findViewById(R.id.visitsLabel), getString(R.string.calendar_visits_label), getResources().getColor(R.color.turqouise));

                for (DnevnoIzvjesce di : diList) {

                    final RelativeLayout visitHistoryFrame = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                            R.layout.template_visit_history_turqouise, visitsButtonsLayout, false);

                    TextView tvDnevnoIzvjesceId = (TextView) visitHistoryFrame
                            .findViewById(R.id.tvDnevnoIzvjesceId);
                    // The whole report object is stored as the tag, so visitClickListener can read
                    // its date and putnik fields without a lookup.
                    tvDnevnoIzvjesceId.setTag(di);

                    visitHistoryFrame.setOnClickListener(visitClickListener);

                    setMiniIconsForVisit(visitHistoryFrame, di);

                    visitsButtonsLayout.addView(visitHistoryFrame);
                }

            }

            TextView tvEmptyView = (TextView) v.findViewById(R.id.tvEmptyView);
            // The empty view appears only when both lists are null. A non-null empty list counts
            // as content.
            if (diList == null && seList == null) {
                tvEmptyView.setVisibility(View.VISIBLE);
            } else {
                tvEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills one visit-report row with a date line and a count badge for each activity kind. Each
     * badge is given turquoise text and its icon through setTextColorAndDrawable.
     */
    private void setMiniIconsForVisit(final View visitHistoryFrame, DnevnoIzvjesce di) {

        final TextView date = (TextView) visitHistoryFrame.findViewById(R.id.textDate);
        final TextView document = (TextView) visitHistoryFrame.findViewById(R.id.textDocument);
        final TextView poll = (TextView) visitHistoryFrame.findViewById(R.id.textPoll);
        final TextView pricescan = (TextView) visitHistoryFrame.findViewById(R.id.textPricescan);
        final TextView photo = (TextView) visitHistoryFrame.findViewById(R.id.textPhoto);
        final TextView visit = (TextView) visitHistoryFrame.findViewById(R.id.textVisit);
        final TextView message = (TextView) visitHistoryFrame.findViewById(R.id.textMessage);

        // The date line is set only when datum is positive. The time comes from prvoVrijeme.
        if (di.datum > 0) {

            String text = StringHelper.formatDate(DateTimeUtil.getDate(di.datum), getActivity()) + ", " + StringHelper.formatTime(di.prvoVrijeme, getActivity());

            // The putnik name is appended only when the report has a putnikId that differs,
            // ignoring case, from the id Application returns for the current user.
            if (!StringUtil.isNullOrEmpty(di.putnikId) && !(di.putnikId.equalsIgnoreCase(Application.getPutnikId(Application.getDbHandler())))) {
                text = text + ", " + di.putnikNaziv;
            }

            date.setText(text);
        }

        // Forms, price scans, photos and documents each show a badge only when their count is
        // above zero and their feature flag is on. Otherwise the badge is hidden.
        if ((di.anketa > 0) && formsAvailable) {
            poll.setVisibility(View.VISIBLE);
            poll.setText(String.valueOf(di.anketa));
            setTextColorAndDrawable(poll, R.drawable.forms_green);
        } else {
            poll.setVisibility(View.GONE);
        }

        if ((di.priceScan > 0) && priceScanAvailable) {
            pricescan.setVisibility(View.VISIBLE);
            pricescan.setText(String.valueOf(di.priceScan));
            setTextColorAndDrawable(pricescan, R.drawable.price_scans_green);
        } else {
            if (PriceScanFunctions.getPriceScanArrayList("").size() > 0) {
                pricescan.setVisibility(View.GONE);
            } else {
                pricescan.setVisibility(View.GONE);
            }
        }

        if ((di.fotografija > 0) && photosAvailable) {
            photo.setVisibility(View.VISIBLE);
            photo.setText(String.valueOf(di.fotografija));
            setTextColorAndDrawable(photo, R.drawable.photos_green);
        } else {
            photo.setVisibility(View.GONE);
        }

        if ((di.dokumenata > 0) && productsAvailable) {
            document.setVisibility(View.VISIBLE);
            document.setText(String.valueOf(di.dokumenata));
            setTextColorAndDrawable(document, R.drawable.orders_green);
        } else {
            if (ConfigHelper.getVrstaTransakcija().size() > 0) {
                document.setVisibility(View.GONE);
            } else {
                document.setVisibility(View.GONE);
            }
        }

        // Visits and messages are not tied to any feature flag. They show whenever their count is
        // above zero.
        if (di.posjeta > 0) {
            visit.setVisibility(View.VISIBLE);
            visit.setText(String.valueOf(di.posjeta));
            setTextColorAndDrawable(visit, R.drawable.client_visit_green);
        } else {
            visit.setVisibility(View.GONE);
        }

        if (di.poruka > 0) {
            message.setVisibility(View.VISIBLE);
            message.setText(String.valueOf(di.poruka));
            setTextColorAndDrawable(message, R.drawable.client_notes_green);
        } else {
            message.setVisibility(View.GONE);
        }

    }

    private void setSelected(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * Only the rows are removed here. Label visibility is left alone until drawLayoutBelowCalendar
     * runs again.
     */
    private void clearLayoutsBelowCalendar() {

        View v = getView();

        if (v != null) {

            LinearLayout plannedVisitButtonsLayout = (LinearLayout) v
                    .findViewById(R.id.plannedVisitButtonsLayout);
            LinearLayout visitsButtonsLayout = (LinearLayout) v
                    .findViewById(R.id.visitsButtonsLayout);

            plannedVisitButtonsLayout.removeAllViews();
            visitsButtonsLayout.removeAllViews();
        }

    }

    private Date getSelected() {
        return selectedDate;
    }

    /**
     * Returns the date of grid cell 0 at midnight: the 1st of the shown month moved back by the
     * blank-cell count. For example, 2 blank cells put it 2 days before the 1st.
     */
    private Calendar getFirstDayDateObjectOfCurrentMonth() {

        int previousMonthLastDays = getPreviousMonthBlankDays();

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, getCurrentYear());
        cal.set(Calendar.MONTH, getCurrentMonth());
        // HOUR 0 together with AM gives midnight on a 12-hour field.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (previousMonthLastDays > 0) {
            cal.add(Calendar.DATE, -previousMonthLastDays);

        }
        return cal;

    }

    /**
     * Returns the date of the last grid cell (index 41) at midnight. For example, a 30-day month
     * with 2 blank cells fills 32 cells, so the date moves 42 - 32 = 10 days past the 30th.
     */
    private Calendar getLastDayDateObjectOfCurrentMonth() {

        int previousMonthLastDays = getPreviousMonthBlankDays();

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); //Set to last day of the month
        cal.set(Calendar.YEAR, getCurrentYear());
        cal.set(Calendar.MONTH, getCurrentMonth());
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if ((calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + previousMonthLastDays) < 42) {           //Extend to fill the 42-cell grid

            cal.add(Calendar.DATE, 42 - (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + previousMonthLastDays));
        }

        return cal;

    }

    /**
     * Moves the shown month forward by one and keeps the selected day's number. If that day does
     * not exist in the new month, refreshDaysForCurrentMonth later selects the month's last day.
     */
    private void onNextMonth() {

        calendarSwitcher.showNext();

        // The calendar's day is already the 1st, because getPreviousMonthBlankDays resets it.
        // Adding a month therefore cannot spill into the month after, as a lenient 31st plus one
        // month would.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {

            calendar.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        } else {

            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        }

        // This reads getSelected(), so a date must already be selected. A click on a trailing cell
        // has just set that date to the clicked number, so that number becomes the day in the new
        // month.
        Calendar c = Calendar.getInstance();
        c.setTime(getSelected());
        dayClickedInGridView = c.get(Calendar.DAY_OF_MONTH);
        lastSelectedDayIndex = dayClickedInGridView + getPreviousMonthBlankDays() - 1;

        new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
    }

    /**
     * Moves the shown month back by one. When a leading cell was clicked, the flag is true and
     * clickedDay becomes the selected day in the new month. Otherwise the current selection's day
     * number is kept.
     */
    private void onPreviousMonth(boolean getSelectedFromMonthThatFollows, int clickedDay) {

        calendarSwitcher.showPrevious();

        if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {

            calendar.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
        } else {

            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        }

        // The selection is rebuilt in the newly shown month. The click handler had set it in the
        // month being left.
        if (getSelectedFromMonthThatFollows) {
            setSelected(new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), clickedDay).getTime());
            Calendar c = Calendar.getInstance();
            c.setTime(getSelected());
            dayClickedInGridView = c.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(getSelected());
            dayClickedInGridView = c.get(Calendar.DAY_OF_MONTH);
        }

        lastSelectedDayIndex = dayClickedInGridView + getPreviousMonthBlankDays() - 1;
        new LoadCalendarDataForRange(ca).execute(new Calendar[]{getFirstDayDateObjectOfCurrentMonth(), getLastDayDateObjectOfCurrentMonth()});
    }

    /**
     * Sets calendar to the 1st as a side effect and returns that day's weekday, from 1 = Sunday to
     * 7 = Saturday.
     */
    private int getFirstDayOfCurrentMonth() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    private int getLastDayOfCurrentMonth() {
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private int getCurrentYear() {
        return calendar.get(Calendar.YEAR);
    }

    private int getCurrentMonth() {
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Called when a load finishes. It updates the header, hands the loaded days and grid offsets
     * to the adapter, selects the requested day of the month, and draws its lists.
     */
    @SuppressLint("SetTextI18n")
    private void refreshDaysForCurrentMonth(ArrayList<CalendarDay> calendarDays, int dayPositionInGridView) {

        // %tb gives the month's short name in the fragment's locale, followed by the year.
        currentMonth.setText(
                String.format(locale, "%tb", calendar)
                        + " "
                        + String.format("%d", getCurrentYear()));

        int lastDayOfMonth = getLastDayOfCurrentMonth();
        int offsetDaysFromPreviousMonth = getPreviousMonthBlankDays();
        // This is the first grid index that belongs to the next month.
        int offsetDaysFromNextMonth = offsetDaysFromPreviousMonth + lastDayOfMonth;
        Date selectedDate;
        calendarDaysForCurrentMonth = calendarDays;

        // A requested day past the month's end is clamped to the last day. For example, day 31 in
        // a 30-day month with 2 blank cells selects the 30th at grid index 2 + 30 - 1 = 31.
        if (dayPositionInGridView > lastDayOfMonth) {

            selectedDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)).getTime();
            calendarAdapter.setNewCalendarValues(calendarDays, offsetDaysFromPreviousMonth, offsetDaysFromNextMonth, selectedDate);
            drawLayoutBelowCalendar(offsetDaysFromPreviousMonth + lastDayOfMonth - 1, selectedDate);
            lastSelectedDayIndex = getPreviousMonthBlankDays() + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
            setSelected(selectedDate);
        } else {

            selectedDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayPositionInGridView).getTime();
            calendarAdapter.setNewCalendarValues(calendarDays, offsetDaysFromPreviousMonth, offsetDaysFromNextMonth, selectedDate);
            // The day number becomes a grid index by adding the blank cells and subtracting 1.
            drawLayoutBelowCalendar(dayPositionInGridView + offsetDaysFromPreviousMonth - 1, selectedDate);
            setSelected(selectedDate);
        }
    }

    /**
     * Counts the leading cells that come from the previous month. With weeks starting Monday (2),
     * a month that starts on Wednesday (4) gives 4 - 2 = 2, and one that starts on Sunday (1)
     * gives 7 - (2 - 1) = 6. The result is always between 0 and 6.
     */
    private int getPreviousMonthBlankDays() {
        int blankDays;

        int firstDayOfMonth = getFirstDayOfCurrentMonth();

        if (firstDayOfMonth == FIRST_DAY_OF_WEEK) {
            blankDays = 0;
        } else if (firstDayOfMonth < FIRST_DAY_OF_WEEK) {
            blankDays = Calendar.SATURDAY - (FIRST_DAY_OF_WEEK - firstDayOfMonth);
        } else {
            blankDays = firstDayOfMonth - FIRST_DAY_OF_WEEK;
        }

        return blankDays;
    }

    private void setTextColorAndDrawable(TextView tv, int dRes) {

        tv.setCompoundDrawablesWithIntrinsicBounds(dRes, 0, 0, 0);
        tv.setTextColor(getResources().getColor(R.color.turqouise));
    }

    /**
     * Opens the detail report through an implicit DETAIL_REPORT intent, using the report object
     * tagged on the clicked row. Any exception from startActivity, such as no activity handling
     * the action, is caught and ignored.
     */
    private final View.OnClickListener visitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            DnevnoIzvjesce di = (DnevnoIzvjesce) v.findViewById(R.id.tvDnevnoIzvjesceId).getTag();

            Intent i = new Intent("com.brabetix.android.DETAIL_REPORT");
            final Bundle b = new Bundle();
            b.putString("LokacijaId", lokacijaId);
            b.putInt("Datum", di.datum);
            b.putString("putnikId", di.putnikId);
            b.putString("putnikNaziv", di.putnikNaziv);
            b.putInt("ThemeId", R.style.Theme_Turqouise);
            i.putExtras(b);

            try {
                startActivity(i);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Opens EditScheduleItemActivity for the tagged schedule id and the selected date. The result
     * comes back to onActivityResult under REQUEST_FOR_EDIT, and launch errors go to the
     * application exception handler.
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String scheduleId = (String) v.findViewById(R.id.tvScheduleId).getTag();

            Intent i = new Intent(getActivity(), EditScheduleItemActivity.class);
            Bundle b = new Bundle();
            b.putString("scheduleId", scheduleId);
            b.putString("locationId", lokacijaId);
            b.putString("selectedDate", DateTimeUtil.getSystemDateFromDate(getSelected()));
            i.putExtras(b);

            try {
                startActivityForResult(i, REQUEST_FOR_EDIT);
            } catch (Exception e) {

                Application.getExceptionHandler().handle(e);
            }
        }
    };

    /**
     * Opens the editor in new-plan mode for the selected date. The result returns under
     * REQUEST_FOR_NEW_PLAN.
     */
    private final View.OnClickListener newPlanListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (getSelected() == null) {
                Toast.makeText(getActivity(), "Select a date!", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(getActivity(), EditScheduleItemActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("isNewPlan", true);
                b.putString("locationId", lokacijaId);
                b.putString("selectedDate", DateTimeUtil.getSystemDateFromDate(getSelected()));
                i.putExtras(b);

                try {
                    startActivityForResult(i, REQUEST_FOR_NEW_PLAN);

                } catch (Exception e) {

                    Application.getExceptionHandler().handle(e);
                }
            }
        }
    };

    /**
     * The previous-month arrow passes false, so the selected day number carries over and
     * clickedDay is ignored.
     */
    private final class PreviousMonthClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onPreviousMonth(false, 0);
        }
    }

    private final class NextMonthClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onNextMonth();
        }
    }

    /**
     * Finds which month a clicked cell belongs to and the day number it shows. A leading or
     * trailing cell switches the month. A cell in the current month is highlighted directly,
     * without a reload.
     */
    private final class DayItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView dayView = (TextView) view.findViewById(R.id.date);
            RelativeLayout rlScheduleItem = (RelativeLayout) view.findViewById(R.id.rl_schedule_item);

            String dayOfClickedView = dayView.getText().toString();
            // The selection is first set in the shown month using the cell's number.
            // onPreviousMonth corrects the month for leading cells, and onNextMonth keeps the
            // number for trailing cells.
            setSelected(new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Integer.valueOf(dayOfClickedView)).getTime());
            int blankDays = getPreviousMonthBlankDays();

            // With 2 blank cells, positions 0 and 1 are leading cells. A trailing cell showing 3
            // at position 33 satisfies 33 > 3 + 2 and moves forward a month. A current-month cell
            // never does, since its position is day + blankDays - 1.
            if (position < blankDays) {
                onPreviousMonth(true, Integer.valueOf(dayOfClickedView));
            } else if (position > (Integer.valueOf(dayOfClickedView) + blankDays)) {
                onNextMonth();
            } else if (!("").equals(dayOfClickedView)) {

                rlScheduleItem.setBackgroundColor(getResources().getColor(R.color.turqouise_light));
                dayView.setTextColor(getResources().getColor(R.color.turqouise));


                // The previous cell is found by its stored index among the grid's children and
                // reset to black text on a transparent background.
                if (lastSelectedDayIndex >= 0 && lastSelectedDayIndex != position) {

                    RelativeLayout tvPreviousDate = (RelativeLayout) calendarGrid.getChildAt(lastSelectedDayIndex).findViewById(R.id.rl_schedule_item);
                    TextView tvPreviousDayView = (TextView) calendarGrid.getChildAt(lastSelectedDayIndex).findViewById(R.id.date);
                    tvPreviousDayView.setTextColor(getResources().getColor(R.color.black));
                    tvPreviousDate.setBackgroundColor(getResources().getColor(R.color.white_transparent));

                    // If the previous cell is today's cell in today's month, its text goes back to
                    // red.
                    if ((todayCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) && (todayCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))) {

                        if ((todayCalendar.get(Calendar.DAY_OF_MONTH) + getPreviousMonthBlankDays() - 1) == lastSelectedDayIndex)
                            tvPreviousDayView.setTextColor(getResources().getColor(R.color.red));
                    }


                }
                // The clicked position becomes the highlighted index, so the next click can reset
                // it.
                lastSelectedDayIndex = position;
                drawLayoutBelowCalendar(position, new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Integer.valueOf(dayOfClickedView)).getTime());

            }
        }
    }

    /**
     * Loads one CalendarDay per grid cell for a first and last date, passed in that order as the
     * two Calendar arguments. It runs the query off the main thread and redraws on completion.
     */
    private class LoadCalendarDataForRange extends AsyncTask<Calendar, Void, ArrayList<CalendarDay>> {

        Calendar firstDayInCurrentCalView;
        Calendar lastDayInCurrentCalView;
        ArrayList<CalendarDay> calendarDaysList = new ArrayList<>();
        private final CalendarManager ca;

        public LoadCalendarDataForRange(CalendarManager ca) {
            this.ca = ca;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbCalendarDays.setVisibility(View.VISIBLE);
            // The grid and the lists are cleared before the query, so stale days are not shown
            // while loading.
            calendarAdapter.clearAdapterData();
            clearLayoutsBelowCalendar();

        }

        @Override
        protected ArrayList<CalendarDay> doInBackground(Calendar... cal) {

            firstDayInCurrentCalView = cal[0];
            lastDayInCurrentCalView = cal[1];

            // Both ends are converted with DateTimeUtil.getDate before being passed to the
            // manager.
            calendarDaysList = ca.getCalendarDays(DateTimeUtil.getDate(firstDayInCurrentCalView.getTime()), DateTimeUtil.getDate(lastDayInCurrentCalView.getTime()));

            return calendarDaysList;
        }

        @Override
        protected void onPostExecute(ArrayList<CalendarDay> result) {
            super.onPostExecute(result);

            // dayClickedInGridView is read now, at completion, not when the task was started.
            refreshDaysForCurrentMonth(result, dayClickedInGridView);
            pbCalendarDays.setVisibility(View.GONE);

            if (repsCanEdit) {
                fab.setVisibility(View.VISIBLE);
                fab.show(true);
            }


        }


    }

}
