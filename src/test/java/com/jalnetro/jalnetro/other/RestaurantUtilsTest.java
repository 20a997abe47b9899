package com.jalnetro.jalnetro.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.beans.RestaurantBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The opening rules the order screen asks at a given time of day (ms since midnight). */
@RunWith(RobolectricTestRunner.class)
public class RestaurantUtilsTest {
    static final String VACATION = ",\"temporaryClosing\":[{\"closedFromLong\":946684800000,\"closedToLong\":978307200000,"
            + "\"messageHeader\":\"Old break\"},{\"closedFromLong\":946684800000,\"closedToLong\":4102444800000,"
            + "\"messageHeader\":\"Summer break\",\"message\":\"Back in August\"}]";
    private final Context context = RuntimeEnvironment.getApplication();

    static int at(int hour, int minute) {
        return hour * 3_600_000 + minute * 60_000;
    }

    /** JSON hours from-to on the weekday, or on every day when day < 0. */
    static String hours(int day, String from, String to) {
        StringBuilder b = new StringBuilder("[");
        for (int d = 0; d < 7; d++) {
            if (day < 0 || d == day) {
                b.append(b.length() > 1 ? "," : "").append("{\"day\":").append(d)
                        .append(",\"from\":\"").append(from).append("\",\"to\":\"").append(to).append("\"}");
            }
        }
        return b.append("]").toString();
    }

    /** A restaurant offering both modes (prep 45 delivery / 20 collection); "more" adds or overrides fields. */
    static RestaurantBean restaurant(String delivery, String collection, String more) {
        return new Gson().fromJson("{\"currency\":\"DKK\",\"canDelivery\":true,\"canTakeaway\":true,\"deliveryTime\":45,"
                + "\"takeAwayTime\":20,\"deliveryHours\":" + delivery + ",\"takeawayHours\":" + collection + more + "}",
                RestaurantBean.class);
    }

    private static int inDays(int days) {
        return (RestaurantUtils.todayIndex() + days) % 7;
    }

    @Test
    public void beforeOpeningEachModeTakesPreOrders() {
        RestaurantBean r = restaurant(hours(-1, "11:00", "21:30"), hours(-1, "10:00", "22:00"), "");
        assertTrue(RestaurantUtils.isOpenToday(r, context, at(9, 0)));
        assertTrue(RestaurantUtils.checkIsDeliveryOpenLater(r, context, at(9, 0)));
        assertTrue(RestaurantUtils.checkIsTakeAwayOpenLater(r, context, at(9, 0)));
        assertTrue(RestaurantUtils.isPreOrder(r, context, at(9, 0), true, false));
        assertFalse(RestaurantUtils.isDeliveryAvailableNow(r, context, at(9, 0)));

        assertFalse(RestaurantUtils.checkIsTakeAwayOpenLater(r, context, at(10, 30)));
        assertTrue(RestaurantUtils.checkIsDeliveryOpenLater(r, context, at(10, 30)));
        assertFalse(RestaurantUtils.isPreOrder(r, context, at(10, 30), true, false));
        assertTrue(RestaurantUtils.isPreOrder(r, context, at(10, 30), false, true));
    }

    @Test
    public void openFromOpeningUntilClosingThenClosedForTheDay() {
        RestaurantBean r = restaurant(hours(-1, "11:00", "21:30"), hours(-1, "10:00", "22:00"), "");
        assertTrue(RestaurantUtils.isDeliveryAvailableNow(r, context, at(11, 0)));
        assertTrue(RestaurantUtils.isDeliveryAvailableNow(r, context, at(21, 29)));
        assertFalse(RestaurantUtils.isDeliveryAvailableNow(r, context, at(21, 30)));
        assertFalse(RestaurantUtils.checkIsDeliveryOpenLater(r, context, at(21, 30)));
        assertFalse(RestaurantUtils.isPreOrder(r, context, at(21, 30), false, true));
        assertFalse(RestaurantUtils.isRestaurantClosed(r, context, at(21, 30)));
        assertTrue(RestaurantUtils.isRestaurantClosed(r, context, at(22, 0)));
        assertFalse(RestaurantUtils.isOpenToday(r, context, at(22, 0)));
    }

