/*
 * Holds the family's name, its delivery price mode and its restaurants, as the server returns
 * them.
 */
package com.jalnetro.jalnetro.beans.response;

import com.jalnetro.jalnetro.beans.RestaurantBean;

import java.util.ArrayList;

/**
 * The family and its restaurants. deliveryPriceModeId: 1 = postcode mode, 2 = zone mode.
 */
public class FamilyBean {
    private String name;
    /**
     * RestaurantBean has its own setDeliveryPriceModeId, so this family-wide mode can be copied
     * onto each restaurant.
     */
    private int deliveryPriceModeId;
    /**
     * Starts as an empty list, so getRestaurants does not return null when the answer omits the
     * list.
     */
    private ArrayList<RestaurantBean> restaurants = new ArrayList<>();

    public String getName() {
        return name;
    }

    public int getDeliveryPriceModeId() {
        return deliveryPriceModeId;
    }

    public ArrayList<RestaurantBean> getRestaurants() {
        return restaurants;
    }
}
