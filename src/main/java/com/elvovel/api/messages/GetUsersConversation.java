/*
 * Builds the "messages"/"getUsersConversation" request. The constructor passes true and
 * pageFanscupId to TokenMethod and stores the receiver's user id, which getParams adds to the
 * superclass map.
 */
package com.elvovel.api.messages;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetUsersConversation extends TokenMethod {

    private String userIdReceiver;

    public GetUsersConversation(Method.OnMethodResponseListener onMethodResponseListener, String token,
                                String pageFanscupId, String userIdReceiver) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        this.userIdReceiver = userIdReceiver;
    }

    @Override
    public String getMethod() {
        return "messages";
    }

    @Override
    public String getSubMethod() {
        return "getUsersConversation";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // The request key is "user_id_reciver", written as it stands here; renaming the field or
        // the constructor parameter does not change what is sent.
        params.put("user_id_reciver", this.userIdReceiver);
        return params;
    }
}
