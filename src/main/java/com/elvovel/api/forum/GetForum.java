/*
 * Builds the "forum"/"getForum" request. The constructor rejects a null user id or site id with
 * IllegalArgumentException and stores both, and getParams adds them as "user_id" and "site_id" to
 * the superclass map.
 */
package com.elvovel.api.forum;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public final class GetForum extends TokenMethod {
    private String userId;
    private String siteId;

    public GetForum(Method.OnMethodResponseListener onMethodResponseListener, String token,
                    String userId, String pageFanscupId, String siteId) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        // These checks can only run after super(...), so the superclass constructor has already
        // been called with the token and pageFanscupId when a null id throws.
        if (userId == null)
            throw new IllegalArgumentException();
        this.userId = userId;
        if (siteId == null)
            throw new IllegalArgumentException();
        this.siteId = siteId;

    }

    @Override
    public String getMethod() {
        return "forum";
    }

    @Override
    public String getSubMethod() {
        return "getForum";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        params.put("site_id", this.siteId);
        return params;
    }
}
