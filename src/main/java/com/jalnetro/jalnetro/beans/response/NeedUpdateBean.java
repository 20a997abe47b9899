package com.jalnetro.jalnetro.beans.response;

/**
 * Answer of the app version check. The getters are named get* so Kotlin reads them as
 * needUpdate / needForceUpdate.
 */
public class NeedUpdateBean {
    private boolean needUpdate;
    private boolean needForceUpdate;

    /**
     * Renaming this to isNeedUpdate would change the property name Kotlin callers see.
     */
    public boolean getNeedUpdate() {
        return needUpdate;
    }

    public boolean getNeedForceUpdate() {
        return needForceUpdate;
    }
}
