package com.jalnetro.jalnetro.beans.response;

/**
 * Answer of the profile update.
 */
public class UpdateUserInfoResponse {
    private boolean resultIsOK;

    /**
     * Kotlin sees this getter as the property isResultIsOK.
     */
    public boolean isResultIsOK() {
        return resultIsOK;
    }
}
