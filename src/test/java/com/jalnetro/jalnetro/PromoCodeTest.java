/*
 * Drives the checkout screen of a MainActivity against the stub backend, entering promo codes and
 * reading the totals, discount rows and result messages the app draws. setUp starts the stub
 * server before the activity is built and fixes a restaurant whose hours cover the whole day, so
 * results do not depend on the wall clock. showCheckout puts one item into the shared restaurant
 * menu and opens checkout. submit types a code, presses submit and idles the main looper until the
 * expected message appears. Both tests share the application singleton, so the stored promo code
 * carries from one step to the next.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The promo code on the checkout screen, checked by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {

    /**
     * The activity whose views every helper reads, and the application singleton that holds the
     * menu, the mode and the stored promo code.
     */
    private MainActivity activity;
    private IWaiterApplication app;

    @Before
    public void setUp() {
        // Must run before the activity is built so the stub server's URL is already set when the
        // app makes its first requests.
        StubBackend.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = IWaiterApplication.getInstance();
        // Hours 00:00 to 00:00 on every day, so the restaurant is open whenever the test runs.
        app.setRestaurantBean(StubBackend.restaurant(101, "00:00", "00:00"));
        app.setWantTakeaway(true);
        app.setNeedShowOverviewScreen(false);
    }

    /** Refusals keep the total; WELCOME10 takes 10 %; a refusal for the order value drops the stored code from the total. */
    @Test
    public void refusedAndAcceptedCodes() {
        // Two burgers at 90.0 make a subtotal of 180; the total shown is higher than that, and
        // this is the base the later discounts are taken from.
        showCheckout(0, 90.0, 2);
        assertEquals("183.70", text(R.id.new_order_total_sum_tv));

        // Each refusal has its own message: an unknown code, an order below the code's minimum, an
        // order above its maximum, and a code too short to be valid.
        submit("NOPE1", R.string.new_order_promo_code_is_invalid);
        submit("BIG20", R.string.promo_code_minimum_order);
        submit("SMALL15", R.string.promo_code_maximum_order);
        submit("AB", R.string.new_order_promo_code_is_invalid);
        // No refused code is stored, so the total and the hidden discount row are the same as
        // before any code was entered.
        assertNull(app.getPromoCodeResponse());
        assertEquals("183.70", text(R.id.new_order_total_sum_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.promo_code_discount_relative_layout).getVisibility());

        // 10 % of the 180 subtotal is 18.00, and 183.70 minus 18.00 gives the 165.70 asserted
        // below.
        submit("WELCOME10", R.string.new_order_promo_code_is_accepted);
        assertEquals("WELCOME10", app.getPromoCodeResponse().getPromoCode().getCode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promo_code_discount_relative_layout).getVisibility());
        assertEquals("10%", text(R.id.new_order_delivery_promo_discount));
        assertEquals("18.00", text(R.id.new_order_promo_code_discount_amount));
        assertEquals("165.70", text(R.id.new_order_total_sum_tv));

        // A refusal after an accepted code clears the stored response, so the discount row hides
        // and the total goes back to 183.70.
        submit("SMALL15", R.string.promo_code_maximum_order);
        assertNull(app.getPromoCodeResponse());
        assertEquals(View.GONE, activity.findViewById(R.id.promo_code_discount_relative_layout).getVisibility());
        assertEquals("183.70", text(R.id.new_order_total_sum_tv));
    }

    /** A code no better than the stored one is ignored; a better one replaces it and, with otherOffers 1, the offers; plus drops it. */
    @Test
    public void onlyABetterCodeReplacesTheStoredOne() {
        // A category discount of 10 makes the special-offer and item-discount rows visible; three
        // items at 120.0 give a list price of 360.
        showCheckout(10, 120.0, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_order_special_offer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_item_discount_lt).getVisibility());
        assertEquals("297.46", text(R.id.new_order_total_sum_tv));

        submit("WELCOME10", R.string.new_order_promo_code_is_accepted);
        // WELCOME10 lowers the total by 32.40, from 297.46 to 265.06.
        assertEquals("265.06", text(R.id.new_order_total_sum_tv));
        PromoCodeResponse stored = app.getPromoCodeResponse();

        // The same code in lower case is not submitted again: the result row hides, the field
        // empties, and the stored object stays the same instance.
        type("welcome10");
        StubBackend.waitUntil(() -> activity.findViewById(R.id.promo_code_submit_result_linear_layout).getVisibility() == View.GONE);
        assertSame(stored, app.getPromoCodeResponse());
        assertEquals("", text(R.id.promo_code_edit_text));
        assertEquals("265.06", text(R.id.new_order_total_sum_tv));

        // BIG20 shows the override message. Its 20 % is taken from the full 360 (72.00), and the
        // offer rows hide because the code replaces them.
        submit("BIG20", R.string.promo_code_override_others);
        assertEquals("BIG20", app.getPromoCodeResponse().getPromoCode().getCode());
        assertEquals("72.00", text(R.id.new_order_promo_code_discount_amount));
        assertEquals("293.86", text(R.id.new_order_total_sum_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.new_order_special_offer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_item_discount_lt).getVisibility());

        // Pressing plus on the first item row inside the order list changes the order, which drops
        // the stored code and recomputes the total.
        activity.findViewById(R.id.new_order_ll).findViewById(R.id.menu_item_plus_btn).performClick();
        assertNull(app.getPromoCodeResponse());
        assertEquals("394.66", text(R.id.new_order_total_sum_tv));
    }

    private void showCheckout(int categoryDiscount, double price, int quantity) {
        // Builds the category from JSON with the given discount and a single menu item, so only
        // the fields the checkout reads are set.
        MenuCategoryBean category = new Gson().fromJson("{\"id\":1,\"title\":\"Mains\",\"discount\":" + categoryDiscount
                + ",\"menuItems\":[{\"restaurantMenuItemId\":1,\"title\":\"Burger\",\"price\":" + price + "}]}", MenuCategoryBean.class);
        // Puts quantity items with no add-ons into the basket, which the checkout totals read.
        category.getMenuItems().get(0).addItemWithAddon(quantity, Collections.emptyList());
        app.getRestaurantMenu().add(category);
        // Waits until the service-fee row is visible, since the totals are not final before the
        // screen has finished loading.
        activity.selectFragment(5);
        StubBackend.waitUntil(() -> activity.findViewById(R.id.service_fee_layout) != null
                && activity.findViewById(R.id.service_fee_layout).getVisibility() == View.VISIBLE);
    }

    private void type(String code) {
        ((TextView) activity.findViewById(R.id.promo_code_edit_text)).setText(code);
        activity.findViewById(R.id.promo_code_submit_button).performClick();
    }

    /**
     * Waits until the result text equals the expected message; a wrong answer or a missing one
     * fails after StubBackend's 10 s limit.
     */
    private void submit(String code, int expectedMessage) {
        type(code);
        String message = activity.getString(expectedMessage);
        StubBackend.waitUntil(() -> message.equals(text(R.id.promo_code_submit_result_message)));
    }

    /**
     * Every id passed here must be a TextView on the current screen, or the cast or getText fails.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
