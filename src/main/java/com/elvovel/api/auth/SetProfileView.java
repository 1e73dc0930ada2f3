/*
 * Builds the "auth"/"setProfileView" request on top of TokenMethod. The constructor stores the
 * target user id, and getParams adds it under "user_id_target" to the map the superclass returns.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class SetProfileView extends TokenMethod {

    /**
     * The constructor does not check this for null, so it reaches the params map exactly as the
     * caller passed it.
     */
    private String userIdTarget;

    public SetProfileView(Method.OnMethodResponseListener onMethodResponseListener, String token,
                          String userIdTarget) {
        super(onMethodResponseListener, token, false);
        this.userIdTarget = userIdTarget;

    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "setProfileView";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id_target", this.userIdTarget);
        return params;
    }
}
