/*
 * Builds the "messages"/"setConversationRead" request. The constructor stores a user id and a
 * group id, neither checked for null, and getParams adds them as "user_id" and "group_id".
 */
package com.elvovel.api.messages;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class SetConversationRead extends TokenMethod {

    private String userId;
    private String groupId;

    public SetConversationRead(Method.OnMethodResponseListener onMethodResponseListener, String token,
                               String userId, String groupId) {
        // This uses the three-argument superclass constructor with false and no pageFanscupId, as
        // SetProfileView and WhoSawProfile do.
        super(onMethodResponseListener, token, false);
        this.userId = userId;
        this.groupId = groupId;
    }

    @Override
    public String getMethod() {
        return "messages";
    }

    @Override
    public String getSubMethod() {
        return "setConversationRead";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        params.put("group_id", this.groupId);
        return params;
    }
}
