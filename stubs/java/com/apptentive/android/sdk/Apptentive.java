// Stand-in for the Apptentive feedback SDK (com.apptentive.android.sdk.Apptentive), which is not
// available here. It shows no prompts; the calls are written to android.util.Log.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Apptentive {

    private static final String TAG = "Apptentive";

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }

    /**
     * No interaction is ever configured here, so nothing is shown and false is answered.
     */
    public static boolean engage(Activity activity, String event) {
        Log.d(TAG, "engage " + event + " in " + activity.getClass().getSimpleName());
        return false;
    }
}
