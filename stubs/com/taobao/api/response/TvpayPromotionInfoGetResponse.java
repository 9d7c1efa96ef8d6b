// Stand-in for the TOP API client SDK (outside library): reply of TOP method tvpay.promotion.info.get, {"result":{"code","message","data":{"hasPromotionEvent","hint"}}}.
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.TopResult;

public class TvpayPromotionInfoGetResponse extends TaobaoResponse {

    private TopResult<DataDo> result;

    public TopResult<DataDo> getResult() {
        return result;
    }

    public static class DataDo extends TaobaoObject {

        private String hasPromotionEvent;
        private String hint;

        public String getHasPromotionEvent() {
            return hasPromotionEvent;
        }

        public String getHint() {
            return hint;
        }
    }
}
