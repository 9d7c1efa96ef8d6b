// Stand-in for the TOP API client SDK (outside library): request of TOP method tvpay.appinfo.get.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TvpayAppinfoGetResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class TvpayAppinfoGetRequest extends TaobaoRequest<TvpayAppinfoGetResponse> {

    public void setDeviceId(String deviceId) {
        putTextParam("device_id", deviceId);
    }

    public void setFrom(String from) {
        putTextParam("from", from);
    }

    public void setClientVersion(String clientVersion) {
        putTextParam("client_version", clientVersion);
    }

    @Override
    public String getApiMethodName() {
        return "tvpay.appinfo.get";
    }

    @Override
    public Class<TvpayAppinfoGetResponse> getResponseClass() {
        return TvpayAppinfoGetResponse.class;
    }
}
