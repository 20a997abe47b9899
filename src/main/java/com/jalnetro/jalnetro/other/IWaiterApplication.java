/*
 * Holds the process-wide state of the app in one Application object, reached through the static
 * getInstance() once onCreate has stored it. The fields form two groups: data loaded for the whole
 * run (customization, restaurant lists, update flags) and the order being built, which
 * clearOrderData() resets. The constructor runs that reset, so the order fields already hold their
 * start values before onCreate. Other helpers read the order state straight from here: the price
 * rules take the chosen restaurant, promo-code response, special offer id and delivery fee. The
 * profile and demo helpers use the instance as their fallback Context and resource source.
 */
package com.jalnetro.jalnetro.other;

import android.app.Application;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The application class (declared in the manifest). Besides the app-wide data from the splash and
 * home screens it holds the state of the order being built, which the screens share.
 */
public class IWaiterApplication extends Application {

    /**
     * Null until onCreate runs. DemoUtils.isDemo() and ProfileUtils with a null Context
     * dereference it, so they fail if called before the application is created.
     */
    private static IWaiterApplication sInstance;

    // App-wide data, kept for the whole run.
    private AppCustomizationBean mAppCustomizationBean;
    private String mMobilePaymentPageUrl;
    private String mFamilyName;
    private ArrayList<RestaurantBean> mRestaurantList;
    private ArrayList<RestaurantBean> mAllFamilyRestaurants;
    // The update check runs once per launch, until the home screen clears this flag.
    private boolean mNeedMakeUpdateRequest = true;
    private boolean mNeedUpdate;
    private boolean mNeedForceUpdate;

    // The order being built; clearOrderData() sets these to their start values.
    private RestaurantBean mRestaurantBean;
    private boolean mReorderBtnClicked;
    private boolean mGuestWantsMakeOrder;
    private boolean mWantDelivery;
    private boolean mWantTakeaway;
    private ArrayList<MenuCategoryBean> mRestaurantMenu;
    private ArrayList<MenuCategoryBean> mOrderedMenu;
    /**
     * A set, so an id added twice is held once. The getter hands out this live set for callers to
     * fill in place.
     */
    private HashSet<Long> mOrderedIds;
    private String mDeliveryName;
    private String mDeliveryAreasPostCode;
    private String mDeliveryPostcode;
    private String mDeliveryAddress;
    private String mDeliveryTelephone;
    /**
     * Kept in currency units, not cents. PriceUtils converts it with Util.doubleToCents when a
     * free-delivery offer makes it the offer's value.
     */
    private double mDeliveryFee;
    private UserAddressesBean mUserAddressesBean;
    private boolean mNeedShowOverviewScreen;
    private boolean mUserPressAssapButton;
    private boolean mUserPressChooseTimeButton;
    private int mPickUpHour;
    private int mPickUpMinute;
    /**
     * Null means no promo code. PriceUtils reads it on every price calculation, so storing a
     * response changes every later total. A code whose other-offers value is 1 also drops the
     * category discounts and the special offer.
     */
    private PromoCodeResponse mPromoCodeResponse;
    /**
     * PriceUtils counts a free-delivery offer only when this equals the id of the restaurant's
     * first special offer. The reset value -1 is meant never to match one.
     */
    private long mSpecialOfferId;
    private double mSpecialOfferDiscountCents;
    private double mTotalOrderSum;
    private double mServiceFee;
    private int mTable;
    private String mAdditionalInfo;
    private boolean mShowRestInfoSolo;
    private boolean mNeedShowDialogMissingItem;
    private ArrayList<MenuItemBean> mMissingOrderedItem;
    private boolean mNeedShowDialogMissingAddon;
    private ArrayList<MenuAddonBean.MenuAddonItem> mMissingOrderedAddons;
    private boolean mMyFavouritesDishesSelected;
    private boolean mMyOrdersDishesSelected;

    /**
     * Resetting here rather than in onCreate gives the list fields empty, non-null lists from the
     * moment the object exists.
     */
    public IWaiterApplication() {
        clearOrderData();
    }

