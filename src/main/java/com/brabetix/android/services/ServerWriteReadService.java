/*
 * Runs one full sync with the server in the background when started, and reports the outcome.
 * onStartCommand launches a ServerWriteRead task unless the static serviceWorking flag shows one
 * is already running. The task's onPreExecute shows an ongoing busy notification. doInBackground
 * uploads local data, reads server data and records a SyncData row. onPostExecute turns the
 * integer result into notifications, a local "com.brabetix.android.UPDATE" broadcast, a logout or
 * a data reset, then stops the service, whose onDestroy clears the busy notification.
 */
package com.brabetix.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.SysCommand;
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
public class ServerWriteReadService extends Service {
	/**
	 * Assigned in onStartCommand right after the task is launched; onPostExecute still finds it
	 * set because it runs later on the same main thread.
	 */
	LocalBroadcastManager mLocalBroadcastManager;
	private NotificationManager mNM;

	/**
	 * Static, so it is shared by every instance of this service and readable from other classes;
	 * it is true from the task's onPreExecute until the end of onPostExecute, and while true a
	 * start command launches nothing.
	 */
	public static boolean serviceWorking = false;
	private ServerWriteRead writeRead;
	private boolean mFromPush = false;
	public static final String PUSH_START = "push_start";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!serviceWorking) {
			writeRead = new ServerWriteRead();
			// executeOnExecutor runs onPreExecute synchronously on this thread, so serviceWorking
			// is already true before onStartCommand returns, and a start arriving before the task
			// ends is ignored rather than running a second sync in parallel.
			writeRead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
			if (intent.hasExtra(PUSH_START)) {
				mFromPush = true;
			} else {
				mFromPush = false;
			}
		}
		// START_NOT_STICKY: if the process is killed mid-sync, the system does not recreate the
		// service; the next sync needs a new start.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here and not in onStartCommand because onPreExecute, called from inside the
		// first onStartCommand, already needs it.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// Only the busy notification id is cancelled; anything posted by errorInSyncNotification
		// is left in place.
		mNM.cancel(NotificationHelper.NOTIFICATION);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts under NotificationHelper.NOTIFICATION, the id that onPostExecute and onDestroy cancel,
	 * so a repeated post replaces the earlier one instead of adding another.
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

	private void showSysCommandNotification(SysCommand s) {
		NotificationHelper.showSysCommandNotification(s, this);
	}

	// ====================== Background sync user data from server
	// ======================
	private class ServerWriteRead extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears whatever is posted under NOTIFICATION_ERROR before the busy notification
			// appears.
			mNM.cancel(NotificationHelper.NOTIFICATION_ERROR);
			showNotification();
			serviceWorking = true;
		}

		@Override
		protected Integer doInBackground(Void... sd) {
			// Stays 0 when every counted step returns 0 and becomes 2 when no network is
			// available; onPostExecute treats 0 and 1 alike as success.
			int result = 0;
			SyncData sd1 = new SyncData();
			// Taken before the network check, so offline attempts are recorded with a start and
			// end time too.
			sd1.startTime = DateTimeUtil.toISODateTime(null);
			if (ServiceStarter.isNetworkAvailable(ServerWriteReadService.this)) {
				// WRITE
				int i = AppController.ServerWrite(Application.getAppConfig(), Application.getDbHandler());
				int j = AppController.ServerWritePhoto(ServerWriteReadService.this.getApplicationContext(), Application.getAppConfig(), Application.getDbHandler());
				if (ConfigHelper.hasPlanObilaska()) {
					int jp = AppController.ServerWritePlanObilaska(Application.getAppConfig(), Application.getDbHandler());
					if (j == 0)
						j = jp;
				}
				// Worked case: i = 0, photo 0, plan 3, breadcrumb l = 4, read k = 0 gives j = 3
				// and a result of 3; the breadcrumb failure is not reported.
				int l = AppController.ServerWriteBreadcrumb(Application.getAppConfig(), Application.getDbHandler());
				// READ
				int k = AppController.ServerRead(Application.getAppConfig(), Application.getDbHandler());
				// Every write step runs even if an earlier one failed. The first non-zero code
				// wins in the order i, j, k, l, so read (k) outranks breadcrumb (l) even though it
				// ran later. j keeps the photo code if it is non-zero, otherwise the route-plan
				// code.
				if (i != 0)
					result = i;
				else if (j != 0)
					result = j;
				else if (k != 0)
					result = k;
				else if (l != 0)
					result = l;

				// Runs after the result is settled, so its return value never changes result or
				// the saved sync record.
				if (ConfigHelper.hasPlanObilaska()) {
					AppController.ServerReadPlanObilaska(Application.getAppConfig(), Application.getDbHandler());
				}

				// The file key.bks in app-private storage is tested by opening it; the stream is
				// closed at once because only its presence matters, and a failing close is
				// ignored.
				if (ConfigHelper.hasFiskalizacija()) {
					boolean fileExists = true;
					FileInputStream fis = null;
					try {
						fis = ServerWriteReadService.this.openFileInput("key.bks");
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

					// getZKPCert is only called when key.bks could not be opened.
					if(!fileExists) {
						AppController.getZKPCert(Application.getAppConfig(), Application.getDbHandler());
					}
				}
				
			} else {
				// Offline, nothing is uploaded or read, but a SyncData row with error 2 is still
				// saved below.
				result = 2;
			}

			// Every run saves exactly one SyncData with a fresh id; its error field holds the same
			// code that onPostExecute branches on.
			sd1.endTime = DateTimeUtil.toISODateTime(null);
			sd1.id = GuidUtil.newId();
			sd1.error = result;
			SpDbHelper dbHandler = Application.getDbHandler();
			dbHandler.saveSync(dbHandler.getDatabase(), sd1);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The busy notification is removed first on every outcome, before any error
			// notification is posted.
			mNM.cancel(NotificationHelper.NOTIFICATION);
			if (result == 0 || result == 1) {
				// Show notification message
				SpDbHelper dbHelper = Application.getDbHandler();
				ArrayList<Poruka> p = dbHelper.getPorukaArrayListAll(true);
				for (Iterator<Poruka> iter = p.iterator(); iter.hasNext();) {
					Poruka pr = iter.next();
					// Only entries with type 0 stay for the message notification; nothing is shown
					// if none remain.
					if (pr.type != 0)
						iter.remove();
				}
				if (p.size() > 0) {
					showMessageNotification(p);
				}
				ArrayList<SysCommand> sysCommands = dbHelper.getUnreadSysCommandsList();
				if (sysCommands.size() > 0) {
					for (SysCommand s : sysCommands) {
						// Only unread commands whose commandType equals "DisplayMessage" get a
						// notification; other types are left untouched here.
						if (s.commandType.equals("DisplayMessage")) {
							showSysCommandNotification(s); // ispisi samo
															// displaymessage
						}
					}
				}

				// Every outcome except -2 ends in this same action, with UPDATE_SUCCESS or
				// UPDATE_FAILED in the Result extra.
				Intent i = new Intent("com.brabetix.android.UPDATE");
				i.putExtra("Result", HomeDrawerActivity.UPDATE_SUCCESS);
				mLocalBroadcastManager.sendBroadcast(i); // send
															// UPDATE_MESSAGE to
															// HomeDrawerActivity
			} else if (result == 2) {
				NotificationHelper.errorInSyncNotification(ServerWriteReadService.this, mNM, 2);
				Intent i = new Intent("com.brabetix.android.UPDATE");
				i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending
											// message Update with result=1
				mLocalBroadcastManager.sendBroadcast(i);
			} else if (result == 3) {
				NotificationHelper.errorInSyncNotification(ServerWriteReadService.this, mNM, 3);
				Intent i = new Intent("com.brabetix.android.UPDATE");
				i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending
											// message Update with result=1
				mLocalBroadcastManager.sendBroadcast(i);
			} else if (result == 4 || result == 44) {
				// 4 and 44 pass their own code to the error notification, unlike the other failure
				// branches.
				NotificationHelper.errorInSyncNotification(ServerWriteReadService.this, mNM, result);
				Intent i = new Intent("com.brabetix.android.UPDATE");
				i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending
											// message Update with result=1
				mLocalBroadcastManager.sendBroadcast(i);
			} else if (result == 41 || result == 42 || result == 43) {
				NotificationHelper.errorInSyncNotification(ServerWriteReadService.this, mNM, result);
				Intent i = new Intent("com.brabetix.android.UPDATE");
				i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending
											// message Update with result=1
				mLocalBroadcastManager.sendBroadcast(i);
				// 41, 42 and 43 also end the session, after the failure broadcast has gone out.
				CommonFunctions.logOutToLogin(ServerWriteReadService.this);
			} else if (result == -2) {
				// reset persistent data and restart the home activity
				Application.resetPersitentData(true);
				// No UPDATE broadcast is sent for -2. FLAG_ACTIVITY_NEW_TASK is needed because the
				// activity is started from a Service context, and CLEAR_TOP brings back an
				// existing HomeDrawerActivity with the Reset extra instead of stacking a new one.
				Intent intent = new Intent(getApplicationContext(), HomeDrawerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Reset", true);
				startActivity(intent);
			} else {
			// neki drugi error u server write -> ofline aktivnost
			NotificationHelper.errorInSyncNotification(ServerWriteReadService.this, mNM, 3);
			// Any code not matched above, for example 5, gets the same notification as 3 and is
			// broadcast as a failure.
			Intent i = new Intent("com.brabetix.android.UPDATE");
			i.putExtra("Result", HomeDrawerActivity.UPDATE_FAILED); // finish progressdialog by sending message
										// Update with result=1
			mLocalBroadcastManager.sendBroadcast(i);
		}
			// Cleared just before stopSelf, so the next onStartCommand launches a fresh task;
			// stopSelf leads to onDestroy, which cancels the busy notification again.
			serviceWorking = false;
			ServerWriteReadService.this.stopSelf();
		}
	}
}
