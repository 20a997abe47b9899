package com.jalnetro.jalnetro.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalnetro.jalnetro.other.IWLogs;

/**
 * Makes sure an FCM token is saved on the device.
 */
public class FCMHelper {

    private static final String TAG = "FCMHelper";
    private static final String PREFS_NAME = "fcm_helper";
    private static final String KEY_TOKEN = "fcm_token";

    private final SharedPreferences mPrefs;

    public FCMHelper(Context context) {
        // Holds the application context, so the helper keeps no activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks FirebaseMessaging for a token when none is saved, and saves it. Without a Firebase
     * configuration getInstance() throws; that is logged and the caller goes on.
     */
    public void checkFCMRegistration() {
        // Once a token is saved, no new one is requested here.
        if (mPrefs.getString(KEY_TOKEN, null) != null) {
            return;
        }
        try {
            // The token is saved only on success. After a failure nothing is stored and the next
            // call asks again. apply writes in the background.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> mPrefs.edit().putString(KEY_TOKEN, token).apply());
        } catch (IllegalStateException e) {
            IWLogs.d(TAG, "FCM not available: " + e.getMessage());
        }
    }
}
