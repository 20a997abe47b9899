/*
 * Collects one order through setters only, for Gson to turn into the JSON body that
 * NetworkService.calculatePaymentFees posts; nothing here reads the fields back. Gson names each
 * JSON key after its field, so renaming a field changes the wire format. Primitive fields always
 * appear in the JSON, with 0 or false when never set, while the boxed ones appear only once their
 * setter has run.
 */
package com.jalnetro.jalnetro.models;

import java.io.Serializable;
import java.util.List;

/**
 * The order as sent to the server. Amounts are in the currency unit. Values the order does not
 * have (delivery fields for collection, promo code, special offer) stay null and are left out of
 * the JSON.
 */
public class NewOrderInfo implements Serializable {
    private String deliveryAddress1;
    private String deliveryAddress2;
    private String deliveryPhone;
    /**
     * Boxed so it can stay null; the setter's primitive parameter is autoboxed, so once set it
     * cannot go back to null through this class.
     */
    private Double deliveryAmount;
    private Long promoCodeId;
    private Double promoCodeDiscountAmount;
    /**
     * Primitive, so an order whose amount is never set is sent with 0.0.
     */
    private double amount;
    private int table;
    private int restaurantId;
    private int orderId;
    private int type;
    /**
     * Gson writes these under the keys isDelivery and isTakeaway, taken from the field names and
     * not from the setters.
     */
    private boolean isDelivery;
    private boolean isTakeaway;
    private List<Item> items;
    private boolean asap;
    private String pickupTime;
    private String customizeOrder;
    private Long specialOfferId;

    public void setDeliveryAddress1(String deliveryAddress1) {
        this.deliveryAddress1 = deliveryAddress1;
    }

    public void setDeliveryAddress2(String deliveryAddress2) {
        this.deliveryAddress2 = deliveryAddress2;
    }

    public void setDeliveryPhone(String deliveryPhone) {
        this.deliveryPhone = deliveryPhone;
    }

    public void setDeliveryAmount(double deliveryAmount) {
        this.deliveryAmount = deliveryAmount;
    }

    public void setPromoCodeId(long promoCodeId) {
        this.promoCodeId = promoCodeId;
    }

    public void setPromoCodeDiscountAmount(double promoCodeDiscountAmount) {
        this.promoCodeDiscountAmount = promoCodeDiscountAmount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public void setRestaurantId(int restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIsDelivery(boolean isDelivery) {
        this.isDelivery = isDelivery;
    }

    public void setIsTakeaway(boolean isTakeaway) {
        this.isTakeaway = isTakeaway;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setAsap(boolean asap) {
        this.asap = asap;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void setCustomizeOrder(String customizeOrder) {
        this.customizeOrder = customizeOrder;
    }

    public void setSpecialOfferId(long specialOfferId) {
        this.specialOfferId = specialOfferId;
    }
}
