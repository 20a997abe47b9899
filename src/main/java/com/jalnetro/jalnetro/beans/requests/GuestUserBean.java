/*
 * Carries the details a guest types in, plus the family id, as the body of the guest creation
 * request. The constructor sets every field once, and the class has no getters, so the values
 * leave it only through the request body.
 */
package com.jalnetro.jalnetro.beans.requests;

/**
 * Body of the guest creation request.
 */
public class GuestUserBean {
    private String email;
    private String name;
    private String surname;
    private String telephone;
    private String postcode;
    private String address;
    private String floor;
    private boolean wantsNews;
    /**
     * familyId is a String here, while LoginUserBean takes the family id as an int.
     */
    private String familyId;

    public GuestUserBean(String email, String name, String surname, String telephone, String postcode,
                         String address, String floor, boolean wantsNews, String familyId) {
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.telephone = telephone;
        this.postcode = postcode;
        this.address = address;
        this.floor = floor;
        this.wantsNews = wantsNews;
        this.familyId = familyId;
    }
}
