package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the analytics service: no analytics SDK is used. Each call only writes its event
 * and values to the log through IWLogs.
 */
public class AnalyticsHelper {

    private static final String TAG = "Analytics";
    /**
     * Created when the class loads, so every getInstance call returns the same object without
     * locking.
     */
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    /** The context may be null; it is not needed by this stand-in. */
    public static AnalyticsHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void sendScreenName(String screenName) {
        IWLogs.d(TAG, "screen: " + screenName);
    }

    /** The only two-argument overload, so calls passing null for the bundle stay unambiguous. */
    public void logEvent(String event, Bundle params) {
        // A null bundle logs only the event name.
        IWLogs.d(TAG, "event: " + event + (params != null ? " " + params : ""));
    }

    public void logEvent(String category, String action, String label) {
        IWLogs.d(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
