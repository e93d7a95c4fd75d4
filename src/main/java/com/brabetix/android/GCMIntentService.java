/*
 * Receives Google Cloud Messaging callbacks from GCMBaseIntentService and turns them into app
 * actions. Registration and unregistration report the device ID to the server through
 * AppController and persist it through BrabetixApplication, both using the shared app config and
 * database handler from Application. Incoming messages can raise a status-bar notification and,
 * for a sync action, start ServerWriteReadService. Errors are logged locally and also reported to
 * Mint.
 */
package com.brabetix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.splunk.mint.Mint;

public class GCMIntentService extends GCMBaseIntentService 
{
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() 
	{
		super("000000000000");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		Log.i(TAG, "Device registered: regId = " + registrationId);

		// store GCM ID for future use (deleting, updating...)
		AppController.ServerRegisterGCM(registrationId, true, Application.getAppConfig(), Application.getDbHandler());
		BrabetixApplication.setGcmRegId(registrationId, true, Application.getDbHandler());
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Log.i(TAG, "Device unregistered");

		// Only a device flagged as registered on the server is reported and cleared; otherwise the
		// callback is just logged, so a repeated unregister does nothing.
		if (GCMRegistrar.isRegisteredOnServer(context)) 
		{
			AppController.ServerRegisterGCM(registrationId, false, Application.getAppConfig(), Application.getDbHandler());
			// Storing null clears the saved ID, and resetting the flag afterwards sends a later
			// duplicate callback into the ignore branch.
			BrabetixApplication.setGcmRegId(null, true, Application.getDbHandler());
			GCMRegistrar.setRegisteredOnServer(context, false);
		} 
		else 
		{
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Log.i(TAG, "Received message");
		
		String action = intent.getExtras().getString("action");
		String text = intent.getStringExtra("text");
		intent.getStringExtra("notificationText");
		
		// A non-empty "text" extra shows a notification whatever the action is, so one message may
		// both notify and sync.
		if(!StringUtil.isNullOrEmpty(text))
			generateNotification(context, text);

		if(!StringUtil.isNullOrEmpty(action))
		{
			if(action.equals("sync"))
			{
				String sysCommandType = intent.getExtras().getString("sysCommandType");
				
				// A sync action starts the server read/write service when "sysCommandType" is
				// missing, empty or exactly "DisplayMessage"; any other type, such as "Foo", skips
				// it.
				if(StringUtil.isNullOrEmpty(sysCommandType) || sysCommandType.equals("DisplayMessage"))
					callServerWriteRead(context);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i(TAG, "Received deleted messages notification");

		// Example: a total of 5 yields the notification text "Total deleted: 5".
		String message = "Total deleted: " + String.valueOf(total);
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		Log.i(TAG, "Received error: " + errorId);
		Mint.logExceptionMessage("GCM", "GCM error id: " + errorId, new Exception("GCM error " + errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.i(TAG, "Received recoverable error: " + errorId);
		Mint.logExceptionMessage("GCM", "GCM recoverable error id: " + errorId, new Exception("GCM recoverable error " + errorId));
		// The base class result decides whether the library retries.
		return super.onRecoverableError(context, errorId);
	}

    /**
     * Broadcast action and extra key used by displayMessage; receivers must match these strings.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.brabetix.android.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";
	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) 
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		
		// The app name is the title, and the message is both the ticker and the body text.
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, HomeDrawerActivity.class);

		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		android.app.Notification.Builder builder = new Notification.Builder(context);
		notification = NotificationHelper.build(
																	builder
																	.setSmallIcon(NotificationHelper.getNotificationIconResource())
																	.setTicker(message)
																	.setContentTitle(title)
																	.setContentText(message)
																	.setContentIntent(intent));
		
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// A fixed ID makes each new notification replace the previous one instead of stacking.
		final int GENERAL_NOTIFICATION_ID = 130; 
		nm.notify(GENERAL_NOTIFICATION_ID, notification);
    }

	private void callServerWriteRead(Context context)
	{
		Intent msgIntent = new Intent(context.getApplicationContext(), ServerWriteReadService.class);
		// Marks the start with a true "push_start" extra that the service can read.
		msgIntent.putExtra("push_start", true);
		context.startService(msgIntent);
	}

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
