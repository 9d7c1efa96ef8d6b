// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.auth.query, {"result":{"code","message","data":{"status","alipayAccount","limitAmount","mobile","fundMoney"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;

public class TvpayAuthQueryResponse extends TaobaoResponse {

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

        private String status;
        private String alipayAccount;
        private String limitAmount;
        private String mobile;
        private String fundMoney;

        public String getStatus() {
            return status;
        }

        public String getAlipayAccount() {
            return alipayAccount;
        }

        public String getLimitAmount() {
            return limitAmount;
        }

        public String getMobile() {
            return mobile;
        }

        public String getFundMoney() {
            return fundMoney;
        }
    }
}
