package com.jalnetro.jalnetro.other;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.StubBackend;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The order's price rules, in cents. */
@RunWith(RobolectricTestRunner.class)
public class PriceUtilsTest {

    private static final Gson GSON = new Gson();
    private final IWaiterApplication app = IWaiterApplication.getInstance();

    /** Category discount, service fee, promo code and a percent offer that counts from its minimum on the discounted base. */
    @Test
    public void discountsAndTotal() {
        app.setRestaurantBean(StubBackend.restaurant(101, "00:00", "00:00"));
        MenuCategoryBean mains = category(1, 10, 100.00);
        MenuItemBean burger = mains.getMenuItems().get(0);
        burger.addItemWithAddon(3, Collections.emptyList());
        List<MenuCategoryBean> menu = Collections.singletonList(mains);

        assertEquals(30000f, PriceUtils.calculateSubTotalSumCents(menu), 0f);
        assertEquals(3000.0, PriceUtils.categoryDiscountCentsValue(burger, Collections.emptyList(), 10, 3), 0.0);
        assertEquals(27250f, PriceUtils.calculateTotalSumCents(menu, 2.5), 0f);
        assertEquals(0.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        assertEquals(27250f, PriceUtils.calculateTotalInCents(menu, 2.5, true, true), 0f);

        menu = withCola(mains);
        app.setPromoCodeResponse(promo("SMALL15", 15, 0));
        assertEquals(33000f, PriceUtils.calculateTotalInCentsNoDiscount(menu), 0f);
        assertEquals(4500.0, PriceUtils.promoCodeCentsValue(menu), 0.0);
        assertEquals(3000.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        assertEquals(30250f, PriceUtils.calculateTotalInCents(menu, 2.5, false, false), 0f);
        assertEquals(22750f, PriceUtils.calculateTotalInCents(menu, 2.5, true, true), 0f);
    }

    /** A promo code with otherOffers 1 takes its percent of the undiscounted order and suppresses both offer kinds. */
    @Test
    public void overridingPromoSuppressesOtherOffers() {
        MenuCategoryBean mains = category(1, 10, 100.00);
        mains.getMenuItems().get(0).addItemWithAddon(3, Collections.emptyList());
        List<MenuCategoryBean> menu = withCola(mains);
        app.setRestaurantBean(StubBackend.restaurant(102, "00:00", "00:00"));
        app.setDeliveryFee(35.0);
        assertEquals(0.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        app.setSpecialOfferId(502);
        assertEquals(3500.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        assertEquals(30250f, PriceUtils.calculateTotalInCents(menu, 2.5, true, true), 0f);

        app.setPromoCodeResponse(promo("BIG20", 20, 1));
        assertEquals(0.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        assertEquals(33250f, PriceUtils.calculateTotalSumCents(menu, 2.5), 0f);
        assertEquals(6600.0, PriceUtils.promoCodeCentsValue(menu), 0.0);
        assertEquals(26650f, PriceUtils.calculateTotalInCents(menu, 2.5, true, true), 0f);

        app.setRestaurantBean(StubBackend.restaurant(101, "00:00", "00:00"));
        assertEquals(0.0, PriceUtils.specialOfferDiscountCentsValue(menu), 0.0);
        assertEquals(26650f, PriceUtils.calculateTotalInCents(menu, 2.5, true, true), 0f);
    }

    /** Each addon combination keeps its own quantity and price (rounded to the cent); minus drops an emptied one. */
    @Test
    public void addonCombinations() {
        MenuCategoryBean mains = category(1, 10, 80.10);
        MenuItemBean burger = mains.getMenuItems().get(0);
        List<MenuAddonBean.MenuAddonItem> cheese = Collections.singletonList(addon(7, 1));
        List<MenuAddonBean.MenuAddonItem> cheeseOnions = Arrays.asList(addon(7, 1), addon(8, -1));
        burger.addItemWithAddon(2, Collections.emptyList());
        burger.addItemWithAddon(1, cheese);
        burger.addItemWithAddon(1, Collections.singletonList(addon(7, 1)));
        burger.addItemWithAddon(1, cheeseOnions);
        List<MenuCategoryBean> menu = Collections.singletonList(mains);

        assertEquals(5, burger.getQuantity());
        assertEquals(3, burger.getOrderedAddonsSet().size());
        assertEquals(2, burger.getQuantityForOrderedAddons(cheese));
        assertEquals(8570.0, burger.getPriceWithAddonWithoutDiscountCents(cheese), 0.0);
        assertEquals(8570.0, burger.getPriceWithAddonWithoutDiscountCents(cheeseOnions), 0.0);
        assertEquals(1714.0, PriceUtils.categoryDiscountCentsValue(burger, cheese, 10, 2), 0.0);
        assertEquals(41730f, PriceUtils.calculateSubTotalSumCents(menu), 0f);
        assertEquals(37557f, PriceUtils.calculateTotalSumCents(menu), 0f);

        burger.decreaseItemQuantity(cheese);
        assertEquals(33160f, PriceUtils.calculateSubTotalSumCents(menu), 0f);
        burger.decreaseItemQuantity(cheese);
        assertEquals(2, burger.getOrderedAddonsSet().size());
        assertEquals(3, burger.getQuantity());
        assertEquals(24590f, PriceUtils.calculateSubTotalSumCents(menu), 0f);
    }

    /** Cents print with a dot whatever the locale, since the screens parse them back. */
    @Test
    public void priceInCentsToStringRoundTrip() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("da", "DK"));
        try {
            assertEquals("85.70", Util.priceInCentsToString(8570));
            assertEquals("17.14", Util.priceInCentsToString(1714.0));
            assertEquals(8570f, Util.doubleToCents(Double.parseDouble(Util.priceInCentsToString(8570))), 0f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static MenuCategoryBean category(long id, int discount, double price) {
        return GSON.fromJson("{\"id\":" + id + ",\"title\":\"C" + id + "\",\"discount\":" + discount
                + ",\"menuItems\":[{\"restaurantMenuItemId\":" + id + ",\"title\":\"Item" + id + "\",\"price\":" + price + "}]}",
                MenuCategoryBean.class);
    }

    private static List<MenuCategoryBean> withCola(MenuCategoryBean mains) {
        MenuCategoryBean drinks = category(2, 0, 30.00);
        drinks.getMenuItems().get(0).addItemWithAddon(1, Collections.emptyList());
        return Arrays.asList(mains, drinks);
    }

    private static MenuAddonBean.MenuAddonItem addon(long id, int pricePosition) {
        return GSON.fromJson("{\"restaurantMenuAddonItemId\":" + id + ",\"title\":\"A" + id + "\",\"prices\":[4.00,5.60],\"pricePosition\":"
                + pricePosition + "}", MenuAddonBean.MenuAddonItem.class);
    }

    private static PromoCodeResponse promo(String code, int percent, int otherOffers) {
        return GSON.fromJson("{\"result\":true,\"promoCode\":{\"id\":1,\"code\":\"" + code + "\",\"discountPercent\":"
                + percent + ",\"otherOffers\":" + otherOffers + "}}", PromoCodeResponse.class);
    }
}
