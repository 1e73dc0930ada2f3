package com.elvovel.api.poll;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * The page's current poll: data.poll_id, data.question, data.voted and data.options.
 */
public class GetPollFanscup extends TokenMethod {
    public GetPollFanscup(Method.OnMethodResponseListener onMethodResponseListener, String token,
                String pageFanscupId) {
        super(onMethodResponseListener, token, true, pageFanscupId);
    }

    @Override
    public String getMethod() {
        return "poll";
    }

    @Override
    public String getSubMethod() {
        return "getPollFanscup";
    }
}
