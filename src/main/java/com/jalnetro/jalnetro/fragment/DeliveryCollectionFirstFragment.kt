/*
 * Runs the start-up home screen: it picks a start-up request, loads the family's restaurants, and
 * then either jumps to a restaurant named in the launch intent or sets up the delivery, collection
 * and menu buttons. onViewCreated applies the visual customization and calls sendApiCall, which
 * takes one of four paths; the update-check and device-token paths both end in
 * requestAllRestaurants. Its response feeds onRestaurantReceived, which calls
 * initDeliveryCollectionLogic to build the familyUtils state that every later check and click
 * handler reads. Rx results arrive on the main thread, and most handlers test isAdded before using
 * mainActivity.
 */
package com.jalnetro.jalnetro.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.jalnetro.jalnetro.BuildConfig
import com.jalnetro.jalnetro.R
import com.jalnetro.jalnetro.beans.RestaurantBean
import com.jalnetro.jalnetro.beans.UserInfoBean
import com.jalnetro.jalnetro.beans.requests.LoginUserBean
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean
import com.jalnetro.jalnetro.beans.response.FamilyBean
import com.jalnetro.jalnetro.beans.response.GetDeliveryStartPriceBean
import com.jalnetro.jalnetro.beans.response.NeedUpdateBean
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener
import com.jalnetro.jalnetro.network.NetworkService
import com.jalnetro.jalnetro.other.AnalyticsHelper
import com.jalnetro.jalnetro.other.AppCustomizationUtils
import com.jalnetro.jalnetro.other.DemoUtils
import com.jalnetro.jalnetro.other.FamilyUtils
import com.jalnetro.jalnetro.other.MixpanelHelper
import com.jalnetro.jalnetro.other.ProfileUtils
import com.jalnetro.jalnetro.other.RestaurantUtils
import com.jalnetro.jalnetro.other.Util
import com.jalnetro.jalnetro.other.UtilExtensions
import com.jalnetro.jalnetro.views.CustomTextView

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Acts as the back-button listener so that pressing back on this screen asks before closing the
 * app.
 */
class DeliveryCollectionFirstFragment : BaseFragment(), OnBackButtonPressedListener {
    /**
     * Assigned only in initDeliveryCollectionLogic; reading it before that point, or on the
     * push-routing paths that skip that method, throws UninitializedPropertyAccessException.
     */
    lateinit var familyUtils: FamilyUtils
    /**
     * For example, an approximate time of 25 is shown as the range 25 to 35.
     */
    private val bufferTime = 10 //added to the approximate time to form the displayed range

    /**
     * Holds the family-level delivery price mode from the latest response so it can be copied onto
     * every restaurant bean.
     */
    private var deliveryMod = 0

