package com.jalnetro.jalnetro.listeners;

/**
 * Told by the payment-method selection when it is cancelled and when its methods have loaded.
 */
public interface PaymentMethodsListener {

    /**
     * Called when the selection is dismissed.
     */
    void onCancelClicked();

    /**
     * Called after the payment methods have loaded.
     */
    void onDataLoaded();
}
