// Stand-in for the TOP API client SDK (outside library): request of TOP method de.activity.deliveryaddr.confirm.
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.DeActivityDeliveryAddrConfirmResponse;

/**
 * The SDK's request classes implement a check() step that the client runs before sending by
 * default. This stub has none, so nothing is validated before the call.
 */
public class DeActivityDeliveryAddrConfirmRequest extends TaobaoRequest<DeActivityDeliveryAddrConfirmResponse> {

    public void setAddressSign(String addressSign) {
        putTextParam("address_sign", addressSign);
    }

    public void setSerialNumber(String serialNumber) {
        putTextParam("serial_number", serialNumber);
    }

    @Override
    public String getApiMethodName() {
        return "de.activity.deliveryaddr.confirm";
    }

    @Override
    public Class<DeActivityDeliveryAddrConfirmResponse> getResponseClass() {
        return DeActivityDeliveryAddrConfirmResponse.class;
    }
}
