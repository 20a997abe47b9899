package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;

public class DeliveryUtils {

    /** Price mode 2 = zone (radius) mode; 1 = postcode mode. */
    public static boolean isZoneBaseDeliveryMode(int deliveryPriceModeId) {
        // Any value other than 2 counts as postcode mode.
        return deliveryPriceModeId == 2;
    }

    /** The postcode field's hint: the town for Irish restaurants, else the postcode. */
    public static int getHint(RestaurantBean restaurant) {
        return RestaurantUtils.isIrelandRest(restaurant) ? R.string.delivery_town : R.string.delivery_address_postcode;
    }

    public static boolean isDeliveryPossible(RestaurantBean restaurant) {
        return restaurant.isCanDelivery();
    }

    /** The street: the first part of the description "street, town, country"; "" with no address chosen yet. */
    public static String createZoneBaseAddress1(UserAddressesBean address) {
        // "A, B, C" gives "A"; a description without a comma comes back whole, trimmed.
        return address == null ? "" : address.getDescription().split(",")[0].trim();
    }

    /** The town: the second part of the description, "" when there is none. */
    public static String createZoneBaseAddress2(UserAddressesBean address) {
        if (address == null) return "";
        String[] parts = address.getDescription().split(",");
        // "A, B, C" gives "B"; later parts are dropped.
        return parts.length > 1 ? parts[1].trim() : "";
    }
}
