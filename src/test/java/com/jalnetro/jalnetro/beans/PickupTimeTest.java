package com.jalnetro.jalnetro.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.StubBackend;
import com.jalnetro.jalnetro.other.UtilExtensions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pickup-time rules. Hours 23:59-23:58 (closing after midnight) open at or after any "now",
 * so the minimum time is the same at any time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTimeTest {

    /**
     * One minute, passed as the step to isPickTimeValid.
     */
    private static final int STEP = 60_000;
    /**
     * 23:59 in milliseconds since midnight: 1,439 min × 60,000 = 86,340,000.
     */
    private static final int OPEN = (23 * 60 + 59) * 60_000;
    /**
     * 23:58 on the next day: 86,340,000 − 60,000 + 86,400,000 = 172,680,000.
     */
    private static final int CLOSE = OPEN - 60_000 + 86_400_000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Open all day except the minute 23:58-23:59, wrapping past midnight.
     */
    private final RestaurantBean lateNight = StubBackend.restaurant(101, "23:59", "23:58");

    /** Opening plus the preparation time of the chosen mode (delivery 45, collection 20 minutes). */
    @Test
    public void minimumTimeIsOpeningPlusPreparation() {
        assertEquals(45, lateNight.getPickupTimeDelta(true));
        assertEquals(20, lateNight.getPickupTimeDelta(false));
        assertEquals(OPEN + 45 * 60_000, lateNight.getMinimumTime(true, false));
        assertEquals(OPEN + 20 * 60_000, lateNight.getMinimumTime(false, true));
    }

    /** Once open, the minimum is now plus the preparation time (now read before and after the call). */
    @Test
    public void minimumTimeFollowsNowWhenOpen() {
        RestaurantBean allDay = StubBackend.restaurant(101, "00:00", "00:00");
        int before = UtilExtensions.currentTimeInMills();
        int min = allDay.getMinimumTime(false, true);
        int after = UtilExtensions.currentTimeInMills();
        // The clock may change between the two readings, so min has to match one of them.
        assertTrue(min == before + 20 * 60_000 || min == after + 20 * 60_000);
    }

    /** Valid from one step before the minimum up to closing plus preparation; the errors name the limit. */
    @Test
    public void pickTimeValidity() {
        int deliveryMin = OPEN + 45 * 60_000;
        int deliveryMax = CLOSE + 45 * 60_000;
        // One step before the minimum is still accepted, but one millisecond earlier is not.
        assertNull(lateNight.isPickTimeValid(deliveryMin - STEP, true, false, context, STEP));
        assertNull(lateNight.isPickTimeValid(deliveryMax, true, false, context, STEP));
        // 23:59 plus 45 min is 00:44 after midnight.
        assertEquals(context.getString(R.string.new_order_dialog_pickuptime_min_time_err) + " 00:44",
                lateNight.isPickTimeValid(deliveryMin - STEP - 1, true, false, context, STEP));
        // Closing at 23:58 plus 45 min is 00:43.
        assertEquals(context.getString(R.string.hours_max_time_err, "00:43"),
                lateNight.isPickTimeValid(deliveryMax + 1, true, false, context, STEP));

        int collectionMin = OPEN + 20 * 60_000;
        assertNull(lateNight.isPickTimeValid(collectionMin, false, true, context, STEP));
        assertTrue(lateNight.isPickTimeValid(collectionMin - STEP - 1, false, true, context, STEP)
                .contains(context.getString(R.string.new_order_dialog_pickuptime_min_time_err)));
    }

    /** A restaurant on vacation, or a mode without hours today, takes no pickup time at all. */
    @Test
    public void closedRestaurantRejectsAnyTime() {
        // Restaurant 103 is on vacation in the stub data, whatever hours are set.
        RestaurantBean onVacation = StubBackend.restaurant(103, "00:00", "00:00");
        String closed = context.getString(R.string.hours_closed_err);
        assertEquals(closed, onVacation.isPickTimeValid(OPEN, true, false, context, STEP));
        assertEquals(closed, onVacation.isPickTimeValid(OPEN, false, true, context, STEP));
        // This restaurant has no takeawayHours or deliveryHours at all, so delivery has no hours
        // today.
        RestaurantBean noHours = new Gson().fromJson(
                "{\"id\":9,\"canDelivery\":true,\"canTakeaway\":false,\"deliveryTime\":45,\"takeAwayTime\":20}", RestaurantBean.class);
        assertEquals(closed, noHours.isPickTimeValid(OPEN, true, false, context, STEP));
    }
}
