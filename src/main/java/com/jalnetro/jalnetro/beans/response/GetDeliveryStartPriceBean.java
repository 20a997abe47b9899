package com.jalnetro.jalnetro.beans.response;

/**
 * The lowest delivery price of the family, in the currency unit.
 */
public class GetDeliveryStartPriceBean {
    /**
     * One figure for the family; the postcode and zone checks return their own price.
     */
    private double price;

    public double getPrice() {
        return price;
    }
}
