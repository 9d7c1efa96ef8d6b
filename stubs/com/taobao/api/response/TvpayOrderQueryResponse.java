// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.order.query, {"result":{"code","message","data":{"status","fundMoney"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayOrderQueryResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String status;
        private String fundMoney;

        public String getStatus() {
            return status;
        }

        public String getFundMoney() {
            return fundMoney;
        }
    }
}
