package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces. No font file ships with the app, so these are the system's sans-serif
 * regular and medium faces.
 */
public class IWaiterFonts {

    private static final IWaiterFonts INSTANCE = new IWaiterFonts();

    private final Typeface mRobotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface mRobotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Every call returns the one shared instance. The context is not used, so any context or null
     * gives the same faces.
     */
    public static IWaiterFonts get(Context context) {
        return INSTANCE;
    }

    public static Typeface getMediumTypeface(Context context) {
        return get(context).getRobotoMedium();
    }

    public Typeface getRobotoRegular() {
        return mRobotoRegular;
    }

    public Typeface getRobotoMedium() {
        return mRobotoMedium;
    }
}
