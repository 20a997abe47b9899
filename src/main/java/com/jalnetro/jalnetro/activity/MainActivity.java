package com.jalnetro.jalnetro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.DeliveryCollectionFirstFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;

/**
 * Hosts the screens in one container, starting with the home screen. Screens move on by index
 * through selectFragment.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    /**
     * -1 means no index has been selected yet. The home screen is shown at start without changing
     * it.
     */
    private int mCurrentFragmentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        mProgressBar = findViewById(R.id.main_progress_bar);
        // Set before setTitle so the title goes to this toolbar.
        setSupportActionBar(mToolbar);
        setTitle(R.string.app_name);
        // After recreation the fragment manager restores the shown screen itself. Adding the home
        // screen again would replace it.
        if (savedInstanceState == null) {
            showFragment(DeliveryCollectionFirstFragment.Companion.newInstance());
        }
    }

    /**
     * Shows the screen with this index: 5 the order overview and checkout, 12 the contact
     * information. The other indexes name screens this app does not have; for them the index is
     * recorded and the current screen stays.
     */
    public void selectFragment(int index) {
        // Recorded even for indexes that show nothing.
        mCurrentFragmentIndex = index;
        if (index == 5) {
            showFragment(NewOrderFragment.newInstance());
        } else if (index == 12) {
            showFragment(ContactInformationFragment.newInstance());
        } else {
            IWLogs.d(TAG, "Screen " + index + " is not part of this app; the current screen stays");
        }
    }

    private void showFragment(Fragment fragment) {
        // replace drops the previous screen, and nothing goes on the back stack, so Back never
        // returns to it. commit runs later and throws if called after the state is saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    public void setCurrentFragmentIndex(int index) {
        mCurrentFragmentIndex = index;
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    /** Puts the order kept in the application back to its start values. */
    public void clearAllDataFromApplication() {
        IWaiterApplication.getInstance().clearOrderData();
    }

    /** The shown screen handles Back itself when it can. */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof OnBackButtonPressedListener) {
            ((OnBackButtonPressedListener) fragment).onBackButtonPressed();
        } else {
            // With no listening screen, Back takes the default path, which finishes this activity
            // because the back stack is empty.
            super.onBackPressed();
        }
    }
}
