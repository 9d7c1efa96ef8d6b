// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.generateqrcode.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderGenerateqrcodeResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderGenerateqrcodeRequest extends TaobaoRequest<TvpayOrderGenerateqrcodeResponse> {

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
        return "tvpay.order.generateqrcode";
    }

    @Override
    public Class<TvpayOrderGenerateqrcodeResponse> getResponseClass() {
        return TvpayOrderGenerateqrcodeResponse.class;
    }
}
