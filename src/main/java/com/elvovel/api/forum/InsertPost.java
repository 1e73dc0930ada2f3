/*
 * Builds the "forum"/"insertPost" request. The constructor rejects a null user id or site id and
 * stores temaId, body and foroId without checks. getParams then adds all five to the superclass
 * map under "user_id", "site_id", "tema_id", "body" and "foro_id".
 */
package com.elvovel.api.forum;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class InsertPost extends TokenMethod {
    private String userId;
    private String siteId;
    private String temaId;
    private String foroId;
    private String body;

    /**
     * The last three parameters come in the order temaId, body, foroId, not the field order. All
     * are String, so a caller that swaps body and foroId still compiles and sends each value under
     * the wrong key.
     */
    public InsertPost(Method.OnMethodResponseListener onMethodResponseListener, String token,
                      String userId, String pageFanscupId, String siteId, String temaId, String body
                        , String foroId) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        if (userId == null)
            throw new IllegalArgumentException();
        this.userId = userId;
        if (siteId == null)
            throw new IllegalArgumentException();
        this.siteId = siteId;
        this.temaId = temaId;
        this.foroId = foroId;
        this.body = body;
    }

    @Override
    public String getMethod() {
        return "forum";
    }

    @Override
    public String getSubMethod() {
        return "insertPost";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", this.userId);
        params.put("site_id", this.siteId);
        params.put("tema_id", this.temaId);
        params.put("body", this.body);
        params.put("foro_id", this.foroId);
        return params;
    }
}
