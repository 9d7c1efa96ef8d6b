// Stand-in for the TOP API client SDK (outside library): reply of TOP method de.activity.deliveryaddr.confirm, {} on success.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class DeActivityDeliveryAddrConfirmResponse extends TaobaoResponse {
}
