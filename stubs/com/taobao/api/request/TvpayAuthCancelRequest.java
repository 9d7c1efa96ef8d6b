// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.auth.cancel.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayAuthCancelResponse;

public class TvpayAuthCancelRequest extends TaobaoRequest<TvpayAuthCancelResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.auth.cancel";
    }

    @Override
    public Class<TvpayAuthCancelResponse> getResponseClass() {
        return TvpayAuthCancelResponse.class;
    }
}
