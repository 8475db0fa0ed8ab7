// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android.Crashlytics), which is
// not available here. It sends nothing anywhere: every call is written to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "setUserEmail " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }
}
