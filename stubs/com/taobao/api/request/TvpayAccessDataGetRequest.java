// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.accessdata.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayAccessDataGetResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayAccessDataGetRequest extends TaobaoRequest<TvpayAccessDataGetResponse> {

    public void setAccountClientVersion(String accountClientVersion) {
        putTextParam("account_client_version", accountClientVersion);
    }

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setOutOrderNo(String outOrderNo) {
        putTextParam("out_order_no", outOrderNo);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.accessdata.get";
    }

    @Override
    public Class<TvpayAccessDataGetResponse> getResponseClass() {
        return TvpayAccessDataGetResponse.class;
    }
}
