// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.order.close, {"result":{"code","message"}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;

public class TvpayOrderCloseResponse extends TaobaoResponse {

    private TopResultDo result;

    public TopResultDo getResult() {
        return result;
    }

    public static class TopResultDo extends TaobaoObject {

        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
