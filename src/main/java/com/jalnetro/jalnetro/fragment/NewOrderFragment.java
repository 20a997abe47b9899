/*
 * Runs the basket screen of an ordering flow in two phases, chosen by an application-wide overview
 * flag. In the cart phase the user picks delivery or collection, a pickup time and a delivery
 * postcode or address; the checkout phase leads on to payment. Most state lives in the shared
 * application object (ordering flags, pickup hour and minute, delivery fee, promo code reply,
 * special offer id, order total), and the fields here cache what the pricing and banner methods
 * need. Prices are kept in cents: calculateTotal builds the base total, applies a stored promo
 * code and special offer, and setTotal adds the delivery fee and writes the views. Address checks,
 * promo codes, profile updates and payment fees use NetworkService observables that are added to
 * the shared subscriptions and handled on the main thread, and a minute time-tick receiver held
 * between onStart and onStop keeps the closing banners and the ASAP time current.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryPriceBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.PaymentMethodsListener;
import com.jalnetro.jalnetro.models.Addon;
import com.jalnetro.jalnetro.models.Item;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.DeliveryUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.PriceUtils;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.views.CustomOrderingMethodView;
import com.jalnetro.jalnetro.views.CustomTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements the back-button listener so the activity can pass back presses to this screen, which
 * decides where to go from its phase and ordering mode.
 */
