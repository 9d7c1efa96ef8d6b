package com.yunos.tv.payment.exception;

/**
 * A payment error with a code and a user-facing message.
 */
public class TvPayException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mErrCode;
    private final String mErrMsg;

    public TvPayException(String errCode, String errMsg) {
        super(errMsg);
        mErrCode = errCode;
        mErrMsg = errMsg;
    }

    public String getErrCode() {
        return mErrCode;
    }

    public String getErrMsg() {
        return mErrMsg;
    }
}
