/*
 * Checks the client calendar tab of the visit screen for location L-0002. One test creates a
 * weekly plan on today, checks which grid days show it and syncs it, then edits only today's date
 * and checks that the series keeps its other dates while an exception and a one-time plan reach
 * the stub server. The other posts a weekly series with one skipped date to the stub server, syncs
 * it and checks the next month's grid. Shared helpers wait for month loads, hand editor results
 * back and build the editor.
 */
package com.brabetix.android.ui.visit_plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.client.NavigationVisitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientCalendarFragmentTest {

    /**
     * The int date packs year, month and day as year * 10000 + month * 100 + day; it is read once
     * when the class loads.
     */
    static final int TODAY = DateTimeUtil.getDate(null);

    /**
     * day() reverses that packing: dividing by 10000 gives the year, dividing by 100 then taking %
     * 100 gives the month, and % 100 gives the day.
     */
    static LocalDate day(int datum) {
        return LocalDate.of(datum / 10000, datum / 100 % 100, datum % 100);
    }

    /** Waits for the month to be loaded and returns its grid. */
    static GridView loaded(final ClientCalendarFragment f) {
        // The month counts as loaded once the progress bar is gone and the grid holds 42 cells,
        // six rows of seven days; waiting on both avoids reading a half-built grid.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getView().findViewById(R.id.pbCalendarDays).getVisibility() == View.GONE
                        && ((GridView) f.getView().findViewById(R.id.calendar_grid)).getAdapter().getCount() == 42;
            }
        });
        return (GridView) f.getView().findViewById(R.id.calendar_grid);
    }

    static LinearLayout plannedOfSelectedDay(ClientCalendarFragment f) {
        return (LinearLayout) f.getView().findViewById(R.id.plannedVisitButtonsLayout);
    }

    /** The editor opened for a result gives its result back to the calendar, which reloads. */
    static void returnFrom(Activity visit, Intent opened, Activity edit, ClientCalendarFragment f) {
        assertTrue(edit.isFinishing());
        // Robolectric does not deliver results on its own, so the editor's result is passed to the
        // visit activity with the intent that opened it; the calendar then reloads, and loaded()
        // waits for that.
        shadowOf(visit).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        loaded(f);
    }

    /**
     * The schedule editor opened with this intent. Its repeat spinner's listener sets the position it
     * is told again, a no-op on a device; Robolectric calls the listener inside setSelection, which
     * would never end, so the test takes the listener off before the first layout.
     */
    static EditScheduleItemActivity editor(Intent open) {
        ActivityController<EditScheduleItemActivity> c = Robolectric.buildActivity(EditScheduleItemActivity.class, open).create();
        ((Spinner) c.get().findViewById(R.id.repeatSpinner)).setOnItemSelectedListener(null);
        return c.start().postCreate(null).resume().visible().get();
    }

    static boolean stubHas(final String section, final String field, final String value) {
        // Scans every row of one stub server table; equals is called on the given value, so a row
        // without the field does not match the given value.
        for (JSONObject o : AppRun.server.getMaster(section).values())
            if (value.equals(o.optString(field)))
                return true;
        return false;
    }

    @Test
    public void aWeeklyPlanIsShownOnItsDaysSyncedAndOneDateOfItChanged() {
        AppRun.loginAndFirstRead();
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class).putExtra("LokacijaId", "L-0002");
        final NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        ((ViewPager) visit.findViewById(R.id.pager)).setCurrentItem(3);
        final ClientCalendarFragment f = AppRun.shown(visit, ClientCalendarFragment.class);
        loaded(f);
        // Before any plan exists, the selected day, today, has no planned rows.
        assertEquals(0, plannedOfSelectedDay(f).getChildCount());

        // A new plan for the selected day (today), every week.
        f.getView().findViewById(R.id.btnAddNewPlan).performClick();
        // Add opens the editor for a result, so the intent is read from the visit activity's
        // started-for-result list and must later be handed back with the result.
        Intent open = shadowOf(visit).getNextStartedActivityForResult().intent;
        EditScheduleItemActivity edit = editor(open);
        ((Spinner) edit.findViewById(R.id.repeatSpinner)).setSelection(1);
        ((EditText) edit.findViewById(R.id.etNote)).setText("Svaki tjedan");
        // Menu item 1 saves; the editor finishes and its result carries the new schedule id.
        shadowOf(edit).clickMenuItem(1);
        final String weekly = shadowOf(edit).getResultIntent().getStringExtra("newScheduleId");
        assertNotNull(weekly);
        returnFrom(visit, open, edit, f);

        // Planned on today and every 7th day after it, nowhere else in the month's grid.
        GridView grid = (GridView) f.getView().findViewById(R.id.calendar_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarDay d = (CalendarDay) grid.getAdapter().getItem(i);
            // Worked example: a cell 14 days after today gives diff 14, and 14 % 7 == 0, so it
            // must show a visit; a cell 3 days before gives -3 and must not, which also covers
            // leading days of the previous month.
            long diff = ChronoUnit.DAYS.between(day(TODAY), day(d.intDate));
            assertEquals("day " + d.intDate, diff >= 0 && diff % 7 == 0, d.hasScheduledVisits());
        }
        assertEquals(1, plannedOfSelectedDay(f).getChildCount());
        View row = plannedOfSelectedDay(f).getChildAt(0);
        assertEquals("Svaki tjedan", ((TextView) row.findViewById(R.id.tvScheduleItem)).getText().toString());
        // The recurring label must equal the plural string for quantity 1 with argument 1,
        // matching an interval of one week.
        assertEquals(visit.getResources().getQuantityString(R.plurals.recurring_type, 1, 1),
                ((TextView) row.findViewById(R.id.tvScheduleRecurringType)).getText().toString());

        // The write sync sends it to the server.
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JSONObject s = AppRun.server.getMaster("VisitSchedule").get(weekly);
                return s != null && "L-0002".equals(s.optString("KupacLokacijaRowID")) && s.optInt("WeeklyRecurringInterval") == 1;
            }
        });

        // Today's visit of the series gets its own note: "this date only".
        row.performClick();
        open = shadowOf(visit).getNextStartedActivityForResult().intent;
        assertEquals(weekly, open.getStringExtra("scheduleId"));
        edit = editor(open);
        ((EditText) edit.findViewById(R.id.etNote)).setText("Samo danas");
        shadowOf(edit).clickMenuItem(1);
        // Saving a change to a series asks which dates it applies to; pending transactions run
        // first so the dialog can be found by its tag.
        edit.getFragmentManager().executePendingTransactions();
        DialogFragment which = (DialogFragment) edit.getFragmentManager().findFragmentByTag("editing_schedule");
        // OK is the choice the test uses for "this date only", which yields a separate one-time
        // schedule id in the result.
        which.getDialog().findViewById(R.id.buttonOk).performClick();
        final String single = shadowOf(edit).getResultIntent().getStringExtra("newScheduleId");
        returnFrom(visit, open, edit, f);

        assertEquals(1, plannedOfSelectedDay(f).getChildCount());
        row = plannedOfSelectedDay(f).getChildAt(0);
        assertEquals("Samo danas", ((TextView) row.findViewById(R.id.tvScheduleItem)).getText().toString());
        assertEquals(visit.getString(R.string.recurring_one_time), ((TextView) row.findViewById(R.id.tvScheduleRecurringType)).getText().toString());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarDay d = (CalendarDay) grid.getAdapter().getItem(i);
            // Later days that still show a visit must carry the series itself with its first note,
            // so only today was split off.
            if (d.intDate > TODAY && d.hasScheduledVisits()) {
                ScheduleEntry e = d.getScheduleEntries().get(0);
                assertEquals(weekly, e.id);
                assertEquals("Svaki tjedan", e.getNote());
            }
        }

        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The split reaches the server as an exception row pointing to the series plus the
                // new one-time plan.
                return stubHas("VisitScheduleException", "VisitScheduleRowID", weekly)
                        && AppRun.server.getMaster("VisitSchedule").containsKey(single);
            }
        });
    }

    @Test
    public void aSkippedDateOfASeriesFirstShownInTheNextMonthStaysFree() throws Exception {
        AppRun.loginAndFirstRead();
        // The office plans Trgovina Dolac weekly from the 15th of next month, except the 22nd.
        LocalDate begin = day(TODAY).plusMonths(1).withDayOfMonth(15);
        // Rows posted to the stub server reach the device only through the standard sync started
        // below.
        AppRun.server.postMaster("VisitSchedule", new JSONObject().put("rowid", "VS-T").put("mobileUserId", "A1B2C3D4-0001-4000-8000-000000000001")
                .put("KupacLokacijaRowID", "L-0002").put("DateBegin", begin + "T00:00:00").put("WeeklyRecurringInterval", 1).put("IsDeleted", 0));
        AppRun.server.postMaster("VisitScheduleException", new JSONObject().put("rowid", "VSE-T").put("VisitScheduleRowID", "VS-T")
                .put("ScheduledDate", begin.plusDays(7) + "T00:00:00").put("IsDeleted", 0));
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class).putExtra("LokacijaId", "L-0002");
        final NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        new ServiceStarter(visit).startStandardSync();
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The series appearing in the local database shows the read sync finished before
                // the calendar is opened.
                return ScheduleEntry.get(Application.getDbHandler(), "VS-T") != null;
            }
        });

        ((ViewPager) visit.findViewById(R.id.pager)).setCurrentItem(3);
        ClientCalendarFragment f = AppRun.shown(visit, ClientCalendarFragment.class);
        loaded(f);
        f.getView().findViewById(R.id.next_month).performClick();
        GridView grid = loaded(f);
        int found = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarDay d = (CalendarDay) grid.getAdapter().getItem(i);
            long diff = ChronoUnit.DAYS.between(begin, day(d.intDate));
            if (diff >= 0 && diff % 7 == 0) {
                found++;
                // Only week steps from the start are checked: diff 0, 14 and 21 must show a visit,
                // while diff 7, the skipped date, must not.
                assertEquals("day " + d.intDate, diff != 7, d.hasScheduledVisits());
            }
        }
        // Requiring at least three matching cells keeps the loop from passing with nothing
        // checked; the 15th and the next two weeks fall within the six-week grid.
        assertTrue(found >= 3);
    }
}
