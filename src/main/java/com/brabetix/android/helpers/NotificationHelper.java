/*
 * Builds and posts Android status-bar notifications for sync errors, new messages and system
 * commands, and keeps a shared-preferences flag that records that messages should be opened. Each
 * show method picks its texts, wraps an Intent for the target activity in a PendingIntent, fills a
 * Notification.Builder, turns it into a Notification through build() so older platforms keep
 * working, then adds defaults and auto-cancel before posting. The message and system-command
 * notifications share one ID, so a later one replaces the earlier one on screen. A static counter
 * hands out further IDs on request.
 */
package com.brabetix.android.helpers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.system.NavigationCommunicationActivity;

import java.util.ArrayList;

public class NotificationHelper {

    /**
     * Fixed notification IDs; posting again with the same ID replaces the shown notification
     * instead of adding another.
     */
    public final static int NOTIFICATION = 100;
    public final static int NOTIFICATION_MESSAGE = 110;
    public final static int NOTIFICATION_ERROR = 120;
    public final static int NOTIFICATION_PUSH = 130;


    /**
     * Counter behind getNotificationNumber(); starts above the fixed IDs 100 to 130 so the numbers
     * it hands out never collide with them.
     */
    private static int mNotificationNumber = 200;

    /**
     * The caller supplies the NotificationManager. iNumber picks the text: 1 to 4 are sync
     * failures that open NavigationCommunicationActivity when tapped, while 41 to 44 and -1 to -5
     * show their text with no tap action. Any other code shows the same text as 3 and does open
     * the activity.
     */
    public static void errorInSyncNotification(Context context, NotificationManager mNM, int iNumber) {
        CharSequence text = context.getText(R.string.sync_failed_title);
        Context viewContext = context.getApplicationContext();
        CharSequence contentTitle = context.getText(R.string.sync_failed_title);
        CharSequence contentText;
        boolean setActivity = true;
        // Example: iNumber 42 shows sync_failed_text7 and clears setActivity, so the notification
        // is informational only.
        if (iNumber == 1) {
            contentText = context.getText(R.string.sync_failed_text1);
        } else if (iNumber == 2) {
            contentText = context.getText(R.string.sync_failed_text2);
        } else if (iNumber == 3) {
            contentText = context.getText(R.string.sync_failed_text3);
        } else if (iNumber == 4) {
            contentText = context.getText(R.string.sync_failed_text4);
        } else if (iNumber == 44) {
            contentText = context.getText(R.string.sync_failed_text5);
            setActivity = false;
        } else if (iNumber == 41) {
            contentText = context.getText(R.string.sync_failed_text6);
            setActivity = false;
        } else if (iNumber == 42) {
            contentText = context.getText(R.string.sync_failed_text7);
            setActivity = false;
        } else if (iNumber == 43) {
            contentText = context.getText(R.string.sync_failed_text8);
            setActivity = false;
        } else if (iNumber == -1) {
            contentText = context.getString(R.string.email_server_response_unknown);
            setActivity = false;
        } else if (iNumber == -2) {
            contentText = context.getString(R.string.email_server_response_no_mail);
            setActivity = false;
        } else if (iNumber == -3) {
            contentText = context.getString(R.string.email_server_response_no_template);
            setActivity = false;
        } else if (iNumber == -4) {
            contentText = context.getString(R.string.email_server_response_no_activity);
            setActivity = false;
        } else if (iNumber == -5) {
            contentText = context.getString(R.string.email_activity_unknown_ac_table);
            setActivity = false;
        } else {
            // Unknown codes fall back to the generic text 3 rather than leaving contentText unset.
            contentText = context.getText(R.string.sync_failed_text3);
        }


        Intent notificationIntent = new Intent(context, NavigationCommunicationActivity.class);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the opened screen out of the back stack and the
        // recent-apps list.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Set the info for the views that show in the notification panel.
        Notification.Builder builder = new Notification.Builder(viewContext)
                .setSmallIcon(getSyncIconResource())  // the status icon
                .setTicker(text)  // the status text
                .setContentTitle(contentTitle)  // the label of the entry
                .setContentText(contentText);  // the contents of the entry

        // Without a content intent, tapping does nothing except dismiss the notification through
        // FLAG_AUTO_CANCEL.
        if (setActivity) {
            builder.setContentIntent(contentIntent);
        }

        Notification nNotification = build(builder);

        // The defaults are OR-ed in one at a time, so any defaults the builder already set are
        // kept.
        nNotification.defaults |= Notification.DEFAULT_LIGHTS;
        nNotification.defaults |= Notification.DEFAULT_VIBRATE;
        nNotification.defaults |= Notification.DEFAULT_SOUND;

        nNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Uses the single error ID, so a new sync error replaces the previous one rather than
        // stacking.
        mNM.notify(NOTIFICATION_ERROR, nNotification);
    }

