package com.jalnetro.jalnetro.fragment

import com.google.android.gms.tasks.OnSuccessListener
import com.jalnetro.jalnetro.R
import com.jalnetro.jalnetro.network.NetworkService
import com.jalnetro.jalnetro.other.IWLogs
import com.jalnetro.jalnetro.other.ProfileUtils

/**
 * Sends the FCM token of the first launch to the server, marks the first launch as done and
 * carries the home screen on with its restaurant list.
 */
class SendDeviceTokenListener(private val fragment: DeliveryCollectionFirstFragment) :
    OnSuccessListener<String> {

    override fun onSuccess(token: String) {
        // The token arrives asynchronously, and a screen that is gone has no context or resources
        // to build the request.
        if (!fragment.isAdded) {
            return
        }
        val body = LinkedHashMap<String, String>()
        // The body keeps its keys in insertion order.
        body["platformId"] = "1"
        body["familyId"] = fragment.getString(R.string.family_id)
        body["deviceToken"] = token
        NetworkService.getInstance(fragment.context).sendDeviceToken(body)
            .subscribe({ it.close() }, { IWLogs.d(TAG, "Device token not sent: " + it.message) })
        // Cleared as soon as the send starts, not after it succeeds; a failed send is only logged.
        ProfileUtils.setFirstTimeAppOpen(fragment.context, false)
        fragment.requestAllRestaurants()
    }

    companion object {
        private const val TAG = "SendDeviceTokenListener"
    }
}
