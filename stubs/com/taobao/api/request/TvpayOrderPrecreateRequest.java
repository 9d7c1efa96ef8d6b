// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.precreate.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderPrecreateResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderPrecreateRequest extends TaobaoRequest<TvpayOrderPrecreateResponse> {

    public void setData(String data) {
        putTextParam("data", data);
    }

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.order.precreate";
    }

    @Override
    public Class<TvpayOrderPrecreateResponse> getResponseClass() {
        return TvpayOrderPrecreateResponse.class;
    }
}
