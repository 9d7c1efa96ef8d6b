// Stand-in for the TOP API client SDK (outside library): a TOP request (method name, text parameters, reply type).
package com.taobao.api;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TaobaoRequest<T extends TaobaoResponse> {

    private final Map<String, String> mTextParams = new LinkedHashMap<String, String>();
    private Long mTimestamp;

    public abstract String getApiMethodName();

    public abstract Class<T> getResponseClass();

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    /** The parameters set so far, by wire name; a null value removes the parameter. */
    public Map<String, String> getTextParams() {
        return mTextParams;
    }

    protected void putTextParam(String name, Object value) {
        if (value == null) {
            mTextParams.remove(name);
        } else {
            mTextParams.put(name, String.valueOf(value));
        }
    }
}
