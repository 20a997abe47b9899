package com.jalnetro.jalnetro.fragment

import com.jalnetro.jalnetro.other.IWLogs
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs the outcome of the demo build's bundle-id update and carries the home screen on with its
 * restaurant list, whose request shows and hides the progress indicator.
 */
class UpdateBundleIdCallback(private val fragment: DeliveryCollectionFirstFragment) :
    Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        IWLogs.d(TAG, "Bundle id update answered " + response.code())
        // The body is only closed, which releases the connection; its contents are not used.
        response.body()?.close()
        // The restaurant list is requested whether the update succeeded or not.
        carryOn()
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        IWLogs.d(TAG, "Bundle id update failed: " + t.message)
        carryOn()
    }

    private fun carryOn() {
        // A detached fragment requests nothing, on success or failure.
        if (fragment.isAdded) {
            fragment.requestAllRestaurants()
        }
    }

    companion object {
        private const val TAG = "UpdateBundleIdCallback"
    }
}
