/*
 * Robolectric tests of the financial day report reached from the client report screen. The first
 * test checks that the report sums quantity, net and total per payment method, with a cancelled
 * cash receipt netting to zero. The second test checks that printing goes through the printer
 * chooser. It also checks that a print ending after the screen saved its state holds back the
 * further-copy question until the screen returns. Both tests seed documents through
 * DailyReportFragmentTest.finishDocument, then drive NavigationReportActivity with intents, menu
 * clicks and the captured results of started activities.
 */
package com.brabetix.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.DeviceChooser;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.report.DailyReportFragmentTest;
import com.brabetix.android.ui.report.NavigationReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ReportFinancialFragmentTest {

    /**
     * Joins the texts of row i's cells with "|". For example, cells "TOTAL", "2", "0.00" and
     * "0.00" give "TOTAL|2|0.00|0.00". Every child of the row must be a TextView and i must be
     * within range, otherwise the cast or the null row makes the test fail with an exception.
     */
    static String row(TableLayout t, int i) {
        ViewGroup r = (ViewGroup) t.getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < r.getChildCount(); c++) {
            // The separator goes before every cell but the first, so the result has no leading or
            // trailing bar.
            s.append(c > 0 ? "|" : "").append(((TextView) r.getChildAt(c)).getText());
        }
        return s.toString();
    }

    @Test
    public void sumsPerPaymentMethodWithACancelledDocument() {
        AppRun.loginAndFirstRead();
        // Cash: a receipt and its cancellation; card: one receipt.
        DailyReportFragmentTest.finishDocument("L-0001", VrstaTransakcijeEnum.MPRAC, "NP-G", 80, 100);
        // The cancellation carries the negated amounts, so cash nets to 0.00 while both documents
        // still count toward its quantity of 2.
        DailyReportFragmentTest.finishDocument("L-0001", VrstaTransakcijeEnum.MPRACSTO, "NP-G", -80, -100);
        DailyReportFragmentTest.finishDocument("L-0002", VrstaTransakcijeEnum.MPRAC, "NP-K", 40, 50);

        // The day as the history list opens it, then the client report's menu item.
        Intent day = new Intent("com.brabetix.android.CLIENT_REPORT").putExtra("Datum", DateTimeUtil.getDate(null));
        // The menu item does not swap the content in place; it starts another activity, whose
        // intent is captured below and used to build the screen actually checked.
        NavigationReportActivity report = Robolectric.buildActivity(NavigationReportActivity.class, day).setup().get();
        shadowOf(report).clickMenuItem(android.view.Menu.FIRST + 1);
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals("com.brabetix.android.CLIENT_REPORT", open.getAction());

        // The report fills its table asynchronously, so the poll waits until the table has at
        // least one row before anything is counted.
        final NavigationReportActivity financial = Robolectric.buildActivity(NavigationReportActivity.class, open).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TableLayout t = (TableLayout) financial.findViewById(R.id.table1);
                return t != null && t.getChildCount() > 0;
            }
        });
        TableLayout t = (TableLayout) financial.findViewById(R.id.table1);
        // Eight rows, traced from the asserts: the cash header at 0, the cash total at 3, the card
        // header at 4, the card total at 6 and the grand total at 7, with rows between a header
        // and its total holding that method's lines.
        assertEquals(8, t.getChildCount());
        assertEquals("Gotovina|Quantity|Net|Total", row(t, 0));
        assertEquals("TOTAL|2|0.00|0.00", row(t, 3));
        assertEquals("Kartica|Quantity|Net|Total", row(t, 4));
        assertEquals("TOTAL|1|40.00|50.00", row(t, 6));
        // Grand total traced: quantity 2 + 1 = 3, net 0.00 + 40.00 = 40.00, total 0.00 + 50.00 =
        // 50.00.
        assertEquals("TOTAL|3|40.00|50.00", row(t, 7));
    }

    @Test
    public void printTheDaysReportAfterChoosingThePrinter() throws Exception {
        AppRun.loginAndFirstRead();
        PrintRun.pairPrinter();
        PrintRun.setPrinter("ESC", "64");
        DailyReportFragmentTest.finishDocument("L-0001", VrstaTransakcijeEnum.MPRAC, "NP-G", 80, 100);
        DailyReportFragmentTest.finishDocument("L-0002", VrstaTransakcijeEnum.MPRAC, "NP-K", 40, 50);

        // The financial report as the client report's menu opens it; print, yes.
        Intent open = new Intent("com.brabetix.android.CLIENT_REPORT").putExtra("Datum", DateTimeUtil.getDate(null)).putExtra("navigation", 1);
        // The controller is kept so the second half can pause, save, stop, restart and resume this
        // same activity.
        ActivityController<NavigationReportActivity> screen = Robolectric.buildActivity(NavigationReportActivity.class, open).setup();
        final NavigationReportActivity financial = screen.get();
        // clickMenuItem returns whether the activity handled the item, so a missing print entry
        // fails here rather than later.
        assertTrue(shadowOf(financial).clickMenuItem(android.view.Menu.FIRST));
        // The question dialog is added by a fragment transaction that has not run yet; without
        // this call findFragmentByTag would return null.
        financial.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragment) financial.getFragmentManager().findFragmentByTag("print_question")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, which is what starts the chooser.
        shadowOf(Looper.getMainLooper()).idle();

        // No printer chosen yet: the chooser (earlier screens' starts come first); the report prints once one is picked.
        ShadowActivity.IntentForResult chooser = shadowOf(financial).getNextStartedActivityForResult();
        // Activities started for a result while the screens were set up come out of the queue
        // first, so they are skipped until the chooser's intent appears. If none appears, chooser
        // ends as null and the assert below fails.
        while (chooser != null && !DeviceChooser.class.getName().equals(chooser.intent.getComponent().getClassName())) {
            chooser = shadowOf(financial).getNextStartedActivityForResult();
        }
        assertEquals(DeviceChooser.class.getName(), chooser.intent.getComponent().getClassName());
        DeviceChooser dc = Robolectric.buildActivity(DeviceChooser.class, chooser.intent).setup().get();
        // Clicking the first paired device sets the chooser's result code and result intent, which
        // are handed back to the report next.
        dc.getListView().performItemClick(null, 0, 0);
        // The sink exists before the result is delivered, so it is in place when the print
        // triggered by that result writes.
        PrintRun.EscSink esc = new PrintRun.EscSink();
        shadowOf(financial).receiveResult(chooser.intent, shadowOf(dc).getResultCode(), shadowOf(dc).getResultIntent());
        String text = esc.text("ISO-8859-2");
        assertTrue(text.contains("Gotovina"));
        assertTrue(text.contains("Kartica"));
        // 150.00 is the day's total: 100 in cash plus 50 by card.
        assertTrue(text.contains("150.00"));

        // Another copy; the user leaves the screen while it prints (the task is held until then), so the
        // print ends after the state was saved. The offer of a further copy waits for the screen's return.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return financial.getFragmentManager().findFragmentByTag("print_question") != null;
            }
        });
        // Instead of running AsyncTask work, this executor stores it. The print task therefore
        // starts only in the loop below, after the activity has already been stopped.
        final List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                held.add(r);
            }
        });
        ((AlertDialog) ((DialogFragment) financial.getFragmentManager().findFragmentByTag("print_question")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh sink, so the check below sees only the second copy's output.
        esc = new PrintRun.EscSink();
        // After the saved state, fragment transactions can no longer be committed. This is why the
        // further-copy question raised when the print finishes has to wait.
        screen.pause().saveInstanceState(new Bundle()).stop();
        for (Runnable r : held) {
            r.run();
        }
        // The held print still runs to completion while the screen is stopped.
        assertTrue(esc.text("ISO-8859-2").contains("150.00"));
        // Delivers whatever the finished task posted to the main thread while the screen is
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.restart().resume();
        financial.getFragmentManager().executePendingTransactions();
        // Once the screen has restarted, resumed and run its pending transactions, the deferred
        // question is shown.
        assertNotNull(financial.getFragmentManager().findFragmentByTag("print_question"));
    }
}
