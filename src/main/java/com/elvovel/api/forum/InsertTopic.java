/*
 * Builds the "forum"/"insertTopic" request. The constructor requires non-null user and site ids
 * and stores foroId, title and body unchecked. getParams adds all five to the superclass map under
 * "user_id", "site_id", "foro_id", "title" and "body".
 */
package com.elvovel.api.forum;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class InsertTopic extends TokenMethod {

    private String userId;
    private String siteId;
    private String foroId;
    private String title;
    private String body;

    /**
     * title and body are both String and sit next to each other, so swapping them at a call site
     * compiles but sends each one under the other's key.
     */
    public InsertTopic(Method.OnMethodResponseListener onMethodResponseListener, String token,
                       String userId, String pageFanscupId, String siteId, String foroId,
                       String title, String body) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        if (userId == null)
            throw new IllegalArgumentException();
        this.userId = userId;
        if (siteId == null)
            throw new IllegalArgumentException();
        this.siteId = siteId;
        this.foroId = foroId;
        this.title = title;
        this.body = body;
    }

    @Override
    public String getMethod() {
        return "forum";
    }

    @Override
    public String getSubMethod() {
        return "insertTopic";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        params.put("site_id", this.siteId);
        params.put("foro_id", this.foroId);
        params.put("title", this.title);
        params.put("body", this.body);
        return params;
    }
}
