/*
 * Shows one month of client visits as a horizontal strip of days, with cards below for the
 * selected day's planned visits, visits made according to plan and unplanned visits. Every load
 * (first display, month change, state restore, return from another screen, external refresh flag)
 * runs LoadCalendarDataForRange, which fetches per-day data off the UI thread and then stores it,
 * refreshes the strip and redraws the selected day. The fields calendar (displayed month) and
 * currentlySelectedDay are shared by all date helpers, and drawViewsBelowCalendar can only find a
 * day's data after a load has stored calendarDaysForCurrentMonth. The map menu action uses the
 * planned entries of the last drawn day.
 */
package com.brabetix.android.ui.visit_plans;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.brabetix.android.R;
import com.brabetix.android.adapter.ClientsCalendarAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.ui.client.ClientsFragment;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.util.TitleHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class WeeklyClientsCalendarFragment extends Fragment implements View.OnClickListener {
	private static final int MENU_ADD_SHOW_MAP = Menu.FIRST;
	private HorizontalListView calendarHorizontalListView;
	private ClientsCalendarAdapter calendarAdapter;
	private Calendar calendar;
	private TextView tvDaySelected;
	private int currentlySelectedDay;
	private ArrayList<ScheduleEntry> seList;
	private String prefixNote;
	private String prefixVisitNote;
	private ArrayList<CalendarDay> calendarDaysForCurrentMonth;
	private static final int REFRESH_REQUEST = 1;
	private FloatingActionButton fab;
	private Context ctx;
	private boolean firstStart;
	private int visibleDaysMax = 1;
	private int MENU_SHOW_MAP_CONDITION = 1;
	private CalendarManager cm;
	private Calendar currentMonthCalendar;
	
	/**
	 * Orders planned entries with timed ones first by time and all-day ones last; e.g. 14:00,
	 * all-day, 09:00 sorts to 09:00, 14:00, all-day, and two all-day entries compare equal.
	 */
	public static class ScheduleEntryComparator implements Comparator<ScheduleEntry> {
		@Override
		public int compare(ScheduleEntry o1, ScheduleEntry o2) {
			return o1.isAllDay() && o2.isAllDay() ? 0
					: o1.isAllDay() ? 1 : o2.isAllDay() ? -1 : o1.getTime().compareTo(o2.getTime());
		}
	}

	/**
	 * Orders visit reports by their first time, ascending.
	 */
	public static class DnevnoIzvjesceComparator implements Comparator<DnevnoIzvjesce> {
		@Override
		public int compare(DnevnoIzvjesce o1, DnevnoIzvjesce o2) {
			return o1.prvoVrijeme.compareTo(o2.prvoVrijeme);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.client_calendar, container, false);
		firstStart = true;
		ctx = getActivity();
		// HTML label prepended to a location comment and rendered with Html.fromHtml when a card
		// is drawn; the label text is upper-cased and shown bold in the teal color.
		prefixNote = "<font color=#00a59c><b>" + getString(R.string.clients_note).toUpperCase() + "</b></font> " ;
		prefixVisitNote = "<font color=#00a59c><b>" + getString(R.string.clients_calendar_visit_note).toUpperCase() + "</b></font> " ;
        ImageView ivPreviousMonth = (ImageView) v.findViewById(R.id.ivPreviousMonth);
		ImageView ivNextMonth = (ImageView) v.findViewById(R.id.ivNextMonth);
		fab = (FloatingActionButton) v.findViewById(R.id.fabNewSchedule);
		if (ConfigHelper.isRepsCanEdit()) {
			fab.setOnClickListener(this);
			fab.setVisibility(View.VISIBLE);
		} else {
			fab.setVisibility(View.GONE);
		}
		tvDaySelected = (TextView) v.findViewById(R.id.tvCurrentDaySelected);
		calendarHorizontalListView = (HorizontalListView) v.findViewById(R.id.horizontal_list_calendar);
		calendar = Calendar.getInstance();
        currentMonthCalendar = Calendar.getInstance();
		currentlySelectedDay = calendar.get(Calendar.DATE);
		calendarAdapter = new ClientsCalendarAdapter(getActivity(), calendar);
		calendarHorizontalListView.setAdapter(calendarAdapter);
		cm = new CalendarManager();
		// Starts the first load for the displayed month; the day cards are drawn only when the
		// task finishes, not here.
		new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(),getLastDayOfCurrentMonth());

		/**** ON CLICK LISTENERS ****/
		calendarHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TextView day = (TextView) view.findViewById(R.id.date);
				// The tapped item's date text is taken as the day of month; it serves both to
				// build the date and as the 1-based index into calendarDaysForCurrentMonth.
				currentlySelectedDay = Integer.valueOf(day.getText().toString());
				Date d = getDateFromCurrentDay(currentlySelectedDay);
				calendarAdapter.setSelected(new CalendarDay(d));
			    calendarAdapter.notifyDataSetChanged();
				drawViewsBelowCalendar(d);
			}
		});

		ivPreviousMonth.setOnClickListener(previousMonthClickListener);
		ivNextMonth.setOnClickListener(nextMonthClickListener);
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The flag is set by drawViewsBelowCalendar: 1 when the drawn day has planned entries, 0
		// otherwise; invalidateOptionsMenu there makes this method run again with the new value.
		if (MENU_SHOW_MAP_CONDITION == 1)
			menu.add(1, MENU_ADD_SHOW_MAP, Menu.FIRST, getString(R.string.calendar_visits_schedule_new)).setIcon(R.drawable.ic_icon_show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_ADD_SHOW_MAP:
			showMap();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if(ClientsFragment.REFRESH_SCHEDULE==1) {
                if(getView() != null) {
                    CalendarManager cm = new CalendarManager();
                    new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(),getLastDayOfCurrentMonth());
                    ClientsFragment.REFRESH_SCHEDULE = 0;
                } else {
                    CommonFunctions.sendSplunkException(new Exception("Came to WeeklyClientsCalendarFragment and tried updating. GetView() is null :/"));
                }
            }
        }
		// The add button's state is re-applied on every visibility change; here a disallowed
		// button is INVISIBLE, while onCreateView uses GONE.
		if (isVisibleToUser && getActivity() != null && getView() != null) {
			if (ConfigHelper.isRepsCanEdit()) {
				fab.setVisibility(View.VISIBLE);
				fab.setOnClickListener(this);
			} else {
				fab.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Fills the three card sections for the selected day from calendarDaysForCurrentMonth, which
	 * refreshDaysForCurrentMonth stores before this is called from the load task.
	 */
	private void drawViewsBelowCalendar(Date d) {
		View v = getView();
		seList = new ArrayList<ScheduleEntry>();
		ArrayList<DnevnoIzvjesce> visits = new ArrayList<DnevnoIzvjesce>();
		ArrayList<DnevnoIzvjesce> unplannedVisits = new ArrayList<DnevnoIzvjesce>();
		// Index currentlySelectedDay - 1 must fall inside the loaded list; e.g. day 31 with only
		// 30 loaded days leaves all three lists empty and every section hidden.
		if(calendarDaysForCurrentMonth.size()>currentlySelectedDay-1){
			seList = calendarDaysForCurrentMonth.get(currentlySelectedDay - 1).getScheduleEntries();
			visits = calendarDaysForCurrentMonth.get(currentlySelectedDay - 1).getVisits();
			unplannedVisits = calendarDaysForCurrentMonth.get(currentlySelectedDay - 1).getUnplannedVisits();
		}
		
		if (v != null) {
			tvDaySelected.setText(DateTimeUtil.getSystemFullDateFromDate(getDateFromCurrentDay(currentlySelectedDay)));
			LinearLayout plannedVisitsButtonsLayout = (LinearLayout) v.findViewById(R.id.plannedVisitsButtonsLayout);
			LinearLayout visitsButtonsLayout = (LinearLayout) v.findViewById(R.id.visitsClientButtonsLayout);
			LinearLayout unplannedVisitsButtonsLayout = (LinearLayout) v.findViewById(R.id.unplannedVisitsButtonsLayout);

			// Cards from the previously drawn day are removed before new ones are added.
			plannedVisitsButtonsLayout.removeAllViews();
			visitsButtonsLayout.removeAllViews();
			unplannedVisitsButtonsLayout.removeAllViews();

			/* CREATE BUTTONS if there are some for the day */
			if (seList != null && seList.size() != 0) {
				Collections.sort(seList, new ScheduleEntryComparator());
				plannedVisitsButtonsLayout.setVisibility(View.VISIBLE);
				v.findViewById(R.id.plannedClientVisitLabel).setVisibility(View.VISIBLE);
				Calendar cal = Calendar.getInstance();
				// Today at midnight; the selected date d carries the current time of day, so a
				// past day compares earlier (label "missed") while today and later days get the
				// normal label.
				Date currentDay = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTime();
				/*Change strings when the selected day is in the past*/
				if (currentDay.compareTo(d) > 0){
                    TitleHelper.setTitleText(v.findViewById(R.id.plannedClientVisitLabel),
                                             getString(R.string.calendar_planned_visits_label_missed),
                                             getResources().getColor(R.color.turqouise));
				}else{
                    TitleHelper.setTitleText(v.findViewById(R.id.plannedClientVisitLabel),
                                             getString(R.string.calendar_planned_visits_label),
                                             getResources().getColor(R.color.turqouise));
				}
				for (ScheduleEntry se : seList) {
					drawClientButtonInLayout(plannedVisitsButtonsLayout, se, null);
				}
				// Records whether the map action should be offered for this day.
				MENU_SHOW_MAP_CONDITION = 1;
			} else {
				plannedVisitsButtonsLayout.setVisibility(View.GONE);
				v.findViewById(R.id.plannedClientVisitLabel).setVisibility(View.GONE);
				MENU_SHOW_MAP_CONDITION = 0;
			} 

			if (visits != null && visits.size() != 0) {
				Collections.sort(visits, new DnevnoIzvjesceComparator());
				visitsButtonsLayout.setVisibility(View.VISIBLE);
				v.findViewById(R.id.visitsButtonsLayoutLabel).setVisibility(View.VISIBLE);
                TitleHelper.setTitleText(v.findViewById(R.id.visitsButtonsLayoutLabel),
                                         getString(R.string.clients_calendar_visited_acc_to_plan).toUpperCase(),
                                         getResources().getColor(R.color.turqouise));
				for (DnevnoIzvjesce di : visits) {
					drawClientButtonInLayout(visitsButtonsLayout, null, di);
				}
			} else {
				visitsButtonsLayout.setVisibility(View.GONE);
				v.findViewById(R.id.visitsButtonsLayoutLabel).setVisibility(View.GONE);
			} 

			if (unplannedVisits != null && unplannedVisits.size() != 0) {
				Collections.sort(unplannedVisits, new DnevnoIzvjesceComparator());
				unplannedVisitsButtonsLayout.setVisibility(View.VISIBLE);
				v.findViewById(R.id.unplannedVisitsButtonsLayoutLabel).setVisibility(View.VISIBLE);
                TitleHelper.setTitleText(v.findViewById(R.id.unplannedVisitsButtonsLayoutLabel),
                                         getString(R.string.clients_calendar_unplanned_visited),
                                         getResources().getColor(R.color.turqouise));
				for (DnevnoIzvjesce di : unplannedVisits) {
					drawClientButtonInLayout(unplannedVisitsButtonsLayout, null, di);
				}
			} else {
				unplannedVisitsButtonsLayout.setVisibility(View.GONE);
				v.findViewById(R.id.unplannedVisitsButtonsLayoutLabel).setVisibility(View.GONE);
			} 

			TextView tvEmptyView = (TextView) v.findViewById(R.id.tvEmptyView);
			// The empty message appears only when all three lists are null; empty but non-null
			// lists hide it.
			if (seList == null && visits == null && unplannedVisits == null){
				tvEmptyView.setVisibility(View.VISIBLE);
			}else{
				tvEmptyView.setVisibility(View.GONE);
			}
			// Rebuilds the options menu so onCreateOptionsMenu sees the updated map flag.
			getActivity().invalidateOptionsMenu();
		}
	}
	
	/**
	 * Opens the clients map for the planned entries of the last drawn day, passing four
	 * index-aligned lists (GPS string, name, address, location id) under the keys the map screen
	 * reads.
	 */
	private void showMap() {
		if (seList != null) {

			ArrayList<String> clients = new ArrayList<String>();
			ArrayList<String> clientNames = new ArrayList<String>();
			ArrayList<String> clientAddresses = new ArrayList<String>();
			ArrayList<String> clientIds = new ArrayList<String>();
			SpDbHelper dbHelper = Application.getDbHandler();
			for (ScheduleEntry se : seList) {
				double latitude = 0;
				double longitude = 0;
				String gps = "";

				try {
					// When the location is not found the exception is only printed and latitude
					// stays 0, so the entry is left off the map.
					Lokacija l = dbHelper.getLokacijaById(se.getLocationId());
					gps = l.gps;
					latitude = StringUtil.getLatitude(gps);
					longitude = StringUtil.getLongitude(gps);
				} catch (NoDataException e) {
					e.printStackTrace();
				}
				// Only entries with both coordinates nonzero are added; all four lists get an item
				// together, keeping them aligned by index.
				if (latitude != 0 && longitude != 0) {
					clients.add(gps);
					clientNames.add(se.getLocationName());
					clientAddresses.add(se.getLocationAddress());
					clientIds.add(se.getLocationId());
				}
			}

			Intent intent = new Intent("com.brabetix.android.SHOW_MAP_CLIENTS");
			Bundle bundle = new Bundle();
			bundle.putBoolean("showingOnlyOne", false);
			bundle.putStringArrayList("Clients", clients);
			bundle.putStringArrayList("ClientNames", clientNames);
			bundle.putStringArrayList("ClientAddresses", clientAddresses);
			bundle.putStringArrayList("ClientIds", clientIds);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	}

	/**
	 * Inflates one visit card into the given layout from either a schedule entry or a visit
	 * report; the caller passes exactly one of them non-null, and a card with neither stays blank.
	 */
	private void drawClientButtonInLayout(ViewGroup view, ScheduleEntry se, DnevnoIzvjesce di) {
		RelativeLayout frame = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_planned_client_visit_turqouise, view, false);
		TextView tvClientName = (TextView) frame.findViewById(R.id.tvClientName);
		TextView tvTimeOfClientVisit = (TextView) frame.findViewById(R.id.tvTimeOfClientVisit);
		TextView tvClientComment = (TextView) frame.findViewById(R.id.textClientComment);
		TextView tvClientAddress = (TextView) frame.findViewById(R.id.tvClientAddress);
		TextView tvClientVisitNote = (TextView) frame.findViewById(R.id.textVisitNote);
		frame.setOnClickListener(gotoClientScreenListener);
		TextView tvScheduleId = (TextView) frame.findViewById(R.id.tvClientId);
		View layoutIncludeClientComment = frame.findViewById(R.id.tvClientComment);
		View layoutIncludeClientVisitNote = frame.findViewById(R.id.tvClientVisitNote);

		if (se != null) {
			// The location id is stored as the tag of the id view; gotoClientScreenListener reads
			// it back when the card is tapped.
			tvScheduleId.setTag(se.getLocationId());
			if (se.isAllDay()) {
				tvTimeOfClientVisit.setText(getString(R.string.clients_calendar_any_time));
			} else {
				tvTimeOfClientVisit.setText(DateTimeUtil.getSystemTimeFromDate(se.getTime()));
			}
			tvClientName.setText(se.getLocationName());
			if (StringUtil.isNullOrEmpty(se.getLocationAddress()))
				tvClientAddress.setVisibility(View.GONE);
			else
				tvClientAddress.setText(se.getLocationAddress());
			if (StringUtil.isNullOrEmpty(se.getLocationComment())) {
				layoutIncludeClientComment.setVisibility(View.GONE);
			} else {
				tvClientComment.setText(Html.fromHtml(prefixNote + se.getLocationComment()));
			}
			if (StringUtil.isNullOrEmpty(se.getNote())) {
				layoutIncludeClientVisitNote.setVisibility(View.GONE);
			} else {
				tvClientVisitNote.setText(Html.fromHtml(prefixVisitNote + se.getNote()));
			}
		} else if (di != null) {
			// Report cards show the first visit time, name and address only; the comment and visit
			// note sections are always hidden.
			tvScheduleId.setTag(di.lokacijaId);
			tvTimeOfClientVisit.setText(DateTimeUtil.getSystemTimeFromDate(di.prvoVrijeme));
			tvClientName.setText(di.lokacijaNaziv);
			if (!StringUtil.isNullOrEmpty(di.lokacijaAdresa))
				tvClientAddress.setText(di.lokacijaAdresa);
			else
				tvClientAddress.setVisibility(View.GONE);
			layoutIncludeClientVisitNote.setVisibility(View.GONE);
			layoutIncludeClientComment.setVisibility(View.GONE);
		}
		view.addView(frame);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REFRESH_REQUEST:
			CalendarManager cm = new CalendarManager();
			new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(), getLastDayOfCurrentMonth());
			break;
		}
	}
	
	/**
	 * Start of the displayed month at 00:00:00.000; setting HOUR and AM_PM both to 0 gives
	 * midnight on a 12-hour field.
	 */
	private Calendar getFirstDayOfCurrentMonth(){
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, getCurrentYear());
		cal.set(Calendar.MONTH, getCurrentMonth());
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.AM_PM, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
        return cal;
	}

	/**
	 * Last day of the displayed month at midnight; the day number is the displayed month's actual
	 * maximum, e.g. 29 for February 2024, and is resolved together with the year and month set
	 * below.
	 */
	private Calendar getLastDayOfCurrentMonth(){
		Calendar cal = Calendar.getInstance();

        // Without a displayed month the current month's maximum is used, and an exception is
        // reported.
        if(calendar == null) {
            cal.set(Calendar.DATE,Calendar.getInstance().getActualMaximum(Calendar.DATE));
            CommonFunctions.sendSplunkException(new Exception("Calendar null at getLastDayOfCurrentMonth(). Wtf is happening!?"));
        } else {
            cal.set(Calendar.DATE,calendar.getActualMaximum(Calendar.DATE));
        }
		cal.set(Calendar.YEAR, getCurrentYear());
		cal.set(Calendar.MONTH, getCurrentMonth());
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.AM_PM, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Year of the displayed month, or of today when no month is set yet.
	 */
	private int getCurrentYear(){
        return calendar!=null?calendar.get(Calendar.YEAR):Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Zero-based month of the displayed month, or of today when no month is set yet.
	 */
	private int getCurrentMonth(){
        return calendar!=null?calendar.get(Calendar.MONTH):Calendar.getInstance().get(Calendar.MONTH);
	}

	/**
	 * Opens the client screen for the tapped card, using the location id tagged on the card's id
	 * view.
	 */
	private final View.OnClickListener gotoClientScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String locationId = (String) v.findViewById(R.id.tvClientId).getTag();
            Intent i = new Intent(getActivity(), NavigationVisitActivity.class);
            Bundle b = new Bundle();
            b.putString("LokacijaId", locationId);
            i.putExtras(b);
            try {
                startActivityForResult(i, 1);
            } catch (final Exception e) {
                Application.getExceptionHandler().handle(e);
            }
        }
    };
	
	private final View.OnClickListener nextMonthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			onNextMonth();
		}
	};

	private final View.OnClickListener previousMonthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			onPreviousMonth();
		}
	};
	
	/**
	 * Moving to day 1 first keeps the month step from overflowing; e.g. January 31 moved to
	 * February without it would roll into March. December steps to January of the next year.
	 */
	private void onNextMonth() {
		calendar.set(Calendar.DATE, 1);

		if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER)
			calendar.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		else
			calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) + 1));
		
		// The new month opens with its first day selected, and the reload redraws that day.
		currentlySelectedDay = 1;
		calendarAdapter.setSelected(new CalendarDay(getDateFromCurrentDay(currentlySelectedDay)));
		new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(),getLastDayOfCurrentMonth());
	}
	
	/**
	 * Steps back one month (January to December of the previous year) and selects the new month's
	 * last day, e.g. 30 when landing in November.
	 */
	private void onPreviousMonth() {
		calendar.set(Calendar.DATE, 1);
		
		if (calendar.get(Calendar.MONTH) == Calendar.JANUARY)
			calendar.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
		else
			calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) - 1));

		currentlySelectedDay = calendar.getActualMaximum(Calendar.DATE);
		calendarAdapter.setSelected(new CalendarDay(getDateFromCurrentDay(calendar.getActualMaximum(Calendar.DATE))));
		new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(),getLastDayOfCurrentMonth());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    setHasOptionsMenu(true);
	}
	
	/**
	 * Only the displayed date is saved; the loaded days are fetched again on restore.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("calendar", calendar);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("calendar") != null) {
                Calendar restored = (Calendar) savedInstanceState.getSerializable("calendar");
                // Restores month and day into the existing calendar object and starts another
                // load, in addition to the one onCreateView already started for the current month.
                calendar.setTimeInMillis(restored.getTimeInMillis());
                currentlySelectedDay = calendar.get(Calendar.DATE);
                calendarAdapter.setSelected(new CalendarDay(getDateFromCurrentDay(currentlySelectedDay)));
                new LoadCalendarDataForRange(cm).execute(getFirstDayOfCurrentMonth(),getLastDayOfCurrentMonth());
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

	/**
	 * The add button opens the schedule editor as a new plan for the selected date;
	 * REFRESH_REQUEST makes the month reload on return.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fabNewSchedule:
			Intent i = new Intent(getActivity(), EditScheduleItemActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("isNewPlan", true);
			b.putBoolean("isNewVisitForClient", true);
			b.putString("selectedDate", DateTimeUtil.getSystemDateFromDate(getDateFromCurrentDay(currentlySelectedDay)));
			i.putExtras(b);
			try {
				startActivityForResult(i, REFRESH_REQUEST);
				return;
			} catch (Exception e) {
				Application.getExceptionHandler().handle(e);
				return;
			}
		}
	}

	/**
	 * Shows the progress bar and hides the strip and cards while a load runs; disabling the month
	 * arrows keeps a new month change from starting until the load ends.
	 */
	private void hideAndDisableViewsOnRefresh(){
		View v = getView();
		if(v != null) {
			v.findViewById(R.id.horizontal_list_calendar).setVisibility(View.GONE);
			v.findViewById(R.id.svClientCalendar).setVisibility(View.GONE);
			v.findViewById(R.id.ivPreviousMonth).setEnabled(false);
			v.findViewById(R.id.ivNextMonth).setEnabled(false);
			v.findViewById(R.id.pbLoadingCalendar).setVisibility(View.VISIBLE);
		}
	}

	private void showAndEnableViewsOnRefresh(){
		View v = getView();
		if(v != null) {
			v.findViewById(R.id.pbLoadingCalendar).setVisibility(View.GONE);
			v.findViewById(R.id.horizontal_list_calendar).setVisibility(View.VISIBLE);
			v.findViewById(R.id.svClientCalendar).setVisibility(View.VISIBLE);
			v.findViewById(R.id.ivPreviousMonth).setEnabled(true);
			v.findViewById(R.id.ivNextMonth).setEnabled(true);
		}
	}

	/**
	 * Stores the loaded days and scrolls the strip; the order matters because
	 * drawViewsBelowCalendar later reads calendarDaysForCurrentMonth.
	 */
	private void refreshDaysForCurrentMonth(ArrayList<CalendarDay> calendarDays) {
		calendarAdapter.setNewCalendarValues(calendarDays);
		calendarDaysForCurrentMonth = calendarDays;
        // Only the month fields are compared, so the centering branch runs for the same month
        // number in any year.
        if(currentMonthCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) ) {

            // Posted so the list has been laid out and its measured width and visible positions
            // are available.
            calendarHorizontalListView.post(new Runnable() {
                public void run() {
                    if(firstStart){
                        // The number of visible days is measured only on the first run and reused
                        // afterwards.
                        visibleDaysMax = calendarHorizontalListView.getLastVisiblePosition();
                    }
                    int today = currentlySelectedDay;
                    int maxDaysInMonth = calendar.getActualMaximum(Calendar.DATE);
                    float widthOfOneDayItem = convertDpToPixel(58f,ctx);
                    float calendarWidth = calendarHorizontalListView.getMeasuredWidth();

                    // With visibleDaysMax 5 in a 30-day month: days 1 to 5 scroll to the start,
                    // days from 27 (30 - 5 + 2) use a very large offset to reach the end, and day
                    // 15 scrolls (15 - 5 + 1) * item width, 11 items.
                    if(today<=visibleDaysMax){
                        calendarHorizontalListView.scrollTo(0);
                    } else if(today >= (maxDaysInMonth-visibleDaysMax+(visibleDaysMax/2)) ) {
                        calendarHorizontalListView.scrollTo(((int) widthOfOneDayItem) * 1000);
                    }else {
                        calendarHorizontalListView.scrollTo((today - visibleDaysMax + ((visibleDaysMax / 2) - 1)) * ((int) widthOfOneDayItem));
                    }
                    firstStart = false;
                }
            });
        } else {
            // Other months show day 1 at the start; any other selected day, such as the last day
            // set by onPreviousMonth, scrolls by a whole list width per day toward the end.
            if(currentlySelectedDay==1){
                calendarHorizontalListView.scrollTo(0);
            } else {
                calendarHorizontalListView.scrollTo(currentlySelectedDay * calendarHorizontalListView.getMeasuredWidth());
            }
        }
	}

	/**
	 * Builds a date in the displayed month for the given day; only year, month and day are set, so
	 * the current time of day is kept.
	 */
	private Date getDateFromCurrentDay(int day){
        Calendar c1 = GregorianCalendar.getInstance();
        c1.set(getCurrentYear(),getCurrentMonth(), day);
        return c1.getTime();
	}

	/**
	 * Pixels = dp * densityDpi / 160; e.g. 58 dp at 480 dpi gives 174 px.
	 */
	private static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	public void onDestroy() {
		calendarHorizontalListView.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Loads CalendarDay data for a date range: the UI is hidden on the UI thread, the days are
	 * fetched on a worker thread from the given CalendarManager, and the results are applied back
	 * on the UI thread.
	 */
	private class LoadCalendarDataForRange extends AsyncTask<Calendar, Void, ArrayList<CalendarDay>> {
		Calendar firstDayOfMonth;
		Calendar lastDayOfMonth;
		private final CalendarManager ca;
		ArrayList<CalendarDay> calendarDaysList = new ArrayList<CalendarDay>();
		
		public LoadCalendarDataForRange(CalendarManager ca) {
			
			this.ca = ca;
		}
					
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hideAndDisableViewsOnRefresh();
		}
		
		@Override
		protected ArrayList<CalendarDay> doInBackground(Calendar... cal) {
			firstDayOfMonth = cal[0];
			lastDayOfMonth = cal[1];
			calendarDaysList = ca.getCalendarDays(DateTimeUtil.getDate(firstDayOfMonth.getTime()), DateTimeUtil.getDate(lastDayOfMonth.getTime()));
			return calendarDaysList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<CalendarDay> result){
			super.onPostExecute(result);
			calendarAdapter.setEmptyList();
			Log.d("test", "refresh "+result.size());
			refreshDaysForCurrentMonth(result);
			Calendar c1 = GregorianCalendar.getInstance();
			c1.set(getCurrentYear(),getCurrentMonth(), currentlySelectedDay);
			drawViewsBelowCalendar(c1.getTime());
			showAndEnableViewsOnRefresh();
		}

	}
}
