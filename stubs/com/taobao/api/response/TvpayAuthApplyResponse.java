// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.auth.apply, {"result":{"code","message","data":{"authMode","mobile","qrCode"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;

public class TvpayAuthApplyResponse extends TaobaoResponse {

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

        private String authMode;
        private String mobile;
        private String qrCode;

        public String getAuthMode() {
            return authMode;
        }

        public String getMobile() {
            return mobile;
        }

        public String getQrCode() {
            return qrCode;
        }
    }
}
