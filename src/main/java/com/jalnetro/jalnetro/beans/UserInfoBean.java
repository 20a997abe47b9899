/*
 * Holds a user or guest as the server returns it. It has no constructor arguments and no setters,
 * so its fields are filled only by whatever reads it from the server's answer.
 */
package com.jalnetro.jalnetro.beans;

/**
 * A user (or guest) as the server returns it; token is "" when the server gives none.
 */
public class UserInfoBean {
    /**
     * Any field the answer leaves out keeps its start value here, so the String fields other than
     * token read as null and wantsNews as false.
     */
    private String token = "";
    private String email;
    private String name;
    private String surname;
    private String telephone;
    private String postcode;
    private String address;
    private String floor;
    private boolean wantsNews;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddress() {
        return address;
    }

    public String getFloor() {
        return floor;
    }

    public boolean isWantsNews() {
        return wantsNews;
    }
}
