/*
 * Builds the "messages"/"getUserConversations" request, which has no parameters of its own. The
 * constructor passes true and pageFanscupId to TokenMethod, and getParams returns the superclass
 * map as it is.
 */
package com.elvovel.api.messages;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetUserConversations extends TokenMethod {
    public GetUserConversations(Method.OnMethodResponseListener onMethodResponseListener, String token,
                                String pageFanscupId) {
        super(onMethodResponseListener, token, true, pageFanscupId);
    }

    @Override
    public String getMethod() {
        return "messages";
    }

    @Override
    public String getSubMethod() {
        return "getUserConversations";
    }

    @Override
    protected Map<String, String> getParams() {
        return super.getParams();
    }
}
