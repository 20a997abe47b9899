package com.jalnetro.jalnetro.beans;

import android.content.Context;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.other.UtilExtensions;

import java.util.ArrayList;
import java.util.List;

/**
 * A restaurant of the family. Amounts are in the currency unit, deliveryTime and takeAwayTime are
 * the preparation minutes. takeawayHours (collection) and deliveryHours hold at most one entry per
 * weekday; a missing day is closed. Times of day are milliseconds since local midnight.
 */
public class RestaurantBean {
    private int id;
    private String name;
    private String currency;
    private Country country;
    private int deliveryPriceModeId;
    private double deliveryMinAmount;
    private double deliveryZoneMinAmount;
    private boolean canDelivery;
    private boolean canTakeaway;
    private int deliveryTime;
    private int takeAwayTime;
    private List<OpeningHours> takeawayHours = new ArrayList<>();
    private List<OpeningHours> deliveryHours = new ArrayList<>();
    private List<TemporaryClosing> temporaryClosing = new ArrayList<>();
    private List<SpecialOffer> specialOffers = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public Country getCountry() {
        return country;
    }

    public int getDeliveryPriceModeId() {
        return deliveryPriceModeId;
    }

    public void setDeliveryPriceModeId(int deliveryPriceModeId) {
        this.deliveryPriceModeId = deliveryPriceModeId;
    }

    public double getDeliveryMinAmount() {
        return deliveryMinAmount;
    }

    public void setDeliveryMinAmount(double deliveryMinAmount) {
        this.deliveryMinAmount = deliveryMinAmount;
    }

    public double getDeliveryZoneMinAmount() {
        return deliveryZoneMinAmount;
    }

    public void setDeliveryZoneMinAmount(double deliveryZoneMinAmount) {
        this.deliveryZoneMinAmount = deliveryZoneMinAmount;
    }

    public boolean isCanDelivery() {
        return canDelivery;
    }

    public boolean isCanTakeaway() {
        return canTakeaway;
    }

    public int getDeliveryTime() {
        return deliveryTime;
    }

    public int getTakeAwayTime() {
        return takeAwayTime;
    }

    public List<TemporaryClosing> getTemporaryClosing() {
        return temporaryClosing;
    }

    public List<SpecialOffer> getSpecialOffers() {
        return specialOffers;
    }

    /**
     * {from, to} of the mode on the weekday (0 = Monday), or null when the mode is not offered or
     * closed that day. A "to" not after "from" closes after midnight (to + 24 h).
     */
    public int[] getHours(boolean isDelivery, int day) {
        // A mode the restaurant does not offer counts as closed every day.
        if (!(isDelivery ? canDelivery : canTakeaway)) return null;
        // The first entry for the day wins.
        for (OpeningHours h : isDelivery ? deliveryHours : takeawayHours) {
            if (h.day == day) {
                int from = toMs(h.from), to = toMs(h.to);
                // For example, "11:00" to "02:00" gives from 39,600,000, and to 7,200,000 becomes
                // 93,600,000. Equal times give a full 24 hours.
                return new int[]{from, to > from ? to : to + 86_400_000};
            }
        }
        return null;
    }

    private static int toMs(String hhmm) {
        // Expects "H:mm" or "HH:mm". Text without a colon or with non-digits throws. For example,
        // "09:30" gives 34,200,000.
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0].trim()) * 3_600_000 + Integer.parseInt(p[1].trim()) * 60_000;
    }

    private int todayFrom(boolean isDelivery) {
        int[] h = getHours(isDelivery, RestaurantUtils.todayIndex());
        // 0 for closed is the same value an opening at midnight gives.
        return h == null ? 0 : h[0];
    }

    /** Today's collection opening time, 0 when closed today. */
    public int todayOpenHoursFromInMills() {
        return todayFrom(false);
    }

    /** Today's delivery opening time, 0 when closed today. */
    public int getDeliveryTimeFromInt() {
        return todayFrom(true);
    }

    /** Preparation minutes of delivery or collection. */
    public int getPickupTimeDelta(boolean isDelivery) {
        return isDelivery ? deliveryTime : takeAwayTime;
    }

    /**
     * The earliest pickup today: the later of now and today's opening, plus the preparation time.
     */
    public int getMinimumTime(boolean wantDelivery, boolean wantTakeaway) {
        int now = UtilExtensions.currentTimeInMills();
        int[] h = getHours(wantDelivery, RestaurantUtils.todayIndex());
        // For example, at 10:00 with delivery opening at 11:00 and 45 minutes of preparation, this
        // gives 42,300,000 (11:45). When closed today, only now plus preparation counts.
        return Math.max(now, h == null ? now : h[0]) + getPickupTimeDelta(wantDelivery) * 60_000;
    }

    /**
     * Null when the pickup time (ms of day, past midnight above 24 h) can be ordered now. Errors:
     * the mode takes no more orders today; earlier than getMinimumTime by more than one step (the
     * text contains new_order_dialog_pickuptime_min_time_err); later than closing plus preparation.
     */
    public String isPickTimeValid(int time, boolean isDelivery, boolean isTakeAway, Context context, int stepMs) {
        int now = UtilExtensions.currentTimeInMills();
        int[] h = RestaurantUtils.todayHours(this, isDelivery, now);
        // The closed check runs first, so a closed mode never yields the earliest-time error.
        if (h == null || now >= h[1]) {
            return context.getString(R.string.hours_closed_err);
        }
        int min = getMinimumTime(isDelivery, isTakeAway);
        // Closing time plus preparation, so an order placed just before closing may be ready that
        // much later.
        int max = h[1] + getPickupTimeDelta(isDelivery) * 60_000;
        // One step of tolerance: with a minimum of 11:45 and 15-minute steps, 11:30 still passes
        // and 11:15 fails.
        if (time + stepMs < min) {
            return context.getString(R.string.new_order_dialog_pickuptime_min_time_err) + " " + Util.millisTimeToStr(min);
        }
        return time > max ? context.getString(R.string.hours_max_time_err, Util.millisTimeToStr(max)) : null;
    }

    /** Weekday index of the next day, from today, on which the restaurant takes orders. */
    public int openDayIndex() {
        int days = RestaurantUtils.daysUntilOpen(this, UtilExtensions.currentTimeInMills());
        // A negative count is taken as today, and % 7 wraps the week. For example, today 5 plus 3
        // days gives 1.
        return (RestaurantUtils.todayIndex() + Math.max(days, 0)) % 7;
    }

    /** One weekday's hours: day 0 = Monday ... 6 = Sunday, from/to "HH:mm". */
    public static class OpeningHours {
        /**
         * Read by getHours; from and to go through toMs.
         */
        private int day;
        private String from;
        private String to;
    }

    public static class Country {
        private String code;

        public String getCode() {
            return code;
        }
    }

    /** A vacation from closedFromLong to closedToLong (epoch milliseconds). */
    public static class TemporaryClosing {
        private long closedFromLong;
        private long closedToLong;
        private String messageHeader;
        private String message;

        public long getClosedFromLong() {
            return closedFromLong;
        }

        public long getClosedToLong() {
            return closedToLong;
        }

        public String getMessageHeader() {
            return messageHeader;
        }

        public String getMessage() {
            return message;
        }
    }
}
