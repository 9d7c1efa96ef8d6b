// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.promotion.result.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayPromotionResultGetResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayPromotionResultGetRequest extends TaobaoRequest<TvpayPromotionResultGetResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setExtOrderId(String extOrderId) {
        putTextParam("ext_order_id", extOrderId);
    }

    public void setIsTao(Boolean isTao) {
        putTextParam("is_tao", isTao);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.promotion.result.get";
    }

    @Override
    public Class<TvpayPromotionResultGetResponse> getResponseClass() {
        return TvpayPromotionResultGetResponse.class;
    }
}
