/*
 * Stand-in for GCMRegistrar of the old Google Cloud Messaging client library (gcm-client,
 * com.google.android.gcm), which no Maven registry serves; Google's GCM service itself has been
 * shut down. A plain stand-in: there is no push service to ask for a registration id. The id is
 * the one last delivered to the app's service (GCMBaseIntentService, action ACTION_REGISTRATION
 * with extra EXTRA_REGISTRATION_ID), and it and the "registered on server" flag are kept in
 * shared preferences. Written from the app's callers (GCMHelper, GCMIntentService).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_SENDER_IDS = "senderIds";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException on a device that cannot receive pushes; the stand-in
     * delivers pushes through the app's own service, which every device has.
     */
    public static void checkDevice(Context context) {
    }

    /** Returns the stored registration id, or "" when the device has none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Asks for a registration. With no push service the request is only recorded; the id comes
     * when a registration intent reaches the app's service (see GCMBaseIntentService).
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        getPreferences(context).edit().putString(PROPERTY_SENDER_IDS, senders.toString()).apply();
    }

    /**
     * Unregisters the device. The stand-in answers at once, as the push service would: it hands
     * the app's service (declared with the ACTION_REGISTRATION filter) an "unregistered" intent.
     */
    public static void unregister(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    /** Stores (or, for null, clears) the registration id; used by GCMBaseIntentService. */
    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (regId == null) {
            editor.remove(PROPERTY_REG_ID);
        } else {
            editor.putString(PROPERTY_REG_ID, regId);
        }
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
