package com.jalnetro.jalnetro.beans.response;

/**
 * Answer of the postcode check: whether the restaurant delivers there and at what fee.
 */
public class CheckZipCodeBean {
    private boolean valid;
    /**
     * In the currency unit, like the other amounts in these answers.
     */
    private double price;

    public boolean isValid() {
        return valid;
    }

    public double getPrice() {
        return price;
    }
}
