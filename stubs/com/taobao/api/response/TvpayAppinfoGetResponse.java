// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.appinfo.get, {"result":{"code","message","data":{"appConfig":{..},"globalConfig":{..},"partnerId","packageName"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayAppinfoGetResponse extends TaobaoResponse {

    private TopResultDo result;

    public TopResultDo getResult() {
        return result;
    }

    public static class TopResultDo extends TopResult<DataDo> {
    }

    public static class DataDo extends TaobaoObject {

        private AppConfigDo appConfig;
        private GlobalConfigDo globalConfig;
        private String partnerId;
        private String packageName;

        public AppConfigDo getAppConfig() {
            return appConfig;
        }

        public GlobalConfigDo getGlobalConfig() {
            return globalConfig;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static class AppConfigDo extends TaobaoObject {

        private String showAuthCodeByDefault;
        private String askBeforeAutoLogin;

        public String getShowAuthCodeByDefault() {
            return showAuthCodeByDefault;
        }

        public String getAskBeforeAutoLogin() {
            return askBeforeAutoLogin;
        }
    }

    public static class GlobalConfigDo extends TaobaoObject {

        private String enableUploadLog;

        public String getEnableUploadLog() {
            return enableUploadLog;
        }
    }
}
