package com.jalnetro.jalnetro.beans;

import java.util.List;

/**
 * A menu category; discount is a percent taken off every item in it.
 */
public class MenuCategoryBean {
    private long id;
    private String title;
    /**
     * A percent; for example, 10 takes 1.00 off a 10.00 item.
     */
    private int discount;
    private List<MenuItemBean> menuItems;

    public MenuCategoryBean() {
    }

    /** A copy of category holding the given items (the same item objects). */
    public MenuCategoryBean(MenuCategoryBean category, List<MenuItemBean> menuItems) {
        id = category.id;
        title = category.title;
        discount = category.discount;
        // The list itself is kept, not copied, so later changes the caller makes to it show in
        // this category.
        this.menuItems = menuItems;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDiscount() {
        return discount;
    }

    public List<MenuItemBean> getMenuItems() {
        return menuItems;
    }
}
