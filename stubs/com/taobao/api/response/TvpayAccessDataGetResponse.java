// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.accessdata.get, {"result":{"code","message","data":{"hasLoginInfo","accessData"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayAccessDataGetResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String hasLoginInfo;
        private String accessData;

        public String getHasLoginInfo() {
            return hasLoginInfo;
        }

        public String getAccessData() {
            return accessData;
        }
    }
}
