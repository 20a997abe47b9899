package com.jalnetro.jalnetro.fragment

import android.view.View
import com.jalnetro.jalnetro.R
import com.jalnetro.jalnetro.beans.RestaurantBean
import rx.Observer

/**
 * Fills [restaurants] with the restaurants of the user's previous orders. With some, the reorder
 * row is shown and opens them; the user is logged as returning, else as new.
 */
class SendReorderListener(
    private val fragment: DeliveryCollectionFirstFragment,
    private val restaurants: ArrayList<RestaurantBean>
) : Observer<ArrayList<RestaurantBean>> {

    override fun onCompleted() {}

    /**
     * The progress bar is only touched while the fragment is attached.
     */
    override fun onError(e: Throwable) {
        if (fragment.isAdded) {
            fragment.mainActivity!!.hideProgressBar()
        }
    }

    override fun onNext(previousOrderRestaurants: ArrayList<RestaurantBean>) {
        // The list is filled before the attached check, so the caller's list holds the restaurants
        // even when the screen has gone.
        restaurants.addAll(previousOrderRestaurants)
        // A detached fragment gets no view or progress updates.
        if (!fragment.isAdded) {
            return
        }
        fragment.mainActivity!!.hideProgressBar()
        if (restaurants.isEmpty()) {
            fragment.sendNewUserAnalyticsEvents()
            return
        }
        // The click reads the shared list when tapped, so it also sees restaurants added later.
        val reorderRow = fragment.requireView().findViewById<View>(R.id.reorderLl)!!
        reorderRow.visibility = View.VISIBLE
        reorderRow.setOnClickListener { fragment.reorderBtnClicked(restaurants) }
        fragment.sendExistingUserAnalyticsEvents()
    }
}
