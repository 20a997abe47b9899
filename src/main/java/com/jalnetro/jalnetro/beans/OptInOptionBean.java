package com.jalnetro.jalnetro.beans;

/**
 * The user's answer to receiving news, sent inside {@link com.jalnetro.jalnetro.beans.requests.UserBean}.
 */
public class OptInOptionBean {
    /**
     * Set once in the constructor; the class has no setter or getter.
     */
    private boolean wantsNews;

    public OptInOptionBean(boolean wantsNews) {
        this.wantsNews = wantsNews;
    }
}
