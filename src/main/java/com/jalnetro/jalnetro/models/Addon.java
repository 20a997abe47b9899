package com.jalnetro.jalnetro.models;

import java.io.Serializable;

/**
 * An addon of an ordered item; price in the currency unit.
 */
public class Addon implements Serializable {
    /**
     * Only setters: Gson reads the fields when the order is sent.
     */
    private long id;
    private double price;

    public void setId(long id) {
        this.id = id;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
