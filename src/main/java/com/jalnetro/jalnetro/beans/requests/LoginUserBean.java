/*
 * Holds the login credentials, the source and the family id as the login request body; the
 * constructor sets them once.
 */
package com.jalnetro.jalnetro.beans.requests;

/**
 * Body of the login request.
 */
public class LoginUserBean {
    private String email;
    /**
     * A hashed and a plain password field sit side by side; this class stores both as given and
     * derives neither.
     */
    private String md5Password;
    private String password;
    private String source;
    private int familyId;

    public LoginUserBean(String email, String md5Password, String password, String source, int familyId) {
        this.email = email;
        this.md5Password = md5Password;
        this.password = password;
        this.source = source;
        this.familyId = familyId;
    }
}
