// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.auth.apply.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayAuthApplyResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayAuthApplyRequest extends TaobaoRequest<TvpayAuthApplyResponse> {

    public void setBizScene(String bizScene) {
        putTextParam("biz_scene", bizScene);
    }

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setItemName(String itemName) {
        putTextParam("item_name", itemName);
    }

    public void setOperateType(String operateType) {
        putTextParam("operate_type", operateType);
    }

    public void setOutApproveId(String outApproveId) {
        putTextParam("out_approve_id", outApproveId);
    }

    public void setTotalFee(String totalFee) {
        putTextParam("total_fee", totalFee);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.auth.apply";
    }

    @Override
    public Class<TvpayAuthApplyResponse> getResponseClass() {
        return TvpayAuthApplyResponse.class;
    }
}
