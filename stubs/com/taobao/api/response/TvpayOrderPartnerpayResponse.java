// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.order.partnerpay, {"result":{"code","message","data":{"payCode","payMode","orderNo","fundMoney","mobile"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;

public class TvpayOrderPartnerpayResponse extends TaobaoResponse {

    private TopResultDo result;

    public TopResultDo getResult() {
        return result;
    }

    public static class TopResultDo extends TaobaoObject {

        private String code;
        private String message;
        private DataDo data;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public DataDo getData() {
            return data;
        }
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
