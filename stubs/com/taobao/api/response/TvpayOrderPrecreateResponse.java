// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.order.precreate, {"result":{"code","message","data":{"qrCode","outOrderNo"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayOrderPrecreateResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String qrCode;
        private String outOrderNo;

        public String getQrCode() {
            return qrCode;
        }

        public String getOutOrderNo() {
            return outOrderNo;
        }
    }
}
