package com.jalnetro.jalnetro.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;

import java.util.HashSet;
import java.util.List;

public class AdapterTools {

    /**
     * Shows the minus button and the quantity of the item with these addons, or hides both at 0.
     * orderedIds holds the item's id while any of it is ordered. Both callers pass false as the
     * last flag, and nothing shows what true would change.
     */
    public static void showMinusAndQuantity(MenuItemBean item, ImageView minus, TextView quantity,
            HashSet<Long> orderedIds, List<MenuAddonBean.MenuAddonItem> addons, boolean flag) {
        int count = item.getQuantityForOrderedAddons(addons);
        int visibility = count > 0 ? View.VISIBLE : View.GONE;
        minus.setVisibility(visibility);
        quantity.setVisibility(visibility);
        // The text is set even when hidden, so it is already current when the views show again.
        quantity.setText(quantity.getContext().getString(R.string.number_of_items_sign, String.valueOf(count)));
        // The id is added as soon as this addon combination has pieces.
        if (count > 0) {
            orderedIds.add(item.getRestaurantMenuItemId());
        }
        // Removal depends on getQuantity, not on this count: with count 0 and getQuantity above 0,
        // the id is kept.
        if (item.getQuantity() == 0) {
            orderedIds.remove(item.getRestaurantMenuItemId());
        }
    }
}