    @Test
    public void hoursEndingBeforeTheyStartCloseAfterMidnight() {
        RestaurantBean r = restaurant(hours(-1, "18:00", "02:00"), "[]", "");
        assertTrue(RestaurantUtils.isDeliveryAvailableNow(r, context, at(23, 0)));
        assertFalse(RestaurantUtils.isRestaurantClosed(r, context, at(23, 0)));
    }

    @Test
    public void closedTodayOpensAgainOnTheNextDayWithHours() {
        RestaurantBean r = restaurant(hours(inDays(2), "11:00", "21:00"), "[]", "");
        assertTrue(RestaurantUtils.isRestaurantClosed(r, context, at(9, 0)));
        assertFalse(RestaurantUtils.checkIsDeliveryOpenLater(r, context, at(9, 0)));
        assertEquals(2, RestaurantUtils.daysUntilOpen(r, at(9, 0)));
        assertEquals(inDays(2), r.openDayIndex());
        assertFalse(RestaurantUtils.isOpenNow(r, context));
        assertEquals(-1, RestaurantUtils.getDeliveryLastOrderingMinutes(null, r));
        assertTrue(RestaurantUtils.isNeedBlockChooseTimePossibility(r, true));
        assertEquals("Sorry, we are closed. We open again on " + Util.daysOfWeek(context).get(inDays(2)) + ".",
                RestaurantUtils.getInfoBannerStatus(r, context));

        RestaurantBean onlyToday = restaurant("[]", hours(inDays(0), "10:00", "22:00"), "");
        assertEquals(0, RestaurantUtils.daysUntilOpen(onlyToday, at(21, 0)));
        assertEquals(7, RestaurantUtils.daysUntilOpen(onlyToday, at(22, 0)));
    }

    @Test
    public void finalStretchIsThePreparationTimeBeforeClosing() {
        // Open all day: the minutes left are at most 1440, so a 1440-minute preparation is always
        // in its final stretch and a 0-minute one never is, whatever the time.
        RestaurantBean r = restaurant(hours(-1, "00:00", "00:00"), hours(-1, "00:00", "00:00"),
                ",\"deliveryTime\":1440,\"takeAwayTime\":0");
        int left = RestaurantUtils.getDeliveryLastOrderingMinutes(null, r);
        assertTrue(left > 0 && left <= 1440);
        assertEquals(-1, RestaurantUtils.getTakeawayLastOrderingMinutes(null, r));
        assertTrue(RestaurantUtils.isNeedBlockChooseTimePossibility(r, true));
        assertFalse(RestaurantUtils.isNeedBlockChooseTimePossibility(r, false));
        assertTrue(RestaurantUtils.isOpenNow(r, context));
    }

    @Test
    public void currentVacationClosesTheRestaurantWhateverItsHours() {
        RestaurantBean r = restaurant(hours(-1, "00:00", "00:00"), hours(-1, "00:00", "00:00"), VACATION);
        assertEquals("Back in August", RestaurantUtils.getCurrentVacationObject(r.getTemporaryClosing()).getMessage());
        assertEquals("Summer break", RestaurantUtils.getVacationHeaderText(r.getTemporaryClosing()));
        assertTrue(RestaurantUtils.isRestaurantOnVacation(r));
        assertTrue(RestaurantUtils.isRestaurantClosed(r, context, at(12, 0)));
        assertFalse(RestaurantUtils.isOpenNow(r, context));
        assertEquals(-1, RestaurantUtils.getTakeawayLastOrderingMinutes(null, r));
        assertEquals("Summer break\nBack in August", RestaurantUtils.getInfoBannerStatus(r, context));

        RestaurantBean past = restaurant(hours(-1, "00:00", "00:00"), "[]", VACATION.replace("4102444800000", "978307200000"));
        assertNull(RestaurantUtils.getCurrentVacationObject(past.getTemporaryClosing()));
        assertEquals("", RestaurantUtils.getVacationHeaderText(past.getTemporaryClosing()));
        assertFalse(RestaurantUtils.isRestaurantOnVacation(past));
        assertTrue(RestaurantUtils.isDeliveryAvailableNow(past, context, at(12, 0)));
    }
}
