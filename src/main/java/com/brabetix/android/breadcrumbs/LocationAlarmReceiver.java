/*
 * Schedules a repeating wake-up alarm that starts the breadcrumb service and uploads stored
 * breadcrumbs. toggleLocationAlarm writes the "breadcrumbs" preference that the service checks,
 * then either starts the service and sets the alarm or stops both. On each alarm, onReceive holds
 * a partial wake lock. It starts the service if geo-tracking is enabled in the defaults dictionary
 * and disables the alarm otherwise, then always runs an upload task that releases the lock when it
 * finishes.
 */
package com.brabetix.android.breadcrumbs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brabetix.android.common.Application;
import com.brabetix.android.common.Config;
import com.brabetix.android.core.comm.entity.BreadcrumbSettings;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.DbHandler;

public class LocationAlarmReceiver extends BroadcastReceiver {
	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "BRABETIX");
		// The partial wake lock keeps the CPU running after onReceive returns, and
		// SendBreadcrumbToServer releases it once the upload call returns.
		wakeLock.acquire();

		mContext = context;

		// asynchronously add and send breadcrumb to server
		DbHandler dbHandler = new DbHandler(context, new Config());

		CDefaults defaults = (CDefaults) dbHandler
				.getAppDictionary("defaults");

		if (defaults != null && defaults.imaGeoTragove == 1) {
			Intent su = new Intent(context, BreadcrumbService.class);
			context.startService(su);
		} else {
			// Turning the alarm off here also sets the preference to false and stops the service.
			toggleLocationAlarm(false, context);
		}

		new SendBreadcrumbToServer(wakeLock, dbHandler).execute();
	}

	public static void toggleLocationAlarm(boolean enable, Context c) {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(c, LocationAlarmReceiver.class);
		// Request code 0 and the same target component make this PendingIntent match the one
		// checkLocationAlarm looks up; FLAG_CANCEL_CURRENT replaces any earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		writeBreadcrumbConfig(enable, c);

		if (enable) {

			DbHandler dbHandler = new DbHandler(c, new Config());
			BreadcrumbSettings settings = dbHandler.getBreadcrumbSettings();
			if (settings == null) {
				settings = new BreadcrumbSettings();
				settings.syncIntervals = 60;
			}

			// set repeating alarms so that BreadcrumbService can get location
            Intent msgIntent = new Intent(c.getApplicationContext(), BreadcrumbService.class);
            c.startService(msgIntent);

			// The first alarm fires at once and then every syncIntervals minutes; without stored
			// settings that is 60, giving 3600000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    settings.syncIntervals * 60000, pi);
		} else {
            c.stopService(new Intent(c, BreadcrumbService.class));
			am.cancel(pi);
			pi.cancel();
		}
	}

	public static boolean checkLocationAlarm(Context c) {
		boolean alarmUp = false;
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
		// means the alarm was set and has not been cancelled.
		if (PendingIntent.getBroadcast(c, 0, new Intent(c.getApplicationContext(), LocationAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null) {
			alarmUp = true;
		}
		return alarmUp;
	}

	private static void writeBreadcrumbConfig(boolean checked, Context context) {
		SharedPreferences settings = context.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("breadcrumbs", checked);
		editor.apply();
	}

	private class SendBreadcrumbToServer extends AsyncTask<Void, Void, Void> {
		private PowerManager.WakeLock wakeLock;

		DbHandler dbHandler;

		private SendBreadcrumbToServer(PowerManager.WakeLock wl, DbHandler db) {
			wakeLock = wl;

			dbHandler = db;
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppController.ServerWriteBreadcrumb(dbHandler.getConfig(), dbHandler);
			wakeLock.release();

			return null;
		}
	}


}
