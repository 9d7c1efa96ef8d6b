// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.close.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderCloseResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderCloseRequest extends TaobaoRequest<TvpayOrderCloseResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setOrderNo(String orderNo) {
        putTextParam("order_no", orderNo);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.order.close";
    }

    @Override
    public Class<TvpayOrderCloseResponse> getResponseClass() {
        return TvpayOrderCloseResponse.class;
    }
}
