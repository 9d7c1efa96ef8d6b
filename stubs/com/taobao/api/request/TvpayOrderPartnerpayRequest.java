// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.partnerpay.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderPartnerpayResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderPartnerpayRequest extends TaobaoRequest<TvpayOrderPartnerpayResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setData(String data) {
        putTextParam("data", data);
    }

    public void setPayType(String payType) {
        putTextParam("pay_type", payType);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.order.partnerpay";
    }

    @Override
    public Class<TvpayOrderPartnerpayResponse> getResponseClass() {
        return TvpayOrderPartnerpayResponse.class;
    }
}
