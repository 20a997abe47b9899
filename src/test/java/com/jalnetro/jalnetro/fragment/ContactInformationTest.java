/*
 * Drives the contact-information screen of MainActivity against the stub backend, in both delivery
 * price modes (1 for postcode, 2 for zone) and for guests. setUp fixes a restaurant that is open
 * all day and builds the activity through a controller, so one test can take it through pause and
 * resume. open sets the mode and waits for a new fragment instance. The validate helpers press the
 * validate button and wait for either a fresh dialog or the order screen. The tests assert which
 * warnings, dialogs, fees and stored profile values each kind of input leaves behind.
 */
package com.jalnetro.jalnetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.StubBackend;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ContactInformationTest {

    private IWaiterApplication app;
    private RestaurantBean restaurant;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        StubBackend.start();
        app = IWaiterApplication.getInstance();
        // The test keeps this RestaurantBean so that open can change its delivery mode and the
        // zone test can read its minimum amount afterwards.
        restaurant = StubBackend.restaurant(101, "00:00", "00:00");
        app.setRestaurantBean(restaurant);
        // The controller is kept so the guest test can take the activity through pause, stop,
        // restart and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Comparing with the fragment shown before makes the wait hold for a freshly created fragment,
     * even when the contact screen is already open, so the new mode takes effect.
     */
    private void open(int deliveryMode) {
        restaurant.setDeliveryPriceModeId(deliveryMode);
        Fragment before = screen();
        activity.selectFragment(12);
        StubBackend.waitUntil(() -> screen() != before && screen() instanceof ContactInformationFragment);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The dialog is captured before the click, so an older dialog cannot satisfy the wait; only a
     * dialog raised by this validation counts.
     */
    private String validateAndReadDialog() {
        Dialog before = ShadowDialog.getLatestDialog();
        view(R.id.delivery_address_validate_tv).performClick();
        StubBackend.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return message();
    }

    /**
     * Reads the standard message view of the latest dialog; this fails if no dialog has been shown
     * yet.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void validateAndWaitForOrderScreen() {
        view(R.id.delivery_address_validate_tv).performClick();
        StubBackend.waitUntil(() -> screen() instanceof NewOrderFragment);
    }

    /** Empty required fields: field warnings in zone mode, the verify-error dialog in postcode mode. */
    @Test
    public void emptyFieldsWarnInZoneModeAndShowDialogInPostcodeMode() {
        app.setWantDelivery(true);
        open(2);
        // In zone mode, empty required fields show inline warnings, and the assertion below checks
        // that no dialog has been raised.
        view(R.id.delivery_address_validate_tv).performClick();
        assertTrue(shown(R.id.name_warning_tv));
        assertTrue(shown(R.id.address_warning_tv));
        assertTrue(shown(R.id.telephone_warning_tv));
        assertNull(ShadowDialog.getLatestDialog());

        type(R.id.delivery_address_name_et, "Tess");
        type(R.id.delivery_address_telephone_et, "+4511111111");
        // Once name and telephone are filled in, their warnings clear, while the empty address
        // still warns.
        view(R.id.delivery_address_validate_tv).performClick();
        assertFalse(shown(R.id.name_warning_tv));
        assertFalse(shown(R.id.telephone_warning_tv));
        assertTrue(shown(R.id.address_warning_tv));

        // In postcode mode the same missing address gives the verify-error dialog, and the screen
        // stays on the contact form.
        open(1);
        assertEquals(activity.getString(R.string.delivery_address_verify_error_msg), validateAndReadDialog());
        assertTrue(screen() instanceof ContactInformationFragment);
    }

    /**
     * A guest taking away: guest fields shown and required with the yes/no choice, asked again
     * after leaving the app; a new email creates the guest.
     */
    @Test
    public void guestTakeawayRequiresGuestFieldsAndCreatesGuest() {
        app.setGuestWantsMakeOrder(true);
        app.setWantTakeaway(true);
        open(2);
        assertTrue(shown(R.id.surnameLl) && shown(R.id.emailLl) && shown(R.id.phoneLl) && shown(R.id.wish_hear_news_ll));
        // Takeaway needs no address, so neither the zone nor the postcode address block is shown.
        assertFalse(shown(R.id.zoneBaseLl) || shown(R.id.postcodeBaseLl));

        // Validating the empty guest form warns on the yes/no choice and on surname, email and
        // phone.
        view(R.id.delivery_address_validate_tv).performClick();
        assertTrue(shown(R.id.radio_group_warning_tv));
        assertTrue(shown(R.id.surname_warning_tv) && shown(R.id.email_warning_tv) && shown(R.id.phone_warning_tv));

        type(R.id.delivery_address_name_et, "Nina");
        type(R.id.delivery_address_surname_et, "New");
        // A random email keeps the stub backend from knowing the guest, so every run takes the
        // create-guest path.
        String email = "t4-" + UUID.randomUUID() + "@mail.example";
        type(R.id.email_et, email);
        type(R.id.phone_et, "+4599887766");
        ((RadioButton) view(R.id.no_rg)).setChecked(true);
        // Leaving the app and coming back clears the choice: it is asked for again.
        controller.pause().stop().restart().start().resume();
        // The choice made before leaving is gone, so validation warns again and stays on the
        // contact screen.
        view(R.id.delivery_address_validate_tv).performClick();
        assertTrue(shown(R.id.radio_group_warning_tv));
        assertTrue(screen() instanceof ContactInformationFragment);
        ((RadioButton) view(R.id.no_rg)).setChecked(true);
        validateAndWaitForOrderScreen();
        // A non-empty token and the saved phone show that the guest was created and stored once
        // validation went through.
        assertFalse(ProfileUtils.getToken(app).isEmpty());
        assertEquals("+4599887766", ProfileUtils.getProfilePhone(app));
    }

    /** Postcode mode, guest delivery: address and postcode required; an unlisted postcode is refused; a listed one stores its fee. */
    @Test
    public void postcodeModeAcceptsOnlyListedPostcodesAndReportsKnownGuestEmail() {
        app.setGuestWantsMakeOrder(true);
        app.setWantDelivery(true);
        open(1);
        type(R.id.delivery_address_name_et, "Gina");
        type(R.id.delivery_address_surname_et, "Guest");
        type(R.id.email_et, "guest@mail.example");
        type(R.id.delivery_address_telephone_postcode_mode_et, "+4511223344");
        type(R.id.delivery_address_address_postcode_mode_et, "5 Quay Street");
        ((RadioButton) view(R.id.yes_rg)).setChecked(true);
        // Without a postcode, validation in postcode mode gives the verify-error dialog.
        assertEquals(activity.getString(R.string.delivery_address_verify_error_msg), validateAndReadDialog());

        // The unlisted postcode 9999 raises no new dialog and stores no fee. The wait on the
        // progress bar lets the request finish before these checks.
        Dialog verifyDialog = ShadowDialog.getLatestDialog();
        type(R.id.delivery_address_postcode_et, "9999");
        view(R.id.delivery_address_validate_tv).performClick();
        StubBackend.waitUntil(() -> !shown(R.id.main_progress_bar));
        assertSame(verifyDialog, ShadowDialog.getLatestDialog());
        assertEquals(0, app.getDeliveryFee(), 0);

        // The listed postcode 1100 stores its fee of 30. The email is already known, so a dialog
        // reports it, the screen stays, and no token is stored.
        type(R.id.delivery_address_postcode_et, "1100");
        assertEquals(activity.getString(R.string.contact_info_existed_email), validateAndReadDialog());
        assertEquals(30, app.getDeliveryFee(), 0);
        assertTrue(screen() instanceof ContactInformationFragment);
        assertEquals("", ProfileUtils.getToken(app));
    }

    /** Zone mode: an address beyond every band warns with the distances; one inside a band takes its fee and minimum. */
    @Test
    public void zoneModeChecksAddressAgainstBandsAndMinimum() {
        // The saved profile address is used when no address has been chosen, as happens after
        // setUserAddressesBean(null) below.
        ProfileUtils.saveUser(app, new Gson().fromJson("{\"name\":\"Tess\",\"telephone\":\"+4511111111\","
                + "\"address\":\"40 Lake Road, Brightwater, Denmark\"}", UserInfoBean.class));
        app.setWantDelivery(true);
        // A chosen address with coordinates puts the customer 10.0 from the restaurant, past the
        // widest band of 6.0, so the warning shows both distances and no fee is stored.
        app.setUserAddressesBean(new Gson().fromJson("{\"description\":\"7 Forest Way, Elmfield, Denmark\","
                + "\"placeId\":\"place-forest-way\",\"geocodeBean\":{\"geometry\":{\"location\":"
                + "{\"lat\":55.7661,\"lng\":12.5683}}}}", UserAddressesBean.class));
        open(2);
        StubBackend.waitUntil(() -> shown(R.id.warningLl));
        assertEquals(activity.getString(R.string.delivery_address_maximum_distance_message, "6.0"),
                ((TextView) view(R.id.delivery_address_maximum_distance)).getText().toString());
        assertEquals(activity.getString(R.string.delivery_address_your_distance_message, "10.0"),
                ((TextView) view(R.id.delivery_address_your_distance)).getText().toString());
        assertEquals(0, app.getDeliveryFee(), 0);

        app.setUserAddressesBean(null);
        open(2);
        // With the chosen address cleared, the fragment looks up the profile address, takes the
        // band fee of 40 and sets the restaurant minimum to 150.
        StubBackend.waitUntil(() -> app.getDeliveryFee() > 0);
        assertEquals(40, app.getDeliveryFee(), 0);
        assertEquals(150, restaurant.getDeliveryMinAmount(), 0);
        assertEquals("40 Lake Road, Brightwater, Denmark", ((TextView) view(R.id.delivery_address_address_et)).getText().toString());
        assertEquals("place-lake-road", app.getUserAddressesBean().getPlaceId());
        assertFalse(shown(R.id.warningLl));
        // The address found for the profile is announced in a dialog, and the distance warning
        // stays hidden.
        assertEquals(activity.getString(R.string.delivery_address_new_address), message());

        app.getRestaurantMenu().add(new Gson().fromJson("{\"id\":1,\"title\":\"Mains\",\"menuItems\":"
                + "[{\"restaurantMenuItemId\":11,\"title\":\"Stew\",\"price\":100.0}]}", MenuCategoryBean.class));
        MenuItemBean stew = app.getRestaurantMenu().get(0).getMenuItems().get(0);
        // One stew at 100.0 is below the 150 minimum: validation shows a dialog and does not leave
        // the contact screen.
        stew.addItemWithAddon(1, Collections.emptyList());
        assertEquals(activity.getString(R.string.delivery_address_new_address), validateAndReadDialog());
        assertTrue(screen() instanceof ContactInformationFragment);

        // A second stew makes 200, which reaches the 150 minimum, so validation goes on to the
        // order screen.
        stew.addItemWithAddon(1, Collections.emptyList());
        validateAndWaitForOrderScreen();
    }
}
