package com.jalnetro.jalnetro.models;

/**
 * A promo code accepted by the server. otherOffers 1 means it overrides the other offers
 * (category discounts and the special offer); 0 means it adds to them.
 */
public class PromoCode {
    private long id;
    private String code;
    /**
     * Whole percent: 10 takes 2.00 off 20.00.
     */
    private int discountPercent;
    /**
     * Only 0 and 1 carry a meaning here.
     */
    private int otherOffers;

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public int getOtherOffers() {
        return otherOffers;
    }
}
