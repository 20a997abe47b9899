package com.jalnetro.jalnetro.models;

/**
 * The promo-code check: result true with promoCode, or false with the server's error text.
 */
public class PromoCodeResponse {
    private boolean result;
    /**
     * Read only when result is true; with false, use the error text instead.
     */
    private PromoCode promoCode;
    private String error;

    public boolean isResult() {
        return result;
    }

    public PromoCode getPromoCode() {
        return promoCode;
    }

    public String getError() {
        return error;
    }
}
