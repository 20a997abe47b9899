/*
 * Profile fields the logged-in user can change, sent as the body of the update request. Unlike
 * GuestUserBean it carries no email, surname or family id.
 */
package com.jalnetro.jalnetro.beans.requests;

import com.jalnetro.jalnetro.beans.OptInOptionBean;

/**
 * Body of the profile update request of the logged-in user.
 */
public class UserBean {
    private String name;
    private String postcode;
    private String address;
    private String floor;
    private String telephone;
    /**
     * The news choice is a nested object here, not a flat wantsNews boolean as in GuestUserBean,
     * so it goes into the body as a sub-object.
     */
    private OptInOptionBean optIn;

    public UserBean(String name, String postcode, String address, String floor, String telephone,
                    OptInOptionBean optIn) {
        this.name = name;
        this.postcode = postcode;
        this.address = address;
        this.floor = floor;
        this.telephone = telephone;
        this.optIn = optIn;
    }
}
