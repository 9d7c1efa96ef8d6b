// Stand-in for the TOP API client SDK (outside library): request of TOP method de.activity.securitytoken.apply.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.DeActivitySecuritytokenApplyResponse;

public class DeActivitySecuritytokenApplyRequest extends TaobaoRequest<DeActivitySecuritytokenApplyResponse> {

    public void setEventKey(String eventKey) {
        putTextParam("event_key", eventKey);
    }

    @Override
    public String getApiMethodName() {
        return "de.activity.securitytoken.apply";
    }

    @Override
    public Class<DeActivitySecuritytokenApplyResponse> getResponseClass() {
        return DeActivitySecuritytokenApplyResponse.class;
    }
}
