// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.order.pay, {"result":{"code","message","data":{"payCode","payMode","orderNo","fundMoney","mobile"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayOrderPayResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String payCode;
        private String payMode;
        private String orderNo;
        private String fundMoney;
        private String mobile;

        public String getPayCode() {
            return payCode;
        }

        public String getPayMode() {
            return payMode;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public String getFundMoney() {
            return fundMoney;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
