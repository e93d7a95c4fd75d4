/*
 * Robolectric tests for the work-time setting screen. `open` builds an intent with the screen's
 * action and the Mode and ThemeId extras, checks that it resolves to
 * NavigationWorkTimeSettingActivity, and starts that activity. `today` reads the current date's
 * DnevnikRada row from the database. One test saves a start mileage, runs the write service the
 * activity started, and then saves an end mileage. The other stores a start time in the future and
 * checks that ending the day is refused.
 */
package com.brabetix.android.ui.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.services.ServerWriteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WorkTimeSettingTest {

    private static NavigationWorkTimeSettingActivity open(int mode) {
        Intent i = new Intent("com.brabetix.android.WORK_TIME_SET").putExtra("Mode", mode)
                .putExtra("ThemeId", R.style.Theme_Red);
        i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager checks the manifest's intent filter as well, so
        // the test fails if the action stops mapping to this activity.
        assertEquals(NavigationWorkTimeSettingActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(NavigationWorkTimeSettingActivity.class, i).setup().get();
    }

    private static DnevnikRada today() {
        return Application.getDbHandler().getDnevnikRada(DateTimeUtil.getDate(null));
    }

    @Test
    public void startAndEndTheWorkDayWithMileage() {
        AppRun.loginAndFirstRead();
        NavigationWorkTimeSettingActivity a = open(WorkTimeSettingFragment.MODE_START);
        ((EditText) a.findViewById(R.id.mileageStart)).setText("1200");
        // Menu item 0 is the save action; it finishes the activity and writes the start mileage
        // into today's row.
        shadowOf(a).clickMenuItem(0);
        assertTrue(a.isFinishing());
        assertEquals(1200, today().kilometriPocetak);

        // The activity may start other services before the write service, so the started intents
        // are taken in order until one targets ServerWriteService.
        Intent sync = shadowOf(a).getNextStartedService();
        while (!ServerWriteService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(a).getNextStartedService();
        }
        // Robolectric only records started services, so the service is created and given the
        // command by hand; the wait then polls until today's row reaches status 2.
        Robolectric.buildService(ServerWriteService.class, sync).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return today().status == 2;
            }
        });

        // A fresh activity in end mode reads the row that the start step wrote.
        a = open(WorkTimeSettingFragment.MODE_END);
        ((EditText) a.findViewById(R.id.mileageEnd)).setText("1350");
        shadowOf(a).clickMenuItem(0);
        DnevnikRada d = today();
        assertEquals(1350, d.kilometriKraj);
        assertNotNull(d.vrijemeKraja);
    }

    @Test
    public void anEndBeforeTheStartGetsTheAppsCheck() {
        AppRun.loginAndFirstRead();
        DnevnikRada d = new DnevnikRada();
        d.init();
        d.datum = DateTimeUtil.getDate(null);
        // The start is set 3,600,000 ms (one hour) ahead, so an end time taken now falls before
        // the start.
        d.vrijemePocetka = new Date(System.currentTimeMillis() + 3600000L);
        d.status = 1;
        d.pocetak = 1;
        Application.getDbHandler().saveDnevnikRada(null, d);

        NavigationWorkTimeSettingActivity a = open(WorkTimeSettingFragment.MODE_END);
        shadowOf(a).clickMenuItem(0);
        // The app's own check shows the warning toast, keeps the activity open and saves no end
        // time.
        assertEquals(a.getString(R.string.work_time_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
        assertEquals(null, today().vrijemeKraja);
    }
}
