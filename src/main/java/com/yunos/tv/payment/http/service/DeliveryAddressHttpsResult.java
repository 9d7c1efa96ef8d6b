package com.yunos.tv.payment.http.service;

import com.taobao.api.domain.DeliveryAddressVO;

import java.util.List;

/**
 * The getDeliverAddress answer, filled by gson from {"code", "message", "data": [address...]}.
 */
public class DeliveryAddressHttpsResult {
    private String code;
    private String message;
    private List<DeliveryAddressVO> data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DeliveryAddressVO> getData() {
        return data;
    }
}
