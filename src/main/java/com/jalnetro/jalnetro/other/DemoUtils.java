package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.R;

public class DemoUtils {

    /** Whether this is a demo build (the bool resource is_demo). */
    public static boolean isDemo() {
        // Needs the application's onCreate to have run; until then getInstance() returns null.
        return IWaiterApplication.getInstance().getResources().getBoolean(R.bool.is_demo);
    }
}
