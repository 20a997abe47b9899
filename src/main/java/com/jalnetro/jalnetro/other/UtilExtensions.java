package com.jalnetro.jalnetro.other;

import java.util.Calendar;

/**
 * Clock helpers for time-of-day values used by RestaurantUtils.
 */
public class UtilExtensions {

    /**
     * The current time of day in milliseconds since local midnight, from hour and minute only
     * (seconds are dropped), e.g. 14:05 gives 50,700,000.
     */
    public static int currentTimeInMills() {
        Calendar now = Calendar.getInstance();
        // The largest value, 23:59, is 86,340,000, well within int.
        return now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + now.get(Calendar.MINUTE) * 60 * 1000;
    }
}
