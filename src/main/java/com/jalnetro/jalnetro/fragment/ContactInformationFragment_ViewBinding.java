/*
 * Looks up every view that ContactInformationFragment's contact form uses inside a given root
 * view, assigns each to the matching fragment field, and nulls those same fields on unbind. The
 * two-argument constructor is the only way to bind, and source is the root that all lookups
 * search. Unbind may be called at most once per instance. The views cover the delivery name,
 * address, floor and telephone inputs, the distance warnings, the postcode-mode inputs, surname,
 * email and phone rows, a yes/no news choice, and an unsubscribe notice.
 */
package com.jalnetro.jalnetro.fragment;

import android.view.View;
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

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.views.CustomTextView;

public class ContactInformationFragment_ViewBinding implements Unbinder {
  private ContactInformationFragment target;

  /**
   * Every lookup is required. The first id that is absent from source, or that points to a view
   * not of the given class, throws, and any fields assigned before it stay set on the fragment.
   */
  public ContactInformationFragment_ViewBinding(ContactInformationFragment target, View source) {
    // Target is stored before any lookup so that unbind can later reach the fragment whose fields
    // it must clear.
    this.target = target;

    // Each lookup's class argument is the type the found view is cast to, so it must fit the
    // field's declared type. If a widget's type changes in the layout, the class here must change
    // as well.
    target.mDeliveryAddressTitleTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_title_tv, "field 'mDeliveryAddressTitleTv'", TextView.class);
    target.mDeliveryAddressNameTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_name_tv, "field 'mDeliveryAddressNameTv'", TextView.class);
    // This is the name input, followed by its warning text. The same label, input and warning
    // pattern repeats below for address, telephone, surname, email and phone; floor has a label
    // and an input but no warning.
    target.mDeliveryAddressNameEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_name_et, "field 'mDeliveryAddressNameEt'", EditText.class);
    target.mNameWarningTv = Utils.findRequiredViewAsType(source, R.id.name_warning_tv, "field 'mNameWarningTv'", TextView.class);
    target.mDeliveryAddressAddressTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_tv, "field 'mDeliveryAddressAddressTv'", TextView.class);
    target.mDeliveryAddressCheckedIcon = Utils.findRequiredViewAsType(source, R.id.delivery_address_checked_icon, "field 'mDeliveryAddressCheckedIcon'", ImageView.class);
    // The address field is bound as a TextView rather than an EditText, so through this field the
    // fragment can use only TextView methods on it.
    target.mDeliveryZoneAddressEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_et, "field 'mDeliveryZoneAddressEt'", TextView.class);
    target.mAddressWarningTv = Utils.findRequiredViewAsType(source, R.id.address_warning_tv, "field 'mAddressWarningTv'", TextView.class);
    target.mDeliveryAddressFloorLabelTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_floor_tv, "field 'mDeliveryAddressFloorLabelTv'", TextView.class);
    target.mDeliveryAddressFloorEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_floor_et, "field 'mDeliveryAddressFloorEt'", EditText.class);
    target.mDeliveryAddressTelephoneLabelTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_tv, "field 'mDeliveryAddressTelephoneLabelTv'", TextView.class);
    // The telephone input is an AutoCompleteTextView, and so are the two postcode-mode inputs
    // below, so all three can show suggestion lists.
    target.mDeliveryAddressTelephoneEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_et, "field 'mDeliveryAddressTelephoneEt'", AutoCompleteTextView.class);
    target.mTelephoneWarningTv = Utils.findRequiredViewAsType(source, R.id.telephone_warning_tv, "field 'mTelephoneWarningTv'", TextView.class);
    target.mAddressFarAwayWarning = Utils.findRequiredViewAsType(source, R.id.address_far_away_warning, "field 'mAddressFarAwayWarning'", TextView.class);
    target.mDeliveryAddressMaximumDistance = Utils.findRequiredViewAsType(source, R.id.delivery_address_maximum_distance, "field 'mDeliveryAddressMaximumDistance'", TextView.class);
    target.mDeliveryAddressYourDistance = Utils.findRequiredViewAsType(source, R.id.delivery_address_your_distance, "field 'mDeliveryAddressYourDistance'", TextView.class);
    // The open/close warning is bound as an ImageView, unlike the text warnings around it.
    target.mWarningMessageOpenClose = Utils.findRequiredViewAsType(source, R.id.warning_message_open_close, "field 'mWarningMessageOpenClose'", ImageView.class);
    // These two ids come from the application-id package's R class, not
    // com.jalnetro.jalnetro.R. Moving them must keep both lookups resolving.
    target.mDistanceInfoLL = Utils.findRequiredViewAsType(source, com.jalnetro.indiantasteblasindiach.R.id.distanceInfoLL, "field 'mDistanceInfoLL'", LinearLayout.class);
    target.mWarningLl = Utils.findRequiredViewAsType(source, com.jalnetro.indiantasteblasindiach.R.id.warningLl, "field 'mWarningLl'", LinearLayout.class);
    // Zone-based and postcode-based address inputs each have their own container, mZoneBaseLl and
    // mPostcodeBaseLl. Both containers and all their inputs are bound every time, whichever mode
    // the fragment shows.
    target.mZoneBaseLl = Utils.findRequiredViewAsType(source, R.id.zoneBaseLl, "field 'mZoneBaseLl'", LinearLayout.class);
    // The postcode-mode address and telephone inputs are separate views from the zone-mode ones
    // above, so text entered in one mode sits in different fields from the other.
    target.mDeliveryAddressAddressPostcodeModeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_postcode_mode_tv, "field 'mDeliveryAddressAddressPostcodeModeTv'", TextView.class);
    target.mDeliveryAddressPostcodeModeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_postcode_mode_et, "field 'mDeliveryAddressPostcodeModeEt'", AutoCompleteTextView.class);
    target.mAddressPostcodeModeLl = Utils.findRequiredViewAsType(source, R.id.addressPostcodeModeLl, "field 'mAddressPostcodeModeLl'", LinearLayout.class);
    target.mDeliveryAddressPostcodeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_postcode_tv, "field 'mDeliveryAddressPostcodeTv'", TextView.class);
    target.mDeliveryAddressPostcodeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_postcode_et, "field 'mDeliveryAddressPostcodeEt'", EditText.class);
    target.mDeliveryAddressTelephonePostcodeModeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_postcode_mode_tv, "field 'mDeliveryAddressTelephonePostcodeModeTv'", TextView.class);
    target.mDeliveryAddressTelephonePostcodeModeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_postcode_mode_et, "field 'mDeliveryAddressTelephonePostcodeModeEt'", AutoCompleteTextView.class);
    target.mPostcodeBaseLl = Utils.findRequiredViewAsType(source, R.id.postcodeBaseLl, "field 'mPostcodeBaseLl'", LinearLayout.class);
    // The progress bar and the validate control come next; the validate control is bound as a
    // Button.
    target.mDeliveryAddressProgressBar = Utils.findRequiredViewAsType(source, R.id.delivery_address_progress_bar, "field 'mDeliveryAddressProgressBar'", ProgressBar.class);
    target.mDeliveryAddressValidateTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_validate_tv, "field 'mDeliveryAddressValidateTv'", Button.class);
    // The surname row has its own container, as do the email and phone rows below, so each row can
    // be shown or hidden as one LinearLayout.
    target.mSurnameLl = Utils.findRequiredViewAsType(source, R.id.surnameLl, "field 'mSurnameLl'", LinearLayout.class);
    target.mDeliveryAddressSurnameTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_surname_tv, "field 'mDeliveryAddressSurnameTv'", TextView.class);
    target.mDeliveryAddressSurnameEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_surname_et, "field 'mDeliveryAddressSurnameEt'", EditText.class);
    target.mSurnameWarningTv = Utils.findRequiredViewAsType(source, R.id.surname_warning_tv, "field 'mSurnameWarningTv'", TextView.class);
    target.mEmailTv = Utils.findRequiredViewAsType(source, R.id.email_tv, "field 'mEmailTv'", TextView.class);
    target.mEmailEt = Utils.findRequiredViewAsType(source, R.id.email_et, "field 'mEmailEt'", EditText.class);
    target.mEmailWarningTv = Utils.findRequiredViewAsType(source, R.id.email_warning_tv, "field 'mEmailWarningTv'", TextView.class);
    target.mEmailLl = Utils.findRequiredViewAsType(source, R.id.emailLl, "field 'mEmailLl'", LinearLayout.class);
    target.mPhoneTv = Utils.findRequiredViewAsType(source, R.id.phone_tv, "field 'mPhoneTv'", TextView.class);
    target.mPhoneEt = Utils.findRequiredViewAsType(source, R.id.phone_et, "field 'mPhoneEt'", EditText.class);
    target.mPhoneWarningTv = Utils.findRequiredViewAsType(source, R.id.phone_warning_tv, "field 'mPhoneWarningTv'", TextView.class);
    target.mPhoneLl = Utils.findRequiredViewAsType(source, R.id.phoneLl, "field 'mPhoneLl'", LinearLayout.class);
    // The two radio buttons and their RadioGroup are bound separately, so the fragment can read
    // either button directly or the group's current selection.
    target.mYesRg = Utils.findRequiredViewAsType(source, R.id.yes_rg, "field 'mYesRg'", RadioButton.class);
    target.mNoRg = Utils.findRequiredViewAsType(source, R.id.no_rg, "field 'mNoRg'", RadioButton.class);
    target.mYesNoRg = Utils.findRequiredViewAsType(source, R.id.yes_no_rg, "field 'mYesNoRg'", RadioGroup.class);
    target.mWishHearNewsLl = Utils.findRequiredViewAsType(source, R.id.wish_hear_news_ll, "field 'mWishHearNewsLl'", LinearLayout.class);
    // Three views are bound as CustomTextView: this one, the unsubscribe text and the radio-group
    // warning. The layout must declare that class for each of them, or the lookup throws.
    target.mPlacingOrderAcceptTv = Utils.findRequiredViewAsType(source, R.id.placing_order_accept_tv, "field 'mPlacingOrderAcceptTv'", CustomTextView.class);
    // These are the unsubscribe notice container, its got-it row and its text.
    target.unsubscribeInfoView = Utils.findRequiredViewAsType(source, R.id.unsubscribe_info_view, "field 'unsubscribeInfoView'", LinearLayout.class);
    target.mGotItRl = Utils.findRequiredViewAsType(source, R.id.got_it_rl, "field 'mGotItRl'", RelativeLayout.class);
    target.mYouCanUnsubscribeTv = Utils.findRequiredViewAsType(source, R.id.you_can_unsubscribe_tv, "field 'mYouCanUnsubscribeTv'", CustomTextView.class);
    target.radioGroupWarningTv = Utils.findRequiredViewAsType(source, R.id.radio_group_warning_tv, "field 'radioGroupWarningTv'", CustomTextView.class);
  }

  @Override
  public void unbind() {
    ContactInformationFragment target = this.target;
    // Clearing target before the fields makes a second unbind throw instead of quietly nulling the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeliveryAddressTitleTv = null;
    target.mDeliveryAddressNameTv = null;
    target.mDeliveryAddressNameEt = null;
    target.mNameWarningTv = null;
    target.mDeliveryAddressAddressTv = null;
    target.mDeliveryAddressCheckedIcon = null;
    target.mDeliveryZoneAddressEt = null;
    target.mAddressWarningTv = null;
    target.mDeliveryAddressFloorLabelTv = null;
    target.mDeliveryAddressFloorEt = null;
    target.mDeliveryAddressTelephoneLabelTv = null;
    target.mDeliveryAddressTelephoneEt = null;
    target.mTelephoneWarningTv = null;
    target.mAddressFarAwayWarning = null;
    target.mDeliveryAddressMaximumDistance = null;
    target.mDeliveryAddressYourDistance = null;
    target.mWarningMessageOpenClose = null;
    // These two fields are cleared like the others, even though they were looked up through a
    // different R class.
    target.mDistanceInfoLL = null;
    target.mWarningLl = null;
    target.mZoneBaseLl = null;
    target.mDeliveryAddressAddressPostcodeModeTv = null;
    target.mDeliveryAddressPostcodeModeEt = null;
    target.mAddressPostcodeModeLl = null;
    target.mDeliveryAddressPostcodeTv = null;
    target.mDeliveryAddressPostcodeEt = null;
    target.mDeliveryAddressTelephonePostcodeModeTv = null;
    target.mDeliveryAddressTelephonePostcodeModeEt = null;
    target.mPostcodeBaseLl = null;
    target.mDeliveryAddressProgressBar = null;
    target.mDeliveryAddressValidateTv = null;
    target.mSurnameLl = null;
    target.mDeliveryAddressSurnameTv = null;
    target.mDeliveryAddressSurnameEt = null;
    target.mSurnameWarningTv = null;
    target.mEmailTv = null;
    target.mEmailEt = null;
    target.mEmailWarningTv = null;
    target.mEmailLl = null;
    target.mPhoneTv = null;
    target.mPhoneEt = null;
    target.mPhoneWarningTv = null;
    target.mPhoneLl = null;
    target.mYesRg = null;
    target.mNoRg = null;
    target.mYesNoRg = null;
    target.mWishHearNewsLl = null;
    target.mPlacingOrderAcceptTv = null;
    target.unsubscribeInfoView = null;
    target.mGotItRl = null;
    target.mYouCanUnsubscribeTv = null;
    // This is the last field the constructor assigns. Any binding added to the constructor needs a
    // matching null assignment here.
    target.radioGroupWarningTv = null;
  }
}
