package com.yunos.tv.payment.exception;

/**
 * A payment error with a code and a user-facing message.
 */
public class TvPayException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mErrMsg;

    public TvPayException(String errCode, String errMsg) {
        super(errMsg);
        mErrMsg = errMsg;
    }

    public String getErrMsg() {
        return mErrMsg;
    }
}
