// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.auth.query, {"result":{"code","message","data":{"status","alipayAccount","limitAmount","mobile","fundMoney"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayAuthQueryResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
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
