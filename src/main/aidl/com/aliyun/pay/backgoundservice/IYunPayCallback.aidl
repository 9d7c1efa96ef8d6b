package com.aliyun.pay.backgoundservice;

import android.os.Bundle;

interface IYunPayCallback {
    void getResult(String operation, String result, in Bundle bundle);
}
