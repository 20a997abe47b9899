package com.braintreepayments.browserswitch;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the client class of the browser-switch library's 1.x line (not served), written
 * from its only caller, BrowserSwitchActivity: it keeps the URI a browser switch returned with in
 * SharedPreferences ("browser_switch", key "return_uri") for the app to pick up.
 */
public class BrowserSwitchClient {

    static final String PREFS_NAME = "browser_switch";
    static final String KEY_RETURN_URI = "return_uri";

    /** The return scheme is the manifest's; this stand-in needs nothing else to capture results. */
    public static BrowserSwitchClient newInstance(String returnUrlScheme) {
        return new BrowserSwitchClient();
    }

    /**
     * Stores the return URI the intent carries; an intent without one leaves nothing behind.
     */
    void captureResult(Intent intent, Context context) {
        if (intent != null && intent.getData() != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_RETURN_URI, intent.getData().toString()).apply();
        }
    }
}
