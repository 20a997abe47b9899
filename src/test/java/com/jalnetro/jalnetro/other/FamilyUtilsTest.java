package com.jalnetro.jalnetro.other;

import static com.jalnetro.jalnetro.other.RestaurantUtilsTest.at;
import static com.jalnetro.jalnetro.other.RestaurantUtilsTest.hours;
import static com.jalnetro.jalnetro.other.RestaurantUtilsTest.restaurant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The family state the home screen's buttons and status texts are chosen from. */
@RunWith(RobolectricTestRunner.class)
public class FamilyUtilsTest {
    /** Open until 23:50 / midnight, preparation 55 / 60. */
    private final RestaurantBean open = restaurant(hours(-1, "12:00", "23:50"), hours(-1, "10:30", "00:00"),
            ",\"deliveryTime\":55,\"takeAwayTime\":60");
    /** Closes at 23:30 / 23:20, preparation 45 / 15. */
    private final RestaurantBean closing = restaurant(hours(-1, "11:30", "23:30"), hours(-1, "10:00", "23:20"),
            ",\"takeAwayTime\":15");
    private final int tomorrow = (RestaurantUtils.todayIndex() + 1) % 7;
    private final RestaurantBean closedToday = restaurant(hours(tomorrow, "09:00", "20:00"), hours(tomorrow, "09:00", "20:00"), "");
    private final RestaurantBean onVacation = restaurant(hours(-1, "00:00", "00:00"), hours(-1, "00:00", "00:00"),
            RestaurantUtilsTest.VACATION);

    private static FamilyUtils sort(int now, RestaurantBean... restaurants) {
        FamilyUtils family = new FamilyUtils();
        family.restaurantSorting(new ArrayList<>(Arrays.asList(restaurants)), RuntimeEnvironment.getApplication(), now);
        return family;
    }

    @Test
    public void openAndClosingRestaurantsTakeOrdersClosedAndVacationOnesDoNot() {
        FamilyUtils f = sort(at(22, 50), closing, open, closedToday, onVacation);
        List<RestaurantBean> both = Arrays.asList(closing, open);
        assertEquals(both, f.getPossibleToDeliveryNow());
        assertEquals(both, f.getPossibleToCollectionNow());
        assertEquals(both, f.getPossibleToDelivery());
        assertTrue(f.isHasDeliveryRestaurants() && f.isHasTakeawayRestaurants());
        assertFalse(f.isDeliveryPreOrder() || f.isCollectionPreOrder());
        assertEquals(-1, f.calculateMaxLatestDeliveryOrderTime());
        assertEquals(-1, f.calculateMaxLatestTakeawayOrderTime());
        assertFalse(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(45, f.getApproxDeliveryTime());
        assertEquals(15, f.getApproxCollectionTime());
        assertTrue(f.isSomeOfRestaurantOnVacation());
        assertFalse(f.isAllRestaurantOnVacation());
        assertEquals(Arrays.asList(onVacation), f.getRestaurantOnVacationList());
        assertTrue(f.checkThatSomeRestaurantOpenToday());
        assertEquals("DKK", f.getFamilyCurrency());
        assertTrue(f.isDanishFamily());
    }

    @Test
    public void closingInIsTheLatestCloseOnceEveryOpenRestaurantIsInItsFinalStretch() {
        FamilyUtils f = sort(at(23, 10), open, closing, closedToday, onVacation);
        assertEquals(40, f.calculateMaxLatestDeliveryOrderTime());
        assertEquals(50, f.calculateMaxLatestTakeawayOrderTime());
        assertFalse(f.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());

        RestaurantBean same = restaurant(hours(-1, "10:00", "22:00"), hours(-1, "10:00", "22:00"), ",\"takeAwayTime\":30");
        FamilyUtils g = sort(at(21, 30), same);
        assertTrue(g.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue());
        assertEquals(30, g.lastOrderTimeMins());
    }

    @Test
    public void beforeOpeningTheEarliestOpeningTimeIsAPreOrder() {
        FamilyUtils f = sort(at(9, 0), closing, open, closedToday, onVacation);
        assertEquals(Arrays.asList(closing, open), f.getPossibleToDeliveryNow());
        assertTrue(f.isDeliveryPreOrder());
        assertTrue(f.isCollectionPreOrder());
        assertEquals("11:30", f.getMinimalDeliveryTime());
        assertEquals("10:00", f.getMinimalCollectionTime());

        f = sort(at(10, 15), closing, open, closedToday, onVacation);
        assertFalse(f.isCollectionPreOrder());
        assertTrue(f.isDeliveryPreOrder());
    }

    @Test
    public void closedTodayNamesTheNextOpenDayAndItsEarliestOpening() {
        FamilyUtils f = sort(at(23, 45), closing, closedToday, onVacation);
        assertFalse(f.checkThatSomeRestaurantOpenToday());
        assertFalse(f.isHasDeliveryRestaurants());
        assertTrue(f.isDeliveryAvailable());
        assertEquals(Arrays.asList(closing), f.getPossibleToDelivery());
        assertEquals(0, f.getApproxDeliveryTime());
        assertEquals(tomorrow, f.getNextOpenDayIndex());
        assertEquals(f.indexTomorrowDay(), f.getNextOpenDayIndex());
        assertEquals(Util.daysOfWeek(null).get(tomorrow), f.getNextOpenDayString());
        assertEquals("09:00", f.getMinimalTimeString());

        int inThreeDays = (RestaurantUtils.todayIndex() + 3) % 7;
        f = sort(at(12, 0), restaurant("[]", hours(inThreeDays, "17:00", "22:00"), ",\"canDelivery\":false"));
        assertFalse(f.isDeliveryAvailable());
        assertTrue(f.isTakeawayAvailable());
        assertFalse(f.isHasTakeawayRestaurants());
        assertEquals(inThreeDays, f.getNextOpenDayIndex());
        assertEquals("17:00", f.getMinimalTimeString());
    }

    @Test
    public void allOnVacationHasNoNextOpenDay() {
        FamilyUtils f = sort(at(12, 0), onVacation, restaurant(hours(-1, "00:00", "00:00"), "[]", RestaurantUtilsTest.VACATION));
        assertTrue(f.isAllRestaurantOnVacation());
        assertFalse(f.isSomeOfRestaurantOnVacation());
        assertFalse(f.checkThatSomeRestaurantOpenToday());
        assertEquals(-1, f.getNextOpenDayIndex());
        assertEquals("", f.getMinimalTimeString());
    }
}
