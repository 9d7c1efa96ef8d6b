// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.order.query.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayOrderQueryResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayOrderQueryRequest extends TaobaoRequest<TvpayOrderQueryResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setOrderNo(String orderNo) {
        putTextParam("order_no", orderNo);
    }

    public void setOrderType(String orderType) {
        putTextParam("order_type", orderType);
    }

    public void setOutOrderNo(String outOrderNo) {
        putTextParam("out_order_no", outOrderNo);
    }

    public void setBizOrderId(String bizOrderId) {
        putTextParam("biz_order_id", bizOrderId);
    }

    public void setIsTao(Boolean isTao) {
        putTextParam("is_tao", isTao);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.order.query";
    }

    @Override
    public Class<TvpayOrderQueryResponse> getResponseClass() {
        return TvpayOrderQueryResponse.class;
    }
}
