/*
 * Covers three system screens reached after login. An activation stored with active set to 0 makes
 * home finish at creation and send the BLOCKED action, which must resolve to the blocked screen. A
 * fin screen asked to restart must finish and start home with clear-top. The drawer's last entry
 * must open settings with rows for company, rep, app version and a button row.
 */
package com.brabetix.android.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.test.TestActivity;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {

    @Test
    public void blockedAccountGetsTheBlockedScreen() {
        AppRun.loginAndFirstRead();
        // The activation is read, changed and written back through the database handler, so the
        // next home creation sees the account as inactive.
        JsonActivateObject activation = Application.getDbHandler().getActivation();
        activation.active = 0;
        Application.getDbHandler().setActivation(activation);
        // Clearing earlier starts ensures the next started activity checked below is the one sent
        // by this home.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // As on a device, a screen finished in onCreate is not started.
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).create().get();
        assertTrue(home.isFinishing());
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brabetix.android.BLOCKED", sent.getAction());
        // The intent carries only an action; setting the package limits resolution to this app, so
        // the manifest's filter must pick the blocked screen.
        sent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(BlockedActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(sent, 0).activityInfo.name);

        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, sent).setup().get();
        assertEquals(blocked.getString(R.string.system_account_blocked),
                ((TextView) blocked.findViewById(R.id.textBlocked)).getText().toString());
    }

    @Test
    public void finRestartsHomeAndTestScreenOpens() {
        AppRun.loginAndFirstRead();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        FinActivity fin = Robolectric.buildActivity(FinActivity.class,
                new Intent().putExtra("restart", true)).setup().get();
        assertTrue(fin.isFinishing());
        Intent home = shadowOf(fin).getNextStartedActivity();
        assertEquals(HomeDrawerActivity.class.getName(), home.getComponent().getClassName());
        // The flags are masked because other flags may be set alongside FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(!test.isFinishing());
        // The test screen must stay open and show exactly one action bar tab.
        assertEquals(1, test.getActionBar().getTabCount());
    }

    @Test
    public void settingsFromTheDrawerShowCompanyRepVersionAndPrinter() {
        AppRun.loginAndFirstRead();
        final HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The system entry is the adapter's last item; its view is rendered here to check the
        // label before it is chosen by that index.
        int last = drawer.getAdapter().getCount() - 1;
        assertEquals(home.getString(R.string.drawer_menu_system),
                ((TextView) drawer.getAdapter().getView(last, null, drawer).findViewById(R.id.text1)).getText().toString());
        AppRun.chooseDrawerEntry(home, last);
        // The fragment replaces the content frame later, so the wait needs both the settings type
        // and a created view.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = home.getFragmentManager().findFragmentById(R.id.content_frame);
                return f instanceof SettingsFragment && f.getView() != null;
            }
        });
        LinearLayout rows = (LinearLayout) home.findViewById(R.id.settingsLayout1);
        // Five rows are expected; row 3 is not checked here, and row 4 has an empty small text and
        // a button.
        assertEquals(5, rows.getChildCount());
        assertEquals("Demo Trgovina d.o.o.", small(rows, 0));
        assertEquals("Ana Anić", small(rows, 1));
        assertEquals(Application.getAppConfig().getAppVersion(), small(rows, 2));
        assertEquals("", small(rows, 4));
        assertTrue(rows.getChildAt(4).findViewById(R.id.button) != null);
    }

    /**
     * Casts without checks, so a row lacking textSmall fails with a NullPointerException rather
     * than an assertion.
     */
    private static String small(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.textSmall)).getText().toString();
    }
}
