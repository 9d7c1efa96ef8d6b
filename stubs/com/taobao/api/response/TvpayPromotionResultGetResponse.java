// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.promotion.result.get, {"result":{"code","message","data":{"status","serialNumber","name","fullDesc","type"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayPromotionResultGetResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String status;
        private String serialNumber;
        private String name;
        private String fullDesc;
        private String type;

        public String getStatus() {
            return status;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getName() {
            return name;
        }

        public String getFullDesc() {
            return fullDesc;
        }

        public String getType() {
            return type;
        }
    }
}
