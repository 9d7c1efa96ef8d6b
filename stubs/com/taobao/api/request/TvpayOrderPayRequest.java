// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.pay.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderPayResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderPayRequest extends TaobaoRequest<TvpayOrderPayResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setOrderNo(String orderNo) {
        putTextParam("order_no", orderNo);
    }

    public void setPayType(String payType) {
        putTextParam("pay_type", payType);
    }

    public void setOrderType(String orderType) {
        putTextParam("order_type", orderType);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.order.pay";
    }

    @Override
    public Class<TvpayOrderPayResponse> getResponseClass() {
        return TvpayOrderPayResponse.class;
    }
}
