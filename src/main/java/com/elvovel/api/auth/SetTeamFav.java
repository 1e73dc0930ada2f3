/*
 * Builds the "auth"/"setTeamFav" request. It calls the four-argument TokenMethod constructor with
 * true and pageFanscupId, and getParams adds the stored user id under "user_id" to the superclass
 * map.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class SetTeamFav extends TokenMethod {

    private String userId;

    public SetTeamFav(Method.OnMethodResponseListener onMethodResponseListener, String token,
            String userId, String pageFanscupId) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        this.userId = userId;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "setTeamFav";
    }

    @Override
    protected Map<String, String> getParams() {
        // Because the put comes after super.getParams(), any "user_id" entry the superclass
        // supplied is replaced by this value.
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        return params;
    }
}
