package com.jalnetro.jalnetro.other;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the product-analytics service: no analytics SDK is used. Each call only writes its
 * event and values to the log through IWLogs.
 */
public class MixpanelHelper {

    private static final String TAG = "Mixpanel";
    /**
     * One instance serves every caller; getInstance never creates another.
     */
    private static final MixpanelHelper INSTANCE = new MixpanelHelper();

    /** The context may be null; it is not needed by this stand-in. */
    public static MixpanelHelper getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The activity is ignored; only the screen name is logged.
     */
    public void trackScreenNameFirebase(AppCompatActivity activity, String screenName) {
        IWLogs.d(TAG, "screen: " + screenName);
    }

    public void trackGuestEvent() {
        IWLogs.d(TAG, "event: Guest");
    }

    public void trackContactInfoEvent(boolean wantsNews) {
        IWLogs.d(TAG, "event: Contact info, wants news: " + wantsNews);
    }

    public void logEventWithoutProps(String event) {
        IWLogs.d(TAG, "event: " + event);
    }
}
