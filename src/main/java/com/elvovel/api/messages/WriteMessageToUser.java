/*
 * Builds the "messages"/"writeMessageToUser" request. The constructor passes true and
 * pageFanscupId to TokenMethod and stores the group id and message text. getParams adds these as
 * "group_id" and "content".
 */
package com.elvovel.api.messages;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class WriteMessageToUser extends TokenMethod {

    private String groupId;
    private String content;

    public WriteMessageToUser(Method.OnMethodResponseListener onMethodResponseListener,
                              String token, String pageFanscupId, String groupId, String content) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        // Neither value is checked, so a null group id or content is put into the params map as a
        // null value.
        this.groupId = groupId;
        this.content = content;
    }

    @Override
    public String getMethod() {
        return "messages";
    }

    @Override
    public String getSubMethod() {
        return "writeMessageToUser";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("group_id", this.groupId);
        params.put("content", this.content);
        return params;
    }
}
