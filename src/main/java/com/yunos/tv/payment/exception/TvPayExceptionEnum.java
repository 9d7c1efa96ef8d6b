package com.yunos.tv.payment.exception;

/**
 * Known payment errors; the message is shown on the failure page and returned to the caller.
 */
public enum TvPayExceptionEnum {
    LOGIN_NOT_AUTH("LOGIN_NOT_AUTH", "账号已登录，但应用未获得授权，请授权后重试"),
    NETWORK_NOT_AVAILABLE("NETWORK_NOT_AVAILABLE", "网络不可用，请检查网络设置后重试"),
    MISSING_SESSION("MISSING_SESSION", "登录授权已失效，请重新登录授权"),
    ORDER_INFO_ERROR("ORDER_INFO_ERROR", "订单信息错误，请重新下单");

    private final String mErrCode;
    private final String mErrMsg;

    TvPayExceptionEnum(String errCode, String errMsg) {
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
