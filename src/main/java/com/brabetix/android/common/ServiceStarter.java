/*
 * Starts one of two background sync services from an activity and offers a static
 * network-availability check. Each instance holds the activity only until it has started one
 * service; after that the reference is cleared, so later calls on the same instance do nothing. To
 * run another sync, create a new instance.
 */
package com.brabetix.android.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.services.ServerWriteService;

public class ServiceStarter {

	public static final int STANDARD_SYNC = 0;
	public static final int WRITE_SYNC = 1;

	/**
	 * Set by the constructor and cleared after the first service start, so the activity is not
	 * held past that point.
	 */
	private Activity mActivity;

	public ServiceStarter(Activity activity) {
		this.mActivity = activity;
	}

	public void startStandardSync() {
		callServerWriteRead();
	}

	public void startWriteSync() {
		callServerWrite();
	}

	/**
	 * Starts the write-then-read sync service through the activity. A second call, or a call after
	 * callServerWrite, finds mActivity null and is skipped.
	 */
	private void callServerWriteRead() {
		if (mActivity != null) {
			Intent msgIntent = new Intent(mActivity.getApplicationContext(), ServerWriteReadService.class);
			mActivity.startService(msgIntent);
			mActivity = null;
		}
	}

	/**
	 * Starts the write-only sync service; like callServerWriteRead, it runs at most once per
	 * instance.
	 */
	private void callServerWrite() {
		if (mActivity != null) {
			Intent msgIntent = new Intent(mActivity.getApplicationContext(), ServerWriteService.class);
			mActivity.startService(msgIntent);
			mActivity = null;
		}
	}

	private void logout() {
		CommonFunctions.logOut((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE), mActivity);
		mActivity.finish();
		mActivity = null;
	}

	/**
	 * Returns false when there is no active network at all. Otherwise it returns the network's
	 * isAvailable flag.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		boolean available = activeNetwork != null && activeNetwork.isAvailable();
		return available;
	}

}
