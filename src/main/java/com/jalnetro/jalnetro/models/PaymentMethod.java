package com.jalnetro.jalnetro.models;

/**
 * A payment method offered for an order, with its fee in the currency unit.
 */
public class PaymentMethod {
    private int id;
    private String name;
    /**
     * Filled from the fees request, so this is the fee for the order that was sent.
     */
    private double fee;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getFee() {
        return fee;
    }
}
