package com.jalnetro.jalnetro.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.StubBackend;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.GuestUserBean;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.network.NetworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndHistoryTest {

    private IWaiterApplication app;

    @Before
    public void setUp() {
        StubBackend.start();
        app = IWaiterApplication.getInstance();
    }

    private void saveProfile(String token, String floor) {
        ProfileUtils.saveUser(app, new Gson().fromJson("{\"token\":\"" + token + "\",\"name\":\"Uma\","
                + "\"telephone\":\"+4512121212\",\"postcode\":\"1050\",\"address\":\"2 Dock Road\",\"floor\":\""
                + floor + "\"}", UserInfoBean.class));
    }

    /** The profile update is needed exactly when one of phone, address, postcode, floor differs. */
    @Test
    public void needUpdateDataComparesEachFieldWithSavedProfile() {
        saveProfile("t", "2");
        assertFalse(ProfileUtils.needUpdateData(app, "+4512121212", "2 Dock Road", "1050", "2"));
        assertTrue(ProfileUtils.needUpdateData(app, "+4500000000", "2 Dock Road", "1050", "2"));
        assertTrue(ProfileUtils.needUpdateData(app, "+4512121212", "3 Dock Road", "1050", "2"));
        assertTrue(ProfileUtils.needUpdateData(app, "+4512121212", "2 Dock Road", "1100", "2"));
        assertTrue(ProfileUtils.needUpdateData(app, "+4512121212", "2 Dock Road", "1050", "3"));
    }

    /** The contact form sends the profile to the server only when the user changed it. */
    @Test
    public void contactFormUpdatesServerProfileOnlyWhenChanged() {
        UserInfoBean user = NetworkService.getInstance(app).createGuestUserBean(new GuestUserBean(
                "t4-" + UUID.randomUUID() + "@mail.example", "Uma", "Up", "+4512121212", "1050", "2 Dock Road",
                "1", false, app.getString(R.string.family_id))).toBlocking().first();
        saveProfile(user.getToken(), "3");
        RestaurantBean restaurant = StubBackend.restaurant(101, "00:00", "00:00");
        restaurant.setDeliveryPriceModeId(1);
        app.setRestaurantBean(restaurant);
        app.setWantDelivery(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        submitContactForm(activity, null);
        assertEquals("1", serverProfile().getFloor());

        submitContactForm(activity, "4");
        assertEquals("4", serverProfile().getFloor());
        assertEquals("1050", serverProfile().getPostcode());
    }

    private void submitContactForm(MainActivity activity, String floor) {
        activity.selectFragment(12);
        StubBackend.waitUntil(() -> screen(activity) instanceof ContactInformationFragment);
        if (floor != null) {
            ((TextView) activity.findViewById(R.id.delivery_address_floor_et)).setText(floor);
        }
        activity.findViewById(R.id.delivery_address_validate_tv).performClick();
        StubBackend.waitUntil(() -> screen(activity) instanceof NewOrderFragment);
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private UserInfoBean serverProfile() {
        return NetworkService.getInstance(app).getUserInfo().toBlocking().first();
    }

    /** History: most recent first, no repeats, empty values skipped, kept across save and load. */
    @Test
    public void deliveryHistoryKeepsRecentFirstWithoutRepeatsAcrossSaveAndLoad() {
        DeliveryAddressesHistory history = DeliveryAddressesHistory.loadFromFile(app);
        assertTrue(history.getAddresses().isEmpty() && history.getPhones().isEmpty());
        history.addToHistory("1 Quay", "+451");
        history.addToHistory("2 Quay", "");
        history.addToHistory("1 Quay", "+452");
        history.addToHistory("", "+451");
        history.saveToFile(app);

        DeliveryAddressesHistory loaded = DeliveryAddressesHistory.loadFromFile(app);
        assertEquals(Arrays.asList("1 Quay", "2 Quay"), loaded.getAddresses());
        assertEquals(Arrays.asList("+451", "+452"), loaded.getPhones());
    }
}
