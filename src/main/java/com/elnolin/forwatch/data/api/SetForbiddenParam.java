/*
 * Request carrying disable and lock-disable settings for a watch, together with a
 * Forbidden.ForbiddenTime object, on top of the WatchBaseParam identity fields.
 */
package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.Forbidden;

public class SetForbiddenParam extends WatchBaseParam {

    private String lock_disable;

    private String disable;

    /**
     * Kept by reference, not copied.
     */
    private Forbidden.ForbiddenTime forbidden;

    /**
     * The argument order is disable, then lockDisable, which is the reverse of the field
     * declarations. Both strings are stored as given, with no conversion or checks.
     */
    public SetForbiddenParam(String mobile, String appUserid, String token,
            String watchUserid, String disable, String lockDisable, Forbidden.ForbiddenTime forbidden) {
        super(mobile, appUserid, token, watchUserid);
        setDisable(disable);
        setLockDisable(lockDisable);
        setForbidden(forbidden);
    }

    public String getLockDisable() {
        return lock_disable;
    }

    public void setLockDisable(String lockDisable) {
        this.lock_disable = lockDisable;
    }

    public String getDisable() {
        return disable;
    }

    public void setDisable(String disable) {
        this.disable = disable;
    }

    public Forbidden.ForbiddenTime getForbidden() {
        return forbidden;
    }

    public void setForbidden(Forbidden.ForbiddenTime forbidden) {
        this.forbidden = forbidden;
    }

}
