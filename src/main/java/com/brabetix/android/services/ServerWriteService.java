/*
 * Performs the same upload, read and SyncData recording as ServerWriteReadService, but as an
 * IntentService. Its onHandleIntent runs on the framework's worker thread and handles queued start
 * intents one after another. onCreate clears NOTIFICATION_ERROR and shows the busy notification
 * once per service instance, so queued intents share it, and onDestroy removes it once the queue
 * is drained. Each handled intent writes one SyncData row, then reacts to the result code with a
 * message notification, a local UPDATE broadcast, a logout or a data reset; unlike the other
 * service, it posts no SysCommand notifications.
 */
package com.brabetix.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.ui.HomeDrawerActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Service for sync
 *
 */
public class ServerWriteService extends IntentService {
	/**
	 * Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast below
	 * can use it.
	 */
	LocalBroadcastManager mLocalBroadcastManager;
	private NotificationManager mNM;
	/**
	 * Separate from ServerWriteReadService.serviceWorking, so this service and that one can sync
	 * at the same time; true only while onHandleIntent is running.
	 */
	public static boolean serviceWorking = false;

	public ServerWriteService() {
		// The name is given to the worker thread that IntentService creates.
		super("ServerWriteService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Done once per service instance, not per handled intent.
		mNM.cancel(NotificationHelper.NOTIFICATION_ERROR);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		showNotification();

	}

	@Override
	public void onDestroy() {
		// Reached after the last queued intent has been handled, when IntentService stops itself.
		if (mNM != null) {
			mNM.cancel(NotificationHelper.NOTIFICATION);
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set on the worker thread; nothing in this class checks it, so each queued intent runs a
		// full sync in turn.
		serviceWorking = true;
		int result = 0;
		SyncData sd = new SyncData();
		// Taken before the network check, so offline attempts are recorded with a start and end
		// time too.
		sd.startTime = DateTimeUtil.toISODateTime(null);
		if (ServiceStarter.isNetworkAvailable(this)) {
			// WRITE
			int i = AppController.ServerWrite(Application.getAppConfig(), Application.getDbHandler());
			int j = AppController.ServerWritePhoto(ServerWriteService.this, Application.getAppConfig(), Application.getDbHandler());
			if (ConfigHelper.hasPlanObilaska()) {
				int jp = AppController.ServerWritePlanObilaska(Application.getAppConfig(), Application.getDbHandler());
				if (j == 0)
					j = jp;
			}
			// Worked case: i = 0, photo 0, plan 3, breadcrumb l = 4, read k = 0 gives j = 3 and a
			// result of 3; the breadcrumb failure is not reported.
			int l = AppController.ServerWriteBreadcrumb(Application.getAppConfig(), Application.getDbHandler());
			// READ
			int k = AppController.ServerRead(Application.getAppConfig(), Application.getDbHandler());
			// The first non-zero code wins in the order i, j, k, l, regardless of call order. j
			// keeps the photo code if it is non-zero, otherwise the route-plan code.
			if (i != 0)
				result = i;
			else if (j != 0)
				result = j;
			else if (k != 0)
				result = k;
			else if (l != 0)
				result = l;
			
			// Called after the result is settled, so its return value never affects result or the
			// saved record.
			if (ConfigHelper.hasPlanObilaska()) {
				AppController.ServerReadPlanObilaska(Application.getAppConfig(), Application.getDbHandler());
			}
			
			// key.bks in app-private storage is opened only to test whether it exists; the stream
			// is closed at once, a failing close is ignored, and getZKPCert runs only when the
			// open failed.
			if (ConfigHelper.hasFiskalizacija()) {
				boolean fileExists = true;
				FileInputStream fis = null;
				try {
					fis = openFileInput("key.bks");
				} catch (FileNotFoundException e) {
					fileExists = false;
				}
				if(fis == null)
					fileExists = false;
				else {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}

				if(!fileExists) {
					AppController.getZKPCert(Application.getAppConfig(), Application.getDbHandler());
				}
			}
			
		} else {
			// Offline, nothing is uploaded or read, yet a SyncData row with error 2 is still saved
			// below.
			result = 2;
		}

		sd.endTime = DateTimeUtil.toISODateTime(null);
		sd.id = GuidUtil.newId();
		// One row per handled intent, carrying the same code the branches below act on.
		sd.error = result;
		SpDbHelper dbHandler = Application.getDbHandler();
		dbHandler.saveSync(dbHandler.getDatabase(), sd);

		// Codes 0 and 1 both count as success; entries whose type is not 0 are dropped, and
		// nothing is shown if none remain.
		if (result == 0 || result == 1) {// Show notification message
			SpDbHelper dbHelper = Application.getDbHandler();
			ArrayList<Poruka> p =dbHelper.getPorukaArrayListAll(true); 
			for (Iterator<Poruka> iter = p.iterator(); iter.hasNext();) {
				Poruka pr = iter.next();
				if (pr.type != 0)
					iter.remove();
			}
			if (p.size() > 0) {
				showMessageNotification(p);
			}
			// Sent from the worker thread; LocalBroadcastManager hands it to registered receivers
			// on the main thread.
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_SUCCESS);
			mLocalBroadcastManager.sendBroadcast(i); // send UPDATE_MESSAGE to
														// HomeDrawerActivity
		} else if (result == 2) {
			NotificationHelper.errorInSyncNotification(this, mNM, 2);
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
		} else if (result == 3) {
			NotificationHelper.errorInSyncNotification(this, mNM, 3);
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
		} else if (result == 4 || result == 44) {
			NotificationHelper.errorInSyncNotification(this, mNM, result);
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
		} else if (result == 41 || result == 42 || result == 43) {
			NotificationHelper.errorInSyncNotification(this, mNM, result);
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
			// 41, 42 and 43 also end the session, after the failure broadcast has gone out.
			CommonFunctions.logOutToLogin(this);
		} else if (result == -2) {
			// reset persistent data and restart the home activity
			Application.resetPersitentData(true);
			// No UPDATE broadcast is sent for -2. FLAG_ACTIVITY_NEW_TASK is needed because the
			// start comes from a Service context, and CLEAR_TOP reuses an existing
			// HomeDrawerActivity.
			Intent home = new Intent(getApplicationContext(), HomeDrawerActivity.class);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			home.putExtra("Reset", true);
			startActivity(home);
		} else {
			// neki drugi error u server write -> ofline aktivnost
			NotificationHelper.errorInSyncNotification(this, mNM, 3);
			// Any code not matched above, for example 5, gets the same notification as 3 and is
			// broadcast as a failure.
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
		}
		// Cleared after each intent, although the busy notification stays until the whole queue is
		// drained.
		serviceWorking = false;
	}

	/**
	 * Uses id NotificationHelper.NOTIFICATION, the one onDestroy cancels.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		CharSequence tickerText = getText(R.string.main_busy_server_message);
		final Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.main_busy_server);
		CharSequence contentText = getText(R.string.main_busy_server_message);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

		Notification notification = NotificationHelper.build(new Notification.Builder(context)
				.setSmallIcon(NotificationHelper.getSyncIconResource())
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent));

		mNM.notify(NotificationHelper.NOTIFICATION, notification);
	}

	private void showMessageNotification(ArrayList<Poruka> p) {
		NotificationHelper.showMessageNotification(p, this);
	}
}
