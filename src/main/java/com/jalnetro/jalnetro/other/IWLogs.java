package com.jalnetro.jalnetro.other;

import android.util.Log;

/**
 * The app's debug log.
 */
public class IWLogs {

    public static void d(String tag, String message) {
        // Every message goes to the Android debug log, whatever the build type.
        Log.d(tag, message);
    }
}
