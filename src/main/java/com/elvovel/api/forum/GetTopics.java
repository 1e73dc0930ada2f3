/*
 * Builds the "forum"/"getTopics" request and takes the same arguments, in the same order, as
 * GetPosts. The constructor checks only the user and site ids for null. getParams sends all four
 * values under "user_id", "site_id", "id" and "pag".
 */
package com.elvovel.api.forum;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetTopics extends TokenMethod {
    private String userId;
    private String siteId;
    private String id;
    private String pag;

    public GetTopics(Method.OnMethodResponseListener onMethodResponseListener, String token,
                     String userId, String pageFanscupId, String siteId, String id, String pag) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        if (userId == null)
            throw new IllegalArgumentException();
        this.userId = userId;
        if (siteId == null)
            throw new IllegalArgumentException();
        this.siteId = siteId;
        // id and pag are optional here: a null for either is stored and later put into the map
        // without any check.
        this.id = id;
        this.pag = pag;
    }

    @Override
    public String getMethod() {
        return "forum";
    }

    @Override
    public String getSubMethod() {
        return "getTopics";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        params.put("site_id", this.siteId);
        params.put("id", this.id);
        params.put("pag", this.pag);
        return params;
    }
}
