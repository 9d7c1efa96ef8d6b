// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.promotion.info.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayPromotionInfoGetResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayPromotionInfoGetRequest extends TaobaoRequest<TvpayPromotionInfoGetResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setSubjectId(String subjectId) {
        putTextParam("subject_id", subjectId);
    }

    public void setIsTao(Boolean isTao) {
        putTextParam("is_tao", isTao);
    }

    public void setExtOrderId(String extOrderId) {
        putTextParam("ext_order_id", extOrderId);
    }

    public void setSubject(String subject) {
        putTextParam("subject", subject);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.promotion.info.get";
    }

    @Override
    public Class<TvpayPromotionInfoGetResponse> getResponseClass() {
        return TvpayPromotionInfoGetResponse.class;
    }
}
