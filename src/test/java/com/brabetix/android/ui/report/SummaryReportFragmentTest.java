/*
 * Tests the summary page, which is page 1 of the history pager opened from the home drawer. The
 * first test waits for the summary data from the stub server, then sends it through
 * EmailingActivity: first with no recipient, which the screen refuses, and then with one, which
 * the server records as a SendReportByEmail mail. The second test stops the server before the
 * summary loads and checks that the wait ends with the no-connection toast and a hidden spinner.
 */
package com.brabetix.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.emailing.ClientEmail;
import com.brabetix.android.ui.emailing.ContactsCompletionView;
import com.brabetix.android.ui.emailing.EmailingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SummaryReportFragmentTest {

    @Test
    public void summaryIsReadFromTheServerAndEmailed() {
        AppRun.loginAndFirstRead();
        // A finished document gives the summary something to report before it is read from the
        // server.
        DailyReportFragmentTest.finishDocument("L-0001", com.brabetix.android.core.entity.VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);
        final HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.openDrawer(home, R.string.drawer_menu_history, DailyReportFragment.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pager creates the fragment and its view lazily, so both are null-checked
                // before the data layout is read.
                SummaryReportFragment s = AppRun.find(home, SummaryReportFragment.class);
                return s != null && s.getView() != null
                        && s.getView().findViewById(R.id.rl_summary_report_data).getVisibility() == View.VISIBLE;
            }
        });

        // Menu item 1 of the home screen starts EmailingActivity with the report; the test checks
        // the class name of the recorded intent.
        shadowOf(home).clickMenuItem(1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EmailingActivity.class.getName(), intent.getComponent().getClassName());
        EmailingActivity mail = Robolectric.buildActivity(EmailingActivity.class, intent).setup().get();
        // No recipient: the app's own check keeps the screen open.
        shadowOf(mail).clickMenuItem(1);
        assertEquals(mail.getString(R.string.email_error_no_to_specified), ShadowToast.getTextOfLatestToast());
        assertFalse(mail.isFinishing());

        ((ContactsCompletionView) mail.findViewById(R.id.ccv_email_complete)).addObject(new ClientEmail("sef@demo.example"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mail).clickMenuItem(1);
        // The mail is sent asynchronously, so the test waits for the stub server to record it
        // before reading its kind and recipient.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AppRun.server.getEmails().isEmpty();
            }
        });
        assertEquals("SendReportByEmail", AppRun.server.getEmails().get(0).kind);
        assertEquals("sef@demo.example", AppRun.server.getEmails().get(0).to);
    }

    @Test
    public void aServerThatCannotBeReachedEndsTheWaitWithAMessage() {
        AppRun.loginAndFirstRead();
        // The server is stopped after the first read and before the summary is requested, so only
        // the summary request fails.
        AppRun.server.stop();
        final HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.openDrawer(home, R.string.drawer_menu_history, DailyReportFragment.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                SummaryReportFragment s = AppRun.find(home, SummaryReportFragment.class);
                // Both conditions are needed: the toast alone could show before the loading
                // spinner is hidden.
                return home.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast())
                        && s.getView().findViewById(R.id.pb_summary_loading).getVisibility() == View.GONE;
            }
        });
        // A date that the field's format does not read gives no date, and no crash.
        assertNull(DateTimeUtil.getStringFormatedDateFromString("not a date", "MM/dd/yyyy"));
    }
}
