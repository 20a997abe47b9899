package com.jalnetro.jalnetro.beans;

import java.util.List;
import java.util.Objects;

/**
 * A menu addon; only its items are used here.
 */
public class MenuAddonBean {

    /**
     * An addon choice. prices are in the currency unit; pricePosition picks the one that applies
     * (-1 = none applies, the price is then 0). Two items are equal when id and position are.
     */
    public static class MenuAddonItem {
        private long restaurantMenuAddonItemId;
        private String title;
        private List<Double> prices;
        private int pricePosition = -1;

        public long getRestaurantMenuAddonItemId() {
            return restaurantMenuAddonItemId;
        }

        public String getTitle() {
            return title;
        }

        public double getPrice(int position) {
            // A missing list, or any position outside prices (including -1), gives 0. For example,
            // prices [0.5, 1.0] at position 1 give 1.0.
            return prices != null && position >= 0 && position < prices.size() ? prices.get(position) : 0;
        }

        public int getPricePosition() {
            return pricePosition;
        }

        @Override
        public boolean equals(Object o) {
            // title and prices are ignored, so the same addon at another price position is a
            // different item.
            return o instanceof MenuAddonItem && ((MenuAddonItem) o).restaurantMenuAddonItemId == restaurantMenuAddonItemId
                    && ((MenuAddonItem) o).pricePosition == pricePosition;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields as equals, which keeps lists of items usable as map keys.
            return Objects.hash(restaurantMenuAddonItemId, pricePosition);
        }
    }
}
