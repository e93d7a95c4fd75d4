/*
 * Checks one day's client report. A finished document is stored for today, and the report opens
 * with its work-time block hidden. Its first menu item starts the work-time screen, and the times
 * and mileage entered there appear on the report after it resumes. The client's row then opens the
 * detail report for that location and day. pickTime drives the time fields by touch and sets the
 * picker dialog each one opens.
 */
package com.brabetix.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.worktime.NavigationWorkTimeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClientReportFragmentTest {

    /** Touches a time field and sets the time picker it opens. */
    static void pickTime(Activity a, int field, String tag, int hour, int minute) {
        View v = a.findViewById(field);
        // The field is driven by touch events rather than performClick, so a down and an up event
        // are both sent.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the pending transaction that shows the picker, so its dialog fragment can be found
        // by tag.
        a.getFragmentManager().executePendingTransactions();
        TimePickerDialog d = (TimePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the positive button's listener has run before the next field is
        // set.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dayListsItsClientsAndTheWorkTimeEnteredFromTheReport() {
        AppRun.loginAndFirstRead();
        // One finished document for L-0001, base 100 and total 125, so the report has a row for
        // that client.
        DailyReportFragmentTest.finishDocument("L-0001", VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);

        // The day as the history list opens it; no work log yet, so the menu offers one.
        int today = DateTimeUtil.getDate(null);
        ActivityController<NavigationReportActivity> c = Robolectric.buildActivity(NavigationReportActivity.class,
                new Intent("com.brabetix.android.CLIENT_REPORT").putExtra("Datum", today)).setup();
        NavigationReportActivity report = c.get();
        assertEquals(View.GONE, report.findViewById(R.id.workLayout).getVisibility());
        assertTrue(shadowOf(report).clickMenuItem(Menu.FIRST));
        Intent set = shadowOf(report).getNextStartedActivity();
        assertEquals("com.brabetix.android.WORK_TIME_SET", set.getAction());
        // The report starts the work-time screen with Mode 2.
        assertEquals(2, set.getIntExtra("Mode", -1));

        NavigationWorkTimeSettingActivity w = Robolectric.buildActivity(NavigationWorkTimeSettingActivity.class, set).setup().get();
        pickTime(w, R.id.timeStart, "start_time", 8, 0);
        pickTime(w, R.id.timeEnd, "end_time", 16, 30);
        ((EditText) w.findViewById(R.id.mileageStart)).setText("1200");
        ((EditText) w.findViewById(R.id.mileageEnd)).setText("1350");
        // Menu item 0 saves the work time and finishes the screen.
        shadowOf(w).clickMenuItem(0);
        assertTrue(w.isFinishing());

        // Back on the report: the work time shows with its mileage and period.
        c.pause().resume();
        View work = report.findViewById(R.id.workLayout);
        assertEquals(View.VISIBLE, work.getVisibility());
        // Mileage shown is end minus start: 1350 − 1200 = 150.
        assertEquals("150", ((TextView) work.findViewById(R.id.workMileage)).getText().toString());
        // 08:00 to 16:30 (the picker keeps the milliseconds of the moment it was set, so 29 or 30 minutes)
        assertTrue(((TextView) work.findViewById(R.id.workDuration)).getText().toString().startsWith("8" + report.getString(R.string.hour_short)));
        // The period is shown as start and end joined by " - ".
        assertTrue(((TextView) work.findViewById(R.id.workPeriod)).getText().toString().contains(" - "));

        ListView list = ((ListFragment) report.getFragmentManager().findFragmentByTag("diary")).getListView();
        int row = 0;
        // Rows are searched by location id; if L-0001 is missing, the loop runs past the end and
        // the test fails with an exception.
        while (!"L-0001".equals(((DnevnoIzvjesce) list.getAdapter().getItem(row)).lokacijaId)) {
            row++;
        }
        // One document, from finishDocument above.
        assertEquals(1, ((DnevnoIzvjesce) list.getAdapter().getItem(row)).dokumenata);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals("com.brabetix.android.DETAIL_REPORT", open.getAction());
        assertEquals("L-0001", open.getStringExtra("LokacijaId"));
        // The day passes through unchanged from the report to the detail intent.
        assertEquals(today, open.getIntExtra("Datum", 0));
    }
}