    public static int getNotificationIconResource() {
        return R.drawable.ic_notification;
    }

    public static int getSyncIconResource() {
        return android.R.drawable.stat_notify_sync;
    }

    /**
     * With exactly one message the ticker and title show its autor and the body shows its tekst.
     * With any other count, including an empty list, the app name and a count are shown. For 3
     * messages the body reads "3 " followed by the messages_received_message text.
     */
    public static void showMessageNotification(ArrayList<Poruka> aNewPoruka, Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence text;
        CharSequence contentTitle;
        CharSequence contentText;

        if (aNewPoruka.size() == 1) {
            text = aNewPoruka.get(0).autor;
            contentTitle = aNewPoruka.get(0).autor;
            contentText = aNewPoruka.get(0).tekst;
        } else {
            text = context.getString(R.string.app_name);
            contentTitle = context.getString(R.string.app_name);
            contentText = aNewPoruka.size() + " " + context.getText(R.string.messages_received_message);
        }

        long when = System.currentTimeMillis();
        Context viewContext = context.getApplicationContext();
        // The open_messages flag is written before the notification is posted, so it is already
        // true whenever the notification is visible.
        writeMessagePreferences(context, true);

        Intent notificationIntent = new Intent(context, HomeDrawerActivity.class);
        // CLEAR_TOP brings an existing HomeDrawerActivity to the front and removes activities
        // above it; the extra tells it to open messages.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("OpenMessagess", true);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(viewContext)
                .setSmallIcon(getNotificationIconResource())  // the status icon
                .setTicker(text)  // the status text
                .setContentTitle(contentTitle)  // the label of the entry
                .setContentText(contentText)  // the contents of the entry
                .setContentIntent(contentIntent);

        Notification notification = build(builder);

        // Assignment rather than OR: DEFAULT_ALL turns on sound, vibration and lights together.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;


        // Send the notification.
        mNM.notify(NOTIFICATION_MESSAGE, notification);
    }

    /**
     * Shows the app name with the command's notificationText, and passes the command ID and
     * fullText to HomeDrawerActivity so it can open the command when tapped. It posts under
     * NOTIFICATION_MESSAGE, so it replaces any message notification and is replaced by the next
     * one.
     */
    public static void showSysCommandNotification(SysCommand sysCommand, Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence text = context.getString(R.string.app_name);
        CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText = sysCommand.notificationText;

        Context viewContext = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, HomeDrawerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("OpenSysCommand", true);
        // Boxed with Integer.valueOf, so the extra is stored as an int and must be read back with
        // getIntExtra.
        notificationIntent.putExtra("IdSysCommand", Integer.valueOf(sysCommand.idSysCommand));
        notificationIntent.putExtra("FullText", sysCommand.fullText);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(viewContext)
                .setSmallIcon(getNotificationIconResource())  // the status icon
                .setTicker(text)  // the status text
                .setContentTitle(contentTitle)  // the label of the entry
                .setContentText(contentText)  // the contents of the entry
                .setContentIntent(contentIntent);

        Notification notification = build(builder);

        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;


        // Send the notification.
        mNM.notify(NOTIFICATION_MESSAGE, notification);
    }

    /**
     * Stores the flag in the app's private preferences file named by the app config; commit()
     * writes synchronously and its success result is ignored.
     */
    public static void writeMessagePreferences(Context context, boolean open_messages) {
        SharedPreferences settings = context.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("open_messages", open_messages);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static boolean readMessagePreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
        boolean open_messages = settings.getBoolean("open_messages", false);

        return open_messages;
    }


    /**
     * Pre-increments the shared counter, so the first call returns 201 and each later call returns
     * one more. The counter lives only in memory and restarts at 200 with the process.
     */
    public static int getNotificationNumber()	{
        mNotificationNumber += 1;
        return mNotificationNumber;

    }


    /**
     * Notification.Builder.build() exists only from JELLY_BEAN (API 16). Below that the older
     * getNotification() is used, and the lint suppression covers the build() reference.
     */
    @SuppressLint("NewApi")
    public static Notification build(Notification.Builder builder) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return builder.getNotification();
        } else {
            return builder.build();
        }
    }

}
