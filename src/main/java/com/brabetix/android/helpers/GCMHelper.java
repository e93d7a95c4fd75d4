package com.brabetix.android.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;

import java.util.Random;

public class GCMHelper {
	
	private static final Random random = new Random();
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * Tries to register regId with the app server up to five times, and marks the device as
	 * registered on success. Waits start at 2000–2999 ms and double each time, for example 2500,
	 * 5000, 10000, 20000 ms. That gives four waits and no wait after the last attempt.
	 */
	public static boolean register(Context context, String regId) {
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				AppController.ServerRegisterGCM(regId, true, Application.getAppConfig(), Application.getDbHandler());

				GCMRegistrar.setRegisteredOnServer(context, true);

				return true;
			} catch (Exception e) {
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted while waiting - exit.
					Thread.currentThread().interrupt();
					// Interrupt status is restored before giving up, so callers can still see it.
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}

		return false;
	}

	/**
	 * Any failure silently skips the remaining steps. The server flag may then stay set and the
	 * stored id may stay in place.
	 */
	static void unregister(Context context, String regId) {
		try {
			AppController.ServerRegisterGCM(regId, false, Application.getAppConfig(), Application.getDbHandler());
			BrabetixApplication.setGcmRegId(null, true, Application.getDbHandler());

			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Returns the started task. Returns null when the device is unsupported or when registration
	 * with GCM was only just requested.
	 */
	public static AsyncTask<Void, Void, Void> googleCloudMessagingRegistration(Context ctx)
	{
		AsyncTask<Void, Void, Void> task = null;

		try {
			GCMRegistrar.checkDevice(ctx);
		} catch (UnsupportedOperationException e) {
			// Device unsupported
			return task;
		}

		String SENDER_ID = "YOUR_GCM_SENDER_ID";

		final String regId = GCMRegistrar.getRegistrationId(ctx);

		// GCMRegistrar returns an empty string when the device has no registration id.
		if (regId.equals("")) {
			// Registers the device with GCM.
			GCMRegistrar.register(ctx, SENDER_ID);
		} else {
			// The id is stored locally before the server is contacted.
			BrabetixApplication.setGcmRegId(regId, true, Application.getDbHandler());
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(ctx)) {
				final Context context = ctx;
				task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = GCMRegistrar.isRegisteredOnServer(context) || register(context, regId);
						// All attempts to register with the app server
						// failed, so unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

				};
				task.execute(null, null, null);
			} else {
				// Try to register again, but not on the UI thread.
				final Context context = ctx;
				task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = register(context, regId);
						// All attempts to register with the app server
						// failed, so unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

				};
				task.execute(null, null, null);
			}
		}
		
		return task;
	}
	

}
