package com.jalnetro.jalnetro.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.UtilExtensions;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens: access to the application state and MainActivity, and the shared
 * helpers the screens call.
 */
public class BaseFragment extends Fragment {

    private static final String CRASH_LOG_TAG = "CrashLog";

    /** Set by each screen when its view is created; its requests are dropped with the view. */
    protected CompositeSubscription subscriptions;

    public IWaiterApplication getApplication() {
        return IWaiterApplication.getInstance();
    }

    public MainActivity getMainActivity() {
        // Null when not attached; throws ClassCastException under any other activity.
        return (MainActivity) getActivity();
    }

    /** Logs, under the screen's tag, that no restaurant has been chosen for the order. */
    public void checkRestaurantBean(String tag) {
        // Only logs; the caller goes on without a restaurant.
        if (getApplication().getRestaurantBean() == null) {
            IWLogs.d(tag, "No restaurant bean");
        }
    }

    /** Stand-in for crash reporting: writes the message to the log through IWLogs, nothing else. */
    public void sendCrashliticLog(String message) {
        IWLogs.d(CRASH_LOG_TAG, message);
    }

    /** Hides the soft keyboard of the view that has the focus in the activity. */
    public void closeKeyboard() {
        // Throws IllegalStateException when the fragment is not attached.
        Activity activity = requireActivity();
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With flag 0 the keyboard is hidden whether or not the user opened it explicitly.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows an error dialog with the message, or the connection error text when there is none. */
    public void checkApiCallError(String message) {
        // Errors can arrive after the screen is gone. requireContext would throw then, so the
        // dialog is skipped.
        if (isAdded()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.dilog_error_title)
                    .setMessage(message != null ? message : getString(R.string.dilog_connection_error_msg))
                    .setPositiveButton(R.string.dialog_btn_ok_cap, null)
                    .show();
        }
    }

    /** The time of day in milliseconds since local midnight (hour and minute). */
    public int getCurrentTimeMils() {
        return UtilExtensions.currentTimeInMills();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null for a screen that never sets it.
        if (subscriptions != null) {
            // clear unsubscribes every request but, unlike unsubscribe, leaves the set usable.
            subscriptions.clear();
        }
    }
}
