/*
 * Stand-in for GCMBaseIntentService of the old Google Cloud Messaging client library (gcm-client,
 * com.google.android.gcm), which no Maven registry serves. A plain stand-in for the push service:
 * the app's GCMIntentService extends it, and every intent that reaches that service is handed to
 * its callbacks, so a push message reaches the app's own code:
 *   - ACTION_REGISTRATION with EXTRA_REGISTRATION_ID: the id is stored (GCMRegistrar
 *     .getRegistrationId) and onRegistered is called;
 *   - ACTION_REGISTRATION with EXTRA_UNREGISTERED: the stored id is cleared and onUnregistered is
 *     called with it;
 *   - ACTION_REGISTRATION with EXTRA_ERROR: onRecoverableError for ERROR_SERVICE_NOT_AVAILABLE,
 *     otherwise onError;
 *   - ACTION_MESSAGE: onDeletedMessages when EXTRA_MESSAGE_TYPE is VALUE_DELETED_MESSAGES (count in
 *     EXTRA_TOTAL_DELETED), otherwise onMessage with the intent (its extras are the payload).
 * Example: adb shell am startservice -n com.brabetix.android/.GCMIntentService
 *   -a com.google.android.c2dm.intent.RECEIVE --es action sync --es text Hello
 * Written from the app's callers (GCMIntentService, GCMHelper).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Returns whether registration should be retried. With no push service to retry against, the
     * answer is only passed on to the subclass.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = this;
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, null);
                onUnregistered(context, oldId);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                onRecoverableError(context, error);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                int count = 0;
                if (total != null) {
                    try {
                        count = Integer.parseInt(total);
                    } catch (NumberFormatException e) {
                        count = 0;
                    }
                }
                onDeletedMessages(context, count);
            } else {
                onMessage(context, intent);
            }
        }
    }
}
