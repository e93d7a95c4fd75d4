/*
 * Stand-in for Splunk MINT (com.splunk.mint.Mint), the crash and error reporting service, which
 * is not served by Maven Central. It reports nothing: it writes what the app hands it to the
 * Android log, so the app runs without the service. Only the members the app calls are here.
 */
package com.splunk.mint;

import android.util.Log;

public class Mint {

    private static final String TAG = "Mint";

    public static void logException(Exception e) {
        Log.w(TAG, "exception", e);
    }

    public static void logExceptionMessage(String key, String value, Exception e) {
        Log.w(TAG, key + ": " + value, e);
    }

    public static void addExtraData(String key, String value) {
        Log.d(TAG, "extra " + key + "=" + value);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.d(TAG, "user " + userIdentifier);
    }
}
