// Stand-in for the TOP API client SDK (outside library): reply of TOP method de.activity.deliveryaddr.get, {"deliveryAddressVoList":[..]}.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.DeliveryAddressVO;

import java.util.List;

public class DeActivityDeliveryAddrGetResponse extends TaobaoResponse {

    private List<DeliveryAddressVO> deliveryAddressVoList;

    public List<DeliveryAddressVO> getDeliveryAddressVoList() {
        return deliveryAddressVoList;
    }
}
