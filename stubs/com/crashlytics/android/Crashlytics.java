package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (not served here): logs what it is told to Logcat under "Crashlytics".
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id: " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
