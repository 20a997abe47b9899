package com.jalnetro.jalnetro.models;

/**
 * A restaurant's special offer from minimumAmount (currency unit) up: offerTypeId 1 = free
 * delivery, 2 = discountPercent off the order.
 */
public class SpecialOffer {
    private long specialOfferId;
    private int offerTypeId;
    /**
     * The order must reach this amount, for example 15.00, before the offer applies.
     */
    private double minimumAmount;
    /**
     * Used only with offerTypeId 2; 10 on 30.00 takes off 3.00.
     */
    private int discountPercent;

    public long getSpecialOfferId() {
        return specialOfferId;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
