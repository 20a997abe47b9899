/*
 * Collects a customer's name, phone and, for delivery, an address before an order proceeds, for
 * both signed-in users and guests. onCreateView binds the views and picks the zone-based or
 * postcode-based layout from the restaurant's delivery price mode. It then prefills fields from
 * the profile, the application object and a local address/phone history, and wires the validate
 * button. Validation branches three ways: zone mode checks the address against delivery zones
 * through geocoding calls, postcode mode asks the server whether the postcode is served, and any
 * non-delivery order goes straight to guest creation. The outcome creates a guest user, updates
 * the signed-in profile or shows a dialog, then switches screens through the main activity. Shared
 * state lives in the application object (delivery name, postcode, fee, flags) and in the
 * isAddressReadyForUse flag, which the zone check sets.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.OptInOptionBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.GuestUserBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.DeliveryUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.PriceUtils;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.views.CustomTextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ContactInformationFragment extends BaseFragment implements OnBackButtonPressedListener {
    private static final String TAG = "ContactInfoFragment";
    /**
     * Screen name reported to both analytics helpers in onCreateView.
     */
    public static final String SCREEN_NAME = "Address";

    @BindView(R.id.delivery_address_postcode_tv) TextView mDeliveryAddressPostcodeTv;
    @BindView(R.id.delivery_address_telephone_tv) TextView mDeliveryAddressTelephoneLabelTv;
    @BindView(R.id.delivery_address_telephone_et) AutoCompleteTextView mDeliveryAddressTelephoneEt;
    @BindView(R.id.delivery_address_telephone_postcode_mode_tv) TextView mDeliveryAddressTelephonePostcodeModeTv;
    @BindView(R.id.delivery_address_telephone_postcode_mode_et) AutoCompleteTextView mDeliveryAddressTelephonePostcodeModeEt;
    @BindView(R.id.delivery_address_postcode_et) EditText mDeliveryAddressPostcodeEt;
    @BindView(R.id.delivery_address_floor_et) EditText mDeliveryAddressFloorEt;
    @BindView(R.id.delivery_address_floor_tv) TextView mDeliveryAddressFloorLabelTv;
    @BindView(R.id.delivery_address_title_tv) TextView mDeliveryAddressTitleTv;
    @BindView(R.id.telephone_warning_tv) TextView mTelephoneWarningTv;
    @BindView(R.id.delivery_address_validate_tv) Button mDeliveryAddressValidateTv;
    @BindView(R.id.delivery_address_progress_bar) ProgressBar mDeliveryAddressProgressBar;
    @BindView(R.id.delivery_address_address_et) TextView mDeliveryZoneAddressEt;
    @BindView(R.id.delivery_address_address_tv) TextView mDeliveryAddressAddressTv;
    @BindView(R.id.delivery_address_address_postcode_mode_tv) TextView mDeliveryAddressAddressPostcodeModeTv;
    @BindView(R.id.delivery_address_address_postcode_mode_et) AutoCompleteTextView mDeliveryAddressPostcodeModeEt;
    @BindView(R.id.delivery_address_checked_icon) ImageView mDeliveryAddressCheckedIcon;
    @BindView(R.id.address_warning_tv) TextView mAddressWarningTv;
    @BindView(R.id.delivery_address_maximum_distance) TextView mDeliveryAddressMaximumDistance;
    @BindView(R.id.delivery_address_your_distance) TextView mDeliveryAddressYourDistance;
    @BindView(R.id.delivery_address_name_tv) TextView mDeliveryAddressNameTv;
    @BindView(R.id.delivery_address_name_et) EditText mDeliveryAddressNameEt;
    @BindView(R.id.delivery_address_surname_tv) TextView mDeliveryAddressSurnameTv;
    @BindView(R.id.delivery_address_surname_et) EditText mDeliveryAddressSurnameEt;
    @BindView(R.id.phone_warning_tv) TextView mPhoneWarningTv;
    @BindView(R.id.surname_warning_tv) TextView mSurnameWarningTv;
    @BindView(R.id.name_warning_tv) TextView mNameWarningTv;
    @BindView(R.id.email_warning_tv) TextView mEmailWarningTv;
    @BindView(R.id.wish_hear_news_ll) LinearLayout mWishHearNewsLl;
    @BindView(R.id.warning_message_open_close) ImageView mWarningMessageOpenClose;
    @BindView(R.id.address_far_away_warning) TextView mAddressFarAwayWarning;
    @BindView(R.id.got_it_rl) RelativeLayout mGotItRl;
    @BindView(R.id.warningLl) LinearLayout mWarningLl;
    @BindView(R.id.distanceInfoLL) LinearLayout mDistanceInfoLL;
    @BindView(R.id.yes_no_rg) RadioGroup mYesNoRg;
    @BindView(R.id.yes_rg) RadioButton mYesRg;
    @BindView(R.id.no_rg) RadioButton mNoRg;
    @BindView(R.id.emailLl) LinearLayout mEmailLl;
    @BindView(R.id.surnameLl) LinearLayout mSurnameLl;
    @BindView(R.id.phoneLl) LinearLayout mPhoneLl;
    @BindView(R.id.email_et) EditText mEmailEt;
    @BindView(R.id.phone_et) EditText mPhoneEt;
    @BindView(R.id.email_tv) TextView mEmailTv;
    @BindView(R.id.phone_tv) TextView mPhoneTv;
    @BindView(R.id.unsubscribe_info_view) LinearLayout unsubscribeInfoView;
    @BindView(R.id.zoneBaseLl) LinearLayout mZoneBaseLl;
    @BindView(R.id.postcodeBaseLl) LinearLayout mPostcodeBaseLl;
    @BindView(R.id.you_can_unsubscribe_tv) CustomTextView mYouCanUnsubscribeTv;
    @BindView(R.id.placing_order_accept_tv) CustomTextView mPlacingOrderAcceptTv;
    @BindView(R.id.addressPostcodeModeLl) LinearLayout mAddressPostcodeModeLl;
    @BindView(R.id.radio_group_warning_tv) CustomTextView radioGroupWarningTv;

    /**
     * Set only by onDeliveryZonesDataReceived: true when the zone response accepted the address,
     * false when it returned a rejecting code. It starts false, so in zone mode the form cannot
     * pass validation until a zone response has accepted the current address.
     */
    private boolean isAddressReadyForUse;
    /**
     * Delivery price mode id copied from the restaurant bean in onCreateView; it stays 0 when no
     * bean is present. Every zone-versus-postcode branch in this class (layout, getters,
     * validation, autofill) tests it through DeliveryUtils.isZoneBaseDeliveryMode.
     */
    private int deliveryMode;
    /**
     * Local history of previously used addresses and phones. It is loaded in onCreateView, feeds
     * the auto-complete adapters, and is appended to by saveUserData before being written back.
     */
    private DeliveryAddressesHistory mHistoryHelper;
    /**
     * Open or closed state of the distance info panel, toggled only by openCloseViewWithAnim; it
     * decides which animation plays next.
     */
    private boolean isWarningMessageOpen;
    /**
     * Released in onDestroyView so the bound views are not kept after the view is gone.
     */
    Unbinder unbinder;

    /**
     * Builds the fragment with an empty arguments bundle; no parameters are passed, and everything
     * is read from the application object when the view is created.
     */
    public static ContactInformationFragment newInstance() {
        ContactInformationFragment contactsInformationFragment = new ContactInformationFragment();
        Bundle arg = new Bundle();
        contactsInformationFragment.setArguments(arg);
        return contactsInformationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        checkRestaurantBean(TAG);
        sendCrashliticLog(TAG + " onCreateView called");

        View root = inflater.inflate(R.layout.contact_info_fragment_layout, container, false);
        unbinder = ButterKnife.bind(this, root);
        // Loaded before setupAutoFill runs, because that method builds its adapters from this
        // history.
        mHistoryHelper = DeliveryAddressesHistory.loadFromFile(getActivity());
        // Without a restaurant bean, deliveryMode keeps its default of 0, and the layout and
        // getters follow whatever mode DeliveryUtils assigns to that value.
        if (getApplication().getRestaurantBean() != null) {
            deliveryMode = getApplication().getRestaurantBean().getDeliveryPriceModeId();
        }

        // A fresh composite is made for each view; every network call below is added to it.
        subscriptions = new CompositeSubscription();

        initZoneBaseViews();
        // Runs before initGuestViews, so for a guest ordering takeaway, the later hiding of both
        // address blocks overrides the choice made here.
        hideShowZoneBaseViews();

        mDeliveryAddressValidateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the opt-in info panel and the keyboard before validation, so dialogs and
                // field warnings are not covered.
                hideUnsubscribeView();
                closeKeyboard();
                onValidate();
            }
        });

        addCharFilters();
        // Surname is shown only for guests; initGuestViews makes it visible again.
        mSurnameLl.setVisibility(View.GONE);
        if (isGuestWantsMakeOrder()) {
            initGuestViews();
        } else {
            mWishHearNewsLl.setVisibility(View.GONE);
        }

        // setupAutoFill depends on mHistoryHelper and deliveryMode being set above; setupFonts
        // also sets the postcode hint and its label.
        setupFonts();
        setupAutoFill();
        setupCheckBoxes();
        setupTermsPolicyView();
        implementCustomizations();
        AnalyticsHelper.getInstance(getActivity()).sendScreenName(SCREEN_NAME);
        MixpanelHelper.getInstance(getContext()).trackScreenNameFirebase(getMainActivity(), SCREEN_NAME);

        return root;
    }

    /**
     * Applies the app customization colours to the validate button's background and text, and to
     * the two opt-in radio buttons.
     */
    private void implementCustomizations() {
        AppCustomizationBean customizationBean = getApplication().getAppCustomizationBean();
        mDeliveryAddressValidateTv.setBackgroundColor(
                AppCustomizationUtils.getTopCustomizationColor(getContext(), customizationBean));
        mDeliveryAddressValidateTv.setTextColor(AppCustomizationUtils.getTextColor(getContext(), customizationBean));
        setupRadioButtonsCustomization(customizationBean);
    }

    private void setupRadioButtonsCustomization(AppCustomizationBean customizationBean) {
        AppCustomizationUtils.setupCustomCheckRadioButton(getContext(), mYesRg, customizationBean);
        AppCustomizationUtils.setupCustomCheckRadioButton(getContext(), mNoRg, customizationBean);
    }

    private void hideUnsubscribeView() {
        if (unsubscribeInfoView != null) {
            unsubscribeInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the terms line from a format string holding the two link labels, then turns each label
     * into a link to the URL for the restaurant's country code. Tapping the got-it area closes the
     * unsubscribe info panel.
     */
    private void setupTermsPolicyView() {
        String termsOfUse = getString(R.string.terms_of_use);
        String privacyPolicy = getString(R.string.user_login_privacy_policy);
        String termsPolicyLinks = getString(R.string.placing_order_you_accept, termsOfUse, privacyPolicy);
        mPlacingOrderAcceptTv.setText(termsPolicyLinks);
        addLinks(mPlacingOrderAcceptTv,
                termsOfUse,
                Util.getTermsAndConditionsLink(getContext(),
                        IWaiterApplication.getInstance().getRestaurantBean().getCountry().getCode()));
        addLinks(mPlacingOrderAcceptTv,
                privacyPolicy,
                Util.getPrivacyPolicyLink(getContext(),
                        IWaiterApplication.getInstance().getRestaurantBean().getCountry().getCode()));
        mGotItRl.setOnClickListener(view -> hideUnsubscribeView());
        setupUnsubscribeClickableText();
    }

    /**
     * Linkify matches the label text compiled as a pattern; the transform filter ignores the
     * matched text and always returns linkUrl, so every occurrence of the label links to that same
     * URL.
     */
    private void addLinks(TextView textView, String link, String linkUrl) {
        Linkify.TransformFilter transformFilter = (match, url) -> linkUrl;
        Linkify.addLinks(textView, Pattern.compile(link), null, null, transformFilter);
    }

    /**
     * Builds the unsubscribe sentence from two string resources and bolds the settings word inside
     * it.
     */
    private void setupUnsubscribeClickableText() {
        String settingsLink = getString(R.string.settings);
        String textToSpan = getString(R.string.you_can_unsubscribe_from,
                getString(R.string.my_settings_marketing), settingsLink);
        SpannableStringBuilder spannableStringBuilder = Util.boldSectionOfText(textToSpan, settingsLink);
        mYouCanUnsubscribeTv.setText(spannableStringBuilder);
    }

    private void setupCheckBoxes() {
        Typeface face = IWaiterFonts.get(getContext()).getRobotoRegular();
        mYesRg.setTypeface(face);
        mNoRg.setTypeface(face);
        // The listener runs on every change, including clearCheck in onStop with checkedId -1.
        // That id matches no case, but the listener still closes the keyboard and clears the
        // yes/no error.
        mYesNoRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
              closeKeyboard();
              hideRadioGroupError();
              switch (checkedId) {
                case R.id.yes_rg:
                  if(mYesRg.isChecked()) {
                      userPressedYes();
                  }
                  break;
                case R.id.no_rg:
                  if(mNoRg.isChecked()) {
                      userPressedNo();
                  }
                  break;
                }
            }
        });
    }

    /**
     * Clearing the other button keeps a single choice; a No also hides the unsubscribe info.
     */
    private void userPressedNo() {
        mYesRg.setChecked(false);
        hideUnsubscribeView();
    }

    /**
     * A Yes slides up the panel explaining how to unsubscribe; mYesRg.isChecked() is later sent as
     * the guest's opt-in flag.
     */
    private void userPressedYes() {
        mNoRg.setChecked(false);
        slideUp(unsubscribeInfoView);
    }

    /**
     * The view is made visible before the animation starts, so the animation has something to
     * draw.
     */
    private void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        view.startAnimation(animation);
    }

    /**
     * Guests also need surname, email and the yes/no opt-in. For takeaway, the separate phone
     * block is shown and both address blocks are hidden; getTelephone then reads mPhoneEt.
     */
    private void initGuestViews() {
        mSurnameLl.setVisibility(View.VISIBLE);
        mEmailLl.setVisibility(View.VISIBLE);
        mWishHearNewsLl.setVisibility(View.VISIBLE);
        unsubscribeInfoView.setVisibility(View.GONE);
        if (isWantTakeaway()) {
            mPhoneLl.setVisibility(View.VISIBLE);
            mZoneBaseLl.setVisibility(View.GONE);
            mPostcodeBaseLl.setVisibility(View.GONE);
        }
    }

    /**
     * The postcode and zone address fields act as buttons that open other screens instead of being
     * typed into here. Each stores the typed name first so it survives the trip.
     */
    private void initZoneBaseViews() {
        mDeliveryAddressPostcodeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDeliveryAreas();
            }
        });
        mDeliveryZoneAddressEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSearchAddressesScreen();
            }
        });

        setupWarningView();
    }

    /**
     * Exactly one of the zone and postcode blocks is shown, chosen by deliveryMode.
     */
    private void hideShowZoneBaseViews() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            mZoneBaseLl.setVisibility(View.VISIBLE);
            mPostcodeBaseLl.setVisibility(View.GONE);
        } else {
            mZoneBaseLl.setVisibility(View.GONE);
            mPostcodeBaseLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The far-away warning stays hidden until a zone check rejects the address. Both the arrow
     * icon and the underlined warning text toggle the distance details panel.
     */
    private void setupWarningView() {
        mWarningLl.setVisibility(View.GONE);
        mWarningMessageOpenClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseViewWithAnim(mDistanceInfoLL);
            }
        });
        mAddressFarAwayWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDistancesMessage();
            }
        });
    }

    private void showDistancesMessage() {
        openCloseViewWithAnim(mDistanceInfoLL);
    }

    /**
     * Toggles by the shared flag rather than by the view's current visibility, so both triggers
     * stay in step. Closing starts the slide-down animation and sets GONE at once.
     */
    private void openCloseViewWithAnim(LinearLayout linearLayout) {
        if (isWarningMessageOpen) {
            linearLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            linearLayout.setVisibility(View.GONE);
            isWarningMessageOpen = false;
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            isWarningMessageOpen = true;
        }
    }

    /**
     * Saves the name into the application so autoFillName can restore it when this screen is
     * rebuilt, then opens fragment id 20.
     */
    private void goToSearchAddressesScreen() {
        getApplication().setDeliveryName(getName());
        getMainActivity().selectFragment(20);
    }

    /**
     * Runs after the views have restored their saved text, hiding any warning labels left visible
     * from before.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        removeErrorsFields();
    }

    private void removeErrorsFields() {
        mAddressWarningTv.setVisibility(View.GONE);
        mNameWarningTv.setVisibility(View.GONE);
        mTelephoneWarningTv.setVisibility(View.GONE);
    }

    /**
     * Like goToSearchAddressesScreen, but also saves the current postcode, which autoFillPostcode
     * gives top priority when the screen returns; opens fragment id 19.
     */
    private void goToDeliveryAreas() {
        getApplication().setDeliveryName(getName());
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(19);
    }

    private void setupFonts() {
        Typeface typeface = IWaiterFonts.get(getActivity()).getRobotoRegular();
        mDeliveryAddressTelephoneEt.setTypeface(typeface);
        mDeliveryAddressTelephonePostcodeModeEt.setTypeface(typeface);
        mDeliveryZoneAddressEt.setTypeface(typeface);
        mDeliveryAddressPostcodeModeEt.setTypeface(typeface);
        mDeliveryAddressPostcodeEt.setTypeface(typeface);
        // With state saving off, a restored value cannot replace the postcode chosen by
        // autoFillPostcode.
        mDeliveryAddressPostcodeEt.setSaveEnabled(false);
        mDeliveryAddressPostcodeEt.setHint(DeliveryUtils.getHint(getApplication().getRestaurantBean()));
        mDeliveryAddressFloorEt.setTypeface(typeface);
        // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline to the
        // warning text.
        mAddressFarAwayWarning.setPaintFlags(mAddressFarAwayWarning.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Each phone field gets its own listener instance, which shows the history drop-down when
        // the field is empty.
        mDeliveryAddressTelephoneEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryAddressTelephonePostcodeModeEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryAddressNameEt.setTypeface(typeface);
        mDeliveryAddressSurnameEt.setTypeface(typeface);
        mPhoneEt.setTypeface(typeface);
        mEmailEt.setTypeface(typeface);
        setupPostcodeTitle();
    }

    /**
     * Restaurants in Ireland label the field as a town instead of a postcode; only the label
     * changes.
     */
    private void setupPostcodeTitle() {
        if (RestaurantUtils.isIrelandRest(getApplication().getRestaurantBean())) {
            mDeliveryAddressPostcodeTv.setText(getText(R.string.delivery_town));
        } else {
            mDeliveryAddressPostcodeTv.setText(getText(R.string.delivery_address_postcode));
        }
    }

    private void setPostcode(String postcode) {
        mDeliveryAddressPostcodeEt.setText(postcode);
    }

    /**
     * Returns an empty string in zone mode, so any check that requires a non-empty postcode fails
     * there. This is why the zone branches of fieldsValidated and checkGuestDeliveryFields skip
     * the postcode test. Otherwise it returns the trimmed postcode text.
     */
    private String getPostcode() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) return "";
        return mDeliveryAddressPostcodeEt.getText().toString().trim();
    }

    /**
     * Three sources: a guest ordering takeaway uses the separate phone field; everyone else uses
     * the zone or postcode layout's telephone field, per deliveryMode. Values are not trimmed
     * here; the validators trim them.
     */
    private String getTelephone() {
        if (isGuestWantsMakeOrder() && isWantTakeaway()) {
            return mPhoneEt.getText().toString();
        }
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return mDeliveryAddressTelephoneEt.getText().toString();
        } else {
            return mDeliveryAddressTelephonePostcodeModeEt.getText().toString();
        }
    }

    private boolean isGuestWantsMakeOrder() {
        return getApplication().isGuestWantsMakeOrder();
    }

    private boolean isWantTakeaway() {
        return getApplication().isWantTakeaway();
    }

    private boolean isWantDelivery() {
        return getApplication().isWantDelivery();
    }

    /**
     * Zone mode reads the address picked on the search screen, postcode mode the free-typed
     * auto-complete field.
     */
    private String getAddress() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return mDeliveryZoneAddressEt.getText().toString();
        } else {
            return mDeliveryAddressPostcodeModeEt.getText().toString();
        }
    }

    /**
     * Returns an empty string instead of failing when the name view is null.
     */
    private String getName() {
        String name = "";
        if (mDeliveryAddressNameEt != null) {
            name = mDeliveryAddressNameEt.getText().toString();
        }
        return name;
    }

    private String getSurname() {
        return mDeliveryAddressSurnameEt.getText().toString();
    }

    private String getGuestPhone() {
        return mPhoneEt.getText().toString();
    }

    private String getEmail() {
        return mEmailEt.getText().toString();
    }

    private String getFloor() {
        return mDeliveryAddressFloorEt.getText().toString();
    }

    /**
     * Entry point of the validate button. When the fields pass, delivery orders are checked by
     * zone or by postcode before continuing, and any other order goes directly to createGuestUser.
     * When they fail, zone mode marks each bad field in place, while postcode mode shows a single
     * error dialog whose OK button only closes it.
     */
    private void onValidate() {
        if (fieldsValidated()) {
            if (isWantDelivery()) {
                if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
                    checkAddresses();
                } else {
                    checkZipCode();
                }
            } else  {
                createGuestUser();
            }
        } else {
            if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
                checkInvalidFields();
            } else {
                String dialogErrorTitle = getString(R.string.dilog_error_title);
                String deliveryAddressVerifyErrorMsg = getString(R.string.delivery_address_verify_error_msg);
                Util.showDialog(dialogErrorTitle, deliveryAddressVerifyErrorMsg, getMainActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, getString(R.string.dialog_btn_ok_cap), null, null);
            }
        }
    }

    /**
     * Address, postcode and floor stay empty unless delivery is wanted, so a takeaway guest is
     * sent without them. The bean also carries the opt-in choice from the Yes button and the
     * family id string resource.
     */
    private void createGuestUser() {
        if (isAdded()) getMainActivity().showProgressBar();
        String address = "";
        String postcode = "";
        String floor = "";
        if (isWantDelivery()) {
            postcode = getPostcode();
            address = getAddress();
            floor = getFloor();
        }

        GuestUserBean guestUserBean = new GuestUserBean(getEmail(),
                getName(),
                getSurname(),
                getTelephone(),
                postcode,
                address,
                floor,
                mYesRg.isChecked(),
                getString(R.string.family_id));

        // Progress is hidden on both error and success; the isAdded guards skip the activity call
        // when the fragment is no longer added.
        subscriptions.add(NetworkService
                .getInstance(getApplication())
                .createGuestUserBean(guestUserBean)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isAdded()) getMainActivity().hideProgressBar();
                        handleGuestRequestError(e);
                    }

                    @Override
                    public void onNext(UserInfoBean guestUser) {
                        if (isAdded()) getMainActivity().hideProgressBar();
                        sendAnalyticEvent();
                        ProfileUtils.saveGuestUser(getContext(), guestUser);
                        // The guest is saved and analytics are sent even when the token is empty,
                        // but the screen advances to fragment id 5 only when a token came back.
                        if (!Util.isEmptyProfileString(guestUser.getToken())) {
                            gotoNextScreen(5);
                        }
                    }
                })
        );
    }

    /**
     * The opt-in choice is also reported to Mixpanel along with the guest event.
     */
    private void sendAnalyticEvent() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Guest", null);
        MixpanelHelper.getInstance(getContext()).trackGuestEvent();
        MixpanelHelper.getInstance(getContext()).trackContactInfoEvent(mYesRg.isChecked());
    }

    /**
     * HTTP 409 (Conflict) is shown as the existing-email dialog; every other failure, including
     * non-HTTP errors, goes to checkApiCallError with its message.
     */
    private void handleGuestRequestError(Throwable error) {
        if (error instanceof HttpException && ((HttpException) error).code() == 409) {
            showExistedEmailDialog();
        } else {
            checkApiCallError(error.getMessage());
        }
    }

    private void showExistedEmailDialog() {
        String dialogErrorTitle = getString(R.string.dilog_error_title);
        String contactInfoExistedEmail = getString(R.string.contact_info_existed_email);
        Util.showDialog(dialogErrorTitle, contactInfoExistedEmail, getMainActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * Called only in zone mode, after the guest-only checks. Marks name, address and telephone. A
     * non-empty address that the zone check has not accepted gets a red border without the
     * empty-address text, while an empty address gets both.
     */
    private void checkInvalidFields() {
        checkGuestsInvalidFields();
        if (mDeliveryAddressNameEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryAddressNameEt, mNameWarningTv, true);
        } else {
            showHideWarning(mDeliveryAddressNameEt, mNameWarningTv, false);
        }
        if (!isAddressReadyForUse && !mDeliveryZoneAddressEt.getText().toString().isEmpty()) {
            mAddressWarningTv.setVisibility(View.GONE);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_red);
        } else if (mDeliveryZoneAddressEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryZoneAddressEt, mAddressWarningTv, true);
        } else {
            mAddressWarningTv.setVisibility(View.GONE);
        }

        if (mDeliveryAddressTelephoneEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryAddressTelephoneEt, mTelephoneWarningTv, true);
        } else {
            showHideWarning(mDeliveryAddressTelephoneEt, mTelephoneWarningTv, false);
        }
    }

    /**
     * Runs only for guests: checks surname, email and, for takeaway, the separate phone field.
     * Each field's warning is shown or cleared, so a corrected field loses its red state on the
     * next try.
     */
    private void checkGuestsInvalidFields() {
        if (isGuestWantsMakeOrder()) {
            if (getSurname().isEmpty()) {
                showHideWarning(mDeliveryAddressSurnameEt, mSurnameWarningTv, true);
            } else {
                showHideWarning(mDeliveryAddressSurnameEt, mSurnameWarningTv, false);
            }
            if (getEmail().isEmpty()) {
                showHideWarning(mEmailEt, mEmailWarningTv, true);
            } else {
                showHideWarning(mEmailEt, mEmailWarningTv, false);
            }
            if (isWantTakeaway()) {
                if (getGuestPhone().isEmpty()) {
                    showHideWarning(mPhoneEt, mPhoneWarningTv, true);
                } else {
                    showHideWarning(mPhoneEt, mPhoneWarningTv, false);
                }
            }
        }
    }

    /**
     * Shows a red background plus the visible message on error, or a grey background with the
     * message hidden otherwise. Backgrounds go through setNewViewBackground to keep the padding.
     */
    private void showHideWarning(View view, TextView warnMessage, boolean needShow) {
        if (needShow) {
            setNewViewBackground(view, R.drawable.delivery_zone_base_background_red);
            warnMessage.setVisibility(View.VISIBLE);
        } else {
            setNewViewBackground(view, R.drawable.delivery_zone_base_background_gray);
            warnMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Reached from onValidate for zone-mode delivery. If the address is accepted and the order
     * total is below the minimum, the choice dialog opens. If the address is accepted and the
     * total is enough, delivery is confirmed and the guest is created or the signed-in profile
     * updated. An address not yet accepted re-marks the fields instead.
     */
    private void checkAddresses() {
        if (isAddressReadyForUse) {
            if (isTotalLessMinDeliveryAmount()) {
                showNewAddressDialog();
            } else {
                getApplication().setWantDelivery(true);
                if (isGuestWantsMakeOrder()) {
                    createGuestUser();
                } else {
                    updateUserProfileAndMakeRequest();
                }
            }
        } else {
            checkInvalidFields();
        }
    }

    /**
     * Offers two ways out when the order is below the delivery minimum: switch to takeaway and
     * open fragment id 5, or open fragment id 1.
     */
    private void showNewAddressDialog() {
        String deliveryAddressDialogTitle = getString(R.string.delivery_address_dialog_title);
        String newAddressMessage = getString(R.string.delivery_address_new_address);
        Util.showDialog(deliveryAddressDialogTitle, newAddressMessage, getMainActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApplication().setWantTakeaway(true);
                        getApplication().setWantDelivery(false);
                        getMainActivity().selectFragment(5);
                    }
                }, getString(R.string.delivery_takeaway_collection),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().selectFragment(1);
                    }
                }, getString(R.string.new_order_back_to_menu));
    }


    /**
     * The order total is compared only when the zone's own minimum is positive and below the
     * restaurant's delivery minimum, for example a zone minimum of 10.0 against 15.0; a short
     * total opens the dialog. Called right after onDeliveryZonesDataReceived has overwritten the
     * restaurant's delivery minimum with the zone response value.
     */
    private void checkThatUserChangeAddress() {
        double delivZoneMinAmount = getApplication().getRestaurantBean().getDeliveryZoneMinAmount();
        boolean deliveryPriceBySetZoneRest = delivZoneMinAmount > 0 &&
                delivZoneMinAmount < getApplication().getRestaurantBean().getDeliveryMinAmount();
        if (deliveryPriceBySetZoneRest) {
            if (isTotalLessMinDeliveryAmount()) showNewAddressDialog();
        }
    }

    /**
     * Sums the ordered menu through PriceUtils and compares the result, strictly, with the
     * delivery minimum after Util.doubleToCents. With those values at 1450 and 1500 it returns
     * true; at 1500 and 1500 it returns false.
     */
    private boolean isTotalLessMinDeliveryAmount() {
        return PriceUtils.calculateTotalSumCents(PriceUtils.createOrderedMenu(getApplication().getRestaurantMenu()))
                < Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
    }

    /**
     * Starts the zone-mode prefill from a profile address string: it searches addresses by family
     * id and text, and the result decides whether geocoding follows. Errors stop the spinner that
     * autoFillAddress started.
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
                                   mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                   checkApiCallError(e.getMessage());
                               }

                               @Override
                               public void onNext(ArrayList<UserAddressesBean> addresses) {
                                   onCheckingAddressResponseReceived(addresses);
                               }
                           }
                ));
    }

    /**
     * Only a single match is used; zero or several matches stop the spinner and clear the address
     * field.
     */
    private void onCheckingAddressResponseReceived(ArrayList<UserAddressesBean> addresses) {
        if (addresses.size() == 1) {
            getDetailedAddress(addresses.get(0));
        } else {
            mDeliveryAddressProgressBar.setVisibility(View.GONE);
            mDeliveryZoneAddressEt.setText("");
        }
    }

    /**
     * Fetches geocode details by place id, attaches them to the address, stores the address in the
     * application and shows its description. It then runs the zone check, which needs the
     * coordinates just attached.
     */
    private void getDetailedAddress(final UserAddressesBean address) {
        subscriptions.add(
                NetworkService.getInstance(getContext())
                        .getGeocodeDataByPlaceId(address.getPlaceId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<GeocodeBean>() {
                                       @Override
                                       public void onCompleted() {
                                       }

                                       @Override
                                       public void onError(Throwable e) {
                                           mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                           checkApiCallError(e.getMessage());
                                       }

                                       @Override
                                       public void onNext(GeocodeBean result) {
                                           // A null geocode result leaves the address field and
                                           // the stored address unchanged, and stops the spinner.
                                           if (result == null) {
                                               mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                               return;
                                           }
                                           address.setGeocodeBean(result);
                                           getApplication().setUserAddressesBean(address);
                                           mDeliveryZoneAddressEt.setText(address.getDescription());
                                           checkDeliveryZone(address);
                                       }
                                   }
                        ));
    }

    /**
     * Postcode-mode delivery check for the current postcode and restaurant id. The activity
     * progress bar covers the call and is hidden on both outcomes.
     */
    private void checkZipCode() {
        if (isAdded()) getMainActivity().showProgressBar();
        subscriptions.add(NetworkService
                .getInstance(getContext())
                .checkZipCode(getPostcode(), getApplication().getRestaurantBean().getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CheckZipCodeBean>() {
                               @Override
                               public void onCompleted() {
                               }

                               @Override
                               public void onError(Throwable e) {
                                   if (isAdded()) getMainActivity().hideProgressBar();
                                   checkApiCallError(e.getMessage());
                               }

                               @Override
                               public void onNext(CheckZipCodeBean result) {
                                   if (isAdded()) getMainActivity().hideProgressBar();
                                   onZipCodeChecked(result);
                               }
                           }
                ));
    }

    /**
     * Clears the stored delivery name when moving forward, so autoFillName falls back to the
     * profile name next time.
     */
    private void gotoNextScreen(int fragmentId) {
        getApplication().setDeliveryName(null);
        getMainActivity().selectFragment(fragmentId);
    }

    /**
     * Reads the profile values and builds the history adapters first, then fills each field by its
     * own rule; the same phone history backs both telephone fields.
     */
    private void setupAutoFill() {
        // Get data from Profile
        String name = ProfileUtils.getProfileName(getActivity());
        String address = ProfileUtils.getProfileAddress(getActivity());
        String floor = ProfileUtils.getProfileFloor(getActivity());
        String phone = ProfileUtils.getProfilePhone(getActivity());
        String postcode = ProfileUtils.getProfilePostcode(getActivity());

        // Fill AutoCompleteTextView last use data
        mDeliveryAddressPostcodeModeEt.setAdapter(new ArrayAdapter<>(
                getMainActivity(),
                android.R.layout.simple_list_item_1,
                mHistoryHelper.getAddresses())
        );
        mDeliveryAddressTelephoneEt.setAdapter(new ArrayAdapter<>(
                getMainActivity(),
                android.R.layout.simple_list_item_1,
                mHistoryHelper.getPhones())
        );
        mDeliveryAddressTelephonePostcodeModeEt.setAdapter(new ArrayAdapter<>(
                getMainActivity(),
                android.R.layout.simple_list_item_1,
                mHistoryHelper.getPhones())
        );

        autoFillName(name);
        autoFillPhone(phone);
        autoFillAddress(address);
        autoFillFloor(floor);
        autoFillPostcode(postcode);
    }

    /**
     * The literal string "null" from the profile is treated as no name. Otherwise a name kept in
     * the application by the navigation methods wins over the profile name, and an empty profile
     * name clears the field.
     */
    private void autoFillName(String name) {
        if (!name.equals("null")) {
            mDeliveryAddressNameEt.setText(name);
            if (getApplication().getDeliveryName() != null && !getApplication().getDeliveryName().isEmpty()) {
                mDeliveryAddressNameEt.setText(getApplication().getDeliveryName());
            } else if (!name.isEmpty()) {
                mDeliveryAddressNameEt.setText(name);
            } else {
                mDeliveryAddressNameEt.setText("");
            }
        } else {
            mDeliveryAddressNameEt.setText("");
        }
    }

    /**
     * State saving is turned off on both phone fields so a restored value cannot replace the
     * profile phone; both layouts get the same number.
     */
    private void autoFillPhone(String phone) {
        if (!Util.isEmptyProfileString(phone)) {
            mDeliveryAddressTelephoneEt.setSaveEnabled(false);
            mDeliveryAddressTelephonePostcodeModeEt.setSaveEnabled(false);
            mDeliveryAddressTelephoneEt.setText(phone);
            mDeliveryAddressTelephonePostcodeModeEt.setText(phone);
        }
    }

    /**
     * In zone mode, an address already stored in the application is shown and re-checked against
     * the zones at once. Failing that, a profile address starts the search, geocode and zone
     * chain. The spinner is turned on in both cases and stopped by whichever call ends the chain.
     * Postcode mode just copies the profile address into both address fields, or clears them.
     */
    private void autoFillAddress(String address) {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            if (getApplication().getUserAddressesBean() != null && !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
                mDeliveryZoneAddressEt.setText(getApplication().getUserAddressesBean().getDescription());
                mDeliveryAddressProgressBar.setVisibility(View.VISIBLE);
                checkDeliveryZone(getApplication().getUserAddressesBean());
            } else if (!Util.isEmptyProfileString(address)) {
                mDeliveryAddressProgressBar.setVisibility(View.VISIBLE);
                checkExistingAddress(address);
            }
        } else {
            if (!Util.isEmptyProfileString(address)) {
                mDeliveryZoneAddressEt.setText(address);
                mDeliveryAddressPostcodeModeEt.setText(address);
            } else {
                mDeliveryZoneAddressEt.setText("");
                mDeliveryAddressPostcodeModeEt.setText("");
            }
        }
    }

    /**
     * As in autoFillName, the literal "null" clears the field.
     */
    private void autoFillFloor(String floor) {
        if (!floor.equals("null")) {
            mDeliveryAddressFloorEt.setText(floor);
        } else {
            mDeliveryAddressFloorEt.setText("");
        }
    }

    /**
     * Precondition: the address must already carry a geocode bean with geometry and location, as
     * set by getDetailedAddress or kept in the stored application address. Sends the restaurant id
     * and the coordinates; the spinner is stopped on both outcomes.
     */
    private void checkDeliveryZone(UserAddressesBean address) {
        double lat = address.getGeocodeBean().getGeometry().getLocation().getLat();
        double lng = address.getGeocodeBean().getGeometry().getLocation().getLng();

        subscriptions.add(
                NetworkService.getInstance(getApplication())
                        .getDeliveryZones(String.valueOf(getApplication().getRestaurantBean().getId()), lat, lng, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DeliveryZoneRadiusBean>() {
                                       @Override
                                       public void onCompleted() {
                                       }

                                       @Override
                                       public void onError(Throwable e) {
                                           mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                           checkApiCallError(e.getMessage());
                                       }

                                       @Override
                                       public void onNext(DeliveryZoneRadiusBean result) {
                                           mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                           onDeliveryZonesDataReceived(result);
                                       }
                                   }
                        )
        );
    }

    /**
     * Codes 1000 and 2000 both mark the address unusable: the flag goes false, the field turns red
     * with a block icon, and the distance warning is filled and shown. Any other code accepts it:
     * the flag goes true, the response price becomes the delivery fee, and its minimum replaces
     * the restaurant bean's delivery minimum. The minimum check then runs before the field turns
     * green.
     */
    private void onDeliveryZonesDataReceived(DeliveryZoneRadiusBean result) {
        if (result.getErrorCode() == 1000 || result.getErrorCode() == 2000) {
            isAddressReadyForUse = false;
            Log.d(TAG, "onDeliveryZonesDataReceived: " + result.getAddressResponse().getDistance());
            mDeliveryAddressCheckedIcon.setVisibility(View.VISIBLE);
            mDeliveryAddressCheckedIcon.setImageResource(R.drawable.ic_block_address);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_red);
            setupWarningMessageData(result);
            mWarningLl.setVisibility(View.VISIBLE);
            AnalyticsHelper.getInstance(getContext()).logEvent("Address incorrect", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address incorrect");
        } else {
            isAddressReadyForUse = true;
            getApplication().setDeliveryFee(result.getAddressResponse().getPrice());
            getApplication().getRestaurantBean().setDeliveryMinAmount(result.getAddressResponse().getDeliveryMinAmount());
            checkThatUserChangeAddress();
            mDeliveryAddressCheckedIcon.setVisibility(View.VISIBLE);
            mDeliveryAddressCheckedIcon.setImageResource(R.drawable.ic_check_address);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_green);
            mWarningLl.setVisibility(View.GONE);
            AnalyticsHelper.getInstance(getContext()).logEvent("Address correct", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address correct");
        }
    }

    /**
     * Both lines come from the same response: the zone's maximum distance and the user's display
     * distance, each inserted into a format string.
     */
    private void setupWarningMessageData(DeliveryZoneRadiusBean result) {
        mDeliveryAddressMaximumDistance.setText(
                getString(R.string.delivery_address_maximum_distance_message, result.getAddressResponse().getMaximumDistance()));

        mDeliveryAddressYourDistance.setText(
                getString(R.string.delivery_address_your_distance_message, result.getAddressResponse().getDisplayDistance()));
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's own, so the four
     * paddings are read first and put back after the swap, keeping the text position unchanged.
     */
    private void setNewViewBackground(View view, int drawable) {
        // Remember padding
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();

        view.setBackgroundResource(drawable);

        view.setPadding(left, top, right, bottom);
    }

    /**
     * Precedence: the postcode set by the delivery-areas screen, then the application's delivery
     * postcode, then the profile postcode. When none applies, the field keeps its current text.
     */
    private void autoFillPostcode(String postcode) {
        if (!TextUtils.isEmpty(getApplication().getDeliveryAreasPostCode())) {
            setPostcode(getApplication().getDeliveryAreasPostCode());
        } else if (!TextUtils.isEmpty(getApplication().getDeliveryPostcode())) {
            setPostcode(getApplication().getDeliveryPostcode());
        } else if (!Util.isEmptyProfileString(postcode)) {
            setPostcode(postcode);
        }
    }

    /**
     * Guests must first choose yes or no; without a choice this returns false and shows the radio
     * warning. Guests are then checked by the base or delivery rules. Signed-in users in zone mode
     * with an accepted address need name, phone and address, and any other case also needs a
     * postcode. Because getPostcode is empty in zone mode, a zone-mode address not yet accepted
     * always fails here.
     */
    private boolean fieldsValidated() {
        boolean dataValidated;
        if (isGuestWantsMakeOrder()) {
            if (!isUserSelectedYesNo()) {
                return false;
            }
            if (getApplication().isWantDelivery()) {
                dataValidated = checkGuestDeliveryFields();
            } else {
                dataValidated = checkGuestBaseFields();
            }
        } else if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode) && isAddressReadyForUse) {
            dataValidated = !(getName().trim().isEmpty()
                    || getTelephone().trim().isEmpty()
                    || getAddress().trim().isEmpty()
            );
        } else {
            dataValidated = !(getName().trim().isEmpty()
                    || getTelephone().trim().isEmpty()
                    || getAddress().trim().isEmpty()
                    || getPostcode().trim().isEmpty()
            );
        }

        return dataValidated;
    }

    /**
     * A checked id of -1 means no button is selected. setError with an empty string marks both
     * buttons with the error indicator, and the warning text carries the message.
     */
    private boolean isUserSelectedYesNo() {
        if (mYesNoRg.getCheckedRadioButtonId() == -1) {
            radioGroupWarningTv.setVisibility(View.VISIBLE);
            mYesRg.setError("");
            mNoRg.setError("");
        } else {
            hideRadioGroupError();
        }
        return mYesNoRg.getCheckedRadioButtonId() != -1;
    }

    private void hideRadioGroupError() {
        radioGroupWarningTv.setVisibility(View.GONE);
        mYesRg.setError(null);
        mNoRg.setError(null);
    }

    /**
     * All four guest fields must be non-blank after trimming; getTelephone reads the takeaway
     * phone field for takeaway guests.
     */
    private boolean checkGuestBaseFields() {
        return !(getName().trim().isEmpty()
                || getSurname().trim().isEmpty()
                || getEmail().trim().isEmpty()
                || getTelephone().trim().isEmpty()
        );
    }

    /**
     * Needs the base fields plus an address. The postcode is required only outside the
     * zone-mode-accepted case, for the same reason as in fieldsValidated.
     */
    private boolean checkGuestDeliveryFields() {
        boolean checked;
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode) && isAddressReadyForUse) {
            checked = checkGuestBaseFields() && !getAddress().trim().isEmpty();
        } else {
            checked = checkGuestBaseFields() && !(getAddress().trim().isEmpty()
                    || getPostcode().trim().isEmpty()
            );
        }
        return checked;
    }

    /**
     * Going back deletes the stored guest user data and clears the guest flag, then opens fragment
     * id 5 with the overview flag set.
     */
    @Override
    public void onBackButtonPressed() {
        getApplication().setNeedShowOverviewScreen(true);
        if (isGuestWantsMakeOrder()) {
            ProfileUtils.deleteUserData(getContext());
            getApplication().setGuestWantsMakeOrder(false);
        }
        getMainActivity().selectFragment(5);
    }

    /**
     * The null check covers the case where onCreateView never bound the views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendCrashliticLog(TAG + " onDestroyView called");
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * An OK result advances to fragment id 5 and clears the stored delivery name through
     * gotoNextScreen; otherwise the connection error dialog is shown.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse result) {
        if (result.isResultIsOK()) {
            gotoNextScreen(5);
        } else {
            showErrorUpdateUserDialog();
        }
    }

    /**
     * Unlike the other dialogs here, this one also passes the customization colour.
     */
    private void showErrorUpdateUserDialog() {
        Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.dilog_connection_error_msg), getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null, AppCustomizationUtils.getTopCustomizationColor(getContext(),
                        getApplication().getAppCustomizationBean()));
    }

    /**
     * A valid postcode clears the delivery-areas postcode so it no longer overrides autofill,
     * starts guest creation or the profile update, and stores the fee and the delivery flag while
     * that request is still pending. An invalid postcode opens fragment id 18.
     */
    private void onZipCodeChecked(CheckZipCodeBean result) {
        if (result.isValid()) {
            AnalyticsHelper.getInstance(getContext()).logEvent("Address correct", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address correct");
            getApplication().setDeliveryAreasPostCode(null);
            if (isGuestWantsMakeOrder()) {
                createGuestUser();
            } else {
                updateUserProfileAndMakeRequest();
            }
            getApplication().setDeliveryFee(result.getPrice());
            getApplication().setWantDelivery(true);
        } else {
            AnalyticsHelper.getInstance(getContext()).logEvent("Address incorrect", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address incorrect");
            gotoNextScreen(18);
        }
    }

    /**
     * Saves phone, address and postcode into the application and the history first, so they are
     * kept even if the server call fails. The server is called only when
     * ProfileUtils.needUpdateData reports a change; otherwise it advances straight to fragment id
     * 5. The opt-in data sent comes from the stored profile, not from the yes/no buttons.
     */
    private void updateUserProfileAndMakeRequest() {
        String name = getName();
        String postcode = getPostcode();
        String address = getAddress();
        String telephone = getTelephone();
        String floor = getFloor();
        OptInOptionBean optInOptionBean = ProfileUtils.getOptInData(getContext());
        saveUserData(telephone, address, postcode);
        if (ProfileUtils.needUpdateData(getApplication(), telephone, address, postcode, floor)) {
            UserBean userBean = new UserBean(name, postcode, address, floor, telephone, optInOptionBean);
            subscriptions.add(NetworkService
                    .getInstance(getContext())
                    .updateUserInfo(userBean)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UpdateUserInfoResponse>() {
                        @Override
                        public void onCompleted() {
                            // do nothing
                        }

                        @Override
                        public void onError(Throwable e) {
                            showErrorUpdateUserDialog();
                        }

                        @Override
                        public void onNext(UpdateUserInfoResponse result) {
                            onUserInfoUpdated(result);
                        }
                    }));
        } else {
            gotoNextScreen(5);
        }
    }

    /**
     * History entries are trimmed, and the file is written on every save.
     */
    private void saveUserData(String telephone, String address, String postcode) {
        getApplication().setDeliveryPostcode(postcode);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(telephone);

        // Save addresses and phones to history
        mHistoryHelper.addToHistory(address.trim(), telephone.trim());
        mHistoryHelper.saveToFile(getActivity());
    }

    /**
     * Clearing the yes/no choice on stop means a returning guest must answer again before
     * validation passes.
     */
    @Override
    public void onStop() {
        super.onStop();
        mYesNoRg.clearCheck();

    }

    /**
     * The same filter instance is attached to the zone-mode telephone field and the zone address
     * field only.
     */
    private void addCharFilters() {
        mDeliveryAddressTelephoneEt.setFilters(new InputFilter[]{filter});
        mDeliveryZoneAddressEt.setFilters(new InputFilter[]{filter});
    }

    /**
     * Returning an empty string drops the inserted text, while null keeps it. The test asks
     * whether the whole inserted text occurs inside the blocked string, so a single typed blocked
     * character is dropped, while longer pasted text passes unless it matches a run of that
     * string.
     */
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            final String BLOCKED_SYMBOLS = "\"~#^|$%*!@':;?{}=!$^'×÷<>{}€£¥₩%~`¤♡♥_|《》¡¿°•○●□■◇◆♧♣▲▼▶◀↑↓←→☆★▪";
            if (source != null && BLOCKED_SYMBOLS.contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    /**
     * Shows the history drop-down whenever an empty phone field gains or loses focus, offering
     * past numbers without typing.
     */
    private static class OnEditTextFocused implements View.OnFocusChangeListener,
            TextWatcher {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast holds because setupFonts attaches this listener only to the two
            // AutoCompleteTextView phone fields.
            AutoCompleteTextView view = (AutoCompleteTextView) v;
            if (view.getText().length() == 0) {
                view.showDropDown();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
