// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.accessdata.get, {"result":{"code","message","data":{"hasLoginInfo","accessData"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;

public class TvpayAccessDataGetResponse extends TaobaoResponse {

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
