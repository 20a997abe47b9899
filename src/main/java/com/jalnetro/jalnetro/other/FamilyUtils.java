package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.ArrayList;

/**
 * The family's state for the home screen at one time of day (ms since local midnight), with the
 * same rules as RestaurantUtils. Restaurants on vacation count as closed.
 */
public class FamilyUtils {
    /**
     * Holds the caller's own list, not a copy, so getAllRestaurants() hands back that same list.
     */
    private ArrayList<RestaurantBean> mAllRestaurants = new ArrayList<>();
    private final ArrayList<RestaurantBean> mOnVacation = new ArrayList<>();
    private final Mode mDelivery = new Mode(true);
    private final Mode mCollection = new Mode(false);
    /**
     * Stays -1, and the two strings below stay "", when no restaurant off vacation has an opening
     * day ahead.
     */
    private int mNextOpenDayIndex = -1;
    private String mNextOpenDayString = "";
    private String mMinimalTimeString = "";

    /** One ordering mode: the restaurants open for it today and the values derived from them. */
    private static class Mode {
        final boolean delivery;
        /** Offered, not on vacation, with hours today. */
        final ArrayList<RestaurantBean> today = new ArrayList<>();
        /** Taking orders now: open now, or opening later today (pre-order). */
        final ArrayList<RestaurantBean> now = new ArrayList<>();
        boolean offered, openNow, notClosing;
        /**
         * MAX_VALUE means no value, and time() turns it into "". closingIn stays -1 until some
         * restaurant is open now.
         */
        int opens = Integer.MAX_VALUE, prep = Integer.MAX_VALUE, closingIn = -1;

        Mode(boolean delivery) {
            this.delivery = delivery;
        }

        void add(RestaurantBean r, boolean onVacation, int time) {
            // Set before the vacation and hours checks, so a mode counts as offered even when
            // nobody takes orders for it today.
            offered |= delivery ? r.isCanDelivery() : r.isCanTakeaway();
            int[] h = onVacation ? null : r.getHours(delivery, RestaurantUtils.todayIndex());
            if (h == null) return;
            today.add(r);
            // Past h[1], the end of today's hours, the restaurant stays in today but takes no
            // orders now.
            if (time >= h[1]) return;
            now.add(r);
            prep = Math.min(prep, r.getPickupTimeDelta(delivery));
            int m = RestaurantUtils.minutesToClose(r, delivery, time);
            // A negative value means it has not opened yet, so only its opening time counts, as a
            // pre-order.
            if (m < 0) {
                opens = Math.min(opens, h[0]);
            } else {
                openNow = true;
                // One restaurant with more minutes left than its preparation time is enough to
                // make closing() return -1.
                notClosing |= m > r.getPickupTimeDelta(delivery);
                // Example: open restaurants closing in 20 and 25 minutes, each with 30 minutes'
                // preparation, give closing() = 25. If one had 35 minutes left, closing() would be
                // -1.
                closingIn = Math.max(closingIn, m);
            }
        }

        /** Minutes until the last open restaurant stops taking orders, if all are in their final stretch; else -1. */
        int closing() {
            return notClosing ? -1 : closingIn;
        }
    }

    /**
     * Call once per instance: mOnVacation and both modes only grow, so a second call adds to the
     * first call's results. now is in ms since local midnight.
     */
    public void restaurantSorting(ArrayList<RestaurantBean> restaurants, Context context, int now) {
        mAllRestaurants = restaurants;
        int minDays = -1;
        for (RestaurantBean r : restaurants) {
            boolean onVacation = RestaurantUtils.vacation(r.getTemporaryClosing(), now) != null;
            if (onVacation) mOnVacation.add(r);
            mDelivery.add(r, onVacation, now);
            mCollection.add(r, onVacation, now);
            // Restaurants on vacation never count toward the next open day.
            int days = onVacation ? -1 : RestaurantUtils.daysUntilOpen(r, now);
            if (days >= 0 && (minDays < 0 || days < minDays)) minDays = days;
        }
        // With no open day ahead, the next-day fields keep their -1 and "" values.
        if (minDays < 0) return;
        // Example: today index 5 and minDays 3 give (5 + 3) % 7 = 1.
        mNextOpenDayIndex = (RestaurantUtils.todayIndex() + minDays) % 7;
        mNextOpenDayString = Util.daysOfWeek(context).get(mNextOpenDayIndex);
        int opens = Integer.MAX_VALUE;
        for (RestaurantBean r : restaurants) {
            if (mOnVacation.contains(r)) continue;
            // Takes the earliest opening that day across delivery and collection hours.
            for (int[] h : new int[][]{r.getHours(true, mNextOpenDayIndex), r.getHours(false, mNextOpenDayIndex)}) {
                if (h != null) opens = Math.min(opens, h[0]);
            }
        }
        mMinimalTimeString = time(opens);
    }

