// Stand-in for the TOP API client SDK (outside library): base of every TOP reply (error fields and raw body).
package com.taobao.api;

import java.io.Serializable;

/** Filled by gson from the reply's JSON keys errorCode, msg and subCode; body is the raw reply text. */
public abstract class TaobaoResponse implements Serializable {

    private String errorCode;
    private String msg;
    private String subCode;
    private String body;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isSuccess() {
        return errorCode == null;
    }
}
