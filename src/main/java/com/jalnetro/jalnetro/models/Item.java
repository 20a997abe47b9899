package com.jalnetro.jalnetro.models;

import java.io.Serializable;
import java.util.List;

/**
 * One ordered dish with one addon combination; price per piece in the currency unit.
 */
public class Item implements Serializable {
    private long id;
    private int qty;
    /**
     * Per piece, not the line total; qty counts the pieces.
     */
    private double price;
    /**
     * The addons of these pieces; another combination is another Item.
     */
    private List<Addon> addons;

    public void setId(long id) {
        this.id = id;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAddons(List<Addon> addons) {
        this.addons = addons;
    }
}