    private static String time(int ms) {
        return ms == Integer.MAX_VALUE ? "" : Util.millisTimeToStr(ms);
    }

    public ArrayList<RestaurantBean> getAllRestaurants() {
        return mAllRestaurants;
    }

    /** Some restaurant takes delivery orders today (now or pre-order). */
    public boolean isHasDeliveryRestaurants() {
        return !mDelivery.now.isEmpty();
    }

    /** Some restaurant takes collection orders today (now or pre-order). */
    public boolean isHasTakeawayRestaurants() {
        return !mCollection.now.isEmpty();
    }

    /** Some restaurant offers delivery at all. */
    public boolean isDeliveryAvailable() {
        return mDelivery.offered;
    }

    /** Some restaurant offers collection at all. */
    public boolean isTakeawayAvailable() {
        return mCollection.offered;
    }

    public ArrayList<RestaurantBean> getPossibleToDelivery() {
        return mDelivery.today;
    }

    public ArrayList<RestaurantBean> getPossibleToCollection() {
        return mCollection.today;
    }

    public ArrayList<RestaurantBean> getPossibleToDeliveryNow() {
        return mDelivery.now;
    }

    public ArrayList<RestaurantBean> getPossibleToCollectionNow() {
        return mCollection.now;
    }

    /** Delivery is taken today, but no restaurant is open for it yet. */
    public boolean isDeliveryPreOrder() {
        return !mDelivery.now.isEmpty() && !mDelivery.openNow;
    }

    public boolean isCollectionPreOrder() {
        return !mCollection.now.isEmpty() && !mCollection.openNow;
    }

    /** Earliest delivery opening later today, "HH:mm", or "". */
    public String getMinimalDeliveryTime() {
        return time(mDelivery.opens);
    }

    public String getMinimalCollectionTime() {
        return time(mCollection.opens);
    }

    /** The shortest preparation minutes among the restaurants taking orders today, 0 if none. */
    public int getApproxDeliveryTime() {
        return mDelivery.now.isEmpty() ? 0 : mDelivery.prep;
    }

    public int getApproxCollectionTime() {
        return mCollection.now.isEmpty() ? 0 : mCollection.prep;
    }

    public int calculateMaxLatestDeliveryOrderTime() {
        return mDelivery.closing();
    }

    public int calculateMaxLatestTakeawayOrderTime() {
        return mCollection.closing();
    }

    /** Collection and delivery both close in the same number of minutes, within the final stretch. */
    public boolean isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue() {
        // The > 0 test stops two -1 values, meaning no final stretch in either mode, from counting
        // as equal.
        return mCollection.closing() > 0 && mCollection.closing() == mDelivery.closing();
    }

    public int lastOrderTimeMins() {
        return mCollection.closing();
    }

    public boolean checkThatSomeRestaurantOpenToday() {
        return isHasDeliveryRestaurants() || isHasTakeawayRestaurants();
    }

    /** Weekday index of the next day, from today, with orders at a restaurant not on vacation; -1 if none. */
    public int getNextOpenDayIndex() {
        return mNextOpenDayIndex;
    }

    public String getNextOpenDayString() {
        return mNextOpenDayString;
    }

    /**
     * The % 7 wraps index 6 back to 0.
     */
    public int indexTomorrowDay() {
        return (RestaurantUtils.todayIndex() + 1) % 7;
    }

    /** Earliest opening time on the next open day, "HH:mm", or "". */
    public String getMinimalTimeString() {
        return mMinimalTimeString;
    }

    public boolean isAllRestaurantOnVacation() {
        // An empty list never counts as all on vacation.
        return !mAllRestaurants.isEmpty() && mOnVacation.size() == mAllRestaurants.size();
    }

    public boolean isSomeOfRestaurantOnVacation() {
        return !mOnVacation.isEmpty() && mOnVacation.size() < mAllRestaurants.size();
    }

    public ArrayList<RestaurantBean> getRestaurantOnVacationList() {
        return mOnVacation;
    }

    /**
     * The first restaurant's currency stands for the whole family; "" when there are no
     * restaurants.
     */
    public String getFamilyCurrency() {
        return mAllRestaurants.isEmpty() ? "" : mAllRestaurants.get(0).getCurrency();
    }

    public boolean isDanishFamily() {
        return "DKK".equals(getFamilyCurrency());
    }
}
