/*
 * Runs a one-time background sync with the server when the fragment is created and reports the
 * outcome by posting a success or failure Runnable to a Handler supplied through getInstance.
 * Because the fragment is retained across configuration changes, onCreate, and with it the thread
 * start, runs once per instance. The thread writes local data and reads server data, optional plan
 * data, history and a certificate, then records the run as a SyncData row whose error field holds
 * the result code. The lifecycle methods set flags under the thread object's monitor and notify
 * it.
 */
package com.brabetix.android.ui.login;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.NotificationHelper;

import java.util.ArrayList;

public class RetainedFragment extends Fragment {
	private Handler mHandler;
	private Runnable mSuccess;
	private Runnable mFail;
	LocalBroadcastManager mLocalBroadcastManager;
	boolean mReady = false;
	boolean mQuiting = false;

	public boolean finished = false;

	private final Object mSyncLock = new Object();

	/**
	 * The whole run holds mSyncLock. The result is 0 on success; a write error is kept in
	 * preference to a read error, and 2 is used when there is no network.
	 */
	final Thread mThread = new Thread() {
		@Override
		public void run() {
			synchronized (mSyncLock) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				int result = 0;
				
				SyncData syncData = new SyncData();
				syncData.startTime = DateTimeUtil.toISODateTime(null);

				if (isNetworkAvailable()) {
					result = AppController.ServerWrite(Application.getAppConfig(), Application.getDbHandler());
					int resultRead = AppController.ServerRead(Application.getAppConfig(), Application.getDbHandler());

					// the write error takes precedence over the read error
					if (result == 0)
						result = resultRead;

					if (ConfigHelper.hasPlanObilaska())
						AppController.ServerReadPlanObilaska(Application.getAppConfig(), Application.getDbHandler());


					AppController.ServerReadHistory(DateTimeUtil.getDate(null), 0, null, Application.getAppConfig(), Application.getDbHandler(), 0);
					AppController.ServerReadHistory(DateTimeUtil.getDate(null), 3, null, Application.getAppConfig(), Application.getDbHandler(), 0);
					
					// Only today's reports are queried, with today as both bounds, and each
					// report's lokacijaId drives one type-2 history read.
					ArrayList<DnevnoIzvjesce> dailyReports = Application.getDbHandler().getDnevnoIzvjesceByDatumRange(DateTimeUtil.getDate(null), DateTimeUtil.getDate(null));
					
					for(DnevnoIzvjesce report : dailyReports){
						AppController.ServerReadHistory(DateTimeUtil.getDate(null), 2, report.lokacijaId, Application.getAppConfig(), Application.getDbHandler(), 0);
					}

					// fiskalizacija
					if (ConfigHelper.hasFiskalizacija())
						AppController.getZKPCert(Application.getAppConfig(), Application.getDbHandler());

					// The flag is cleared before sending, so this event is sent only once until
					// the flag is set again.
					if (BrabetixApplication.mixpanelFTUser){
						BrabetixApplication.mixpanelFTUser = false;
						ConfigHelper.sendMixPanel(getActivity(), "Logged in and on Today screen.", true);
					}

				} else {
					// No server call is made without a network, and the saved SyncData row records
					// error 2 for that run.
					result = 2;
				}
				
				syncData.endTime = DateTimeUtil.toISODateTime(null);
				syncData.id = GuidUtil.newId();
				syncData.error = result;
				SpDbHelper dbHandler = Application.getDbHandler();
				dbHandler.saveSync(dbHandler.getDatabase(), syncData);


				// On success a fresh Configuration is passed to the application to refresh styles
				// before mSuccess is posted; both branches set finished after posting.
				if (result == 0) {
					//force styles refresh
					BrabetixApplication.getInstance().onConfigurationChanged(new Configuration());
					
					mHandler.post(mSuccess);  
					finished = true;
				} else {
					mHandler.post(mFail);   
					finished = true;
				}
			}
		}
	};

	/**
	 * The handler and callbacks are supplied only here, not through arguments, so instances must
	 * be built with this method for the thread's post calls to have targets.
	 */
	public static RetainedFragment getInstance(Handler handler, Runnable success, Runnable fail) {
		RetainedFragment retain = new RetainedFragment();

		retain.mHandler = handler;
		retain.mSuccess = success;
		retain.mFail = fail;

		return retain;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate is not called again on rotation, so the thread is
		// started only once; a second start on the same Thread would throw
		// IllegalThreadStateException.
		setRetainInstance(true);

		// Both the error notification and the regular notification are cleared when a sync starts.
		NotificationManager mNM = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NotificationHelper.NOTIFICATION_ERROR);
		mNM.cancel(NotificationHelper.NOTIFICATION);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		mThread.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		synchronized (mThread) {
			mReady = true;
			mThread.notify();
		}
	}

	@Override
	public void onDestroy() {
		synchronized (mThread) {
			mReady = false;
			mQuiting = true;
			mThread.notify();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		synchronized (mThread) {
			mReady = false;
			mThread.notify();
		}
		super.onDetach();
	}

	/**
	 * Only notifies the thread's monitor; it does not start a new run.
	 */
	public void restart() {
		synchronized (mThread) {
			mThread.notify();
		}
	}

	/**
	 * The network counts as available only when an active network exists and reports itself
	 * available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}

}
