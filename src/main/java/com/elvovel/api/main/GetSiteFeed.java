/*
 * Builds the "main"/"getSiteFeed" request. The constructor stores lastDate, replacing null with
 * "0". getParams adds it as "last", along with the default locale's language as "lang".
 */
package com.elvovel.api.main;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

public class GetSiteFeed extends TokenMethod {

    private String lastDate;

    public GetSiteFeed(Method.OnMethodResponseListener onMethodResponseListener, String token,
                       String pageFanscupId, String lastDate) {
        super(onMethodResponseListener, token, true, pageFanscupId);
        // This null check means "last" is never put into the map as null: with no lastDate, the
        // request sends "0".
        if (lastDate == null) {
            this.lastDate = "0";
        } else {
            this.lastDate = lastDate;
        }
    }

    @Override
    public String getMethod() {
        return "main";
    }

    @Override
    public String getSubMethod() {
        return "getSiteFeed";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("last", this.lastDate);
        // This is read on each getParams call, not in the constructor, so a default locale of
        // English gives "en" at whatever moment the params are built.
        params.put("lang", Locale.getDefault().getLanguage());
        return params;
    }
}