public class NewOrderFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "NewOrderFragment";
    /**
     * Tag of the payment-method fragment in the payment container, so that a later visit can find
     * the previous instance and remove it before adding a new one.
     */
    private static final String SELECT_PAYMENT_TAG = "Select Payment";
    /**
     * Promo entries whose trimmed text is shorter than this are rejected on the device as invalid,
     * with no network call: "AB" is rejected at once, while "ABC" is sent to the server.
     */
    private static final int MIN_PROMO_CODE_LENGTH = 3;
    private TextView mPickUpTimeTv;
    private EditText mNewOrderTableET;
    private TextView mTotal, mServiceFee;
    private TextView mAddCommentBtn;
    private TextView backToMenu;
    private TextView postcodeWarningLabelTv;
    private TextView whereDoDeliveryTv;
    private Button mContinue;
    private View mInflaterView;
    /**
     * Running order total in cents. calculateTotal, applyPromoCodeDiscount, setSpecialOffer and
     * the payment-fee callback rewrite it; setTotal displays it and the order payload carries it.
     */
    private float mTotalSumCents;
    /**
     * Payment service fee taken from the first method returned by calculatePaymentFees. It stays
     * zero until that call returns a positive fee, and it counts in the total and in the
     * minimum-delivery checks.
     */
    private Double mServiceFeeAmount = 0.0;
    List<MenuCategoryBean> restaurantMenu;
    private boolean mIsTakeAway;
    private boolean mIsDelivery;
    private TextView mCustomMessage;
    /**
     * Ids of the menu items shown in the basket. addOrderedDishes adds to it, and the plus and
     * minus handlers pass it to AdapterTools.
     */
    private HashSet<Long> mOrderedIds = new HashSet<>();
    /**
     * Categories that hold ordered items, built from the restaurant menu by
     * PriceUtils.createOrderedMenu. Every pricing step and the dish list read it.
     */
    private ArrayList<MenuCategoryBean> mOrderedMenu;
    private ScrollView mainNewOrderSv;
    private LinearLayout mMenuLayout;
    private RelativeLayout mTypeCollectionLl;
    private TextView mTypeOrder;
    private View mTypeCollectionDivider, backToMenuDivider;
    private LinearLayout backToMenuLl;
    private LinearLayout mDeliveryTitleLl, mDeliverySumLl;
    private TextView mDeliveryPostcode;
    private TextView mDeliveryPrice;
    /**
     * Delivery fee in cents. checkDeliveryPriceCent refreshes it from the application's fee each
     * time setTotal prices a delivery to a confirmed address.
     */
    private float mDeliveryAmountCents;
    /**
     * Copy of the application's overview flag, taken in onCreateView. True means the cart phase
     * with the ordering choices; false means the checkout phase that leads to payment.
     */
    private boolean mNeedShowOverviewScreen;
    private CustomOrderingMethodView deliveryCustomView, takeawayCustomView;
    private LinearLayout deliveryViewsLl, deliveryLl, takeawayLl;
    private TextView mDeliveryTv;
    private RestaurantBean mRestaurantBean;
    /**
     * Phone and name sent in the last profile update, kept so that onUserInfoUpdated saves exactly
     * these values once the server accepts them.
     */
    private String mPhoneNumber = "";
    private String mUserName = "";

    /**
     * Delivery price mode of the restaurant. DeliveryUtils.isZoneBaseDeliveryMode decides whether
     * the user gives a full address, checked against zones, or a postcode, checked against the
     * restaurant's list.
     */
    private int deliveryMode;
    private boolean isCanDelivery;
    private boolean isCanTakeaway;

    private EditText promoCodeEditText;
    private Button promoCodeSubmitButton;
    private RelativeLayout promoCodeSubmitRelativeLayout;
    private RelativeLayout promoCodeDiscountRelativeLayout;
    private LinearLayout promoCodeSubmitResultLinearLayout;
    private TextView promoCodeSubmitResult;
    private TextView promoCodeTitle;
    private TextView promoCodeDiscount;
    private TextView promoCodeDiscountAmount;
    private ImageView promoCodeSubmitResultIcon;

    private SpecialOffer specialOffer;
    private RelativeLayout specialOfferLayout;
    private TextView specialOfferTextView;
    private TextView specialOfferType;
    private TextView specialOfferAmount;
    private TextView subtotalAmount;
    private LinearLayout subtotalLayout;
    private View dividerAboveSubtotal;
    private View dividerBelowSubtotal;

    private TextView warningMessageTv;
    private TextView maxDistanceTextView, yourDistanceTextView, pleaseChooseTv;
    private ImageView checkedPostcodeIcon, checkedAddressIcon, closeDistanceMessage;
    private LinearLayout distanceInfoLl;
    private LinearLayout warningLl, infoBannerLl, closedRestaurantBannerLl, deliveryPostcodeLl, deliveryAddressLl;
    /**
     * True when the pickup time should follow the clock plus the preparation time instead of a
     * time the user chose. It starts from the application's ASAP flag and is turned on again
     * whenever the ordering mode changes.
     */
    private boolean isAsapOrder;
    private CustomTextView infoBannerMsgTv, chooseTimeTv, closedBannerMsgTv, openHoursTv, pleaseEnterDeliveryDataTv;
    private RelativeLayout chooseTimeRl;
    /**
     * Shared open state of the distance details panel. The warning text and the close icon both
     * toggle that one panel through openCloseViewWithAnim.
     */
    private boolean isWarningMessageOpen;
    private RelativeLayout deliveryPostcodeRl;
    private RelativeLayout deliveryAddressRl;
    private TextView deliveryPostcodeTv, deliveryAddressTv;
    private TextView orderForTv;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private FrameLayout paymentMethodsContainer;
    private ProgressBar progressBar;
    /**
     * Set while a free-delivery special offer applies. setTotal then leaves the delivery fee out,
     * and the separate delivery rows stay hidden.
     */
    private boolean specialOfferFreeDelivery;
    /**
     * Category header and separator views keyed by category id. They are filled while the dish
     * list is built, so the minus handler can hide a header once its category is empty.
     */
    private HashMap<Long, HeaderViewsContainer> headers = new HashMap<>();
    /**
     * True once the current postcode or address has passed the server check. The delivery fee, the
     * minimum amount and the order-for hint only apply while it holds.
     */
    private boolean isAddressReadyForUse;

    /**
     * Pairs the header text and the grey separator of one category, so both can be hidden
     * together.
     */
    private class HeaderViewsContainer {
        private TextView mHeader;
        private View mSeparator;

        private HeaderViewsContainer(TextView header, View separator) {
            mHeader = header;
            mSeparator = separator;
        }
    }

    /**
     * Receives the system minute tick between onStart and onStop.
     */
    private BroadcastReceiver timeBroadcastReceiver;

    /**
     * Shows the postcodes the restaurant delivers to, sorted as plain strings and joined with
     * commas, under a prompt to check the spelling. Its OK button only closes the dialog.
     */
    private void createWhereDoWeDeliveryDialog(ArrayList<DeliveryPriceBean> deliveryPrice) {
        ArrayList<String> restaurantZone = createListOfZipCodes(deliveryPrice);
        Collections.sort(restaurantZone);
        String message = createDialogMessage(restaurantZone);
        Util.buildDialogWhereDoWeDeliver(getString(R.string.we_deliver),
                getString(R.string.did_you_type_correctly) + "\n\n" + message, getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * Collects the postcode of each delivery price entry in list order. Duplicates are kept.
     */
    private ArrayList<String> createListOfZipCodes(ArrayList<DeliveryPriceBean> deliveryPrice) {
        ArrayList<String> zipCodes = new ArrayList<>();
        for (int i = 0; i < deliveryPrice.size(); i++) {
            zipCodes.add(deliveryPrice.get(i).getZipCode());
        }
        return zipCodes;
    }

    /**
     * Puts the separator only before the second and later codes: ["A1", "B2"] gives "A1, B2", and
     * an empty list gives an empty string.
     */
    private String createDialogMessage(ArrayList<String> restaurantZone) {
        StringBuilder message = new StringBuilder();
        for (String zipCode : restaurantZone) {
            if (message.length() > 0) {
                message.append(", ");
            }
            message.append(zipCode);
        }
        return message.toString();
    }

    /**
     * Shows how much more must be ordered before delivery is allowed. The hint appears only for a
     * delivery with a confirmed address whose total is under the restaurant minimum; in every
     * other case it is hidden.
     */
    private void setupOrderForView() {
        if (mIsDelivery && isAddressReadyForUse && isTotalLessMinDeliveryAmount()) {
            float restaurantMinAmountCents = Util
                    .doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
            // The shortfall is in cents and counts the service fee in the total. A minimum of 1500
            // cents with a total of 1200 cents leaves 300 cents, which is shown with the currency.
            float result =
                    restaurantMinAmountCents - PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);
            int color = AppCustomizationUtils.getOrderFromColor(getContext(),
                    getApplication().getAppCustomizationBean());
            orderForTv.setTextColor(color);
            createCustomiseBorder(color);
            String orderForText = getString(R.string.new_order_order_for,
                    Util.priceInCentsToString(result) + " "
                            + getApplication().getRestaurantBean().getCurrency());
            orderForTv.setText(orderForText);
            orderForTv.setVisibility(View.VISIBLE);
        } else {
            orderForTv.setVisibility(View.GONE);
        }
    }

    /**
     * Outlines the hint in the customisation colour: a 3-pixel stroke, a transparent fill, and a
     * 150 corner radius that rounds the ends.
     */
    private void createCustomiseBorder(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.TRANSPARENT);
        gd.setStroke(3, color);
        gd.setCornerRadius(150f);
        orderForTv.setBackground(gd);
    }

    private void setupWarningFonts() {
        // Adds the underline flag to the existing paint flags, so the other flags stay set and
        // both warnings read as links.
        warningMessageTv.setPaintFlags(warningMessageTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whereDoDeliveryTv.setPaintFlags(whereDoDeliveryTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Toggles the given panel and flips the shared open flag. Closing starts the slide-down
     * animation and sets the view gone at once. Opening makes the view visible first, so the
     * slide-up animation has something to draw.
     */
    private void openCloseViewWithAnim(LinearLayout view) {
        if (isWarningMessageOpen) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            view.startAnimation(slideDown);
            view.setVisibility(View.GONE);
            isWarningMessageOpen = false;
        } else {
            view.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            view.startAnimation(slideUp);
            isWarningMessageOpen = true;
        }
    }

    /**
     * Stores the current postcode through setDeliveryAreasPostCode before switching fragment.
     * autoFillPostcode looks there first when this screen fills the postcode again.
     */
    private void goToDeliveryAreas() {
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(19);
    }

    private void goToSearchAddressesScreen() {
        getMainActivity().selectFragment(20);
    }

    /**
     * In zone mode the postcode comes from the saved profile. In the other modes it comes from the
     * postcode field that autoFillPostcode filled.
     */
    private String getPostcode() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return ProfileUtils.getProfilePostcode(getActivity());
        } else {
            return deliveryPostcodeTv.getText().toString();
        }
    }

    /**
     * Switches the screen to delivery, but only when the restaurant allows it. setOrderType runs
     * before the banners and the pickup time are redone, because both read mIsDelivery.
     */
    private void setDeliveryIsActive() {
        if (DeliveryUtils.isDeliveryPossible(getApplication().getRestaurantBean())) {
            setAddressPostcodeVisibility();
            // A logged-in user who is not ordering as a guest has the profile reloaded first; that
            // reply also ends in setupUserDeliveryData. Everyone else gets the stored data at
            // once.
            if (!Util.isNeedLogin(getContext()) && !getApplication().isGuestWantsMakeOrder()) {
                gettingUserInfoRequest();
            } else {
                setupUserDeliveryData();
            }
            setOrderType(false, true);
            takeawayCustomView.initUnPressedState();
            deliveryCustomView.initPressedState();
            setupDeliveryCollectionInfoBanner(true);
            setCorrectPickupTimeIfAsapPressed();

            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Delivery Screen", "Action", "Delivery selected");
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Delivery");
        }
    }

    /**
     * Marks the order as ASAP here and in the application, where createNewOrderInfo later reads it
     * for the payload.
     */
    private void setupAsapTimeTrue() {
        isAsapOrder = true;
        IWaiterApplication.getInstance().setUserPressAssapButton(true);
    }

    /**
     * Rebuilds the pre-order banner for the chosen mode, then runs three banner methods in turn.
     * Each of them can overwrite the closed-restaurant banner, so the last one to touch it decides
     * what stays on screen.
     */
    private void setupDeliveryCollectionInfoBanner(boolean isDelivery) {
        infoBannerLl.setVisibility(View.GONE);
        RestaurantBean restaurantBean = getApplication().getRestaurantBean();
        // Pre-order text only appears in the cart phase on a day the restaurant opens. Otherwise
        // the banner stays hidden from the first line of the method.
        if (mNeedShowOverviewScreen && RestaurantUtils.isOpenToday(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
            if (isDelivery) {
                if (RestaurantUtils.checkIsDeliveryOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                    infoBannerLl.setVisibility(View.VISIBLE);
                    // The earliest time is the delivery opening time plus the delivery preparation
                    // minutes in milliseconds; 45 minutes adds 45 × 60 × 1000 = 2,700,000 ms.
                    infoBannerMsgTv.setText(getString(R.string.pre_order_from, Util
                            .millisTimeToStr(restaurantBean.getDeliveryTimeFromInt()
                                    + restaurantBean.getDeliveryTime() * 60 * 1000)));
                } else {
                    infoBannerLl.setVisibility(View.GONE);
                }
            } else {
                if (RestaurantUtils.checkIsTakeAwayOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                    infoBannerLl.setVisibility(View.VISIBLE);
                    // Same sum for collection, using today's opening time and the takeaway
                    // preparation minutes.
                    infoBannerMsgTv.setText(getString(R.string.pre_order_from, Util
                            .millisTimeToStr(restaurantBean.todayOpenHoursFromInMills()
                                    + restaurantBean.getTakeAwayTime() * 60 * 1000)));
                } else {
                    infoBannerLl.setVisibility(View.GONE);
                }
            }
        }
        setupClosedDeliveryBanner();
        setupLastClosingBanner();
        updatingRestaurantStatusAndBanners();
    }

    private void setupClosedDeliveryBanner() {

        // Covers a restaurant that is open while delivery is not available at this minute. The
        // banner then offers collection, and tapping its link switches to takeaway if the fragment
        // is still attached.
        if (mIsDelivery && !RestaurantUtils.isDeliveryAvailableNow(getApplication().getRestaurantBean(), getMainActivity(), getNowMillis()) && RestaurantUtils.isOpenNow(getApplication().getRestaurantBean(), getMainActivity())) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.new_order_dialog_delivery_close_and_takeaway_unavailable));
            openHoursTv.setVisibility(View.VISIBLE);
            openHoursTv.setText(getString(R.string.choose_collection_instead));
            openHoursTv.setPaintFlags(openHoursTv.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            openHoursTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded())
                        setTakeawayIsActive();
                }
            });
        } else {
            closedRestaurantBannerLl.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every minute tick as well as after banner setup. A negative last-ordering count
     * means no closing countdown. When neither mode has one (delivery counts only while it is
     * selected), the closed-restaurant logic takes over. Otherwise the order goes back to ASAP,
     * and the countdown banner and the pickup time are refreshed.
     */
    private void updatingRestaurantStatusAndBanners() {
        RestaurantBean restaurantBean = getApplication().getRestaurantBean();
        int deliveryLastOrderingMinutes = RestaurantUtils.getDeliveryLastOrderingMinutes(getApplication(), restaurantBean);
        int takeawayLastOrderingMinutes = RestaurantUtils.getTakeawayLastOrderingMinutes(getApplication(), restaurantBean);
        if (!((mIsDelivery && deliveryLastOrderingMinutes >= 0) || (takeawayLastOrderingMinutes >= 0))) {
            setupCloseRestaurantBanner();
        } else if (isAdded()) {
            setupAsapTimeTrue();
            setupLastClosingBanner();
            setPickupTime(isAsapOrder);
        }

    }

    /**
     * Shows a countdown with the minutes left to order for the selected mode when that count is
     * zero or more; a count of 12 puts "12" into the text. Otherwise it falls back to the
     * closed-restaurant banner.
     */
    private void setupLastClosingBanner() {
        RestaurantBean restaurantBean = getApplication().getRestaurantBean();
        int deliveryLastOrderingMinutes = RestaurantUtils.getDeliveryLastOrderingMinutes(getApplication(), restaurantBean);
        int takeawayLastOrderingMinutes = RestaurantUtils.getTakeawayLastOrderingMinutes(getApplication(), restaurantBean);

        if (mIsDelivery && deliveryLastOrderingMinutes >= 0) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.hurry_up_delivery, String.valueOf(deliveryLastOrderingMinutes)));
        } else if (mIsTakeAway && takeawayLastOrderingMinutes >= 0) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.hurry_up_collection, String.valueOf(takeawayLastOrderingMinutes)));
        } else {
            setupCloseRestaurantBanner();
        }

    }

    /**
     * Reloads the profile from the server. The activity's progress bar is hidden in both outcomes.
     * On error nothing else happens, so the delivery fields keep what they showed.
     */
    private void gettingUserInfoRequest() {
        if (isAdded()) {
            getMainActivity().showProgressBar();
        }
        subscriptions.add(NetworkService.getInstance(getContext()).getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isAdded()) {
                            getMainActivity().hideProgressBar();
                        }
                    }

                    @Override
                    public void onNext(UserInfoBean userInfoBean) {
                        onUserInfoDataReceived(userInfoBean);
                    }
                }));
    }

    /**
     * Saves the fresh profile before setupUserDeliveryData reads the postcode or the address back
     * from it.
     */
    private void onUserInfoDataReceived(UserInfoBean userInfoBean) {
        if (isAdded()) {
            getMainActivity().hideProgressBar();
        }
        ProfileUtils.saveUser(getActivity(), userInfoBean);
        setupUserDeliveryData();
    }

    private void setupUserDeliveryData() {
        // Zone mode needs a full address; the other modes need a postcode. Both come from the
        // profile.
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            autoFillAddress(ProfileUtils.getProfileAddress(getActivity()));
        } else {
            autoFillPostcode(ProfileUtils.getProfilePostcode(getActivity()));
        }
    }

    /**
     * Shows only the input that matches the delivery price mode.
     */
    private void setAddressPostcodeVisibility() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            deliveryAddressLl.setVisibility(View.VISIBLE);
            deliveryPostcodeLl.setVisibility(View.GONE);
        } else {
            deliveryPostcodeLl.setVisibility(View.VISIBLE);
            deliveryAddressLl.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to collection when the restaurant allows it. It hides the delivery inputs, sets the
     * order type, then redoes the banners, the minimum check, the pickup time and the total. The
     * analytics events below are sent even when collection is not allowed.
     */
    private void setTakeawayIsActive() {
        if (getApplication().getRestaurantBean().isCanTakeaway()) {
            mRestaurantBean = getApplication().getRestaurantBean();
            takeawayCustomView.initPressedState();
            deliveryCustomView.initUnPressedState();
            deliveryPostcodeLl.setVisibility(View.GONE);
            deliveryAddressLl.setVisibility(View.GONE);
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setOrderType(true, false);
            setupDeliveryCollectionInfoBanner(false);
            checkingMinDeliveryAmount(false);
            setCorrectPickupTimeIfAsapPressed();
            calculateTotal();
        }

        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Delivery Screen", "Action", "Collection selected");
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Collection");
    }

    /**
     * Time of day in milliseconds from the hour and minute only, with seconds ignored: 14:30 gives
     * (14 × 3600 + 30 × 60) × 1000 = 52,200,000.
     */
    private int getNowMillis() {
        Time now = new Time();
        now.setToNow();
        return now.hour * 1000 * 60 * 60 + now.minute * 60 * 1000;
    }

    /**
     * The pickup delta of the previous mode is read before the mode fields change, so an ASAP
     * pickup time moves by the difference. Going from a 10-minute collection delta to a 20-minute
     * delivery delta moves it 10 minutes later.
     */
    private void setOrderType(boolean isTakeAway, boolean isDelivery) {
        mRestaurantBean = getApplication().getRestaurantBean();
        int oldDeliveryTimeDelta = mRestaurantBean.getPickupTimeDelta(this.mIsDelivery);
        int newDeliveryTimeDelta = mRestaurantBean.getPickupTimeDelta(isDelivery);

        this.mIsTakeAway = isTakeAway;
        this.mIsDelivery = isDelivery;

        setShiftedPickupTimeIfAsapPressed(getApplication().getPickUpHour(), getApplication().getPickUpMinute(), newDeliveryTimeDelta - oldDeliveryTimeDelta);
        // checkUserChangedOrderType compares against the application flags before the two lines
        // below update them; if the order were swapped, no change would ever be seen.
        checkUserChangedOrderType(this.mIsTakeAway, this.mIsDelivery);
        getApplication().setWantDelivery(this.mIsDelivery);
        getApplication().setWantTakeaway(this.mIsTakeAway);
    }

    /**
     * A change in either mode against the stored flags turns the order back into ASAP.
     */
    private void checkUserChangedOrderType(boolean isTakeAway, boolean isDelivery) {
        if (isTakeAway != getApplication().isWantTakeaway()) {
            setupAsapTimeTrue();
        }
        if (isDelivery != getApplication().isWantDelivery()) {
            setupAsapTimeTrue();
        }
    }

    private void setShiftedPickupTimeIfAsapPressed(int hour, int minutes, int delta) {
        if (isAsapOrder) {
            setShiftedPickupTime(hour, minutes, delta);
        }
    }

    /**
     * An ASAP order is checked against the current clock time, without the correction to a default
     * display. A chosen time is checked from the stored pickup hour and minute, with that
     * correction allowed.
     */
    private void setCorrectPickupTimeIfAsapPressed() {
        if (isAsapOrder) {
            Calendar currentCal = Calendar.getInstance();
            setAsapPickupTime(currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), false);
        } else {
            setAsapPickupTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute(), true);
        }
    }

    /**
     * Converts the time to milliseconds since midnight. After opening time an hour of 0 is read as
     * the next day, so 00:15 becomes (15 + 1440) × 60 × 1000 = 87,300,000 ms, later than any time
     * on the same evening.
     */
    private void setAsapPickupTime(int hour, int minutes, boolean correctToMinTime) {
        mRestaurantBean = getApplication().getRestaurantBean();

        int now;

        if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && hour == 0) {
            now = (minutes + 1440) * 60 * 1000;
        } else {
            now = (hour * 60 + minutes) * 60 * 1000;
        }

        checkErrorTime(correctToMinTime, now);
    }

    /**
     * isPickTimeValid returns null for a valid time and an error text otherwise. On an error, a
     * time earlier than the earliest allowed one, or any ASAP order, is moved to that earliest
     * time and shown.
     */
    private void checkErrorTime(boolean setDefault, int time) {
        mRestaurantBean = getApplication().getRestaurantBean();
        String error = mRestaurantBean.isPickTimeValid(time, mIsDelivery, mIsTakeAway, getActivity(), 60000);

        if (error != null) {
            int minTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());

            if (minTime > time || isAsapOrder) {

                getApplication().setPickUpHour(RestaurantUtils.calculateHourTime(minTime));
                getApplication().setPickUpMinute(RestaurantUtils.calculateMinuteTime(minTime));

                setPickupTime(isAsapOrder);

                // && binds tighter than ||, so this reads as setDefault || (not ASAP &&
                // choose-time pressed); in that case the clock time replaces the ASAP estimate on
                // screen.
                if (setDefault || !isAsapOrder && IWaiterApplication.getInstance().isUserPressChooseTimeButton()) {
                    setPickupTime(false);
                }
            }
        }
    }

    /**
     * Picks the postcode in order of preference: first a postcode stored through
     * setDeliveryAreasPostCode, then the profile postcode. Whichever is found is shown and checked
     * on the server; with neither, the field is cleared.
     */
    private void autoFillPostcode(String postcode) {
        if (!TextUtils.isEmpty(getApplication().getDeliveryAreasPostCode())) {
            setPostcode(getApplication().getDeliveryAreasPostCode());
            checkZipCode();
        } else if (!Util.isEmptyProfileString(postcode)) {
            setPostcode(postcode);
            checkZipCode();
        } else {
            deliveryPostcodeTv.setText("");
        }
    }

    private void setPostcode(@NonNull String postcode) {
        deliveryPostcodeTv.setText(postcode);
    }

    /**
     * Asks the server whether the restaurant delivers to the current postcode. The progress bar is
     * hidden in both outcomes, and an error's message goes to checkApiCallError.
     */
    private void checkZipCode() {
        progressBar.setVisibility(View.VISIBLE);
        subscriptions.add(NetworkService.getInstance(getContext())
                .checkZipCode(getPostcode(), getApplication().getRestaurantBean().getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CheckZipCodeBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(CheckZipCodeBean checkZipCodeBean) {
                        progressBar.setVisibility(View.GONE);
                        onZipCodeChecked(checkZipCodeBean);
                    }
                }));
    }

    /**
     * A valid postcode confirms the address, forces delivery on, stores the phone, address,
     * postcode and returned fee, and hides the postcode warnings. An invalid postcode clears the
     * stored postcode and shows the warnings. Both branches end by refreshing the destination
     * label, the minimum check and the total, so the price matches the new state.
     */
    private void onZipCodeChecked(CheckZipCodeBean checkZipCodeBean) {
        if (checkZipCodeBean.isValid()) {
            isAddressReadyForUse = true;
            mIsDelivery = true;
            initZipCodeCheckedViews(true);
            saveUserData(getTelephone(), getAddress(), getPostcode());
            getApplication().setDeliveryFee(checkZipCodeBean.getPrice());
            getApplication().setWantDelivery(true);
            postcodeWarningLabelTv.setVisibility(View.GONE);
            whereDoDeliveryTv.setVisibility(View.GONE);
            getApplication().setDeliveryPostcode(getPostcode());
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        } else {
            isAddressReadyForUse = false;
            initZipCodeCheckedViews(false);
            postcodeWarningLabelTv.setVisibility(View.VISIBLE);
            whereDoDeliveryTv.setVisibility(View.VISIBLE);
            getApplication().setDeliveryPostcode("");
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        }

    }

    /**
     * Only acts in zone mode. An address bean already in application state with a description is
     * checked against the zones at once. Otherwise the profile address text is searched and
     * geocoded first, and with neither the field is cleared. The progress bar stays on across the
     * whole chain of requests.
     */
    private void autoFillAddress(String address) {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            if (getApplication().getUserAddressesBean() != null && !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
                deliveryAddressTv.setText(getApplication().getUserAddressesBean().getDescription());
                progressBar.setVisibility(View.VISIBLE);
                checkDeliveryZone(getApplication().getUserAddressesBean());
            } else if (!Util.isEmptyProfileString(address)) {
                progressBar.setVisibility(View.VISIBLE);
                checkExistingAddress(address);
            } else {
                deliveryAddressTv.setText("");
            }
        }
    }

    /**
     * Searches addresses for the profile text, scoped by the family id string resource. Errors
     * hide the progress bar and go to checkApiCallError.
     */
    private void checkExistingAddress(String address) {
        subscriptions.add(NetworkService.getInstance(getApplication())
                .getAddressesSearchObservable(getString(R.string.family_id), address)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<UserAddressesBean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<UserAddressesBean> userAddressesBean) {
                        onCheckingAddressResponseReceived(userAddressesBean);
                    }
                }));
    }

    /**
     * Only a single match is used: exactly one result goes on to geocoding, while zero or several
     * results end the wait with the field empty.
     */
    private void onCheckingAddressResponseReceived(ArrayList<UserAddressesBean> userAddressesBean) {
        if (userAddressesBean.size() == 1) {
            getDetailedAddress(userAddressesBean.get(0));
        } else {
            progressBar.setVisibility(View.GONE);
            deliveryAddressTv.setText("");
        }
    }

    /**
     * Fetches coordinates for the place id. A non-null result is attached to the address bean and
     * stored in application state before the zone check, which reads its coordinates from that
     * geocode data. A null result just hides the progress bar.
     */
    private void getDetailedAddress(UserAddressesBean userAddressesBean) {
        subscriptions.add(NetworkService.getInstance(getContext()).getGeocodeDataByPlaceId(userAddressesBean.getPlaceId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GeocodeBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(GeocodeBean geocodeBean) {
                        if (geocodeBean != null) {
                            userAddressesBean.setGeocodeBean(geocodeBean);
                            getApplication().setUserAddressesBean(userAddressesBean);
                            deliveryAddressTv.setText(userAddressesBean.getDescription());
                            checkDeliveryZone(userAddressesBean);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }));
    }

    /**
     * Needs geocode data on the bean. The restaurant id and coordinates go to the zone lookup on
     * an io thread, and the reply is handled on the main thread.
     */
    private void checkDeliveryZone(UserAddressesBean userAddressesBean) {
        double lat = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLat();
        double lng = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLng();
        subscriptions.add(NetworkService.getInstance(getApplication())
                .getDeliveryZones(String.valueOf(getApplication().getRestaurantBean().getId()), lat, lng, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeliveryZoneRadiusBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
                        progressBar.setVisibility(View.GONE);
                        onDeliveryZonesDataReceived(deliveryZoneRadiusBean);
                    }
                }));
    }

    private void onDeliveryZonesDataReceived(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
        // A reply with error code 1000 or 2000 takes the failing branch; any other code is treated
        // as a deliverable address.
        if (deliveryZoneRadiusBean.getErrorCode() != 1000 && deliveryZoneRadiusBean.getErrorCode() != 2000) {
            getApplication().setDeliveryFee(deliveryZoneRadiusBean.getAddressResponse().getPrice());
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            double deliveryMinAmount = deliveryZoneRadiusBean.getAddressResponse().getDeliveryMinAmount();
            // The zone's minimum replaces the delivery minimum on the shared restaurant bean. From
            // then on isTotalLessMinDeliveryAmount and the order-for hint compare against the
            // zone's value.
            getApplication().getRestaurantBean().setDeliveryMinAmount(deliveryMinAmount);
            getApplication().getRestaurantBean().setDeliveryZoneMinAmount(deliveryMinAmount);

            checkedAddressIcon.setVisibility(View.VISIBLE);
            checkedAddressIcon.setImageResource(R.drawable.ic_green_checkmark);
            isAddressReadyForUse = true;
            setNewViewBackground(deliveryAddressRl, R.drawable.ordering_method_background_green);
            warningLl.setVisibility(View.GONE);

            ArrayList<String> destinationAddress = deliveryZoneRadiusBean.getAddressResponse().getDestinationAddress();
            // Only the first destination line is kept as the delivery address; a null or empty
            // list leaves the stored address as it was.
            if (destinationAddress != null && !destinationAddress.isEmpty()) {
                getApplication().setDeliveryAddress(destinationAddress.get(0));
            }
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        } else {
            // The failing branch marks the address unusable, shows the maximum and the actual
            // distance, and clears the stored delivery address before re-pricing.
            Log.d(TAG, "onDeliveryZonesDataReceived: " + deliveryZoneRadiusBean.getAddressResponse().getDistance());
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            checkedAddressIcon.setVisibility(View.VISIBLE);
            checkedAddressIcon.setImageResource(R.drawable.ic_error);
            isAddressReadyForUse = false;
            setNewViewBackground(deliveryAddressRl, R.drawable.ordering_method_background_red);
            setupWarningMessageData(deliveryZoneRadiusBean);
            warningLl.setVisibility(View.VISIBLE);
            getApplication().setDeliveryAddress("");
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        }
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own, so the
     * four paddings are saved first and put back afterwards.
     */
    private void setNewViewBackground(View view, int backgroundResourceId) {
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();
        view.setBackgroundResource(backgroundResourceId);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Fills the panel that opens from the warning with the restaurant's maximum distance and the
     * address's display distance.
     */
    private void setupWarningMessageData(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
        maxDistanceTextView.setText(getString(R.string.delivery_address_maximum_distance_message, deliveryZoneRadiusBean.getAddressResponse().getMaximumDistance()));
        yourDistanceTextView.setText(getString(R.string.delivery_address_your_distance_message, deliveryZoneRadiusBean.getAddressResponse().getDisplayDistance()));
    }

    private void fillDeliveryDestinationInfo() {
        String address = getDestinationAddress();
        mDeliveryPostcode.setText(address);
    }

    /**
     * Label for the delivery row: the chosen address description in zone mode, or the stored
     * postcode in the other modes. It is an empty string when neither is set.
     */
    private String getDestinationAddress() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            if (getApplication().getUserAddressesBean() != null && !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
                return getApplication().getUserAddressesBean().getDescription();
            }
        } else {
            if (getApplication().getDeliveryPostcode() != null && !getApplication().getDeliveryPostcode().isEmpty()) {
                return getApplication().getDeliveryPostcode();
            }
        }
        return "";
    }

    private void initSubtotalViews() {
        subtotalLayout = mInflaterView.findViewById(R.id.new_order_subtotal_layout);
        subtotalAmount = mInflaterView.findViewById(R.id.new_order_subtotal_amount);
        dividerAboveSubtotal = mInflaterView.findViewById(R.id.surfaceView_above_subtotal);
        dividerBelowSubtotal = mInflaterView.findViewById(R.id.surfaceView_below_subtotal);

        // The subtotal in cents goes through Util.priceInCentsToString and Double.parseDouble so
        // that Util.getFormattedPrice can format it. updateSubtotalPrice repeats this whenever
        // prices change.
        subtotalAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(PriceUtils.calculateSubTotalSumCents(mOrderedMenu)))));
    }

    /**
     * Looks up the promo views, sets their fonts and listeners, then clears any promo code left in
     * application state and hides its rows. A code therefore has to be entered again each time the
     * screen is built.
     */
    private void initializePromoCodeUI() {
        initializePromoCodeViews();
        setPromoCodeViewsTypeFace();
        setPromoCodeListeners();
        removePromoCode();
    }

    private void initializePromoCodeViews() {
        promoCodeSubmitRelativeLayout = mInflaterView.findViewById(R.id.promo_code_submit_relative_layout);
        promoCodeDiscountRelativeLayout = mInflaterView.findViewById(R.id.promo_code_discount_relative_layout);
        promoCodeSubmitResultLinearLayout = mInflaterView.findViewById(R.id.promo_code_submit_result_linear_layout);
        promoCodeEditText = mInflaterView.findViewById(R.id.promo_code_edit_text);
        promoCodeSubmitButton = mInflaterView.findViewById(R.id.promo_code_submit_button);
        promoCodeSubmitResult = mInflaterView.findViewById(R.id.promo_code_submit_result_message);
        promoCodeTitle = mInflaterView.findViewById(R.id.new_order_promo_code_title);
        promoCodeDiscount = mInflaterView.findViewById(R.id.new_order_delivery_promo_discount);
        promoCodeDiscountAmount = mInflaterView.findViewById(R.id.new_order_promo_code_discount_amount);
        promoCodeSubmitResultIcon = mInflaterView.findViewById(R.id.promo_code_result_icon);
    }

    private void setPromoCodeViewsTypeFace() {
        promoCodeEditText.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeSubmitButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        promoCodeSubmitResult.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeTitle.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        promoCodeDiscount.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeDiscountAmount.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
    }

    private void setPromoCodeListeners() {
        promoCodeSubmitButton.setOnClickListener(view -> checkPromoCode());

        // The keyboard is hidden for any editor action, but only Done submits the code and reports
        // the event as handled.
        promoCodeEditText.setOnEditorActionListener((view, actionId, event) -> {
            Util.hideKeyboard(getContext(), view);

            boolean isHandled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkPromoCode();

                isHandled = true;
            }

            return isHandled;
        });
    }

    /**
     * Sends the typed code with the restaurant id and the order total before discounts. The total
     * goes through Util.priceInCentsToString and is parsed to a float. A failed request changes
     * nothing on screen; a reply goes to onPromoCodeSubmitted.
     */
    private void checkPromoCode() {
        Util.hideKeyboard(getContext(), promoCodeEditText);

        // The length rule uses the trimmed text, while the request below sends the text as typed.
        if (promoCodeEditText.getText().toString().trim().length() >= MIN_PROMO_CODE_LENGTH) {
            float calculatedTotalCents = Float.parseFloat(Util.priceInCentsToString(PriceUtils.calculateTotalInCentsNoDiscount(mOrderedMenu)));

            Observable<PromoCodeResponse> promoCodeCall = NetworkService.getInstance(getApplication())
                    .checkPromoCode(promoCodeEditText.getText().toString(),
                            getApplication().getRestaurantBean().getId(),
                            calculatedTotalCents);

            subscriptions.add(promoCodeCall
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PromoCodeResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(PromoCodeResponse promoCodeResponse) {
                            onPromoCodeSubmitted(promoCodeResponse);
                        }
                    })
            );
        } else {
            setPromoCodeIsInvalid(null);
        }
    }

    /**
     * Three outcomes. A reply that was stored and accepted is shown and the total redone. A
     * rejected reply shows its reason. Anything else, such as no reply or an accepted code no
     * better than the stored one, just clears the input. Each outcome then redoes the special
     * offer and the subtotal and rebuilds the dish list, whose category discounts depend on
     * whether the code overrides other offers.
     */
    private void onPromoCodeSubmitted(PromoCodeResponse promoCodeResponse) {
        if (savePromoCodeResponse(promoCodeResponse) && promoCodeResponse.isResult()) {
            setPromoCode(promoCodeResponse);
            setTotal();
        } else if (promoCodeResponse != null && !promoCodeResponse.isResult()) {
            setPromoCodeIsInvalid(promoCodeResponse);
        } else {
            promoCodeEditText.setText("");
            promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        }
        setSpecialOffer();
        updateSubtotalPrice();
        addOrderedDishes(mInflater, mContainer, mMenuLayout);
    }

    /**
     * Stores the reply in application state only when isNeededToSavePromoCode allows it, and
     * reports whether it did.
     */
    private boolean savePromoCodeResponse(PromoCodeResponse promoCodeResponse) {
        boolean isNeedToSave = false;

        if (promoCodeResponse != null && isNeededToSavePromoCode(promoCodeResponse.getPromoCode())) {
            isNeedToSave = true;

            getApplication().setPromoCodeResponse(promoCodeResponse);
        }

        return isNeedToSave;
    }

    /**
     * A new code is refused when a code is already stored and the new one is null or gives no
     * higher percentage. A stored 10% against a new 10% keeps the old code; a new 15% replaces it.
     * With nothing stored, any reply is accepted, even one without a code.
     */
    private boolean isNeededToSavePromoCode(PromoCode newPromoCode) {
        boolean isNeeded = true;

        if (getApplication().getPromoCodeResponse() != null &&
                getApplication().getPromoCodeResponse().getPromoCode() != null &&
                (newPromoCode == null || newPromoCode.getDiscountPercent() <= getApplication().getPromoCodeResponse().getPromoCode().getDiscountPercent())) {
            isNeeded = false;
        }

        return isNeeded;
    }

    /**
     * Null is allowed; then only the visibility of the input layout is updated.
     */
    private void setPromoCode(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse != null) {
            setPromoCodeSubmitResult(promoCodeResponse);
            applyPromoCodeDiscount(promoCodeResponse.getPromoCode());
        }

        showOrHidePromoCodeInputLayout();
    }

    /**
     * In the cart phase the code entry and the result message are hidden once a code is set; the
     * discount row stays visible.
     */
    private void showOrHidePromoCodeInputLayout() {
        if (mNeedShowOverviewScreen) {
            promoCodeSubmitRelativeLayout.setVisibility(View.GONE);
            promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        }
    }

    private void setPromoCodeSubmitResult(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse.isResult() && promoCodeResponse.getPromoCode() != null) {
            setPromoCodeIsAccepted(promoCodeResponse);
        } else {
            setPromoCodeIsInvalid(promoCodeResponse);
        }
    }

    private void setPromoCodeIsAccepted(PromoCodeResponse promoCodeResponse) {
        promoCodeEditText.setText("");
        promoCodeTitle.setText(promoCodeResponse.getPromoCode().getCode());
        promoCodeSubmitResult.setText(getPromoCodeSuccessMessage(promoCodeResponse));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_green));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The error text is looked up before it is shown. For the minimum and maximum order errors,
     * that lookup also removes the code and redoes the total.
     */
    private void setPromoCodeIsInvalid(PromoCodeResponse promoCodeResponse) {
        promoCodeEditText.setText("");
        promoCodeSubmitResult.setText(getPromoCodeErrorMessage(promoCodeResponse));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.block_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The maximum and minimum order errors are recognised by English substrings of the server's
     * error text. Either one also drops the stored promo code and shows the order without it. Any
     * other error, or a null response, gets the generic invalid message.
     */
    private String getPromoCodeErrorMessage(PromoCodeResponse promoCodeResponse) {
        String promoCodeErrorMessage = getString(R.string.new_order_promo_code_is_invalid);

        if (promoCodeResponse != null) {
            if (promoCodeResponse.getError().contains("You have exceeded the maximum order value")) {
                promoCodeErrorMessage = getString(R.string.promo_code_maximum_order);
                removePromoCode();
                calculateTotal();
            } else if (promoCodeResponse.getError().contains("You have not reached the minimum")) {
                promoCodeErrorMessage = getString(R.string.promo_code_minimum_order);
                removePromoCode();
                calculateTotal();
            }
        }

        return promoCodeErrorMessage;
    }

    /**
     * A code with a non-zero other-offers value gets the message that it overrides other offers. A
     * null reply falls back to the invalid text.
     */
    private String getPromoCodeSuccessMessage(PromoCodeResponse promoCodeResponse) {
        String promoCodeMessage = getString(R.string.new_order_promo_code_is_invalid);

        if (promoCodeResponse != null) {
            if (promoCodeResponse.getPromoCode().getOtherOffers() != 0) {
                promoCodeMessage = getString(R.string.promo_code_override_others);
            } else {
                promoCodeMessage = getString(R.string.new_order_promo_code_is_accepted);
            }
        }

        return promoCodeMessage;
    }

    /**
     * Clears the code from application state and hides both promo rows. It then redoes the special
     * offer, which a code that overrides other offers had hidden, and the subtotal. Every quantity
     * change calls this first.
     */
    private void removePromoCode() {
        getApplication().setPromoCodeResponse(null);

        promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        promoCodeDiscountRelativeLayout.setVisibility(View.GONE);
        setSpecialOffer();
        updateSubtotalPrice();
    }

    /**
     * Shows the percentage (15 becomes "15%") and the discount amount from
     * PriceUtils.promoCodeCentsValue. It also replaces mTotalSumCents with the total PriceUtils
     * computes with both flags set.
     */
    private void applyPromoCodeDiscount(PromoCode promoCode) {
        if (promoCode != null) {
            int discountPercent = promoCode.getDiscountPercent();

            mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);

            double promoCodeValue = PriceUtils.promoCodeCentsValue(mOrderedMenu);

            promoCodeDiscount.setText(String.format(Locale.getDefault(), "%d%%", discountPercent));
            promoCodeDiscountAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(promoCodeValue))));

            promoCodeDiscountRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the restaurant's first special offer is used. Without offers the offer row is hidden
     * and the stored offer id is reset.
     */
    private void initSpecialOffer() {
        initSpecialOfferView();

        if (getApplication().getRestaurantBean() != null &&
                getApplication().getRestaurantBean().getSpecialOffers() != null &&
                !getApplication().getRestaurantBean().getSpecialOffers().isEmpty()) {
            specialOffer = getApplication().getRestaurantBean().getSpecialOffers().get(0);
            setSpecialOffer();
        } else {
            specialOffer = null;

            hideSpecialOfferView();
        }
    }

    /**
     * Resets the offer in application state to id -1 and a zero discount, which createNewOrderInfo
     * reads as no offer. The delivery rows come back when delivery is selected.
     */
    private void hideSpecialOfferView() {
        setSpecialOfferLayoutVisibility(View.GONE);

        specialOfferFreeDelivery = false;

        setVisibilityDeliveryLl(mIsDelivery ? View.VISIBLE : View.GONE);
        getApplication().setSpecialOfferId(-1L);
        getApplication().setSpecialOfferDiscountCents(0.0);
    }

    /**
     * Chooses one of three outcomes. A promo code that overrides other offers hides the offer. A
     * percent offer applies when the total without service fee reaches the minimum. A
     * free-delivery offer applies when delivery is selected and the total with service fee reaches
     * the minimum. Minimums are compared in cents, so 20.00 becomes 2000. With no offer nothing
     * happens.
     */
    private void setSpecialOffer() {
        if (specialOffer != null) {
            if (IWaiterApplication.getInstance().getPromoCodeResponse() != null &&
                    IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode() != null &&
                    IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode().getOtherOffers() == PriceUtils.OTHER_OFFERS_OVERRIDDEN) {
                hideSpecialOfferView();
            } else if (specialOffer.getOfferTypeId() == PriceUtils.OFFER_PERCENT && PriceUtils.calculateTotalSumCents(mOrderedMenu, 0.0) >= specialOffer.getMinimumAmount() * 100.0F) {
                // Builds the percentage with the discount word, and the amount as a minus sign,
                // the currency and the discount value from
                // PriceUtils.specialOfferDiscountCentsValue.
                String percentage = String.format(Locale.getDefault(), "%1$d%% %2$s", specialOffer.getDiscountPercent(), getString(R.string.my_orders_discount));
                String discount = String.format(Locale.getDefault(), "-%1$s %2$s", getApplication().getRestaurantBean().getCurrency(), Util.priceInCentsToString(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu)));

                setSpecialOfferValue(getString(R.string.new_order_special_offer), percentage, discount);

                mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);

                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                getApplication().setSpecialOfferDiscountCents(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu));

                specialOfferFreeDelivery = false;
            } else if (specialOffer.getOfferTypeId() == PriceUtils.OFFER_FREE_DELIVERY && PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount) >= specialOffer.getMinimumAmount() * 100.0F && mIsDelivery) {
                // The offer row shows the currency and 0 for delivery, and the normal delivery
                // rows are hidden so the fee does not appear twice.
                String deliverySum = String.format(Locale.getDefault(), "%1$s %2$d", getApplication().getRestaurantBean().getCurrency(), 0);

                setSpecialOfferValue(getString(R.string.new_order_delivery), getDestinationAddress(), deliverySum);

                setVisibilityDeliveryLl(View.GONE);

                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                getApplication().setSpecialOfferDiscountCents(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu));
                specialOfferFreeDelivery = true;
            } else {
                hideSpecialOfferView();
            }
        }
    }

    private void setSpecialOfferValue(final String title, final String percentageOrDestinationAddress, final String discountOrDeliverySum) {
        specialOfferTextView.setText(title);
        specialOfferType.setText(percentageOrDestinationAddress);
        specialOfferAmount.setText(discountOrDeliverySum);
        setSpecialOfferLayoutVisibility(View.VISIBLE);
    }

    private void setSpecialOfferLayoutVisibility(int visibility) {
        // The null check covers calls made before initSpecialOfferView has looked up the layout.
        if (specialOfferLayout != null) {
            specialOfferLayout.setVisibility(visibility);
        }
    }

    private void setSubtotalVisibility(int visibility) {
        subtotalLayout.setVisibility(visibility);
        dividerAboveSubtotal.setVisibility(visibility);
        dividerBelowSubtotal.setVisibility(visibility);
    }

    private void initSpecialOfferView() {
        specialOfferLayout = mInflaterView.findViewById(R.id.new_order_special_offer);
        specialOfferTextView = mInflaterView.findViewById(R.id.new_order_special_offer_tv);
        specialOfferType = mInflaterView.findViewById(R.id.new_order_special_offer_type);
        specialOfferAmount = mInflaterView.findViewById(R.id.new_order_special_offer_amount);
    }

    /**
     * Writes the total. For delivery to a confirmed address, the fee in cents is added unless a
     * free-delivery offer applies: 2500 + 350 = 2850. Otherwise the total is shown as it is, and
     * the order-type label follows the selected mode.
     */
    private void setTotal() {
        if (mIsDelivery && isAddressReadyForUse) {
            checkDeliveryPriceCent();
            if (specialOfferFreeDelivery) {
                setTotalPrice(mTotalSumCents);
            } else {
                setTotalPrice(mTotalSumCents + mDeliveryAmountCents);
            }
            setDeliveryPrice(mDeliveryPrice, mDeliveryAmountCents);
            mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
        } else {
            setTotalPrice(mTotalSumCents);
            if (mIsDelivery) {
                mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
            } else {
                mTypeOrder.setText(getResources().getString(R.string.delivery_takeaway_collection));
            }

        }
    }

    /**
     * A price of zero or less turns the price and the delivery labels green; anything above zero
     * turns them grey.
     */
    private void setDeliveryPrice(TextView priceTv, float price) {
        priceTv.setText(
                Util.getFormattedPrice(
                        Double.parseDouble(Util.priceInCentsToString(price))));
        setupDeliveryColors(price <= 0);
    }

    private void setupDeliveryColors(boolean isFree) {
        if (isFree) {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
        } else {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
        }
    }

    /**
     * Called only after a positive fee has arrived. mServiceFeeLayout is looked up in
     * createViewsAndAddListeners.
     */
    private void setServiceFee(final double serviceFeeAmount) {
        mServiceFeeLayout.setVisibility(View.VISIBLE);
        mServiceFee.setText(Util.getFormattedPrice(serviceFeeAmount));
    }

    private RelativeLayout mServiceFeeLayout;

    /**
     * The subtotal rows appear only when the total in cents differs from the plain subtotal, which
     * happens once a fee, a discount or a delivery charge changes it.
     */
    private void setTotalPrice(final double price) {
        mTotal.setText(
                Util.getFormattedPrice(
                        Double.parseDouble(Util.priceInCentsToString(price))));

        if (price != PriceUtils.calculateSubTotalSumCents(mOrderedMenu)) {
            setSubtotalVisibility(View.VISIBLE);
        } else {
            setSubtotalVisibility(View.GONE);
        }
    }

    /**
     * Counts the service fee in the total and uses the restaurant minimum, which a zone reply may
     * have replaced.
     */
    private boolean isTotalLessMinDeliveryAmount() {
        return PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount) <
                Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
    }

    /**
     * Both alternatives require delivery, a confirmed address and no free-delivery offer, and
     * between them they cover both price modes, so the result does not depend on the mode.
     */
    private boolean isNeedToShowDelivery() {
        return (mIsDelivery && !DeliveryUtils.isZoneBaseDeliveryMode(getApplication().getRestaurantBean().getDeliveryPriceModeId()) && !specialOfferFreeDelivery && isAddressReadyForUse) ||
                (mIsDelivery && !specialOfferFreeDelivery && DeliveryUtils.isZoneBaseDeliveryMode(getApplication().getRestaurantBean().getDeliveryPriceModeId()) && isAddressReadyForUse);
    }

    /**
     * Shows the shortfall (the minimum minus the total with service fee) and offers two ways on.
     * The first button clicks the collection option; the second selects fragment 1, as the
     * back-to-menu link does.
     */
    private void showErrorDeliveryDialog() {
        Util.showDialog(null, getString(R.string.new_order_order_for,
                Util.priceInCentsToString(
                        Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount()) -
                                PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount)) + " " + getApplication().getRestaurantBean().getCurrency()),
                getMainActivity(),
                (dialogInterface, i) -> takeawayCustomView.performClick(),
                getString(R.string.delivery_takeaway_collection),
                (dialogInterface, i) -> getMainActivity().selectFragment(1),
                getString(R.string.new_order_back_to_menu));
    }

    private void setListeners() {
        // Continue runs its checks in a fixed order, and the first one that matches decides the
        // action.
        mContinue.setOnClickListener(view -> {
            closeKeyboard();

            RestaurantBean restaurantBean = getApplication().getRestaurantBean();

            if (Util.isScreenGrab()) {
                getMainActivity().selectFragment(13);
            } else if (RestaurantUtils.isRestaurantClosed(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                showCloseVacationRestaurantDialog();
            } else if (isUserDidntSelectOrderType() && isAdded()) {
                pleaseChooseTv.setVisibility(View.VISIBLE);
                mainNewOrderSv.post(() -> mainNewOrderSv.fullScroll(View.FOCUS_UP));
            } else if (mNeedShowOverviewScreen) {
                if (mIsDelivery && !isAddressReadyForUse && isDeliveryDataEmpty()) {
                    showNeedToEnterDeliveryAddressError();
                } else if (RestaurantUtils.isPreOrder(restaurantBean, getMainActivity(), getNowMillis(), mIsTakeAway, mIsDelivery) && !getApplication().isUserPressChooseTimeButton()) {
                    getMainActivity().selectFragment(11);
                } else {
                    getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));

                    // Delivery to a confirmed address must reach the minimum before moving on.
                    // With an unconfirmed address whose field holds text, only the total is
                    // stored.
                    if (mIsDelivery && isAddressReadyForUse) {
                        if (isTotalLessMinDeliveryAmount()) {
                            showErrorDeliveryDialog();
                        } else {
                            IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);
                            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", "Navigation", "Choose delivery type");
                            getMainActivity().selectFragment(12);
                        }
                    } else if (mIsTakeAway) {
                        IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);

                        if (Util.isNeedLogin(getContext())) {
                            getMainActivity().selectFragment(5);
                        } else {
                            // The overview flag was cleared above, so the rebuilt view comes up in
                            // the checkout phase.
                            recreateFragment();
                        }
                    }
                }
            } else if (mIsDelivery && isTotalLessMinDeliveryAmount()) {
                showErrorDeliveryDialog();
            } else {
                payOrder();
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", "Navigation", "Choose payment type");
            }
        });

        mAddCommentBtn.setOnClickListener(view -> {
            getMainActivity().selectFragment(6);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", "Navigation", "Customize order");
        });

        // A guest's stored profile data is deleted, and the flag makes the next build of this
        // screen show the cart phase.
        backToMenu.setOnClickListener(view -> {
            if (getApplication().isGuestWantsMakeOrder()) {
                ProfileUtils.deleteUserData(getContext());
            }

            getApplication().setNeedShowOverviewScreen(true);
            getMainActivity().selectFragment(1);
        });
    }

    /**
     * Shows the restaurant's current status text with a single OK button.
     */
    private void showCloseVacationRestaurantDialog() {
        Util.showRestInfoDialog(null, RestaurantUtils.getInfoBannerStatus(getApplication().getRestaurantBean(), getMainActivity()), getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    private boolean isDeliveryDataEmpty() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return TextUtils.isEmpty(deliveryAddressTv.getText().toString());
        } else {
            return TextUtils.isEmpty(deliveryPostcodeTv.getText().toString());
        }
    }

    /**
     * The hint asks for an address or a postcode, matching the input this mode puts on screen.
     */
    private void showNeedToEnterDeliveryAddressError() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            pleaseEnterDeliveryDataTv.setText(getString(R.string.tell_us_address));
        } else {
            pleaseEnterDeliveryDataTv.setText(getString(R.string.tell_us_postcode));
        }
        pleaseEnterDeliveryDataTv.setVisibility(View.VISIBLE);
    }

    private boolean isUserDidntSelectOrderType() {
        return !deliveryCustomView.isChecked() && !takeawayCustomView.isChecked();
    }

    /**
     * Builds the order payload from application state and this screen. Delivery fields are filled
     * only for delivery, and the promo and special offer ids only when set (offer id -1 means
     * none). The table field turns empty text into 0, and the pickup time is zero-padded, so hour
     * 9 and minute 5 give "09:05".
     */
    private NewOrderInfo createNewOrderInfo() {
        final IWaiterApplication application = getApplication();
        final NewOrderInfo newOrderInfo = new NewOrderInfo();

        if (mIsDelivery) {
            if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode) && getApplication() != null) {
                // Zone mode builds the address lines from the chosen address bean, with the
                // profile floor appended straight onto the first line.
                newOrderInfo.setDeliveryAddress1(DeliveryUtils.createZoneBaseAddress1(getApplication().getUserAddressesBean()) + ProfileUtils.getProfileFloor(getActivity()));
                newOrderInfo.setDeliveryAddress2(DeliveryUtils.createZoneBaseAddress2(getApplication().getUserAddressesBean()));
            } else {
                newOrderInfo.setDeliveryAddress1(application.getDeliveryAddress());
                newOrderInfo.setDeliveryAddress2(application.getDeliveryPostcode());
            }
            newOrderInfo.setDeliveryPhone(application.getDeliveryTelephone());
            newOrderInfo.setDeliveryAmount(application.getDeliveryFee());
        }

        if (application.getPromoCodeResponse() != null) {
            PromoCode promoCode = application.getPromoCodeResponse().getPromoCode();

            if (promoCode != null) {
                newOrderInfo.setPromoCodeId(promoCode.getId());
                newOrderInfo.setPromoCodeDiscountAmount(Util.centsToDouble(PriceUtils.promoCodeCentsValue(mOrderedMenu)));
            }
        }

        newOrderInfo.setAmount(Util.centsToDouble(mTotalSumCents));

        String table = mNewOrderTableET.getText().toString();

        newOrderInfo.setTable(TextUtils.isEmpty(table) ? 0 : Integer.parseInt(table));
        newOrderInfo.setRestaurantId(application.getRestaurantBean().getId());
        newOrderInfo.setOrderId(0);
        newOrderInfo.setType(0);
        newOrderInfo.setIsDelivery(mIsDelivery);
        newOrderInfo.setIsTakeaway(mIsTakeAway);

        newOrderInfo.setItems(getItems());

        newOrderInfo.setAsap(application.isUserPressAssapButton());
        newOrderInfo.setPickupTime(String.format(Locale.getDefault(),
                "%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));
        newOrderInfo.setCustomizeOrder(application.getAdditionalInfo());
        if (application.getSpecialOfferId() != -1L) {
            newOrderInfo.setSpecialOfferId(application.getSpecialOfferId());
        }
        return newOrderInfo;
    }

    /**
     * Makes one payload item per distinct add-on combination of each ordered item. Each carries
     * that combination's quantity, its unit price after the category discount, and the id and
     * price of every add-on.
     */
    private List<Item> getItems() {
        List<Item> items = new ArrayList<>();

        for (MenuCategoryBean category : mOrderedMenu) {
            for (MenuItemBean item : category.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> itemWithAddons : item.getOrderedAddonsSet()) {
                    int quantityForAddon = item.getQuantityForOrderedAddons(itemWithAddons);
                    Item responseItem = new Item();

                    responseItem.setId(item.getRestaurantMenuItemId());
                    responseItem.setQty(quantityForAddon);

                    double priceWithoutDiscount = item.getPriceWithAddonWithoutDiscountCents(itemWithAddons);
                    // A price of 1000 cents with a 10 percent category discount gives 1000 − 10 ×
                    // 1000 / 100 = 900.
                    double priceAfterDiscount = priceWithoutDiscount -
                            //discount percentage
                            category.getDiscount() * priceWithoutDiscount / 100.0;

                    //price in cents
                    responseItem.setPrice(Util.centsToDouble(priceAfterDiscount));

                    List<Addon> addons = new ArrayList<>();

                    for (MenuAddonBean.MenuAddonItem addonItem : itemWithAddons) {
                        Addon addon = new Addon();
                        addon.setId(addonItem.getRestaurantMenuAddonItemId());
                        addon.setPrice(addonItem.getPrice(addonItem.getPricePosition()));

                        addons.add(addon);
                    }
                    responseItem.setAddons(addons);

                    items.add(responseItem);
                }
            }
        }

        return items;
    }

    /**
     * Shows the payment container, hides Continue and records the current fragment index. It then
     * replaces any payment fragment already under the tag with a new one built from a fresh
     * payload. Cancel brings Continue back; once the payment data loads, saveOrder copies the
     * basket into application state.
     */
    private void goToNextScreen() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Confirm order", null);

        paymentMethodsContainer.setVisibility(View.VISIBLE);
        mContinue.setVisibility(View.GONE);
        getMainActivity().setCurrentFragmentIndex(15);
        FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SelectPaymentMethodFragment selectPaymentMethodFragment = (SelectPaymentMethodFragment) fragmentManager
                .findFragmentByTag(SELECT_PAYMENT_TAG);
        SelectPaymentMethodFragment paymentMethodFragment = SelectPaymentMethodFragment.newInstance(createNewOrderInfo());
        paymentMethodFragment.setPaymentMethodsListener(new PaymentMethodsListener() {
            @Override
            public void onCancelClicked() {
                mContinue.setVisibility(View.VISIBLE);
                paymentMethodsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDataLoaded() {
                saveOrder();
            }
        });
        if (selectPaymentMethodFragment != null) {
            fragmentTransaction.remove(selectPaymentMethodFragment);
        }
        fragmentTransaction.add(R.id.payment_methods_container, paymentMethodFragment, SELECT_PAYMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Copies the basket, mode, total and table into application state. The minimum check here only
     * shows a dialog and does not stop the copy.
     */
    private void saveOrder() {
        checkDeliveryMinAmount(Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount()));
        getApplication().setOrderedMenu(mOrderedMenu);
        getApplication().setWantTakeaway(mIsTakeAway);
        getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));
        String table = mNewOrderTableET.getText().toString();

        if (TextUtils.isEmpty(table)) {
            getApplication().setTable(0);
        } else {
            getApplication().setTable(Integer.parseInt(table));
        }
    }

    /**
     * An empty basket only logs. An invalid pickup time stops here. A missing phone or name opens
     * the dialog, and a successful update from it calls this method again.
     */
    private void payOrder() {
        IWLogs.d(TAG, "onClick() called");

        if (isOrdered(mOrderedMenu)) {
            if (!checkPickupTime()) {
                return;
            }

            if (needEnterPhoneNumber() || needEnterName()) {
                createPhoneNameDialog();
            } else {
                goToNextScreen();
            }
        } else {
            IWLogs.d(TAG, "onClick() the order is empty");
        }
    }

    /**
     * When delivery is below the given minimum in cents, the dialog shows the current total with
     * the currency.
     */
    private void checkDeliveryMinAmount(float deliveryMinAmount) {
        float totalAmount = PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);
        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();
        if (mIsDelivery && deliveryMinAmount > totalAmount) {
            Util.showDialog(null, getString(R.string.dilog_min_delivery_error_title,
                    currency, Util.centsToDouble(totalAmount)), getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Checks the stored pickup time, with midnight handled as in setAsapPickupTime, and moves it
     * to the earliest allowed time when it is earlier. Errors are told apart by whether their text
     * contains the minimum-time error string.
     */
    private boolean checkPickupTime() {
        mRestaurantBean = getApplication().getRestaurantBean();

        int now;

        if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && getApplication().getPickUpHour() == 0) {
            now = (getApplication().getPickUpMinute() + 1440) * 60 * 1000;
        } else {
            now = (getApplication().getPickUpHour() * 60 + getApplication().getPickUpMinute()) * 60 * 1000;
        }

        String error = mRestaurantBean.isPickTimeValid(now, mIsDelivery, mIsTakeAway, getActivity(), 60000);

        if (error != null) {
            int minTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());

            if (minTime > now) {
                getApplication().setPickUpHour(RestaurantUtils.calculateHourTime(minTime));
                getApplication().setPickUpMinute(RestaurantUtils.calculateMinuteTime(minTime));

                setPickupTime(isAsapOrder);
            }

            // Before opening time, only errors other than the minimum-time one block payment.
            if (IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && !error.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))) {
                Util.showDialog(null, error, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);

                return false;
            }

            // After opening time, any other error blocks payment, and a minimum-time error blocks
            // it unless the order is ASAP; in that case payment goes on with the corrected time.
            if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()) {
                if (error.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err)) && !isAsapOrder) {
                    Util.showDialog(null, error, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);

                    return false;
                } else if (!error.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))) {
                    Util.showDialog(null, error, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);

                    return false;
                }
            }
        }
        return true;
    }

    private boolean needEnterPhoneNumber() {
        return Util.isEmptyProfileString(ProfileUtils.getProfilePhone(getMainActivity()));
    }

    private boolean needEnterName() {
        return Util.isEmptyProfileString(ProfileUtils.getProfileName(getActivity()));
    }

    /**
     * Remembers the values, then sends them together with the rest of the stored profile. Success
     * saves them and tries payment again; any failure shows the update error dialog.
     */
    private void updatePhoneName(String phone, String name) {
        mPhoneNumber = phone;
        mUserName = name;

        FragmentActivity context = getActivity();
        UserBean userBean = new UserBean(
                name,
                ProfileUtils.getProfilePostcode(context),
                ProfileUtils.getProfileAddress(context),
                ProfileUtils.getProfileFloor(context),
                phone,
                ProfileUtils.getOptInData(getContext()));

        subscriptions.add(NetworkService.getInstance(getContext()).updateUserInfo(userBean)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpdateUserInfoResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorUpdateUserDialog();
                    }

                    @Override
                    public void onNext(UpdateUserInfoResponse updateUserInfoResponse) {
                        onUserInfoUpdated(updateUserInfoResponse);
                    }
                }));
    }

    /**
     * Asks only for what the profile lacks. The OK button gets a null listener when the dialog is
     * built and a real one in the show listener, so a failed check leaves the dialog open with
     * field errors instead of closing it.
     */
    private void createPhoneNameDialog() {
        final Context ctx = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        TextView title = new TextView(ctx);
        final EditText etTel = new EditText(ctx);
        final EditText etName = new EditText(ctx);

        String titleText = getString(R.string.please_fill_phone_name);
        title.setText(titleText);
        title.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 15, 0, 15);
        title.setTextSize(16);
        title.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        alertDialogBuilder.setCustomTitle(title);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(25, 0, 25, 0);

        if (needEnterPhoneNumber() && needEnterName()) {
            fillPhoneEt(ctx, etTel, layout);
            fillNameEt(ctx, etName, layout);
        } else if (needEnterPhoneNumber()) {
            fillPhoneEt(ctx, etTel, layout);
        } else if (needEnterName()) {
            fillNameEt(ctx, etName, layout);
        }
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_btn_ok_cap),
                null);
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alert.findViewById(android.R.id.button1);
                Objects.requireNonNull(b).setTypeface(IWaiterFonts.get(ctx).getRobotoMedium());
                b.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                b.setTextSize(16);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When both are needed, this branch requires both to pass. If only the
                        // phone passes, the next branch saves it with the profile name as it
                        // stands, and the name is asked for again on the next payment try while it
                        // still counts as empty.
                        if (needEnterPhoneNumber() && isTelNumberFilledCorrectly(etTel) && needEnterName() && isNameFilledCorrectly(etName)) {
                            //сохраняем телефон и имя
                            updatePhoneName(etTel.getText().toString(), etName.getText().toString());
                            alert.dismiss();
                        } else if (needEnterPhoneNumber() && isTelNumberFilledCorrectly(etTel)) {
                            //сохраняем телефон
                            updatePhoneName(etTel.getText().toString(), ProfileUtils.getProfileName(ctx));
                            alert.dismiss();
                        } else if (needEnterName() && isNameFilledCorrectly(etName)) {
                            //сохраняем имя
                            updatePhoneName(ProfileUtils.getProfilePhone(ctx), etName.getText().toString());
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        alert.show();
    }

    private void fillNameEt(Context ctx, EditText etName, LinearLayout layout) {
        etName.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etName.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        etName.setTextSize(16);
        etName.setHint(R.string.new_order_fragment_missing_name);
        etName.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT));
        layout.addView(etName);
    }

    private void fillPhoneEt(Context ctx, EditText etTel, LinearLayout layout) {
        etTel.setInputType(InputType.TYPE_CLASS_PHONE);
        etTel.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        etTel.setTextSize(16);
        etTel.setHint(R.string.new_order_fragment_missing_phone);
        etTel.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT));
        layout.addView(etTel);
    }

    /**
     * Accepts 4 to 15 characters with no other check: "123" is too short, while a 13-character
     * number passes. A failure sets an error on the field.
     */
    private boolean isTelNumberFilledCorrectly(EditText tel) {
        if (tel.getText().length() < 4) {
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_min));
            return false;
        } else if (tel.getText().length() > 15) {
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_max));
            return false;
        }

        return true;
    }

    /**
     * Any non-empty name passes.
     */
    private boolean isNameFilledCorrectly(EditText name) {
        if (name.getText().length() == 0) {
            name.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_name));
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the basket list from scratch: one row per add-on combination of each item. The
     * category header shows on the first row of its category and is recorded in headers.
     */
    private void addOrderedDishes(LayoutInflater inflater, ViewGroup container,
            LinearLayout linearLayout) {
        linearLayout.removeAllViews();

        for (MenuCategoryBean category : mOrderedMenu) {
            View view;
            boolean isHeaderAttached = false;

            for (MenuItemBean item : category.getMenuItems()) {
                for (final List<MenuAddonBean.MenuAddonItem> itemWithAddons : item.getOrderedAddonsSet()) {
                    int quantityForAddon = item.getQuantityForOrderedAddons(itemWithAddons);

                    mOrderedIds.add(item.getRestaurantMenuItemId());

                    view = inflater.inflate(R.layout.new_order_menu_item, container, false);

                    linearLayout.addView(view);

                    if (!isHeaderAttached) {
                        isHeaderAttached = printHeader(category, view);
                    }

                    ImageView mPlus = view.findViewById(R.id.menu_item_plus_btn);
                    final ImageView mMinus = view.findViewById(R.id.menu_item_minus_btn);
                    final TextView quantity = view.findViewById(R.id.menu_item_quantity_tv);
                    final TextView menuItemName = view.findViewById(R.id.menu_item_tv);
                    final TextView menuItemPrice = view.findViewById(R.id.menu_item_price_tv);
                    final TextView menuItemDiscount = view.findViewById(R.id.menu_item_dicount_tv);
                    final TextView menuItemDiscountPriceTv = view.findViewById(R.id.menu_item_discount_price_tv);
                    final TextView addonsNameTv = view.findViewById(R.id.menu_addon_name_tv);
                    final View discountLt = view.findViewById(R.id.menu_item_discount_lt);

                    StringBuilder itemName = new StringBuilder(item.getTitle());
                    String itemPrice = Util.getFormattedPrice(Util.centsToDouble(item.getPriceWithAddonWithoutDiscountCents(itemWithAddons)));

                    // Add-ons with a price position go into the title in brackets, as in
                    // "Curry(Large)". Add-ons at position -1 are listed below the title, one "+ "
                    // line each.
                    for (MenuAddonBean.MenuAddonItem addonItem:itemWithAddons) {
                        if (addonItem.getPricePosition() != -1) {
                            itemName.append("(");
                            itemName.append(addonItem.getTitle());
                            itemName.append(")");
                        }
                    }

                    menuItemName.setText(itemName);
                    menuItemPrice.setText(itemPrice);

                    StringBuilder addonsName = new StringBuilder();
                    for (MenuAddonBean.MenuAddonItem addon:itemWithAddons) {
                        if (addon.getPricePosition() == -1) {
                            addonsName.append("\n+ ").append(addon.getTitle());
                        }
                    }

                    if (!addonsName.toString().isEmpty()) {
                        // Drops the leading newline that came with the first add-on line.
                        addonsName.deleteCharAt(0);
                        addonsNameTv.setText(addonsName);
                        addonsNameTv.setVisibility(View.VISIBLE);
                    } else {
                        addonsNameTv.setVisibility(View.GONE);
                    }

                    mPlus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    mMinus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    mMinus.setVisibility(View.VISIBLE);

                    quantity.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));

                    quantity.setText(getApplication().getString(R.string.number_of_items_sign,
                            String.valueOf(quantityForAddon)));
                    addPlusMinusBtnClickListeners(item, category, mPlus, mMinus, quantity, menuItemName, menuItemPrice, itemWithAddons, discountLt, menuItemDiscountPriceTv, addonsNameTv);
                    // A category discount row appears only when the category has a discount and no
                    // stored promo code overrides other offers.
                    if (category.getDiscount() > 0 &&
                            (IWaiterApplication.getInstance().getPromoCodeResponse() == null ||
                                    IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode() == null
                                    || IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode().getOtherOffers() != PriceUtils.OTHER_OFFERS_OVERRIDDEN)) {
                        discountLt.setVisibility(View.VISIBLE);
                        menuItemDiscount.setText(String.format(Locale.getDefault(), "- %d%% %s", category.getDiscount(), getMainActivity().getString(R.string.new_order_discount)));
                        String price = "- " + Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(
                                PriceUtils.categoryDiscountCentsValue(item, itemWithAddons, category.getDiscount(), quantityForAddon))));
                        menuItemDiscountPriceTv.setText(price);
                    }
                }
            }

        }
    }

    /**
     * Message text: the missing-item heading, then one "- title" line per item.
     */
    private StringBuilder createStringItemNotFound(ArrayList<MenuItemBean> menuItemNotFound) {
        StringBuilder itemsNotFoundError = new StringBuilder();
        itemsNotFoundError.append(getMainActivity().getString(R.string.my_orders_fragment_missing_item));
        for (int i = 0; i < menuItemNotFound.size(); i++) {
            itemsNotFoundError.append("- ");
            itemsNotFoundError.append(menuItemNotFound.get(i).getTitle());
            itemsNotFoundError.append("\n");
        }
        return itemsNotFoundError;
    }

    private StringBuilder createStringAddonNotFound(ArrayList<MenuAddonBean.MenuAddonItem> menuAddonNotFound) {
        StringBuilder addonsNotFoundError = new StringBuilder();
        addonsNotFoundError.append(getMainActivity().getString(R.string.my_orders_fragment_missing_addons));
        for (int i = 0; i < menuAddonNotFound.size(); i++) {
            addonsNotFoundError.append("- ");
            addonsNotFoundError.append(menuAddonNotFound.get(i).getTitle());
            addonsNotFoundError.append("\n");
        }
        return addonsNotFoundError;
    }

    /**
     * Shows the given text with an OK button that only closes the dialog.
     */
    private void createMissingItemOrAddonDialog(StringBuilder errorString) {
        Util.showDialog(null, errorString.toString(), getMainActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getMainActivity().getString(R.string.dialog_btn_ok_cap),
                null, null);
    }

    /**
     * Always returns true, so the caller shows only one header per category.
     */
    private boolean printHeader(MenuCategoryBean category, View view) {
        TextView header = view.findViewById(R.id.menu_category_header_tv);

        header.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        header.setVisibility(View.VISIBLE);
        header.setText(category.getTitle());
        View mSeparator = view.findViewById(R.id.grey_separator);
        headers.put(category.getId(), new HeaderViewsContainer(header, mSeparator));

        return true;
    }

    private void setTypeFace() {
        mNewOrderTableET.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        mContinue.setTypeface(IWaiterFonts.get(getActivity()).getRobotoMedium());
    }

    /**
     * Wires the quantity buttons of one basket row. Either button removes the promo code first, so
     * any quantity change means the code has to be entered again.
     */
    private void addPlusMinusBtnClickListeners(final MenuItemBean item,
            final MenuCategoryBean category,
            final ImageView mPlus,
            final ImageView mMinus,
            final TextView quantity,
            final TextView menuItemName,
            final TextView menuItemPrice,
            final List<MenuAddonBean.MenuAddonItem> itemWithAddons,
           final View discountLt,
           final TextView menuItemDiscount,
           final TextView addonsNameTv) {
        mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWLogs.d(TAG + ".mPlus", String.valueOf(item.getTitle()));
                removePromoCode();
                // After one more of this combination is added, the minimum check and the total are
                // redone without any dialog.
                item.addItemWithAddon(1, itemWithAddons);
                checkingMinDeliveryAmount(false);
                calculateTotal();
                // The plus button is hidden while AdapterTools updates the minus button and the
                // count, then shown again.
                mPlus.setVisibility(View.INVISIBLE);
                AdapterTools.showMinusAndQuantity(item, mMinus, quantity, mOrderedIds, itemWithAddons, false);
                mPlus.setVisibility(View.VISIBLE);
                String totalDiscount = Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(
                        PriceUtils.categoryDiscountCentsValue(item, itemWithAddons, category.getDiscount(), item.getQuantityForOrderedAddons(itemWithAddons)))));
                menuItemDiscount.setText("- " + totalDiscount);
                AnalyticsHelper.getInstance(getMainActivity())
                        .logEvent("Order Screen", "Item", item.getTitle());
            }
        });

        mMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePromoCode();
                AnalyticsHelper.getInstance(getMainActivity())
                        .logEvent("Order Screen", "Item removed", item.getTitle());
                item.decreaseItemQuantity(itemWithAddons);
                mMinus.setVisibility(View.GONE);
                AdapterTools.showMinusAndQuantity(item, mMinus, quantity, mOrderedIds, itemWithAddons, false);
                // The shortfall dialog shows only in the checkout phase, when the application's
                // overview flag is off.
                checkingMinDeliveryAmount(!getApplication().isNeedShowOverviewScreen());
                calculateTotal();

                String totalDiscount = Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(
                        PriceUtils.categoryDiscountCentsValue(item, itemWithAddons, category.getDiscount(), item.getQuantityForOrderedAddons(itemWithAddons)))));
                menuItemDiscount.setText("- " + totalDiscount);

                // At zero, this combination's row contents are hidden, and the headers of
                // categories with no quantity left are hidden too. If nothing at all is ordered,
                // the promo code and the comment are cleared, Continue is hidden, and a dialog
                // leads back to fragment 1.
                if (item.getQuantityForOrderedAddons(itemWithAddons) == 0) {
                    menuItemPrice.setVisibility(View.GONE);
                    menuItemName.setVisibility(View.GONE);
                    mMinus.setVisibility(View.GONE);
                    mPlus.setVisibility(View.GONE);
                    quantity.setVisibility(View.GONE);
                    discountLt.setVisibility(View.GONE);
                    addonsNameTv.setVisibility(View.GONE);

                    boolean needReturnToMainMenu = true;

                    for (MenuCategoryBean orderedCategory : mOrderedMenu) {
                        boolean isCategoryEmpty = true;
                        for (MenuItemBean i : orderedCategory.getMenuItems()) {
                            if (i.getQuantity() > 0) {
                                isCategoryEmpty = false;
                                needReturnToMainMenu = false;
                                break;
                            }
                        }

                        if (isCategoryEmpty) {
                            HeaderViewsContainer hvc = headers.get(orderedCategory.getId());
                            hvc.mHeader.setVisibility(View.GONE);
                            hvc.mSeparator.setVisibility(View.GONE);
                        }
                    }

                    if (needReturnToMainMenu) {
                        getApplication().setPromoCodeResponse(null);
                        removePromoCode();
                        getApplication().setAdditionalInfo(null);
                        Util.showDialog(getString(R.string.new_order_no_order_title),
                                getString(R.string.new_order_no_order_msg), getMainActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getMainActivity().selectFragment(1);
                                        getApplication().setWantDelivery(false);
                                    }
                                }, getString(R.string.new_order_back_to_menu),
                                null, null);
                        mContinue.setVisibility(View.GONE);
                        getApplication().getOrderedIds().clear();
                    }
                }
            }
        });
    }

    /**
     * Only matters for delivery to a confirmed address. It updates the order-for hint and shows
     * the delivery rows, either because the total is below the minimum (with an optional dialog)
     * or because isNeedToShowDelivery allows it. In all other cases the delivery rows are hidden.
     */
    private void checkingMinDeliveryAmount(boolean showError) {
        if (mIsDelivery && isAddressReadyForUse) {
            setupOrderForView();
            if (isTotalLessMinDeliveryAmount()) {
                setVisibilityDeliveryLl(View.VISIBLE);
                if (showError) {
                    showErrorDeliveryDialog();
                }
            } else if (isNeedToShowDelivery()) {
                setVisibilityDeliveryLl(View.VISIBLE);
            }
        } else {
            setVisibilityDeliveryLl(View.GONE);
        }
    }

    /**
     * Refreshes the comment text each time the fragment resumes, because it may have been changed
     * on another screen.
     */
    @Override
    public void onResume() {
        if (getApplication().getAdditionalInfo() != null
                && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }
        super.onResume();
    }

    /**
     * The order of steps matters. The base total with the service fee comes first; a stored promo
     * code then replaces it and the result goes into application state. The special offer may
     * replace it again, and only then is it displayed, so the stored total is the one from before
     * the special offer step.
     */
    public void calculateTotal() {
        mTotalSumCents = PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);
        PromoCodeResponse response = getApplication().getPromoCodeResponse();
        if (response != null && response.getPromoCode() != null) {
            applyPromoCodeDiscount(response.getPromoCode());
        }
        getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));
        setSpecialOffer();
        setTotal();
        updateSubtotalPrice();
    }

    private void updateSubtotalPrice() {
        subtotalAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(PriceUtils.calculateSubTotalSumCents(mOrderedMenu)))));
    }

    private void checkDeliveryPriceCent() {
        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());
    }

    /**
     * Chooses the closed banner in priority order: a current vacation with its header and message
     * first, then closed now with the day and a link to opening times, else the delivery-closed
     * check.
     */
    private void setupCloseRestaurantBanner() {
        closedRestaurantBannerLl.setVisibility(View.GONE);
        // The pre-order banner stays while the chosen mode opens later today.
        if (!RestaurantUtils.isPreOrder(getApplication().getRestaurantBean(), getMainActivity(), getCurrentTimeMils(), mIsTakeAway, mIsDelivery)) {
            infoBannerLl.setVisibility(View.GONE);
        }

        if (RestaurantUtils.isRestaurantOnVacation(getApplication().getRestaurantBean())) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);

            RestaurantBean.TemporaryClosing vacation = RestaurantUtils.getCurrentVacationObject(getApplication().getRestaurantBean().getTemporaryClosing());
            if (vacation != null) {
                StringBuilder msg = new StringBuilder();
                msg.append(vacation.getMessageHeader());
                msg.append("\n");
                msg.append(vacation.getMessage());
                closedBannerMsgTv.setText(msg.toString());
            }
        } else if (RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(), getMainActivity(), getCurrentTimeMils())) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            // The day name comes from the restaurant's open-day index into the localised list of
            // weekdays.
            String todayStr = Util.daysOfWeek(getMainActivity()).get(getApplication().getRestaurantBean().openDayIndex());
            closedBannerMsgTv.setText(getString(R.string.restaurant_main_menu_fragment_sorry_we_closed, todayStr));

            openHoursTv.setVisibility(View.VISIBLE);
            openHoursTv.setText(getString(R.string.opening_times));
            openHoursTv.setPaintFlags(openHoursTv.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            openHoursTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        getApplication().setShowRestInfoSolo(true);
                        getMainActivity().selectFragment(16);
                    }
                }
            });
        } else {
            setupClosedDeliveryBanner();
        }
    }

    private void initInfoBanners() {
        infoBannerLl = mInflaterView.findViewById(R.id.restaurant_preorder_info_ll);
        infoBannerMsgTv = mInflaterView.findViewById(R.id.preorder_msg_tv);
        closedRestaurantBannerLl = mInflaterView.findViewById(R.id.restaurant_closed_info_ll);
        closedBannerMsgTv = mInflaterView.findViewById(R.id.closed_msg_tv);
        openHoursTv = mInflaterView.findViewById(R.id.opening_hours_tv);
    }

    private void initChooseTimeViews() {
        chooseTimeRl = mInflaterView.findViewById(R.id.choose_time_rl);
        chooseTimeTv = mInflaterView.findViewById(R.id.choose_time_tv);
        setupChooseTime();
    }

    /**
     * Fills the time row. ASAP shows the estimated minutes; this is replaced by a pre-order time
     * when the chosen mode opens later today, and turned grey when the restaurant is closed. A
     * chosen time shows the label and the clock time.
     */
    private void setupChooseTime() {
        String pickUpTime = Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute());
        RestaurantBean restaurantBean = getApplication().getRestaurantBean();

        if (isAsapOrder) {
            mPickUpTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_black));
            mPickUpTimeTv.setText(getEstimatedASAPText());
            chooseTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_black));
            chooseTimeTv.setText(getEstimatedASAPText());

            if (mIsTakeAway && RestaurantUtils.checkIsTakeAwayOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.main_info_color));
                chooseTimeTv.setText(getString(R.string.pre_order_time, pickUpTime));
            } else if (mIsDelivery && RestaurantUtils.checkIsDeliveryOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.main_info_color));
                chooseTimeTv.setText(getString(R.string.pre_order_time, pickUpTime));
            } else if (RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(), getMainActivity(), getCurrentTimeMils())) {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_dark_grey));
            }
        } else {
            chooseTimeTv.setText(initChoosesUserTime());
        }

        chooseTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When closed or on vacation, the status dialog shows; otherwise fragment 11 opens
                // unless choosing a time is blocked for this mode.
                if (RestaurantUtils.isRestaurantOnVacation(getApplication().getRestaurantBean())
                        || RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(), getMainActivity(),
                        getNowMillis())) {
                    showCloseVacationRestaurantDialog();
                } else {
                    if (!RestaurantUtils.isNeedBlockChooseTimePossibility(getApplication().getRestaurantBean(),
                            mIsDelivery)) {
                        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Delivery Screen", "Action", "Choose time selected");
                        getMainActivity().selectFragment(11);
                    }
                }
            }
        });
    }

    /**
     * Produces the time label, a space, and the time from Util.getFormattedTime.
     */
    private String initChoosesUserTime() {
        String pickUpTime = Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute());
        StringBuilder chooseTimeBuilder = new StringBuilder();
        chooseTimeBuilder.append(getString(R.string.delivery_takeaway_fragment_label_time));
        chooseTimeBuilder.append(" ");
        chooseTimeBuilder.append(pickUpTime);
        return chooseTimeBuilder.toString();
    }

    /**
     * Reads which modes the restaurant allows and looks up the mode and delivery input views. It
     * then sets visibility, listeners and any preselection; the listeners must exist before the
     * preselection clicks them.
     */
    private void initDeliveryCollectionViews() {
        isCanDelivery = getApplication().getRestaurantBean().isCanDelivery();
        isCanTakeaway = getApplication().getRestaurantBean().isCanTakeaway();

        deliveryViewsLl = mInflaterView.findViewById(R.id.deliveryViewsLl);

        deliveryLl = mInflaterView.findViewById(R.id.deliveryLl);
        takeawayLl = mInflaterView.findViewById(R.id.takeawayLl);

        deliveryCustomView = mInflaterView.findViewById(R.id.deliveryCustomView);
        takeawayCustomView = mInflaterView.findViewById(R.id.takeawayCustomView);

        deliveryAddressLl = mInflaterView.findViewById(R.id.delivery_address_ll);
        deliveryAddressRl = mInflaterView.findViewById(R.id.delivery_address_rl);
        deliveryPostcodeLl = mInflaterView.findViewById(R.id.delivery_postcode_ll);
        deliveryPostcodeRl = mInflaterView.findViewById(R.id.delivery_postcode_rl);

        deliveryAddressTv = mInflaterView.findViewById(R.id.delivery_address_et);
        deliveryPostcodeTv = mInflaterView.findViewById(R.id.delivery_postcode_et);

        checkedAddressIcon = mInflaterView.findViewById(R.id.delivery_address_checked_icon);
        checkedPostcodeIcon = mInflaterView.findViewById(R.id.delivery_postcode_checked_icon);

        setupWarningView();
        setTakeAwayAndDeliveryButtonVisibility();
        initDeliveryCollectionListeners();
        checkPreselectedOrderingOption();
    }

    private void checkPreselectedOrderingOption() {
        // With only one mode allowed, that mode is clicked so it is selected automatically. With
        // both or neither allowed, nothing is clicked.
        if (!isCanDelivery || !isCanTakeaway) {
            if (isCanTakeaway) {
                takeawayCustomView.performClick();
            } else if (isCanDelivery) {
                deliveryCustomView.performClick();
            }
        }
    }

    private void setTakeAwayAndDeliveryButtonVisibility() {
        deliveryLl.setVisibility(isCanDelivery ? View.VISIBLE : View.GONE);
        // The collection option shows when collection is allowed or when neither mode is, so at
        // least one option is always on screen.
        takeawayLl.setVisibility(isCanTakeaway || (!isCanTakeaway && !isCanDelivery) ? View.VISIBLE : View.GONE);
    }

    private void initDeliveryCollectionListeners() {
        deliveryCustomView.initOrderingView(true, false);
        takeawayCustomView.initOrderingView(false, false);

        // Delivery taps are ignored once delivery is selected. Collection taps always reapply
        // collection and hide the distance warning.
        deliveryCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded() && !deliveryCustomView.isChecked()) {
                    pleaseChooseTv.setVisibility(View.GONE);
                    setDeliveryIsActive();
                }
            }
        });
        takeawayCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded() && !takeawayCustomView.isChecked()) {
                    pleaseChooseTv.setVisibility(View.GONE);
                }
                warningLl.setVisibility(View.GONE);
                setTakeawayIsActive();
            }
        });
        deliveryCustomView.setSaveEnabled(false);
        deliveryCustomView.setSaveEnabled(false);

        deliveryPostcodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDeliveryAreas();
            }
        });
        deliveryAddressTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                goToSearchAddressesScreen();
            }
        });
        // A choice stored in the application on an earlier visit is restored by clicking its view,
        // which runs the listener above.
        if (getApplication().isWantDelivery()) {
            deliveryCustomView.performClick();
        } else if (getApplication().isWantTakeaway()) {
            takeawayCustomView.performClick();
        }
    }

    /**
     * Looks up the warning and hint views, then sets the order-for hint before the fonts and the
     * click links. The warning text and the close icon both toggle the distance panel.
     */
    private void setupWarningView() {
        warningMessageTv = mInflaterView.findViewById(R.id.address_far_away_warning);
        warningLl = mInflaterView.findViewById(com.jalnetro.indiantasteblasindiach.R.id.warningLl);
        warningLl.setVisibility(View.GONE);
        distanceInfoLl = mInflaterView.findViewById(com.jalnetro.indiantasteblasindiach.R.id.distanceInfoLL);
        maxDistanceTextView = mInflaterView.findViewById(R.id.delivery_address_maximum_distance);
        yourDistanceTextView = mInflaterView.findViewById(R.id.delivery_address_your_distance);
        closeDistanceMessage = mInflaterView.findViewById(R.id.warning_message_open_close);
        pleaseChooseTv = mInflaterView.findViewById(R.id.new_order_please_choose_tv);
        orderForTv = mInflaterView.findViewById(R.id.order_for_delivery_tv);
        postcodeWarningLabelTv = mInflaterView.findViewById(R.id.new_order_postcode_warning_tv);
        whereDoDeliveryTv = mInflaterView.findViewById(R.id.new_order_where_we_delivery);
        pleaseEnterDeliveryDataTv = mInflaterView.findViewById(R.id.please_enter_tv);

        setupOrderForView();
        setupWarningFonts();

        closeDistanceMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseViewWithAnim(distanceInfoLl);
            }
        });

        warningMessageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseViewWithAnim(distanceInfoLl);
            }
        });

        whereDoDeliveryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhereDoWeDeliveryDialog();
            }
        });
    }

    /**
     * Loads the restaurant's delivery postcodes and shows them. An error or an empty list only
     * hides the progress bar.
     */
    private void openWhereDoWeDeliveryDialog() {
        progressBar.setVisibility(View.VISIBLE);

        subscriptions.add(NetworkService.getInstance(getContext())
                .getZipCodesByRestId(String.valueOf(getApplication().getRestaurantBean().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<DeliveryPriceBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(ArrayList<DeliveryPriceBean> deliveryPriceBeans) {
                        progressBar.setVisibility(View.GONE);
                        if (deliveryPriceBeans != null && !deliveryPriceBeans.isEmpty()) {
                            createWhereDoWeDeliveryDialog(deliveryPriceBeans);
                        }
                    }
                }));
    }

    /**
     * Both results hide the please-enter hint and show an icon. A valid postcode gets the green
     * background and tick; an invalid one gets the red background and error icon.
     */
    private void initZipCodeCheckedViews(boolean isValidZipCode) {
        if (isValidZipCode) {
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setNewViewBackground(deliveryPostcodeRl, R.drawable.ordering_method_background_green);
            checkedPostcodeIcon.setImageResource(R.drawable.ic_green_checkmark);
            checkedPostcodeIcon.setVisibility(View.VISIBLE);
        } else {
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setNewViewBackground(deliveryPostcodeRl, R.drawable.ordering_method_background_red);
            checkedPostcodeIcon.setImageResource(R.drawable.ic_error);
            checkedPostcodeIcon.setVisibility(View.VISIBLE);
        }
    }

    private String getTelephone() {
        return ProfileUtils.getProfilePhone(getActivity());
    }

    /**
     * Zone mode takes the address field text; postcode mode keeps the profile address.
     */
    private String getAddress() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return deliveryAddressTv.getText().toString();
        } else {
            return ProfileUtils.getProfileAddress(getActivity());
        }
    }

    /**
     * Copies that createNewOrderInfo later reads for the delivery part of the payload.
     */
    private void saveUserData(String telephone, String address, String postcode) {
        getApplication().setDeliveryPostcode(postcode);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(telephone);
    }

    /**
     * The new phone and name are saved on the device only after the server accepts them, and then
     * payment is tried again.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse updateUserInfoResponse) {
        if (updateUserInfoResponse.isResultIsOK()) {
            ProfileUtils.saveProfilePhone(getActivity(), mPhoneNumber);
            ProfileUtils.saveProfileName(getActivity(), mUserName);
            payOrder();
        } else {
            showErrorUpdateUserDialog();
        }
    }

    private void showErrorUpdateUserDialog() {
        Util.showDialog(getString(R.string.my_profile_dialog_title),
                getString(R.string.my_profile_dialog_updating_info_error),
                getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.dialog_btn_ok_cap),
                null, null, AppCustomizationUtils.getTopCustomizationColor(getContext(), getApplication().getAppCustomizationBean()));
    }

    /**
     * The arguments bundle is empty; the screen takes all its input from application state.
     */
    public static NewOrderFragment newInstance() {
        NewOrderFragment myFragment = new NewOrderFragment();

        Bundle args = new Bundle();
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * The build order matters. The restaurant must exist, subscriptions are created before any
     * request, and the stored special offer is reset. The pickup time is set before the overview
     * flag is read and the views are built, and payment fees are requested last because they use
     * the finished views and the order payload.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");

        mInflater = inflater;
        mContainer = container;

        checkRestaurantBean(TAG);
        sendCrashliticLog("NewOrderFragment onCreateView called");

        // Without restaurant data while attached, no view is created.
        if (getApplication().getRestaurantBean() == null && isAdded()) {
            return null;
        }

        subscriptions = new CompositeSubscription();
        getApplication().setSpecialOfferId(-1L);

        if (getApplication().getRestaurantBean() != null) {
            deliveryMode = getApplication().getRestaurantBean().getDeliveryPriceModeId();
        }
        mRestaurantBean = getApplication().getRestaurantBean();

        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());

        mInflaterView = inflater.inflate(R.layout.new_order_layout, container, false);
        mPickUpTimeTv = mInflaterView.findViewById(R.id.new_order_pickup_time);
        mNewOrderTableET = mInflaterView.findViewById(R.id.new_order_table_et);
        isAsapOrder = IWaiterApplication.getInstance().isUserPressAssapButton();
        backToMenuLl = mInflaterView.findViewById(R.id.new_order_back_to_menu_linearLayout);
        progressBar = mInflaterView.findViewById(R.id.delivery_address_progress_bar);
        backToMenuDivider = mInflaterView.findViewById(R.id.surfaceView3);
        mainNewOrderSv = mInflaterView.findViewById(R.id.new_order_sv);

        initChooseTimeViews();

        // A negative stored hour or minute marks an unset pickup time. It then becomes the current
        // time plus the pickup delta of the stored mode.
        if (getApplication().getPickUpHour() < 0
                || (getApplication().getPickUpMinute() < 0 && getApplication().getRestaurantBean() != null)) {
            Calendar currentCal = Calendar.getInstance();

            int hour = currentCal.get(Calendar.HOUR_OF_DAY);
            int minute = currentCal.get(Calendar.MINUTE);

            setShiftedPickupTime(hour, minute, getApplication().getRestaurantBean().getPickupTimeDelta(getApplication().isWantDelivery()));

        } else {
            setPickupTime(isAsapOrder);
        }
        mNeedShowOverviewScreen = IWaiterApplication.getInstance().isNeedShowOverviewScreen();

        logAnalyticsEvent();
        createViewsAndAddListeners(inflater, container);

        setTypeFace();
        // The delivery rows start visible only for delivery with no free-delivery offer and with
        // the total at or above the minimum.
        if (mIsDelivery && !specialOfferFreeDelivery && !isTotalLessMinDeliveryAmount()) {
            setVisibilityDeliveryLl(View.VISIBLE);
        } else {
            setVisibilityDeliveryLl(View.GONE);
        }

        initOverviewScreenVisibility();
        mCustomMessage.setText(getApplication().getAdditionalInfo());

        String screenName = "Checkout";

        if (mNeedShowOverviewScreen) {
            screenName = "Cart";
        }

        AnalyticsHelper.getInstance(getActivity()).sendScreenName(screenName);
        MixpanelHelper.getInstance(getContext()).trackScreenNameFirebase(getMainActivity(), screenName);

        paymentMethodsContainer = mInflaterView.findViewById(R.id.payment_methods_container);
        implementCustomizations();
        calculatePaymentFees();

        return mInflaterView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_TIME_TICK arrives once a minute and is only delivered to receivers registered in
        // code. Each tick refreshes the banners and the ASAP time.
        timeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updatingRestaurantStatusAndBanners();
                }
            }
        };
        getMainActivity().registerReceiver(timeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Removes the receiver registered in onStart.
     */
    @Override public void onStop() {
        super.onStop();

        if (timeBroadcastReceiver != null) {
            getMainActivity().unregisterReceiver(timeBroadcastReceiver);
        }
    }

    /**
     * Sends the current order to get payment fees and uses the fee of the first method in the
     * reply. Only a positive fee is stored, added into the total and shown; errors are ignored.
     */
    private void calculatePaymentFees() {
        subscriptions.add(NetworkService.getInstance(getApplication()).calculatePaymentFees(createNewOrderInfo())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PaymentMethod>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ArrayList<PaymentMethod> paymentMethods) {
                        mServiceFeeAmount = paymentMethods.get(0).getFee();
                        if (mServiceFeeAmount > 0) {
                            getApplication().setServiceFee(mServiceFeeAmount);
                            mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);
                            setTotal();
                            setServiceFee(mServiceFeeAmount);
                        }
                    }
                }));
    }

    /**
     * The promo button is tinted with the customisation colour. Continue uses that colour only on
     * a day the restaurant opens, and a dark grey background otherwise.
     */
    private void implementCustomizations() {
        AppCustomizationBean customization = getApplication().getAppCustomizationBean();
        promoCodeSubmitButton.getBackground().setColorFilter(AppCustomizationUtils.getTopCustomizationColor(getContext(), customization), PorterDuff.Mode.SRC_IN);
        promoCodeSubmitButton.setTextColor(AppCustomizationUtils.getTextColor(getContext(), customization));
        if (RestaurantUtils.isOpenToday(getApplication().getRestaurantBean(), getMainActivity(), getCurrentTimeMils())) {
            mContinue.setBackgroundColor(AppCustomizationUtils.getTopCustomizationColor(getContext(), customization));
            mContinue.setTextColor(AppCustomizationUtils.getTextColor(getContext(), customization));
        } else {
            mContinue.setBackgroundColor(getResources().getColor(R.color.iwaiter_dark_grey));
        }
    }

    /**
     * The cart phase shows the ordering choice, the time row and a Continue label. Checkout shows
     * the chosen type, a back-to-menu link and a go-to-payment label. Each phase also sends its
     * own analytics event.
     */
    public void initOverviewScreenVisibility() {
        if (mNeedShowOverviewScreen) {
            sendGoBasketEvent();
            mTypeCollectionLl.setVisibility(View.GONE);
            mTypeCollectionDivider.setVisibility(View.GONE);
            mContinue.setText(R.string.new_order_continue);
            deliveryViewsLl.setVisibility(View.VISIBLE);
            backToMenuLl.setVisibility(View.GONE);
            backToMenuDivider.setVisibility(View.GONE);
            chooseTimeRl.setVisibility(View.VISIBLE);
        } else {
            sendConfirmBasketEvent();
            mTypeCollectionLl.setVisibility(View.VISIBLE);
            mTypeCollectionDivider.setVisibility(View.VISIBLE);
            mContinue.setText(R.string.new_order_go_to_payment);
            deliveryViewsLl.setVisibility(View.GONE);
            backToMenuLl.setVisibility(View.VISIBLE);
            backToMenuDivider.setVisibility(View.VISIBLE);
            chooseTimeRl.setVisibility(View.GONE);
        }
    }

    private void sendConfirmBasketEvent() {
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Confirm basket", "Navigation", "Continue Tapped");
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Confirm basket");
    }

    private void sendGoBasketEvent() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Go to basket", null);
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Go to basket");
    }

    /**
     * Redoes the time row first, then writes either the ASAP estimate or the stored clock time.
     */
    private void setPickupTime(boolean isAsap) {
        setupChooseTime();
        String pickUpTime = Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute());
        if (isAsap) {
            mPickUpTimeTv.setText(getEstimatedASAPText());
        } else {
            mPickUpTimeTv.setText(pickUpTime);
        }
    }

    private String getEstimatedASAPText() {
        StringBuilder sb = new StringBuilder();

        sb.append(getString(R.string.new_order_asap));
        sb.append(" ");
        sb.append(getString(R.string.estimated_time_min, getEstimatedOrderTime()));

        return sb.toString();
    }

    /**
     * Preparation minutes: the takeaway time by default and the delivery time for delivery. It is
     * 0 while detached or without restaurant data.
     */
    private String getEstimatedOrderTime() {
        int estimatedOrderTime = 0;

        if (isAdded() && getApplication().getRestaurantBean() != null) {
            estimatedOrderTime = getApplication().getRestaurantBean().getTakeAwayTime(); // by default takeaway time
            if (mIsDelivery) {
                estimatedOrderTime = getApplication().getRestaurantBean().getDeliveryTime();
            }
        }

        return String.valueOf(estimatedOrderTime);
    }

    /**
     * Adds the delta and wraps the result into one day. 23:50 plus 20 gives 1450 % 1440 = 10,
     * which is 00:10; 00:05 minus 10 gives −5 + 1440 = 1435, which is 23:55. The result goes to
     * application state and is shown.
     */
    private void setShiftedPickupTime(int hour, int minute, int deliveryTimeDeltaInMinutes) {
        int now = hour * 60 + minute + deliveryTimeDeltaInMinutes;

        if (now < 0) {
            now += (24 * 60);
        }

        now %= (24 * 60);

        int shiftedHour = now / 60;
        int shiftedMinute = now % 60;

        if (shiftedHour == 24) {
            getApplication().setPickUpHour(0);
        } else {
            getApplication().setPickUpHour(shiftedHour);
        }

        getApplication().setPickUpMinute(shiftedMinute);

        setPickupTime(isAsapOrder);
    }

    private void logAnalyticsEvent() {
        // Records whether the screen opened in the cart phase ("Preview") or the checkout phase.
        Bundle bundle = new Bundle();
        bundle.putString("Navigation", "Opened");
        bundle.putString("Order Screen type", (mNeedShowOverviewScreen ? "Preview" : "Checkout"));
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", bundle);
    }

    /**
     * Returns early until createViewsAndAddListeners has looked up the delivery rows. Each change
     * also updates the order-for hint.
     */
    private void setVisibilityDeliveryLl(int visibility) {
        if (mDeliveryTitleLl == null || mDeliverySumLl == null) {
            return;
        }
        mDeliveryTitleLl.setVisibility(visibility);
        mDeliverySumLl.setVisibility(visibility);

        setupOrderForView();
    }

    /**
     * Reads the ordering flags and builds the ordered menu before any view that prices it. The
     * promo UI comes before the total and the dish list.
     */
    private void createViewsAndAddListeners(LayoutInflater inflater, ViewGroup container) {
        mIsTakeAway = getApplication().isWantTakeaway();
        mIsDelivery = getApplication().isWantDelivery();

        restaurantMenu = getApplication().getRestaurantMenu();
        mOrderedMenu = PriceUtils.createOrderedMenu(restaurantMenu);
        initSubtotalViews();
        initializePromoCodeUI();

        mTotal = mInflaterView.findViewById(R.id.new_order_total_sum_tv);
        mServiceFee = mInflaterView.findViewById(R.id.service_fee_sum_tv);
        mServiceFeeLayout = mInflaterView.findViewById(R.id.service_fee_layout);
        mAddCommentBtn = mInflaterView.findViewById(R.id.new_order_add_comment_tv);
        backToMenu = mInflaterView.findViewById(R.id.new_order_back_to_menu_tv);
        mDeliveryTv = mInflaterView.findViewById(R.id.new_order_delivery_title_tv);
        mDeliveryTitleLl = mInflaterView.findViewById(R.id.new_order_delivery_title_ll);
        mDeliverySumLl = mInflaterView.findViewById(R.id.new_order_delivery_sum_ll);
        mContinue = mInflaterView.findViewById(R.id.new_order_pay_bill_btn);
        mCustomMessage = mInflaterView.findViewById(R.id.new_order_custom_message);
        mTypeCollectionDivider = mInflaterView.findViewById(R.id.surfaceView30);
        mTypeCollectionLl = mInflaterView.findViewById(R.id.new_order_type_collection_ll);
        mTypeOrder = mInflaterView.findViewById(R.id.new_order_type_order);
        mDeliveryPostcode = mInflaterView.findViewById(R.id.new_order_delivery_postcode_tv);
        fillDeliveryDestinationInfo();
        mDeliveryPrice = mInflaterView.findViewById(R.id.new_order_delivery_price_tv);
        initInfoBanners();
        setupCloseRestaurantBanner();
        setupDeliveryCollectionInfoBanner(false);
        initDeliveryCollectionViews();
        setPromoCode(getApplication().getPromoCodeResponse());
        initSpecialOffer();
        setTotal();
        setListeners();

        if (getResources().getBoolean(R.bool.is_table_need)) {
            mInflaterView.findViewById(R.id.new_order_table_ll).setVisibility(View.VISIBLE);
        }

        mMenuLayout = mInflaterView.findViewById(R.id.new_order_ll);

        // The missing-item text takes precedence over the missing add-on text, so at most one of
        // these dialogs shows per build, and its flag is cleared.
        if (getApplication().isNeedShowDialogMissingItem()
                && !getApplication().getMissingOrderedItem().isEmpty()) {
            StringBuilder itemNoFound = createStringItemNotFound(getApplication().getMissingOrderedItem());
            createMissingItemOrAddonDialog(itemNoFound);
            getApplication().setNeedShowDialogMissingItem(false);
        } else if (getApplication().isNeedShowDialogMissingAddon()
                && !getApplication().getMissingOrderedAddons().isEmpty()) {
            StringBuilder addonNoFound = createStringAddonNotFound(getApplication().getMissingOrderedAddons());
            createMissingItemOrAddonDialog(addonNoFound);
            getApplication().setNeedShowDialogMissingAddon(false);
        }
        addOrderedDishes(inflater, container, mMenuLayout);

        if (getApplication().getAdditionalInfo() != null
                && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setVisibility(View.VISIBLE);
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }
    }

    /**
     * True as soon as any item in any category has a quantity above zero.
     */
    private boolean isOrdered(ArrayList<MenuCategoryBean> orderedMenu) {
        for (MenuCategoryBean category : orderedMenu) {
            List<MenuItemBean> items = category.getMenuItems();
            for (MenuItemBean item : items) {
                if (item.getQuantity() > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * From checkout with collection, the screen is first rebuilt in the cart phase. In every case
     * the activity then selects the fragment that getPreviousFragment chooses.
     */
    @Override public void onBackButtonPressed() {
        getApplication().setMyFavouritesDishesSelected(false);

        if (!mNeedShowOverviewScreen && mIsTakeAway && !mIsDelivery) {
            getApplication().setNeedShowOverviewScreen(true);
            recreateFragment();
        }

        getMainActivity().selectFragment(getPreviousFragment());
    }

    /**
     * Checkout goes back to fragment 12 for delivery and fragment 5 otherwise. The cart phase goes
     * to fragment 4 or 3 when the favourites or my-orders flag is set, clearing that flag, and to
     * fragment 1 otherwise.
     */
    private int getPreviousFragment() {
        int previousFragmentId;

        if (!mNeedShowOverviewScreen) {
            previousFragmentId = mIsDelivery ? 12 : 5;
        } else if (getApplication().isFavouritesDishesSelected()) {
            previousFragmentId = 4;
            getApplication().setMyFavouritesDishesSelected(false);
        } else if (getApplication().isMyOrdersDishesSelected()) {
            previousFragmentId = 3;
            getApplication().setMyOrdersDishesSelected(false);
        } else {
            previousFragmentId = 1;

            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", "Navigation", "Back to Menu");
        }

        return previousFragmentId;
    }

    /**
     * Detaching and attaching rebuilds the view through onCreateView, which re-reads the overview
     * flag and the order state. They run as two transactions: in one, the fragment library merges
     * them and keeps the old view.
     */
    private void recreateFragment() {
        if(getFragmentManager() != null) {
            getFragmentManager().beginTransaction().detach(this).commitNow();
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .attach(this).commitNow();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendCrashliticLog("NewOrderFragment onDestroyView called");
    }
}
