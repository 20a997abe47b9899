package com.jalnetro.jalnetro.beans.response;

/**
 * One address search result. geocodeBean is not sent by the search; the app sets it after
 * fetching the place's geocode.
 */
public class UserAddressesBean {
    private String description;
    private String placeId;
    /**
     * Null until setGeocodeBean is called, so callers check it before reading the location.
     */
    private GeocodeBean geocodeBean;

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public GeocodeBean getGeocodeBean() {
        return geocodeBean;
    }

    public void setGeocodeBean(GeocodeBean geocodeBean) {
        this.geocodeBean = geocodeBean;
    }
}
