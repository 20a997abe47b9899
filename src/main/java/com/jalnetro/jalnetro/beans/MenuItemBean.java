package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A dish; price is in the currency unit. The ordered quantity is kept per addon combination, in
 * the order the combinations were first added; it is app state, not JSON.
 */
public class MenuItemBean {
    private long restaurantMenuItemId;
    private String title;
    private double price;
    /**
     * Keys are lists compared element by element, so [A, B] and [B, A] count as two combinations.
     */
    private transient LinkedHashMap<List<MenuAddonBean.MenuAddonItem>, Integer> mOrderedAddons = new LinkedHashMap<>();

    public long getRestaurantMenuItemId() {
        return restaurantMenuItemId;
    }

    public String getTitle() {
        return title;
    }

    public Set<List<MenuAddonBean.MenuAddonItem>> getOrderedAddonsSet() {
        return mOrderedAddons.keySet();
    }

    public int getQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
        Integer quantity = mOrderedAddons.get(addons);
        return quantity == null ? 0 : quantity;
    }

    public void addItemWithAddon(int count, List<MenuAddonBean.MenuAddonItem> addons) {
        // The key is a copy, so later changes to the caller's list cannot alter a key already in
        // the map. Re-adding an existing combination keeps its first-added place.
        mOrderedAddons.put(new ArrayList<>(addons), getQuantityForOrderedAddons(addons) + count);
    }

    /** One less of this combination; at 0 the combination is dropped. */
    public void decreaseItemQuantity(List<MenuAddonBean.MenuAddonItem> addons) {
        // A combination not in the map gives -1 here and ends in the remove branch, which then
        // does nothing.
        int quantity = getQuantityForOrderedAddons(addons) - 1;
        if (quantity > 0) {
            // Putting an existing key only changes its value and keeps its place in the order.
            mOrderedAddons.put(addons, quantity);
        } else {
            mOrderedAddons.remove(addons);
        }
    }

    /** The quantity over all addon combinations. */
    public int getQuantity() {
        int quantity = 0;
        for (int q : mOrderedAddons.values()) {
            quantity += q;
        }
        return quantity;
    }

    /** One item with these addons (each at its own price position), in cents. */
    public double getPriceWithAddonWithoutDiscountCents(List<MenuAddonBean.MenuAddonItem> addons) {
        double sum = price;
        for (MenuAddonBean.MenuAddonItem addon : addons) {
            sum += addon.getPrice(addon.getPricePosition());
        }
        // Rounded to whole cents but kept as a double. For example, price 8.5 plus addons of 1.25
        // gives 975.0.
        return Math.round(sum * 100);
    }
}
