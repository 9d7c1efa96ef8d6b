// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.auth.apply, {"result":{"code","message","data":{"authMode","mobile","qrCode"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayAuthApplyResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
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
