package com.aliyun.pay.backgoundservice;

import android.os.Bundle;
import com.aliyun.pay.backgoundservice.IYunPayCallback;

interface IYunPay {
    void registerCallback(IYunPayCallback callback);
    void unregisterCallback(IYunPayCallback callback);
    String Pay(String order, String sign, String trade_id, in Bundle extra);
    void getResult(String resultOrigin, String alipayBackJson, in Bundle bundle);
    void setLatestPayTime();
}