    public static IWaiterApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so screens always find a
        // non-null instance here.
        sInstance = this;
    }

    /**
     * Puts the order back to its start: no restaurant, no pickup time stored (-1), no special
     * offer (-1), empty menu and order, and the overview screen shown first.
     */
    public void clearOrderData() {
        // Each reset assigns new lists and a new set rather than clearing the old ones. A screen
        // still holding a list from an earlier getter keeps the old contents and does not see the
        // reset.
        mRestaurantBean = null;
        mReorderBtnClicked = false;
        mGuestWantsMakeOrder = false;
        mWantDelivery = false;
        mWantTakeaway = false;
        mRestaurantMenu = new ArrayList<>();
        // Unlike the menu list, this starts as null, so getOrderedMenu() returns null until
        // setOrderedMenu stores a list.
        mOrderedMenu = null;
        mOrderedIds = new HashSet<>();
        mDeliveryName = null;
        mDeliveryAreasPostCode = null;
        mDeliveryPostcode = null;
        mDeliveryAddress = null;
        mDeliveryTelephone = null;
        mDeliveryFee = 0;
        mUserAddressesBean = null;
        // The order starts with the overview screen due, so every new order shows it first.
        mNeedShowOverviewScreen = true;
        mUserPressAssapButton = false;
        mUserPressChooseTimeButton = false;
        // Hour and minute are both reset to -1 together. A reader can therefore test either one to
        // tell whether a pickup time has been chosen.
        mPickUpHour = -1;
        mPickUpMinute = -1;
        mPromoCodeResponse = null;
        mSpecialOfferId = -1L;
        // Stays 0 until a screen stores a discount with setSpecialOfferDiscountCents.
        mSpecialOfferDiscountCents = 0;
        mTotalOrderSum = 0;
        mServiceFee = 0;
        mTable = 0;
        mAdditionalInfo = null;
        mShowRestInfoSolo = false;
        mNeedShowDialogMissingItem = false;
        mMissingOrderedItem = new ArrayList<>();
        mNeedShowDialogMissingAddon = false;
        mMissingOrderedAddons = new ArrayList<>();
        mMyFavouritesDishesSelected = false;
        mMyOrdersDishesSelected = false;
    }

    /**
     * Whether now is before today's opening time of the chosen restaurant: its delivery opening
     * for a delivery-only order, else its opening hours. False when no restaurant is chosen.
     */
    public boolean isCurrentTimeLessOpenTime() {
        if (mRestaurantBean == null) {
            return false;
        }
        // The delivery opening is used only for a delivery-only order (delivery true, takeaway
        // false). Takeaway alone, both modes, or neither mode fall back to today's opening hours.
        // For example, with delivery and takeaway both true, the restaurant's general opening
        // hours decide.
        long openTime = mWantDelivery && !mWantTakeaway
                ? mRestaurantBean.getDeliveryTimeFromInt() : mRestaurantBean.todayOpenHoursFromInMills();
        // The comparison is strictly less than, so at the exact opening moment this returns false
        // and the order is treated as within hours.
        return UtilExtensions.currentTimeInMills() < openTime;
    }

    public AppCustomizationBean getAppCustomizationBean() { return mAppCustomizationBean; }
    /**
     * Setters store the given reference as is; passing null clears the value, and later getters
     * return that null.
     */
    public void setAppCustomizationBean(AppCustomizationBean appCustomizationBean) { mAppCustomizationBean = appCustomizationBean; }
    public String getMobilePaymentPageUrl() { return mMobilePaymentPageUrl; }
    public void setMobilePaymentPageUrl(String mobilePaymentPageUrl) { mMobilePaymentPageUrl = mobilePaymentPageUrl; }
    public String getFamilyName() { return mFamilyName; }
    public void setFamilyName(String familyName) { mFamilyName = familyName; }
    public ArrayList<RestaurantBean> getRestaurantList() { return mRestaurantList; }
    /**
     * This list and the all-family list are separate fields. Setting one leaves the other
     * unchanged.
     */
    public void setRestaurantList(ArrayList<RestaurantBean> restaurantList) { mRestaurantList = restaurantList; }
    public void setAllFamilyRestaurants(ArrayList<RestaurantBean> allFamilyRestaurants) { mAllFamilyRestaurants = allFamilyRestaurants; }
    public boolean isNeedMakeUpdateRequest() { return mNeedMakeUpdateRequest; }
    /**
     * The home screen sets this to false after its update check. It is never reset in this class,
     * so the check stays skipped until the process restarts.
     */
    public void setNeedMakeUpdateRequest(boolean needMakeUpdateRequest) { mNeedMakeUpdateRequest = needMakeUpdateRequest; }
    public void setNeedUpdate(boolean needUpdate) { mNeedUpdate = needUpdate; }
    public void setNeedForceUpdate(boolean needForceUpdate) { mNeedForceUpdate = needForceUpdate; }

    public RestaurantBean getRestaurantBean() { return mRestaurantBean; }
    /**
     * Setting a restaurant changes what PriceUtils finds as the special offer, since the price
     * rules read this field on every calculation.
     */
    public void setRestaurantBean(RestaurantBean restaurantBean) { mRestaurantBean = restaurantBean; }
    public boolean isReorderBtnClicked() { return mReorderBtnClicked; }
    public void setReorderBtnClicked(boolean reorderBtnClicked) { mReorderBtnClicked = reorderBtnClicked; }
    public boolean isGuestWantsMakeOrder() { return mGuestWantsMakeOrder; }
    public void setGuestWantsMakeOrder(boolean guestWantsMakeOrder) { mGuestWantsMakeOrder = guestWantsMakeOrder; }
    public boolean isWantDelivery() { return mWantDelivery; }
    public void setWantDelivery(boolean wantDelivery) { mWantDelivery = wantDelivery; }
    public boolean isWantTakeaway() { return mWantTakeaway; }
    public void setWantTakeaway(boolean wantTakeaway) { mWantTakeaway = wantTakeaway; }
    /** The restaurant's menu; the menu screen fills this list in place. */
    public ArrayList<MenuCategoryBean> getRestaurantMenu() { return mRestaurantMenu; }
    public ArrayList<MenuCategoryBean> getOrderedMenu() { return mOrderedMenu; }
    public void setOrderedMenu(ArrayList<MenuCategoryBean> orderedMenu) { mOrderedMenu = orderedMenu; }
    /**
     * Callers add ordered ids to this set directly; there is no setter, and only clearOrderData
     * replaces the set.
     */
    public HashSet<Long> getOrderedIds() { return mOrderedIds; }
    public String getDeliveryName() { return mDeliveryName; }
    public void setDeliveryName(String deliveryName) { mDeliveryName = deliveryName; }
    public String getDeliveryAreasPostCode() { return mDeliveryAreasPostCode; }
    public void setDeliveryAreasPostCode(String deliveryAreasPostCode) { mDeliveryAreasPostCode = deliveryAreasPostCode; }
    public String getDeliveryPostcode() { return mDeliveryPostcode; }
    public void setDeliveryPostcode(String deliveryPostcode) { mDeliveryPostcode = deliveryPostcode; }
    public String getDeliveryAddress() { return mDeliveryAddress; }
    public void setDeliveryAddress(String deliveryAddress) { mDeliveryAddress = deliveryAddress; }
    public String getDeliveryTelephone() { return mDeliveryTelephone; }
    public void setDeliveryTelephone(String deliveryTelephone) { mDeliveryTelephone = deliveryTelephone; }
    public double getDeliveryFee() { return mDeliveryFee; }
    /**
     * A new fee also changes the value PriceUtils gives a free-delivery offer that counts, since
     * it reads this field each time.
     */
    public void setDeliveryFee(double deliveryFee) { mDeliveryFee = deliveryFee; }
    public UserAddressesBean getUserAddressesBean() { return mUserAddressesBean; }
    public void setUserAddressesBean(UserAddressesBean userAddressesBean) { mUserAddressesBean = userAddressesBean; }
    public boolean isNeedShowOverviewScreen() { return mNeedShowOverviewScreen; }
    public void setNeedShowOverviewScreen(boolean needShowOverviewScreen) { mNeedShowOverviewScreen = needShowOverviewScreen; }
    public boolean isUserPressAssapButton() { return mUserPressAssapButton; }
    public void setUserPressAssapButton(boolean userPressAssapButton) { mUserPressAssapButton = userPressAssapButton; }
    public boolean isUserPressChooseTimeButton() { return mUserPressChooseTimeButton; }
    public int getPickUpHour() { return mPickUpHour; }
    /**
     * The hour and minute are stored separately. Setting only one leaves the other at its earlier
     * value, which may still be -1.
     */
    public void setPickUpHour(int pickUpHour) { mPickUpHour = pickUpHour; }
    public int getPickUpMinute() { return mPickUpMinute; }
    public void setPickUpMinute(int pickUpMinute) { mPickUpMinute = pickUpMinute; }
    public PromoCodeResponse getPromoCodeResponse() { return mPromoCodeResponse; }
    public void setPromoCodeResponse(PromoCodeResponse promoCodeResponse) { mPromoCodeResponse = promoCodeResponse; }
    public long getSpecialOfferId() { return mSpecialOfferId; }
    public void setSpecialOfferId(long specialOfferId) { mSpecialOfferId = specialOfferId; }
    public void setSpecialOfferDiscountCents(double specialOfferDiscountCents) { mSpecialOfferDiscountCents = specialOfferDiscountCents; }
    public void setTotalOrderSum(double totalOrderSum) { mTotalOrderSum = totalOrderSum; }
    public void setServiceFee(double serviceFee) { mServiceFee = serviceFee; }
    public void setTable(int table) { mTable = table; }
    public String getAdditionalInfo() { return mAdditionalInfo; }
    public void setAdditionalInfo(String additionalInfo) { mAdditionalInfo = additionalInfo; }
    public void setShowRestInfoSolo(boolean showRestInfoSolo) { mShowRestInfoSolo = showRestInfoSolo; }
    public boolean isNeedShowDialogMissingItem() { return mNeedShowDialogMissingItem; }
    public void setNeedShowDialogMissingItem(boolean needShowDialogMissingItem) { mNeedShowDialogMissingItem = needShowDialogMissingItem; }
    /**
     * Callers fill this list in place before raising the missing-item dialog flag. clearOrderData
     * replaces it with an empty list.
     */
    public ArrayList<MenuItemBean> getMissingOrderedItem() { return mMissingOrderedItem; }
    public boolean isNeedShowDialogMissingAddon() { return mNeedShowDialogMissingAddon; }
    public void setNeedShowDialogMissingAddon(boolean needShowDialogMissingAddon) { mNeedShowDialogMissingAddon = needShowDialogMissingAddon; }
    /**
     * Filled in place like the missing-item list, and paired with the missing-addon dialog flag.
     */
    public ArrayList<MenuAddonBean.MenuAddonItem> getMissingOrderedAddons() { return mMissingOrderedAddons; }
    /** One value: the screens set it as "my favourites" and read it as "favourites". */
    public boolean isFavouritesDishesSelected() { return mMyFavouritesDishesSelected; }
    public void setMyFavouritesDishesSelected(boolean myFavouritesDishesSelected) { mMyFavouritesDishesSelected = myFavouritesDishesSelected; }
    public boolean isMyOrdersDishesSelected() { return mMyOrdersDishesSelected; }
    /**
     * Only this flag and the favourites flag track which dish list is selected. clearOrderData
     * sets both back to false.
     */
    public void setMyOrdersDishesSelected(boolean myOrdersDishesSelected) { mMyOrdersDishesSelected = myOrdersDishesSelected; }
}
