/*
 * Robolectric tests drive the app through its real screens against StubBackend, which setUp starts
 * before each test, and check what each screen shows and where it leads. The tests share the
 * IWaiterApplication singleton: they preset its state (login, delivery or takeaway, restaurant,
 * menu) before building MainActivity, then move to a screen by index through orderScreen.
 * Asynchronous results are awaited with StubBackend.waitUntil on a condition the screen or the
 * application can show. One private fragment callback is called by reflection so that a test can
 * feed it a family built by hand.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.response.FamilyBean;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.DeliveryCollectionFirstFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.UpdateBundleIdCallback;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.braintreepayments.browserswitch.BrowserSwitchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/** One test per job of the project, each through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A full logged-in profile with a token, name, telephone, postcode and address; login() stores
     * it so the app treats the user as logged in.
     */
    private static final String ANNA = "{\"token\":\"token-anna\",\"name\":\"Anna\",\"telephone\":\"+4520304050\","
            + "\"postcode\":\"1050\",\"address\":\"3 Mill Lane, Brightwater, Denmark\"}";

    /**
     * The application singleton, whose state carries over from each test's setup into the screens
     * it builds.
     */
    private IWaiterApplication app;

    @Before
    public void setUp() {
        // The stub backend is started first, before anything builds a screen that calls it.
        StubBackend.start();
        app = IWaiterApplication.getInstance();
    }

    /** Start: the customization is fetched and stored, then MainActivity opens about 2 s later. */
    @Test
    public void startStoresCustomizationAndOpensMainActivity() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        StubBackend.waitUntil(() -> app.getAppCustomizationBean() != null);
        // Nothing has been started yet, so the move to MainActivity comes after the customization
        // is stored, not with it.
        assertNull(shadowOf(app).peekNextStartedActivity());
        StubBackend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getMobilePaymentPageUrl().endsWith("/payment-page"));
        // The splash closes itself once it hands over.
        assertTrue(splash.isFinishing());
    }

    /** Home: restaurants, welcome, vacation link, start price, reorder row and the exit question. */
    @Test
    public void homeShowsFamilyReordersAndAsksBeforeClosing() {
        login(ANNA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity opens on the home fragment.
        assertTrue(shown(activity) instanceof DeliveryCollectionFirstFragment);
        View reorder = activity.findViewById(R.id.reorderLl);
        TextView price = activity.findViewById(R.id.deliveryFromPriceTv);
        // The reorder row and the start price both fill in asynchronously, so the test waits for
        // both before reading the screen.
        StubBackend.waitUntil(() -> reorder.getVisibility() == View.VISIBLE && price.length() > 0);

        assertEquals("[101, 102, 103]", ids(app.getRestaurantList()));
        assertEquals("Welcome to Family Kitchen", text(activity, R.id.welcomeToFamilyId));
        assertEquals(activity.getString(R.string.more_info), text(activity, R.id.checkTimesTv));
        assertTrue(activity.findViewById(R.id.checkTimesTv).isShown());
        // The price is written with a decimal comma and the currency after it, so 25 reads "25,00
        // DKK".
        assertEquals("Delivery from 25,00 DKK", price.getText().toString());

        // Choosing the reorder row narrows the restaurant list, here from three ids to 101 and
        // 102.
        reorder.performClick();
        assertEquals("[101, 102]", ids(app.getRestaurantList()));

        // Back on home does not close at once; it first asks with the exit dialog.
        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.select_restaurant_exit_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the exit finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubBackend.waitUntil(activity::isFinishing);
    }

    /**
     * Home: collection offered but with no hours today reads "closed"; collection not offered at
     * all shows the not-available label.
     */
    @Test
    public void homeTellsCollectionClosedTodayFromNotOffered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubBackend.waitUntil(() -> app.getRestaurantList() != null);
        // The fragment's private callback is called by reflection to feed it a family built here
        // rather than the stub's.
        Method received = DeliveryCollectionFirstFragment.class.getDeclaredMethod("onRestaurantReceived", FamilyBean.class);
        received.setAccessible(true);
        // Restaurant 101, open all day, as a JSON tree so that fields can be removed or added
        // before parsing.
        JsonObject restaurant = new Gson().toJsonTree(StubBackend.restaurant(101, "00:00", "00:00")).getAsJsonObject();
        // Without takeawayHours, collection is still offered but has no hours, which the home
        // screen reports as closed.
        restaurant.remove("takeawayHours");
        JsonObject family = new JsonObject();
        family.add("restaurants", new JsonArray());
        // JsonArray.add keeps the same object, so later edits to restaurant show up whenever
        // family is parsed again.
        family.getAsJsonArray("restaurants").add(restaurant);

        received.invoke(shown(activity), new Gson().fromJson(family, FamilyBean.class));
        assertEquals(activity.getString(R.string.rest_info_closed), text(activity, R.id.collectionTimeTv));
        assertFalse(activity.findViewById(R.id.collectionNotAvailableTv).isShown());

        // canTakeaway false marks collection as not offered at all, which switches the screen to
        // the not-available label.
        restaurant.addProperty("canTakeaway", false);
        received.invoke(shown(activity), new Gson().fromJson(family, FamilyBean.class));
        assertTrue(activity.findViewById(R.id.collectionNotAvailableTv).isShown());
    }

    /** Home in a demo build: once the bundle-id update has answered, the screen goes on to load the restaurants. */
    @Test
    public void demoBundleIdUpdateGoesOnToRestaurants() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubBackend.waitUntil(() -> app.getRestaurantList() != null);
        // Clearing the list makes the later wait prove that the bundle-id callback loaded the
        // restaurants again.
        app.setRestaurantList(null);
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("platformId", "1");
        body.put("familyId", app.getString(R.string.family_id));
        body.put("bundleId", "com.example.app");
        // The update request is sent directly, with the home fragment as the callback's target.
        NetworkService.getInstance(app).updateBundleId(body)
                .enqueue(new UpdateBundleIdCallback((DeliveryCollectionFirstFragment) shown(activity)));
        StubBackend.waitUntil(() -> app.getRestaurantList() != null);
    }

    /**
     * Contact information, a logged-in delivery order: the saved address passes the zone check;
     * an incomplete form is refused with its warnings, a complete one updates the profile and goes
     * on to the order screen.
     */
    @Test
    public void contactInformationGoesOnToOrderWhenComplete() {
        // Only a token and an address are saved, so name and telephone stay empty and the first
        // submit must be refused.
        login("{\"token\":\"token-anna\",\"address\":\"3 Mill Lane, Brightwater, Denmark\"}");
        app.setWantDelivery(true);
        // Screen index 12 is contact information, here for a delivery order of one dish.
        MainActivity activity = orderScreen(12, true);
        assertTrue(shown(activity) instanceof ContactInformationFragment);
        // The delivery fee is set once the saved address passes the zone check.
        StubBackend.waitUntil(() -> app.getDeliveryFee() > 0);
        assertEquals(25, app.getDeliveryFee(), 0);

        // Submitting the empty form shows both warnings and keeps the same screen.
        activity.findViewById(R.id.delivery_address_validate_tv).performClick();
        assertTrue(activity.findViewById(R.id.name_warning_tv).isShown());
        assertTrue(activity.findViewById(R.id.telephone_warning_tv).isShown());
        assertTrue(shown(activity) instanceof ContactInformationFragment);

        ((TextView) activity.findViewById(R.id.delivery_address_name_et)).setText("Anna");
        ((TextView) activity.findViewById(R.id.delivery_address_telephone_et)).setText("+4520304051");
        activity.findViewById(R.id.delivery_address_validate_tv).performClick();
        // A complete form moves on to the order screen.
        StubBackend.waitUntil(() -> shown(activity) instanceof NewOrderFragment);
        assertEquals("token-anna", ProfileUtils.getToken(app));
        // The profile read back from the backend holds the telephone typed into the form.
        assertEquals("+4520304051", NetworkService.getInstance(app).getUserInfo().toBlocking().first().getTelephone());
    }

    /** Order overview: plus and minus change the total; continue (a logged-in collection order) shows the checkout. */
    @Test
    public void overviewChangesTotalAndContinuesToCheckout() {
        login(ANNA);
        // Index 5 is the order overview; orderScreen has already waited for its service fee row.
        MainActivity activity = orderScreen(5, true);
        TextView total = activity.findViewById(R.id.new_order_total_sum_tv);
        Button pay = activity.findViewById(R.id.new_order_pay_bill_btn);
        assertEquals(activity.getString(R.string.new_order_continue), pay.getText().toString());
        // The total is the 100.00 dish plus 2.50 more; plus adds another dish, so 102.50 becomes
        // 202.50, which shows that the extra 2.50 does not grow with quantity.
        assertEquals("102.50", total.getText().toString());

        View row = activity.findViewById(R.id.new_order_ll);
        row.findViewById(R.id.menu_item_plus_btn).performClick();
        assertEquals("202.50", total.getText().toString());
        row.findViewById(R.id.menu_item_minus_btn).performClick();
        assertEquals("102.50", total.getText().toString());

        pay.performClick();
        // Continue fetches the checkout, after which the same button reads go-to-payment.
        StubBackend.waitUntil(() -> activity.getString(R.string.new_order_go_to_payment).equals(
                ((TextView) activity.findViewById(R.id.new_order_pay_bill_btn)).getText().toString()));
        // Once the checkout is shown, the overview screen is marked as no longer needed.
        assertFalse(app.isNeedShowOverviewScreen());
        assertTrue(activity.findViewById(R.id.new_order_back_to_menu_linearLayout).isShown());
    }

    /** Order overview of a guest's delivery in zone mode with no address chosen yet: it opens and asks for the address. */
    @Test
    public void overviewOfGuestDeliveryAsksForAddress() {
        // No login, so this is a guest ordering delivery.
        app.setWantDelivery(true);
        MainActivity activity = orderScreen(5, true);
        // Paying without an address brings up the address prompt instead of moving on.
        activity.findViewById(R.id.new_order_pay_bill_btn).performClick();
        assertEquals(activity.getString(R.string.tell_us_address), text(activity, R.id.please_enter_tv));
        assertTrue(activity.findViewById(R.id.please_enter_tv).isShown());
    }

    /** Order overview of a restaurant that opens later today (23:59): the pre-order banner shows when it can be ready. */
    @Test
    public void overviewShowsPreOrderBannerBeforeOpening() {
        // Opening at 23:59 leaves delivery and collection closed now but open later today, so an
        // order is a pre-order.
        app.setRestaurantBean(StubBackend.restaurant(101, "23:59", "23:58"));
        MainActivity activity = orderScreen(5, true);
        assertTrue(activity.findViewById(R.id.restaurant_preorder_info_ll).isShown());
        // 00:19 is 20 minutes after the 23:59 opening, carried past midnight.
        assertEquals(activity.getString(R.string.pre_order_from, "00:19"), text(activity, R.id.preorder_msg_tv));
    }

    /** Payment methods: listed with their fees from the checkout; cancel removes them and brings continue back. */
    @Test
    public void paymentMethodsListFeesAndCancelRestoresContinue() {
        login(ANNA);
        // Skipping the overview makes continue go straight to the payment methods.
        app.setNeedShowOverviewScreen(false);
        MainActivity activity = orderScreen(5, true);
        View pay = activity.findViewById(R.id.new_order_pay_bill_btn);
        pay.performClick();
        // The methods are read only after the ordered menu has been set.
        StubBackend.waitUntil(() -> app.getOrderedMenu() != null);

        Fragment methods = activity.getSupportFragmentManager().findFragmentByTag("Select Payment");
        View list = methods.requireView().findViewById(R.id.payment_methods_list);
        // The fees are for the order's items, 100.00: Card 1.00 + 1.5 %.
        assertEquals("Card  2.50", text(list, 0));
        // Row 2 is cash, which has no fee; row 1 is not checked here.
        assertEquals("Cash  0.00", text(list, 2));
        // The pay button is hidden while the methods are shown.
        assertEquals(View.GONE, pay.getVisibility());

        methods.requireView().findViewById(R.id.payment_methods_cancel_btn).performClick();
        // Cancel removes the methods fragment, found by its tag.
        StubBackend.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Select Payment") == null);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.payment_methods_container).getVisibility());
    }

    /** Browser-switch return: the return URI is kept and the activity finishes. */
    @Test
    public void browserSwitchKeepsReturnUriAndFinishes() {
        Uri uri = Uri.parse("com.jalnetro.indiantasteblasindiach.browserswitch://return?status=ok");
        // The activity is only created, not resumed, and handles the return URI from its launch
        // intent.
        Activity activity = Robolectric.buildActivity(BrowserSwitchActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).create().get();

        // The URI is stored in the browser_switch preferences under return_uri.
        assertEquals(uri.toString(), app.getSharedPreferences("browser_switch", 0).getString("return_uri", null));
        assertTrue(activity.isFinishing());
    }

    private void login(String userJson) {
        // Saving a user with a token is what Util.isNeedLogin treats as logged in; without one the
        // user stays a guest.
        ProfileUtils.saveUser(app, new Gson().fromJson(userJson, UserInfoBean.class));
    }

    /**
     * Restaurant 101 (open all day unless the test set its own) with the family's price mode,
     * takeaway unless the test chose delivery, and (withItem) one dish of 100.00 ordered; then
     * screen index.
     */
    private MainActivity orderScreen(int index, boolean withItem) {
        // A restaurant that a test set itself, such as the pre-order test's, is kept.
        if (app.getRestaurantBean() == null) {
            app.setRestaurantBean(StubBackend.restaurant(101, "00:00", "00:00"));
        }
        // Exactly one mode is chosen: takeaway whenever delivery was not.
        app.setWantTakeaway(!app.isWantDelivery());
        if (withItem) {
            MenuCategoryBean category = new Gson().fromJson("{\"id\":1,\"title\":\"Mains\",\"menuItems\":"
                    + "[{\"restaurantMenuItemId\":11,\"title\":\"Curry\",\"price\":100.0}]}", MenuCategoryBean.class);
            // Puts the dish into the order once, with no addons.
            category.getMenuItems().get(0).addItemWithAddon(1, Collections.emptyList());
            // The category goes into the app's menu before MainActivity is built, so the screens
            // find it.
            app.getRestaurantMenu().add(category);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubBackend.waitUntil(() -> app.getRestaurantList() != null);
        // The restaurant takes the family's price mode from the first listed restaurant, which
        // exists only after the list has loaded.
        app.getRestaurantBean().setDeliveryPriceModeId(app.getRestaurantList().get(0).getDeliveryPriceModeId());
        // Jumps straight to the screen by its index.
        activity.selectFragment(index);
        // Waits until home has been left and, for the overview at index 5, until its service fee
        // row shows.
        StubBackend.waitUntil(() -> !(shown(activity) instanceof DeliveryCollectionFirstFragment)
                && (index != 5 || activity.findViewById(R.id.service_fee_layout).isShown()));
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment currently in the main container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static AlertDialog latestDialog() {
        // The newest dialog Robolectric has seen; the tests expect it to be the one just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View group, int child) {
        // Text of the child at that position in a list-like ViewGroup; that child must be a
        // TextView.
        return ((TextView) ((ViewGroup) group).getChildAt(child)).getText().toString();
    }

    private static String ids(ArrayList<RestaurantBean> restaurants) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (RestaurantBean restaurant : restaurants) {
            ids.add(restaurant.getId());
        }
        // Uses ArrayList's own format, for example "[101, 102]".
        return ids.toString();
    }
}
