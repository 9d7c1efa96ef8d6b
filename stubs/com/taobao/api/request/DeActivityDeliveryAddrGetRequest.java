// Stand-in for the TOP API client SDK (outside library): request of TOP method de.activity.deliveryaddr.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.DeActivityDeliveryAddrGetResponse;

public class DeActivityDeliveryAddrGetRequest extends TaobaoRequest<DeActivityDeliveryAddrGetResponse> {

    @Override
    public String getApiMethodName() {
        return "de.activity.deliveryaddr.get";
    }

    @Override
    public Class<DeActivityDeliveryAddrGetResponse> getResponseClass() {
        return DeActivityDeliveryAddrGetResponse.class;
    }
}
