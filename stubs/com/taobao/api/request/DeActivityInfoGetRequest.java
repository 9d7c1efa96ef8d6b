// Stand-in for the TOP API client SDK (outside library): request of TOP method de.activity.info.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.DeActivityInfoGetResponse;

public class DeActivityInfoGetRequest extends TaobaoRequest<DeActivityInfoGetResponse> {

    public void setEventKey(String eventKey) {
        putTextParam("event_key", eventKey);
    }

    @Override
    public String getApiMethodName() {
        return "de.activity.info.get";
    }

    @Override
    public Class<DeActivityInfoGetResponse> getResponseClass() {
        return DeActivityInfoGetResponse.class;
    }
}