    /**
     * Only the yes button gets a listener, which calls closeApp; the no button is passed a null
     * listener, so it just dismisses the dialog.
     */
    override fun onBackButtonPressed() {
        Util.showDialog(null, getString(R.string.select_restaurant_exit_dialog_message),
            mainActivity, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    closeApp()
                }
            }, getString(R.string.dialog_btn_yes_cap), null, getString(R.string.dialog_btn_no_cap)
        )
    }

    /**
     * Clears the application's data and then finishes every activity in the task; if mainActivity
     * is null, nothing happens.
     */
    private fun closeApp() {
        if (mainActivity != null) {
            mainActivity!!.clearAllDataFromApplication()
            mainActivity!!.finishAffinity()
        }
    }

    /**
     * A new CompositeSubscription is created here because every network method below adds to it
     * with subscriptions!!, and onCreateView runs before onViewCreated starts those calls.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AnalyticsHelper.getInstance(activity)
            .sendScreenName("DeliveryCollectionFirst screen")
        MixpanelHelper.getInstance(context).trackScreenNameFirebase(
            mainActivity as AppCompatActivity, "DeliveryCollectionFirst screen"
        )

        subscriptions = CompositeSubscription()
        sendCrashliticLog("DeliveryCollectionFirst onCreateView called")
        mainActivity!!.hideToolbar()
        // Closes any keyboard left open by the previous screen before this layout is shown.
        closeKeyboard()
        sendEvents()
        return inflater.inflate(R.layout.fragment_delivery_colection_first, container, false)
    }

    /**
     * Logs the Home screen event each time the view is created; onCreateView has already reported
     * a different screen name just before this.
     */
    private fun sendEvents() {
        AnalyticsHelper.getInstance(activity).sendScreenName("Home screen")
        AnalyticsHelper.getInstance(context).logEvent("Home screen", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Home screen")
    }

    /**
     * The customization and the first request run here rather than in onCreateView because both
     * call requireView, which only returns a view once inflation is complete.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isAdded) {
            implementCustomization()
            sendApiCall()
        }
    }

    /**
     * Exactly one branch runs, in this order of priority: demo login, then the update check, then
     * the first-open token send, and only otherwise a direct restaurant load. For example, on a
     * first open that also needs an update check, requestNeedUpdate runs first and checkNeedUpdate
     * later calls sendDeviceToken.
     */
    private fun sendApiCall() {
        if (DemoUtils.isDemo()) {
            doScriptLogin()
        } else if (application.isNeedMakeUpdateRequest) {
            requestNeedUpdate()
        } else if (ProfileUtils.isFirstTimeAppOpen(context)) {
            sendDeviceToken()
        } else {
            requestAllRestaurants()
        }
    }


    /**
     * The token is fetched asynchronously; on success it is handed to SendDeviceTokenListener with
     * this fragment. A failed task, or an exception thrown while starting the request, falls back
     * to requestAllRestaurants so the screen still loads.
     */
    private fun sendDeviceToken() {
        if (isAdded) {
            mainActivity!!.showProgressBar()
        }

        try {
            val instance = FirebaseMessaging.getInstance()

            instance.token
                .addOnSuccessListener(
                    SendDeviceTokenListener(
                        this
                    )
                )
                .addOnFailureListener { if (isAdded) requestAllRestaurants() }
        } catch (ex: Exception) {
            requestAllRestaurants()
        }
    }


    /**
     * Loads the family identified by the family_id string resource. The progress bar is hidden in
     * both callbacks, but only while attached. An error shows a fixed message, and a result is
     * passed to onRestaurantReceived whether or not the fragment is attached.
     */
    fun requestAllRestaurants() {
        if (isAdded) {
            mainActivity!!.showProgressBar()
        }

        // Network work runs on the io scheduler and results come back on the main thread, so the
        // callbacks can touch views directly.
        subscriptions!!.add(NetworkService.getInstance(application)
            .getRestaurantsById(application.getString(R.string.family_id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<FamilyBean> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    if (isAdded) {
                        mainActivity!!.hideProgressBar()
                        checkApiCallError(getString(R.string.select_restaurant_getting_restaurant_list_error))
                    }
                }

                override fun onNext(familyBean: FamilyBean) {
                    if (isAdded) {
                        mainActivity!!.hideProgressBar()
                    }
                    onRestaurantReceived(familyBean)
                }
            }))
    }

    //region new customization logic
    private fun implementCustomization() {
        // The bean may be null; the utility calls receive it as is. When the bean has a
        // home-screen logo, the logo replaces the welcome text. Otherwise the welcome text stays
        // visible and later shows the family or restaurant name.
        val appCustomizationBean = application.appCustomizationBean
        if (isAdded) {
            AppCustomizationUtils.implementBackground(
                context, appCustomizationBean,
                requireView().findViewById<ConstraintLayout>(R.id.containerConstraintLayout)
            )
            if (appCustomizationBean?.homeScreenLogo != null) {
                requireView().findViewById<CustomTextView?>(R.id.welcomeToFamilyId).visibility =
                    View.GONE
                AppCustomizationUtils.implementLogo(
                    context,
                    appCustomizationBean,
                    requireView().findViewById<ImageView>(R.id.familyLogoIv)
                )
            } else {
                requireView().findViewById<CustomTextView?>(R.id.welcomeToFamilyId).visibility =
                    View.VISIBLE
            }
            // Icons and fonts are set before any network result arrives.
            // initDeliveryCollectionLogic may later replace the delivery icon, so this order has
            // to stay.
            implementIcons(appCustomizationBean)
            implementFonts()
        }
    }

    /**
     * One color from the customization is applied to every text view. The two status views also
     * get it as their link color, because the vacation methods put clickable spans into them.
     */
    private fun implementFonts() {
        val fontColor =
            AppCustomizationUtils.getTextColor(context, application.appCustomizationBean)
        requireView().findViewById<CustomTextView?>(R.id.startOrderHereTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.deliveryTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.deliveryTimeTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.collectionTimeTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.collectionTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.deliveryFromPriceTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.deliveryNotAvailableTv)
            .setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.collectionNotAvailableTv)
            .setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv)
            .setLinkTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.seeMenuTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.seeMenuFullTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.reorderTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.welcomeToFamilyId).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setTextColor(fontColor)
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setLinkTextColor(fontColor)
    }

    /**
     * Each drawable comes from AppCustomizationUtils with the same nullable bean. Both clock views
     * get the same icon, and the reorder row receives a background instead of an image.
     */
    private fun implementIcons(appCustomizationBean: AppCustomizationBean?) {
        requireView().findViewById<ImageButton?>(R.id.collectionIb)
            .setImageDrawable(
                AppCustomizationUtils.getCollectionButton(context, appCustomizationBean)
            )
        requireView().findViewById<ImageButton?>(R.id.deliveryIb)
            .setImageDrawable(
                AppCustomizationUtils.getDeliveryButton(context, appCustomizationBean)
            )
        requireView().findViewById<ImageView?>(R.id.clockDeliveryIv)
            .setImageDrawable(
                AppCustomizationUtils.getClockIcon(context, appCustomizationBean)
            )
        requireView().findViewById<ImageView?>(R.id.clockCollectionIv)
            .setImageDrawable(
                AppCustomizationUtils.getClockIcon(context, appCustomizationBean)
            )
        requireView().findViewById<ImageView?>(R.id.bikeIv)
            .setImageDrawable(
                AppCustomizationUtils.getBikeIcon(context, appCustomizationBean)
            )
        requireView().findViewById<ImageView?>(R.id.seeMenuArrowIv)
            .setImageDrawable(
                AppCustomizationUtils.getSeeMenuArrow(context, appCustomizationBean)
            )
        requireView().findViewById<ImageView?>(R.id.seeMenuIv)
            .setImageDrawable(
                AppCustomizationUtils.getSeeMenuButton(context, appCustomizationBean)
            )
        requireView().findViewById<LinearLayout?>(R.id.reorderLl)
            .setBackground(
                AppCustomizationUtils.getReorderBackground(
                    context,
                    appCustomizationBean
                )
            )
        requireView().findViewById<ImageView?>(R.id.reorderThunderboltIv)
            .setImageDrawable(
                AppCustomizationUtils.getReorderThunderboltIcon(
                    context,
                    appCustomizationBean
                )
            )
    }

    //endregion
    private fun onRestaurantReceived(familyBean: FamilyBean) {
        // The welcome text is set before any routing, so it is already correct if the user returns
        // to this screen.
        val titleName = getTitleName(familyBean)
        requireView().findViewById<CustomTextView?>(R.id.welcomeToFamilyId)
            .setText(getString(R.string.welcome_to, titleName))
        val restaurantList = familyBean.restaurants

        // The family-wide price mode overwrites each restaurant's own value, so every bean stored
        // below carries the family setting.
        deliveryMod = familyBean.deliveryPriceModeId
        for (restaurantBean in restaurantList) {
            restaurantBean.deliveryPriceModeId = deliveryMod
        }

        application.setRestaurantList(restaurantList)
        application.familyName = familyBean.name
        // A push-campaign restaurant takes priority over a regular push restaurant. For example,
        // if the extras match both restaurant 5 through ORDERS_AT and restaurant 7 through the
        // delayed id, restaurant 5 is opened.
        val pushCampaignRestaurant = getPushCampaignRestaurant(restaurantList)

        val regularPushRestaurant = getRegularPushRestaurant(restaurantList)
        if (pushCampaignRestaurant != null) {
            goToNextFragment(1, pushCampaignRestaurant)
            // The extras are replaced with an empty bundle after routing, so a later reload of
            // this screen finds no push data and does not open the same restaurant again.
            requireActivity().intent.replaceExtras(Bundle())
        } else if (regularPushRestaurant != null) {
            goToNextFragment(3, regularPushRestaurant)
            requireActivity().intent.replaceExtras(Bundle())
        } else {
            // Only reached when no push extra matches a restaurant in the list, so the normal home
            // layout is built only on this path.
            initDeliveryCollectionLogic(familyBean)
        }
    }

    /**
     * More than one restaurant gives the family name, exactly one gives that restaurant's name,
     * and an empty list gives the app name. For example, a family with the single restaurant
     * "Harbour" is welcomed as "Harbour".
     */
    private fun getTitleName(familyBean: FamilyBean): String? {
        var name: String?
        val restaurantList = familyBean.restaurants
        if (restaurantList.isNotEmpty()) {
            name = if (familyBean.restaurants.size > 1) {
                familyBean.name
            } else {
                familyBean.restaurants.first().name
            }
        } else {
            name = getString(R.string.app_name)
        }

        return name
    }

    /**
     * A new FamilyUtils is built for each response. It receives the restaurant list, the context
     * and the current time in milliseconds before any of its flags or lists are read below.
     */
    private fun initDeliveryCollectionLogic(familyBean: FamilyBean) {
        familyUtils = FamilyUtils()
        application.setAllFamilyRestaurants(familyBean.restaurants)
        val restaurants = familyBean.restaurants
        familyUtils.restaurantSorting(restaurants, context, UtilExtensions.currentTimeInMills())
        // With no restaurants, the whole layout is hidden and a dialog offers only OK, which
        // closes the app.
        if (familyBean.restaurants.isEmpty()) {
            requireView().findViewById<ConstraintLayout?>(R.id.containerConstraintLayout)
                .visibility = View.GONE
            showNoAnyRestaurantAttached(familyBean)
        } else {
            // Each button is enabled only if at least one restaurant offers that mode; a disabled
            // button's label gets the disabled color.
            disableEnableButton(
                requireView().findViewById<ImageButton?>(R.id.deliveryIb),
                familyUtils.isHasDeliveryRestaurants,
                requireView().findViewById<CustomTextView?>(
                    R.id.deliveryTv
                )
            )
            disableEnableButton(
                requireView().findViewById<ImageButton?>(R.id.collectionIb),
                familyUtils.isHasTakeawayRestaurants,
                requireView().findViewById<CustomTextView?>(
                    R.id.collectionTv
                )
            )

            // When only collection is open, the delivery button is made tappable again but keeps a
            // disabled-looking icon. A tap then explains why delivery is unavailable instead of
            // doing nothing. Its label keeps the disabled color set just above.
            if (isDeliveryCloseAndTakeawayOpenToday) {
                requireView().findViewById<ImageButton?>(R.id.deliveryIb).isClickable = true
                requireView().findViewById<ImageButton?>(R.id.deliveryIb).isEnabled = true
                requireView().findViewById<ImageButton?>(R.id.deliveryIb).setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_delivery_disabled
                    )
                )
            }

            requireView().findViewById<ImageButton?>(R.id.deliveryIb)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Picks the dialog by whether delivery is offered at all: offered but
                        // closed today gives the closed-today message, and not offered gives the
                        // not-available message. Both dialogs offer collection instead.
                        if (isDeliveryCloseAndTakeawayOpenToday) {
                            if (familyUtils.isDeliveryAvailable) {
                                createDeliveryClosedTodayDialog()
                            } else {
                                createDeliveryNotAvailableDialog()
                            }
                        } else {
                            deliveryClicked(familyUtils.possibleToDelivery)
                        }
                    }
                })

            requireView().findViewById<ImageButton?>(R.id.collectionIb)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        collectionClicked(familyUtils.possibleToCollection)
                    }
                })

            // trySendReorderApiCallAndLogic, called at the end of this method, sets this row back
            // to GONE, so the visibility set here does not last past this method.
            if (familyUtils.getAllRestaurants().isNotEmpty()) {
                requireView().findViewById<LinearLayout?>(R.id.seeMenuLl).visibility =
                    View.VISIBLE
            }
            // The row, the full text and the image all open the same menu flow with the complete
            // restaurant list.
            requireView().findViewById<LinearLayout?>(R.id.seeMenuLl)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        seeMenuBtnClicked(familyUtils.getAllRestaurants())
                    }
                })
            requireView().findViewById<CustomTextView?>(R.id.seeMenuFullTv)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        seeMenuBtnClicked(familyUtils.getAllRestaurants())
                    }
                })
            requireView().findViewById<ImageView?>(R.id.seeMenuIv)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        seeMenuBtnClicked(familyUtils.getAllRestaurants())
                    }
                })

            // The order matters because later calls overwrite earlier texts. The info views set
            // the time ranges, the pre-order check may replace them with an opening time, and the
            // vacation, closing-time and closed checks then write the shared globalFamilyStatusTv,
            // so the last one to write it wins.
            initDeliveryInfoViews()
            initCollectionInfoViews()

            checkPreOrder()
            checkVacation()
            checkLatestOrderingTime()
            checkCurrentlyClosed()
            sendMinDeliveryPriceApiCall()
            trySendReorderApiCallAndLogic()
        }
    }

    /**
     * If every restaurant shares one closing value, a single family-wide line is shown. Otherwise
     * each mode gets its own closing-in line, but only when its computed value is above zero. For
     * example, a takeaway value of 20 and a delivery value of 0 show a line only under collection.
     */
    private fun checkLatestOrderingTime() {
        if (familyUtils.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue) {
            requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).visibility =
                View.VISIBLE
            requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv)
                .setText(
                    getString(
                        R.string.closing_for_order,
                        familyUtils.lastOrderTimeMins().toString()
                    )
                )
        } else {
            // This can replace the pre-order text that checkCollectionPreOrder has just put into
            // the same status view.
            if (familyUtils.calculateMaxLatestTakeawayOrderTime() > 0) {
                requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv).visibility =
                    View.VISIBLE
                requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv)
                    .setText(
                        getString(
                            R.string.closing_in,
                            familyUtils.calculateMaxLatestTakeawayOrderTime()
                                .toString()
                        )
                    )
            }

            if (familyUtils.calculateMaxLatestDeliveryOrderTime() > 0) {
                requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv).visibility =
                    View.VISIBLE
                requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv)
                    .setText(
                        getString(
                            R.string.closing_in,
                            familyUtils.calculateMaxLatestDeliveryOrderTime()
                                .toString()
                        )
                    )
            }
        }
    }

    /**
     * Uses the family name from the response, because no restaurant name is available. The only
     * button is OK, and it closes the app.
     */
    private fun showNoAnyRestaurantAttached(familyBean: FamilyBean) {
        Util.showRestInfoDialog(
            null, getString(R.string.app_no_longer_available, familyBean.name), context,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    closeApp()
                }
            }, getString(R.string.dialog_btn_ok_cap), null, null
        )
    }

    /**
     * True only when no restaurant offers delivery and at least one offers takeaway. A delivery
     * restaurant, or no takeaway restaurant, gives false. It needs familyUtils to be initialized.
     */
    private val isDeliveryCloseAndTakeawayOpenToday: Boolean
        get() = if (familyUtils.isHasDeliveryRestaurants || !familyUtils.isHasTakeawayRestaurants) {
            false
        } else {
            true
        }

    /**
     * The two checks are independent and each writes only its own status and time views.
     */
    private fun checkPreOrder() {
        checkCollectionPreOrder()
        checkDeliveryPreOrder()
    }

    /**
     * All three conditions must hold: a restaurant open for collection now, the pre-order flag,
     * and a non-empty minimal time. In that case the collection range from initCollectionInfoViews
     * is replaced by an opens-at time; otherwise the status line is hidden.
     */
    private fun checkCollectionPreOrder() {
        if (familyUtils.possibleToCollectionNow.size > 0
            && familyUtils.isCollectionPreOrder && familyUtils.minimalCollectionTime.isNotEmpty()
        ) {
            requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv).visibility =
                View.VISIBLE
            requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv)
                .setText(getText(R.string.pre_order))
            requireView().findViewById<CustomTextView?>(R.id.collectionTimeTv).setText(
                getString(
                    R.string.opens_at,
                    familyUtils.minimalCollectionTime
                )
            )
        } else {
            requireView().findViewById<CustomTextView?>(R.id.collectionStatusTv).visibility =
                View.GONE
        }
    }

    /**
     * Mirrors the collection check for delivery, reading the delivery list, flag and minimal time
     * and writing the delivery views.
     */
    private fun checkDeliveryPreOrder() {
        if (familyUtils.possibleToDeliveryNow.size > 0
            && familyUtils.isDeliveryPreOrder && familyUtils.minimalDeliveryTime.isNotEmpty()
        ) {
            requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv).visibility =
                View.VISIBLE
            requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv)
                .setText(getText(R.string.pre_order))
            requireView().findViewById<CustomTextView?>(R.id.deliveryTimeTv).setText(
                getString(
                    R.string.opens_at,
                    familyUtils.minimalDeliveryTime
                )
            )
        } else {
            requireView().findViewById<CustomTextView?>(R.id.deliveryStatusTv)
                .setVisibility(View.GONE)
        }
    }

    /**
     * When every restaurant is on vacation, both buttons are disabled first. The message then
     * depends on whether the family has one restaurant or several. This method is also called from
     * checkCurrentlyClosed, so it can run twice in one setup and writes the same texts both times.
     */
    private fun checkVacation() {
        if (familyUtils.isAllRestaurantOnVacation) {
            showHideOpenAgainMessage(true)

            if (familyUtils.getAllRestaurants().size == 1) {
                initOneRestaurantVacationLogic()
            } else {
                initAllRestaurantsVacationLogic()
            }
        } else if (familyUtils.isSomeOfRestaurantOnVacation) {
            initSomeRestaurantsOnVacationLogic()
        }
    }

    /**
     * Does nothing if the vacation list is empty, even when the some-on-vacation flag is set. The
     * whole more-info text becomes one link that opens the menu flow for all restaurants.
     */
    private fun initSomeRestaurantsOnVacationLogic() {
        if (familyUtils.restaurantOnVacationList.isNotEmpty()) {
            requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).visibility = View.VISIBLE
            val moreInfoText = requireContext().getString(R.string.more_info)
            val spannableMoreInfo = SpannableString(moreInfoText)

            val clickableSpanMoreInfo: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    seeMenuBtnClicked(familyUtils.getAllRestaurants())
                }
            }

            spannableMoreInfo.setSpan(
                clickableSpanMoreInfo, 0, moreInfoText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Without LinkMovementMethod the ClickableSpan receives no taps. The transparent
            // highlight stops the link from flashing a color when it is pressed.
            requireView().findViewById<CustomTextView?>(R.id.checkTimesTv)
                .setMovementMethod(LinkMovementMethod.getInstance())
            requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setHighlightColor(
                Color.TRANSPARENT
            )
            requireView().findViewById<CustomTextView?>(R.id.checkTimesTv)
                .setText(spannableMoreInfo)

            requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv)
                .setText(getString(R.string.some_are_on_vacation))
            requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).visibility =
                View.VISIBLE
        }
    }

    /**
     * Builds the header, a period and a space, and the more-info text, and makes only the last
     * part clickable. For example, the header "Closed for holidays" with "More info" gives span
     * indexes 21 to 30.
     */
    private fun initOneRestaurantVacationLogic() {
        val restaurantBean = familyUtils.getAllRestaurants()[0]
        val temporaryClosingList = restaurantBean.temporaryClosing
        val vacationObject = RestaurantUtils.getCurrentVacationObject(temporaryClosingList)
        val vacationHeaderText = RestaurantUtils.getVacationHeaderText(temporaryClosingList)

        val moreInfoText = getString(R.string.more_info)
        val mainText = "$vacationHeaderText. $moreInfoText"
        val spannableInfo = SpannableString(mainText)

        // indexOf returns the first match, so if the header contains the same words as the link
        // text, the span is placed on the header's copy instead.
        val startIndex = mainText.indexOf(moreInfoText)
        val endIndex = startIndex + moreInfoText.length
        val clickableSpanMoreInfo: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The dialog opens only when a current vacation entry exists; otherwise the tap
                // does nothing.
                vacationObject?.let { createMoreInfoDialog(it) }
            }
        }

        spannableInfo.setSpan(
            clickableSpanMoreInfo, startIndex, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setText(spannableInfo)
        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setMovementMethod(
            LinkMovementMethod.getInstance()
        )
        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setHighlightColor(
            Color.TRANSPARENT
        )
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).visibility = View.VISIBLE
        // Shows the date the vacation ends, read from closedToLong. When there is no current
        // vacation entry, null is passed to the format string instead.
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setText(
            getString(
                R.string.we_open_again_on, if (vacationObject != null) Util.parseDateToString(
                    vacationObject.closedToLong
                ) else null
            )
        )
    }

    /**
     * The title and body come from the vacation entry. The single OK button has no listener, so it
     * only dismisses the dialog.
     */
    private fun createMoreInfoDialog(vacationObject: RestaurantBean.TemporaryClosing) {
        Util.showRestInfoDialog(
            vacationObject.messageHeader, vacationObject.message, context, null,
            getString(R.string.dialog_btn_ok_cap), null, null
        )
    }

    /**
     * Used when several restaurants are all on vacation. The status line gives a general message,
     * and the more-info link opens the menu list so each restaurant's details can be checked.
     */
    private fun initAllRestaurantsVacationLogic() {
        requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setText(getString(R.string.we_are_on_vacation))
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).visibility = View.VISIBLE
        val moreInfoText = getString(R.string.more_info)
        val spannableInfo = SpannableString(moreInfoText)

        val clickableSpanMoreInfo: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                seeMenuBtnClicked(familyUtils.getAllRestaurants())
            }
        }

        spannableInfo.setSpan(
            clickableSpanMoreInfo, 0, moreInfoText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setMovementMethod(
            LinkMovementMethod.getInstance()
        )
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setHighlightColor(
            Color.TRANSPARENT
        )
        requireView().findViewById<CustomTextView?>(R.id.checkTimesTv).setText(spannableInfo)
    }

    /**
     * If no restaurant opens today, both buttons are disabled and the status line says when the
     * family opens again. A next-day index of -1 means no next opening is known, and the vacation
     * messages are used instead. If any restaurant opens today, the time rows are made visible.
     */
    private fun checkCurrentlyClosed() {
        if (!familyUtils.checkThatSomeRestaurantOpenToday()) {
            showHideOpenAgainMessage(true)

            if (familyUtils.nextOpenDayIndex != -1) {
                requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setText(
                    getString(
                        R.string.we_open_again_on,
                        familyUtils.nextOpenDayString
                    )
                )
                //if it will open tomorrow
                if (familyUtils.nextOpenDayIndex == familyUtils.indexTomorrowDay()) {
                    requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).setText(
                        getString(
                            R.string.visit_us_tomorrow,
                            familyUtils.minimalTimeString
                        )
                    )
                }
            } else {
                checkVacation()
            }
        } else {
            showHideOpenAgainMessage(false)
        }
    }

    /**
     * show=true disables both buttons, shows the status line and makes the price row INVISIBLE, so
     * it keeps its layout space. show=false makes both time rows visible, including rows the
     * info-view methods had set to GONE, and leaves the buttons as they are.
     */
    private fun showHideOpenAgainMessage(show: Boolean) {
        if (show) {
            disableEnableButton(
                requireView().findViewById<ImageButton?>(R.id.deliveryIb),
                false,
                requireView().findViewById<CustomTextView?>(
                    R.id.deliveryTv
                )
            )
            disableEnableButton(
                requireView().findViewById<ImageButton?>(R.id.collectionIb),
                false,
                requireView().findViewById<CustomTextView?>(
                    R.id.collectionTv
                )
            )
            requireView().findViewById<CustomTextView?>(R.id.globalFamilyStatusTv).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.deliveryPriceLl).visibility =
                View.INVISIBLE
        } else {
            requireView().findViewById<LinearLayout?>(R.id.deliveryTimeLl).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.collectionTimeLl).visibility =
                View.VISIBLE
        }
    }

    /**
     * Asks for the family's minimum delivery price. An error shows the exception's message, and a
     * result goes to setupMinDeliveryAmount even if the fragment is no longer attached.
     */
    private fun sendMinDeliveryPriceApiCall() {
        if (isAdded) {
            mainActivity!!.showProgressBar()
        }

        subscriptions!!.add(
            NetworkService.getInstance(context).requestDeliveryStartPrice(
                getString(
                    R.string.family_id
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<GetDeliveryStartPriceBean?> {
                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                            checkApiCallError(e.message)
                        }
                    }

                    override fun onNext(getDeliveryStartPriceBean: GetDeliveryStartPriceBean?) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                        }
                        setupMinDeliveryAmount(getDeliveryStartPriceBean)
                    }
                })
        )
    }

    /**
     * Resets the reorder flag and hides the reorder and see-menu rows. The reorder request is sent
     * only for a logged-in user who is not in a guest ordering flow, and its result goes to
     * SendReorderListener. For new users, nothing here makes either row visible again.
     */
    private fun trySendReorderApiCallAndLogic() {
        application.isReorderBtnClicked = false
        // Starts empty and is handed to the listener together with this fragment.
        val restaurants = ArrayList<RestaurantBean>()
        requireView().findViewById<LinearLayout?>(R.id.reorderLl).visibility = View.GONE
        requireView().findViewById<LinearLayout?>(R.id.seeMenuLl).visibility = View.GONE
        if (!Util.isNeedLogin(context) && !application.isGuestWantsMakeOrder) {
            if (isAdded) {
                mainActivity!!.showProgressBar()
            }
            subscriptions!!.add(
                NetworkService.getInstance(context).getReorder(getString(R.string.family_id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        SendReorderListener(
                            this,
                            restaurants
                        )
                    )
            )
        } else {
            sendNewUserAnalyticsEvents()
        }
    }

    /**
     * Internal, so code elsewhere in the module can call these. The two methods log the new-user
     * and returning-user variants of the home event to both analytics helpers.
     */
    internal fun sendNewUserAnalyticsEvents() {
        AnalyticsHelper.getInstance(context).logEvent("Home New Users", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Home New Users")
    }

    internal fun sendExistingUserAnalyticsEvents() {
        AnalyticsHelper.getInstance(context).logEvent("Home Returning Users", null)
        MixpanelHelper.getInstance(context)
            .logEventWithoutProps("Home Returning Users")
    }

    /**
     * Sets the reorder flag that seeMenuBtnClicked and trySendReorderApiCallAndLogic reset to
     * false, and stores the given list. Several restaurants open the list screen, and exactly one
     * opens that restaurant directly. Expects a non-empty list.
     */
    internal fun reorderBtnClicked(restaurantList: ArrayList<RestaurantBean>) {
        application.isReorderBtnClicked = true
        application.setRestaurantList(restaurantList)
        AnalyticsHelper.getInstance(context).logEvent("Reorder", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Reorder")
        if (restaurantList.size > 1) {
            mainActivity!!.selectFragment(0)
        } else {
            goToNextFragment(3, restaurantList[0])
        }
    }

    /**
     * The list is stored and the flag reset even when the list is empty; in that case the method
     * then returns without navigating.
     */
    private fun seeMenuBtnClicked(restaurantList: ArrayList<RestaurantBean>) {
        AnalyticsHelper.getInstance(context).logEvent("See menu", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("See menu")
        application.isReorderBtnClicked = false
        application.setRestaurantList(restaurantList)
        if (restaurantList.isEmpty()) {
            return
        }

        // Several restaurants open the list screen unless Util.isScreenGrab() is true; a screen
        // grab, or a single restaurant, opens the first restaurant directly.
        if (restaurantList.size > 1 && !Util.isScreenGrab()) {
            mainActivity!!.selectFragment(0)
        } else {
            goToNextFragment(1, restaurantList[0])
        }
    }

    /**
     * Handles three cases. With an open takeaway restaurant, a ready-time range is shown, for
     * example 15 to 25. If takeaway is offered but nothing is open now, a closed text is shown. If
     * takeaway is not offered, the time row and clock are hidden and a not-available text is
     * shown.
     */
    private fun initCollectionInfoViews() {
        requireView().findViewById<CustomTextView?>(R.id.collectionNotAvailableTv).visibility =
            View.GONE
        if (familyUtils.isHasTakeawayRestaurants) {
            val collectionReadyFrom = familyUtils.approxCollectionTime
            val collectionReadyTo = collectionReadyFrom + bufferTime
            requireView().findViewById<CustomTextView?>(R.id.collectionTimeTv).setText(
                getString(
                    R.string.delivery_from_to_time_form,
                    collectionReadyFrom.toString(), collectionReadyTo.toString()
                )
            )
        } else if (familyUtils.isTakeawayAvailable) {
            requireView().findViewById<CustomTextView?>(R.id.collectionTimeTv)
                .setText(getString(R.string.rest_info_closed))
        } else {
            requireView().findViewById<LinearLayout?>(R.id.collectionTimeLl).visibility =
                View.GONE
            requireView().findViewById<ImageView?>(R.id.clockCollectionIv).visibility = View.GONE
            requireView().findViewById<CustomTextView?>(R.id.collectionNotAvailableTv).visibility =
                View.VISIBLE
        }
    }

    /**
     * Follows the same three cases as collection. In both cases where delivery is not open, the
     * price row is also made INVISIBLE, so no minimum price is shown next to a closed or missing
     * delivery option.
     */
    private fun initDeliveryInfoViews() {
        requireView().findViewById<CustomTextView?>(R.id.deliveryNotAvailableTv).visibility =
            View.GONE
        if (familyUtils.isHasDeliveryRestaurants) {
            val deliveryReadyFrom = familyUtils.approxDeliveryTime
            val deliveryReadyTo = deliveryReadyFrom + bufferTime
            requireView().findViewById<CustomTextView?>(R.id.deliveryTimeTv).setText(
                getString(
                    R.string.delivery_from_to_time_form,
                    deliveryReadyFrom.toString(), deliveryReadyTo.toString()
                )
            )
        } else if (familyUtils.isDeliveryAvailable) {
            //delivery is offered but closed at the moment
            requireView().findViewById<LinearLayout?>(R.id.deliveryPriceLl).visibility =
                View.INVISIBLE
            requireView().findViewById<CustomTextView?>(R.id.deliveryTimeTv)
                .setText(getString(R.string.rest_info_closed))
        } else {
            requireView().findViewById<LinearLayout?>(R.id.deliveryPriceLl).visibility =
                View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.deliveryTimeLl).visibility = View.GONE
            requireView().findViewById<ImageView?>(R.id.clockDeliveryIv).visibility = View.GONE
            requireView().findViewById<CustomTextView?>(R.id.deliveryNotAvailableTv).visibility =
                View.VISIBLE
        }
    }

    /**
     * Shown only when some restaurant can collect now and this is not a screen grab; otherwise the
     * tap does nothing. The collection button continues with the restaurants open for collection
     * now, and cancel has no listener.
     */
    private fun createDeliveryNotAvailableDialog() {
        if (familyUtils.possibleToCollectionNow.size > 0 && !Util.isScreenGrab()) {
            Util.createDeliveryCollectionInfoMessage(
                getString(R.string.collect_your_food_instead),
                getString(R.string.we_do_not_deliver), context,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        collectionClicked(familyUtils.possibleToCollectionNow)
                    }
                }, getString(R.string.collection_caps),
                null, getString(R.string.credit_card_remove_cancel),
                AppCustomizationUtils.getTopCustomizationColor(getContext(), application.appCustomizationBean)
            )
        }
    }

    /**
     * Same conditions and buttons as the not-available dialog. Only the message differs, saying
     * that delivery is closed today.
     */
    private fun createDeliveryClosedTodayDialog() {
        if (familyUtils.possibleToCollectionNow.size > 0 && !Util.isScreenGrab()) {
            Util.createDeliveryCollectionInfoMessage(
                getString(R.string.collect_your_food_instead),
                getString(R.string.our_delivery_closed_today), context,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        collectionClicked(familyUtils.possibleToCollectionNow)
                    }
                }, getString(R.string.collection_caps),
                null, getString(R.string.credit_card_remove_cancel),
                AppCustomizationUtils.getTopCustomizationColor(getContext(), application.appCustomizationBean)
            )
        }
    }

    /**
     * The bean is dereferenced with !! only when delivery is available, so a null response then
     * throws. The price is formatted with the family currency and the isDanishFamily flag. When
     * delivery is unavailable, the price row is made INVISIBLE.
     */
    private fun setupMinDeliveryAmount(getDeliveryStartPriceBean: GetDeliveryStartPriceBean?) {
        if (familyUtils.isDeliveryAvailable) {
            val price = getDeliveryStartPriceBean!!.price
            val currency = familyUtils.familyCurrency
            val formattedPrice = Util.getFormattedPrice(price, currency, familyUtils.isDanishFamily)
            requireView().findViewById<CustomTextView?>(R.id.deliveryFromPriceTv).setText(
                getString(R.string.delivery_from_price_form, formattedPrice))
        } else {
            requireView().findViewById<LinearLayout?>(R.id.deliveryPriceLl).visibility =
                View.INVISIBLE
        }
    }

    /**
     * Does nothing for an empty list. A screen grab goes straight to the first restaurant. Unlike
     * collectionClicked, it does not change the want-delivery or want-takeaway flags.
     */
    private fun deliveryClicked(restaurantList: ArrayList<RestaurantBean>) {
        if (restaurantList.isNotEmpty()) {
            application.setRestaurantList(restaurantList)
            if (Util.isScreenGrab()) {
                goToNextFragment(1, restaurantList[0])
            } else {
                mainActivity!!.selectFragment(24)
            }
        }
    }

    /**
     * Marks takeaway as the chosen mode before navigating. One restaurant, or a screen grab, opens
     * the first restaurant directly; two or more open the list screen. For example, three
     * restaurants without a screen grab go to the list screen.
     */
    private fun collectionClicked(restaurantList: ArrayList<RestaurantBean>) {
        if (restaurantList.isNotEmpty()) {
            application.setWantDelivery(false)
            application.setWantTakeaway(true)
            if (restaurantList.size == 1 || Util.isScreenGrab()) {
                application.setRestaurantList(restaurantList)
                goToNextFragment(1, restaurantList[0])
            } else if (restaurantList.size > 1) {
                application.setRestaurantList(restaurantList)
                mainActivity!!.selectFragment(0)
            }
        }
    }

    /**
     * Both views are dereferenced with !!, so the layout must contain them. Disabled labels take
     * the fixed disabled color, and enabled labels return to the customization text color.
     */
    private fun disableEnableButton(
        button: ImageButton?, enable: Boolean,
        textView: CustomTextView?
    ) {
        button!!.isEnabled = enable
        button.isClickable = enable
        if (!enable) {
            textView!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.disable_color))
        } else {
            textView!!.setTextColor(
                AppCustomizationUtils.getTextColor(context, application.appCustomizationBean)
            )
        }
    }

    /**
     * Reads the delayed restaurant id from the launch intent and returns the first restaurant with
     * that id. Bundle.getInt returns 0 when the key is absent, so only a restaurant whose id is 0
     * would match then.
     */
    private fun getRegularPushRestaurant(restaurantList: ArrayList<RestaurantBean>): RestaurantBean? {
        var restaraurantBean: RestaurantBean? = null

        val intent = requireActivity().intent
        val bundle = intent.extras
        if (Util.isBundleExtrasValid(bundle)) {
            val delayedRestId = bundle!!.getInt("EXTRA_DELAYED_RESTAURANT_ID")
            for (restaurantBean in restaurantList) {
                if (delayedRestId == restaurantBean.id) {
                    restaraurantBean = restaurantBean
                    break
                }
            }
        }
        return restaraurantBean
    }

    /**
     * Stores the bean in the application before switching fragments. When the fragment is not
     * attached, neither step happens.
     */
    private fun goToNextFragment(tag: Int, restaurantBean: RestaurantBean) {
        if (isAdded) {
            application.setRestaurantBean(restaurantBean)
            mainActivity!!.selectFragment(tag)
        }
    }

    /**
     * Matches only when ORDERS_AT holds exactly one id. An absent list, an empty list or a list of
     * two or more ids gives null, so no campaign routing happens.
     */
    private fun getPushCampaignRestaurant(restaurantList: ArrayList<RestaurantBean>): RestaurantBean? {
        var restaurantBean: RestaurantBean? = null

        val intent = requireActivity().intent
        val bundle = intent.extras
        if (Util.isBundleExtrasValid(bundle)) {
            val list = bundle!!.getIntegerArrayList("ORDERS_AT")
            if (list != null && list.size == 1) {
                val pushCampaignRestaurantId = list[0]
                for (restaurantBeanResponse in restaurantList) {
                    if (pushCampaignRestaurantId == restaurantBeanResponse.id) {
                        restaurantBean = restaurantBeanResponse
                        break
                    }
                }
            }
        }
        return restaurantBean
    }

    /**
     * The request body holds a platform id, the family id and the app's version name;
     * LinkedHashMap keeps that insertion order. Unlike requestAllRestaurants, this error path
     * shows the message even when the fragment is detached.
     */
    private fun requestNeedUpdate() {
        if (isAdded) {
            mainActivity!!.showProgressBar()
        }
        val familyId = resources
            .getString(R.string.family_id)
        val needUpdateRequestBody = LinkedHashMap<String, String>()
        needUpdateRequestBody["platformId"] = "1"
        needUpdateRequestBody["familyId"] = familyId
        needUpdateRequestBody["version"] = BuildConfig.VERSION_NAME

        subscriptions!!.add(
            NetworkService.getInstance(context).checkUpdate(needUpdateRequestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NeedUpdateBean?> {
                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                        }
                        checkApiCallError(e.message)
                    }

                    override fun onNext(needUpdateBean: NeedUpdateBean?) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                        }
                        checkNeedUpdate(needUpdateBean)
                    }
                })
        )
    }

    /**
     * A null response does nothing further, so no restaurants are loaded. Otherwise both flags are
     * stored and the update-request flag is cleared, so a later sendApiCall skips the check. With
     * neither flag set, start-up goes on as in sendApiCall; with either set, a different fragment
     * is selected.
     */
    private fun checkNeedUpdate(response: NeedUpdateBean?) {
        if (response != null) {
            val needUpdate = response.needUpdate
            val needForceUpdate = response.needForceUpdate
            application.setNeedUpdate(needUpdate)
            application.setNeedForceUpdate(needForceUpdate)
            application.setNeedMakeUpdateRequest(false)
            if (!needUpdate && !needForceUpdate) {
                if (ProfileUtils.isFirstTimeAppOpen(context)) {
                    sendDeviceToken()
                } else {
                    requestAllRestaurants()
                }
            } else {
                mainActivity!!.selectFragment(17)
            }
        }
    }

    /**
     * Used only in demo mode. It logs in with a fixed account whose password is passed through
     * Util.getMD5. The family id resource must hold an integer, because toInt throws
     * NumberFormatException otherwise.
     */
    private fun doScriptLogin() {
        if (isAdded) {
            mainActivity!!.showProgressBar()
        }
        val password = Util.getMD5("SCRIPT_PASSWORD_PLACEHOLDER")
        val demoFamilyId = getString(R.string.family_id).toInt()
        val loginUserBean = LoginUserBean(
            "script.user@mail.example", password,
            "SCRIPT_PASSWORD_PLACEHOLDER", "ruby_script", demoFamilyId
        )

        subscriptions!!.add(
            NetworkService.getInstance(context).loginUser(loginUserBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserInfoBean?> {
                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                        }
                        checkApiCallError(e.message)
                    }

                    override fun onNext(userInfoBean: UserInfoBean?) {
                        if (isAdded) {
                            mainActivity!!.hideProgressBar()
                        }
                        onScriptLoginResponseReceived(userInfoBean)
                    }
                })
        )
    }

    /**
     * Proceeds only when the response has a non-empty token. It then saves the user through
     * ProfileUtils and sends the bundle-id update. No restaurant request is made from this method.
     */
    private fun onScriptLoginResponseReceived(userInfoBean: UserInfoBean?) {
        if (userInfoBean != null && userInfoBean.token.isNotEmpty()) {
            ProfileUtils.saveUserByUserLogin2Response(
                activity,
                userInfoBean, false, false
            )
            updateBundleId()
        }
    }

    /**
     * Sends the platform id, the family id and a fixed bundle id. The call uses a callback-style
     * enqueue rather than an Rx subscription, so it is not tracked in the composite subscription.
     */
    private fun updateBundleId() {
        val updateBundleIdRequestBody = LinkedHashMap<String, String>()

        val demoFamilyId = resources
            .getString(R.string.family_id)

        updateBundleIdRequestBody["platformId"] = "1"
        updateBundleIdRequestBody["familyId"] = demoFamilyId
        updateBundleIdRequestBody["bundleId"] = "com.example.app"

        NetworkService.getInstance(context).updateBundleId(updateBundleIdRequestBody)
            .enqueue(UpdateBundleIdCallback(this))
    }

    /**
     * Closes the keyboard whenever the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        closeKeyboard()
    }

    /**
     * Only records a log line after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        sendCrashliticLog("DeliveryCollectionFirst onDestroyView called")
    }

    /**
     * Holds fixed tag and id values, plus a factory that returns a new fragment with no arguments
     * bundle.
     */
    companion object {
        const val TAG: String = "DeliveryCollectionFirst"
        const val LOYALTY_TAG: String = "Loyalty Fragment"
        const val LOYALTY_ID: Int = 911

        fun newInstance(): DeliveryCollectionFirstFragment {
            return DeliveryCollectionFirstFragment()
        }
    }
}
