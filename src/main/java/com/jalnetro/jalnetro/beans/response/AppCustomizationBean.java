package com.jalnetro.jalnetro.beans.response;

/**
 * The family's look. Colours are strings "#RRGGBB" or "#AARRGGBB" (null when not set), images are
 * URLs. backgroundOpacity is the background image's opacity from 0.0 (transparent) to 1.0
 * (opaque), null when not set.
 */
public class AppCustomizationBean {
    private String topColor;
    private String textColor;
    private String orderFromColor;
    /**
     * Each gradient colour is its own field and may be null on its own.
     */
    private String backgroundGradientFirst;
    private String backgroundGradientSecond;
    /**
     * Double, not double, so a missing value stays null and is kept apart from 0.0, which would
     * mean a fully transparent image.
     */
    private Double backgroundOpacity;
    private String backgroundImage;
    private String homeScreenLogo;
    private String mobilePaymentPageUrl;

    public String getTopColor() {
        return topColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getOrderFromColor() {
        return orderFromColor;
    }

    public String getBackgroundGradientFirst() {
        return backgroundGradientFirst;
    }

    public String getBackgroundGradientSecond() {
        return backgroundGradientSecond;
    }

    public Double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getHomeScreenLogo() {
        return homeScreenLogo;
    }

    public String getMobilePaymentPageUrl() {
        return mobilePaymentPageUrl;
    }
}
