package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The price rules, all amounts in cents:
 * <ul>
 * <li>subtotal: every ordered addon combination's price (item plus addons) times its quantity;</li>
 * <li>a category's discount percent comes off its items, unless the stored promo code overrides
 * other offers (getOtherOffers() == 1, the test NewOrderFragment uses to hide those discounts);
 * what is left is the base of the percent discounts;</li>
 * <li>promo code: its percent of the base;</li>
 * <li>special offer: the restaurant's first one (the one NewOrderFragment shows), never with an
 * overriding promo code. A percent offer counts once the base reaches its minimum and takes its
 * percent of the base; free delivery counts once NewOrderFragment has stored its id (its minimum
 * includes the service fee the screen holds) and is worth the delivery fee;</li>
 * <li>total: base + service fee - promo - percent offer. The delivery fee is not in it: the
 * screen adds it unless delivery is free.</li>
 * </ul>
 */
public class PriceUtils {
    public static final int OFFER_FREE_DELIVERY = 1;
    public static final int OFFER_PERCENT = 2;
    public static final int OTHER_OFFERS_OVERRIDDEN = 1;

    /** The categories with ordered items, each holding only those (the same item objects). */
    public static ArrayList<MenuCategoryBean> createOrderedMenu(List<MenuCategoryBean> menu) {
        ArrayList<MenuCategoryBean> orderedMenu = new ArrayList<>();
        for (MenuCategoryBean category : menu) {
            List<MenuItemBean> items = new ArrayList<>();
            for (MenuItemBean item : category.getMenuItems()) {
                if (item.getQuantity() > 0) {
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                orderedMenu.add(new MenuCategoryBean(category, items));
            }
        }
        return orderedMenu;
    }

    public static float calculateSubTotalSumCents(List<MenuCategoryBean> menu) {
        // Category discounts are left out, so this can exceed the discount base that the totals
        // use.
        return (float) itemsCents(menu, false);
    }

    /** The order value before any discount, as sent for the promo-code check. */
    public static float calculateTotalInCentsNoDiscount(List<MenuCategoryBean> menu) {
        return calculateSubTotalSumCents(menu);
    }

    public static float calculateTotalSumCents(List<MenuCategoryBean> menu) {
        return calculateTotalSumCents(menu, 0.0);
    }

    /** The base plus the service fee (currency unit), without promo code and special offer. */
    public static float calculateTotalSumCents(List<MenuCategoryBean> menu, Double serviceFee) {
        return calculateTotalInCents(menu, serviceFee, false, false);
    }

    public static float calculateTotalInCents(List<MenuCategoryBean> menu, Double serviceFee,
            boolean applyPromo, boolean applySpecialOffer) {
        // The service fee is in currency units and becomes cents before it is added. It is never
        // discounted.
        double total = discountBaseCents(menu) + Util.doubleToCents(serviceFee);
        if (applyPromo) {
            // Example: a 2000-cent base, a 500-cent service fee and a 10% promo give 2000 + 500 -
            // 200 = 2300.
            total -= promoCodeCentsValue(menu);
        }
        if (applySpecialOffer) {
            SpecialOffer offer = specialOffer(menu);
            // A free-delivery offer changes nothing here, because the delivery fee is not part of
            // this total.
            if (offer != null && offer.getOfferTypeId() == OFFER_PERCENT) {
                total -= specialOfferDiscountCentsValue(menu);
            }
        }
        return (float) total;
    }

    public static double promoCodeCentsValue(List<MenuCategoryBean> menu) {
        PromoCode promoCode = promoCode();
        // Example: 15% of a 3000-cent base is 450.0. Results can be fractional cents.
        return promoCode == null ? 0 : promoCode.getDiscountPercent() * discountBaseCents(menu) / 100.0;
    }

    public static double specialOfferDiscountCentsValue(List<MenuCategoryBean> menu) {
        SpecialOffer offer = specialOffer(menu);
        if (offer == null) {
            return 0;
        }
        // Free delivery is worth the whole delivery fee, whatever the order size.
        return offer.getOfferTypeId() == OFFER_FREE_DELIVERY
                ? Util.doubleToCents(IWaiterApplication.getInstance().getDeliveryFee())
                : offer.getDiscountPercent() * discountBaseCents(menu) / 100.0;
    }

    /** The category discount on quantity items with these addons. */
    public static double categoryDiscountCentsValue(MenuItemBean item, List<MenuAddonBean.MenuAddonItem> addons,
            int discountPercent, int quantity) {
        // Example: 1250 cents with addons, quantity 2 and 10% give 250.0.
        return item.getPriceWithAddonWithoutDiscountCents(addons) * quantity * discountPercent / 100.0;
    }

    /**
     * Each addon combination of an item is priced with its own quantity.
     */
    private static double itemsCents(List<MenuCategoryBean> menu, boolean withCategoryDiscounts) {
        double sum = 0;
        for (MenuCategoryBean category : menu) {
            for (MenuItemBean item : category.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> addons : item.getOrderedAddonsSet()) {
                    int quantity = item.getQuantityForOrderedAddons(addons);
                    sum += item.getPriceWithAddonWithoutDiscountCents(addons) * quantity
                            - (withCategoryDiscounts ? categoryDiscountCentsValue(item, addons, category.getDiscount(), quantity) : 0);
                }
            }
        }
        return sum;
    }

    private static double discountBaseCents(List<MenuCategoryBean> menu) {
        // An overriding promo code drops the category discounts, so the promo percent then applies
        // to full prices.
        return itemsCents(menu, !isPromoOverridingOffers());
    }

    private static PromoCode promoCode() {
        PromoCodeResponse response = IWaiterApplication.getInstance().getPromoCodeResponse();
        return response == null ? null : response.getPromoCode();
    }

    private static boolean isPromoOverridingOffers() {
        PromoCode promoCode = promoCode();
        return promoCode != null && promoCode.getOtherOffers() == OTHER_OFFERS_OVERRIDDEN;
    }

    /** The special offer in effect, or null (see the class comment). */
    private static SpecialOffer specialOffer(List<MenuCategoryBean> menu) {
        IWaiterApplication application = IWaiterApplication.getInstance();
        RestaurantBean restaurant = application.getRestaurantBean();
        // An overriding promo code blocks every special offer.
        if (restaurant == null || restaurant.getSpecialOffers() == null || restaurant.getSpecialOffers().isEmpty()
                || isPromoOverridingOffers()) {
            return null;
        }
        // Only the first offer is considered; the cast expects the list to hold SpecialOffer
        // objects.
        SpecialOffer offer = (SpecialOffer) restaurant.getSpecialOffers().get(0);
        boolean counts = offer.getOfferTypeId() == OFFER_PERCENT
                ? (float) discountBaseCents(menu) >= offer.getMinimumAmount() * 100.0F
                : offer.getOfferTypeId() == OFFER_FREE_DELIVERY && application.getSpecialOfferId() == offer.getSpecialOfferId();
        return counts ? offer : null;
    }
}
