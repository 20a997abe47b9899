package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.Calendar;
import java.util.List;

/**
 * Opening state of one restaurant. "now" is a time of day in milliseconds since local midnight.
 * Ordering for a mode (delivery or collection) is open from today's "from" to "to"; before "from"
 * it takes pre-orders. The last preparation time before "to" is the final stretch, in which the
 * closing-in minutes are given.
 */
public class RestaurantUtils {

    /** Today's weekday index, 0 = Monday ... 6 = Sunday. */
    public static int todayIndex() {
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Adding 5 modulo 7 moves
        // Monday (2) to 0 and Sunday (1) to 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Today's {from, to} of the mode, or null when not offered, closed today or on vacation. */
    public static int[] todayHours(RestaurantBean restaurant, boolean isDelivery, int now) {
        // A vacation covering today at "now" hides both modes, so every caller sees null for that
        // day.
        return vacation(restaurant.getTemporaryClosing(), now) != null ? null : restaurant.getHours(isDelivery, todayIndex());
    }

    /** Minutes until the mode stops taking orders, when it is open at now; else -1. */
    static int minutesToClose(RestaurantBean restaurant, boolean isDelivery, int now) {
        int[] h = todayHours(restaurant, isDelivery, now);
        // Open means from <= now < to, so at exactly "to" the result is -1. Minutes round down:
        // 90,000 ms left gives 1.
        return h != null && h[0] <= now && now < h[1] ? (h[1] - now) / 60_000 : -1;
    }

    /** The closing-in minutes within the final stretch, else -1. */
    private static int lastOrdering(RestaurantBean restaurant, boolean isDelivery, int now) {
        int m = minutesToClose(restaurant, isDelivery, now);
        // A closed mode gives -1, which is returned as -1 whichever way the comparison goes.
        return m <= restaurant.getPickupTimeDelta(isDelivery) ? m : -1;
    }

    /**
     * The mode has hours today and "from" is still ahead, so an order now is a pre-order.
     */
    private static boolean openLater(RestaurantBean restaurant, boolean isDelivery, int now) {
        int[] h = todayHours(restaurant, isDelivery, now);
        return h != null && now < h[0];
    }

    /**
     * The mode has hours today and "to" is still ahead. This covers open now as well as opening
     * later.
     */
    private static boolean openToday(RestaurantBean restaurant, boolean isDelivery, int now) {
        int[] h = todayHours(restaurant, isDelivery, now);
        return h != null && now < h[1];
    }

    /** Days from today (0..7) to the next day with orders in any mode, vacations aside; -1 if none. */
    public static int daysUntilOpen(RestaurantBean restaurant, int now) {
        // The loop runs to 7 inclusive, so the same weekday next week counts when today's hours
        // have passed. Day 0 counts only before its closing time; later days count whenever either
        // mode has hours.
        for (int i = 0; i <= 7; i++) {
            for (int[] h : new int[][]{restaurant.getHours(true, (todayIndex() + i) % 7), restaurant.getHours(false, (todayIndex() + i) % 7)}) {
                if (h != null && (i > 0 || now < h[1])) return i;
            }
        }
        return -1;
    }

    /** Epoch milliseconds of today's time of day. */
    static long epoch(int now) {
        // Local midnight of today plus the time of day. "now" is added as a plain offset, so on a
        // day with a clock change the result is shifted by the change.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + now;
    }

    /**
     * The first closing whose span holds today at "now", both ends inclusive; null when none does.
     */
    static RestaurantBean.TemporaryClosing vacation(List<RestaurantBean.TemporaryClosing> closings, int now) {
        long t = epoch(now);
        for (RestaurantBean.TemporaryClosing c : closings) {
            if (c.getClosedFromLong() <= t && t <= c.getClosedToLong()) return c;
        }
        return null;
    }

    public static boolean isIrelandRest(RestaurantBean restaurant) {
        // The code is compared ignoring case, so "ie" counts too.
        return "IE".equalsIgnoreCase(restaurant.getCountry().getCode());
    }

    /** The vacation entry covering this moment, or null. */
    public static RestaurantBean.TemporaryClosing getCurrentVacationObject(List<RestaurantBean.TemporaryClosing> closings) {
        // The current time is truncated to the minute, so a vacation ending within this minute
        // still counts.
        return vacation(closings, UtilExtensions.currentTimeInMills());
    }

    /** The current vacation's header, "" when none. */
    public static String getVacationHeaderText(List<RestaurantBean.TemporaryClosing> closings) {
        RestaurantBean.TemporaryClosing v = getCurrentVacationObject(closings);
        return v == null ? "" : v.getMessageHeader();
    }

    public static boolean isRestaurantOnVacation(RestaurantBean restaurant) {
        return getCurrentVacationObject(restaurant.getTemporaryClosing()) != null;
    }

    /** Some mode still takes orders today (now or as a pre-order). */
    public static boolean isOpenToday(RestaurantBean restaurant, Context context, int now) {
        return openToday(restaurant, true, now) || openToday(restaurant, false, now);
    }

    /** No mode takes orders any more today (closed today, past closing, or on vacation). */
    public static boolean isRestaurantClosed(RestaurantBean restaurant, Context context, int now) {
        return !isOpenToday(restaurant, context, now);
    }

    /** Delivery opens later today, so an order now is a pre-order. */
    public static boolean checkIsDeliveryOpenLater(RestaurantBean restaurant, Context context, int now) {
        return openLater(restaurant, true, now);
    }

    /** Collection opens later today, so an order now is a pre-order. */
    public static boolean checkIsTakeAwayOpenLater(RestaurantBean restaurant, Context context, int now) {
        return openLater(restaurant, false, now);
    }

    /** The chosen mode opens later today. */
    public static boolean isPreOrder(RestaurantBean restaurant, Context context, int now, boolean isTakeAway, boolean isDelivery) {
        return isTakeAway && openLater(restaurant, false, now) || isDelivery && openLater(restaurant, true, now);
    }

    public static boolean isDeliveryAvailableNow(RestaurantBean restaurant, Context context, int now) {
        return minutesToClose(restaurant, true, now) >= 0;
    }

    /** Delivery or collection is open at this moment. */
    public static boolean isOpenNow(RestaurantBean restaurant, Context context) {
        int now = UtilExtensions.currentTimeInMills();
        // One "now" is taken for both modes so they are judged at the same minute.
        return minutesToClose(restaurant, true, now) >= 0 || minutesToClose(restaurant, false, now) >= 0;
    }

    /** Minutes left to order delivery in the final stretch, -1 outside it. */
    public static int getDeliveryLastOrderingMinutes(IWaiterApplication application, RestaurantBean restaurant) {
        return lastOrdering(restaurant, true, UtilExtensions.currentTimeInMills());
    }

    /** Minutes left to order collection in the final stretch, -1 outside it. */
    public static int getTakeawayLastOrderingMinutes(IWaiterApplication application, RestaurantBean restaurant) {
        return lastOrdering(restaurant, false, UtilExtensions.currentTimeInMills());
    }

    /**
     * Choosing a time is blocked when the mode takes no more orders today, or in the final stretch
     * (ASAP only).
     */
    public static boolean isNeedBlockChooseTimePossibility(RestaurantBean restaurant, boolean isDelivery) {
        int now = UtilExtensions.currentTimeInMills();
        // Past closing, closed today or on vacation blocks the choice, and so does the final
        // stretch.
        return !openToday(restaurant, isDelivery, now) || lastOrdering(restaurant, isDelivery, now) >= 0;
    }

    /** The vacation header and message, else "closed, we open again on <day>". */
    public static String getInfoBannerStatus(RestaurantBean restaurant, Context context) {
        RestaurantBean.TemporaryClosing v = getCurrentVacationObject(restaurant.getTemporaryClosing());
        if (v != null) return v.getMessageHeader() + "\n" + v.getMessage();
        // openDayIndex() indexes the Monday-first list from daysOfWeek.
        return context.getString(R.string.restaurant_main_menu_fragment_sorry_we_closed,
                Util.daysOfWeek(context).get(restaurant.openDayIndex()));
    }

    /**
     * Whole hours of a time of day, wrapping at 24: 50,700,000 gives 14, and 25 h gives 1.
     */
    public static int calculateHourTime(int time) {
        return time / 3_600_000 % 24;
    }

    /**
     * Whole minutes within the hour: 50,700,000 gives 5.
     */
    public static int calculateMinuteTime(int time) {
        return time / 60_000 % 60;
    }
}
