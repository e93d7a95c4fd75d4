/*
 * Tests location tracking over one work day. Starting the day through the work time screen must
 * schedule the location alarm and start BreadcrumbService. A simulated GPS fix must then be stored
 * as one breadcrumb, and the alarm must upload it to the stub server and clear it on the device.
 * Ending the day must cancel the alarm. The steps run in this order because each check counts on
 * what earlier steps stored or scheduled.
 */
package com.brabetix.android.breadcrumbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.ui.worktime.NavigationWorkTimeSettingActivity;
import com.brabetix.android.ui.worktime.WorkTimeSettingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbServiceTest {

    /**
     * Opens the work time screen, with Mode choosing start or end of the day and a theme id passed
     * as an extra.
     */
    private static NavigationWorkTimeSettingActivity workTime(int mode) {
        Intent i = new Intent("com.brabetix.android.WORK_TIME_SET").putExtra("Mode", mode).putExtra("ThemeId", R.style.Theme_Red);
        return Robolectric.buildActivity(NavigationWorkTimeSettingActivity.class, i).setup().get();
    }

    /** Breadcrumbs waiting on the device for upload. */
    private static int stored() {
        // Fully qualified because android.app.Application is imported for the Robolectric
        // application object.
        DbHandler db = com.brabetix.android.common.Application.getDbHandler();
        return db.getBreadcrumbsToWrite(db.getReadableDatabase()).length;
    }

    @Test
    public void positionsAreTrackedWhileTheWorkDayRunsAndUploaded() {
        final Application app = RuntimeEnvironment.getApplication();
        // Granted before the day starts, so the location permissions are already held when
        // tracking is switched on.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        AppRun.loginAndFirstRead();

        // Starting the work day switches tracking on (the office's config has imaGeoTragove 1).
        NavigationWorkTimeSettingActivity start = workTime(WorkTimeSettingFragment.MODE_START);
        ((EditText) start.findViewById(R.id.mileageStart)).setText("1200");
        // Clicks the screen's first menu item to submit the start of the day with the mileage set
        // above.
        shadowOf(start).clickMenuItem(0);
        assertTrue(LocationAlarmReceiver.checkLocationAlarm(app));
        Intent started = shadowOf(app).getNextStartedService();
        // Login and the first read queue other services too; they are skipped until the breadcrumb
        // service's intent comes up.
        while (!BreadcrumbService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Run by hand, as the system would, before the fix is simulated, so the service is running
        // when the fix arrives.
        Robolectric.buildService(BreadcrumbService.class, started).create().startCommand(0, 1);

        // A GPS fix is stored.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.8131);
        fix.setLongitude(15.9772);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idles the main looper, so work the fix posted there runs before the breadcrumbs are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored());

        // The alarm uploads it; the server's answer clears it locally.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it carries, which goes straight to
        // the receiver in place of the alarm firing.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new LocationAlarmReceiver().onReceive(app, alarm);
        // Waits for both sides: the upload runs off the main thread, and the local copy is
        // expected to be gone once the server has answered.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.server.getBreadcrumbs().size() == 1
                        && stored() == 0;
            }
        });
        JSONObject gps = AppRun.server.getBreadcrumbs().get(0).optJSONObject("gps");
        // The latitude is compared within 1e-6 because it came back through JSON as a double.
        assertEquals(45.8131, gps.optDouble("latitude"), 1e-6);

        // Ending the day switches tracking off.
        NavigationWorkTimeSettingActivity end = workTime(WorkTimeSettingFragment.MODE_END);
        ((EditText) end.findViewById(R.id.mileageEnd)).setText("1350");
        shadowOf(end).clickMenuItem(0);
        // false shows the location alarm is no longer scheduled once the day has ended.
        assertFalse(LocationAlarmReceiver.checkLocationAlarm(app));
    }
}
