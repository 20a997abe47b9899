package com.jalnetro.jalnetro.beans.response;

/**
 * One postcode the restaurant delivers to.
 */
public class DeliveryPriceBean {
    /**
     * Kept as text, so leading zeros and letters in postcodes survive.
     */
    private String zipCode;

    public String getZipCode() {
        return zipCode;
    }
}
