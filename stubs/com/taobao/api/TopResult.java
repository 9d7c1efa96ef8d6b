// Stand-in for the TOP API client SDK (outside library): the "result" object of tvpay replies, {"code","message","data":{..}}.
package com.taobao.api;

public class TopResult<D extends TaobaoObject> extends TaobaoObject {

    private String code;
    private String message;
    private D data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public D getData() {
        return data;
    }
}
