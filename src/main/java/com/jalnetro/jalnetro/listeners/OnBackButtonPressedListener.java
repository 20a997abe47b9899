package com.jalnetro.jalnetro.listeners;

/**
 * A screen that handles Back itself; MainActivity hands Back to the shown screen that implements it.
 */
public interface OnBackButtonPressedListener {

    /**
     * Called when Back is pressed while this screen is shown.
     */
    void onBackButtonPressed();
}
