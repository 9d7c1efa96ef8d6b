/*
 * Sends one request, a method name plus JSON parameters, to the payment server and returns its
 * JSON answer, either as the raw string or flattened into a string map with an added res flag.
 * Config.isTest() picks the transport: YunPayHttp when true, YunPayHttps otherwise. The
 * constructor hands the parameters only to the chosen transport, so Config.isTest() must give the
 * same answer at construction and at execution.
 */
package com.yunos.tv.payment.communicate;

import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.utils.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YunPayClient {
    private static final String TAG = "YunPayClient";
    private YunPayHttp comSubmitHttp;
    private YunPayHttps comSubmitHttps;
    public YunPayClient(String _method, JSONObject _params){
        comSubmitHttp= new YunPayHttp();
        comSubmitHttps= new YunPayHttps();
        if (Config.isTest()) {
            comSubmitHttp.SetParameters(_method, _params);
        } else {
            comSubmitHttps.SetParameters(_method, _params);
        }
    }
    public Map<String , String> executeMethod() {
        Map<String , String> resMap=new HashMap<String , String>();
        String resJson=null;
        if (Config.isTest()) {
            resJson=comSubmitHttp.Submit();
        } else {
            resJson=comSubmitHttps.Submit();
        }
        APPLog.i(TAG, "executeMethod result " + resJson);
        resMap=YunPayJsonParser.jsonParaser(resJson);
        // res becomes "true" only for code SUCCESS. A NETWORK_ERROR answer, or a reply that failed
        // to parse and left no code, gives "false", and any server key named res is overwritten.
        if ("SUCCESS".equals(resMap.get("code"))) {
            resMap.put("res", "true");
        } else {
            resMap.put("res", "false");
        }
        return resMap;
    }
    public String executeMethodGetString() {
        String resJson=null;
        if (Config.isTest()) {
            resJson=comSubmitHttp.Submit();
        } else {
            resJson=comSubmitHttps.Submit();
        }
        APPLog.i(TAG, "executeMethod result " + resJson);
        return resJson;
    }
}
