/*
 * Builds the "auth"/"whoSawProfile" request, which adds no parameters of its own. The constructor
 * passes only the token and false, and getParams returns the superclass map unchanged.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class WhoSawProfile extends TokenMethod {

    public WhoSawProfile(Method.OnMethodResponseListener onMethodResponseListener, String token) {
        super(onMethodResponseListener, token, false);

    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "whoSawProfile";
    }

    @Override
    protected Map<String, String> getParams() {
        return super.getParams();
    }

}
