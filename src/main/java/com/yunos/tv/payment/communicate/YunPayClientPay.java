/*
 * Runs a two-step exchange over YunPayHttpsPay and flattens both results with YunPayJsonParser.
 * outputData opens the connection and returns only the connection status. inputData then reads the
 * server's reply from that same connection, so outputData must run first on the same instance.
 */
package com.yunos.tv.payment.communicate;

import com.yunos.tv.payment.utils.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YunPayClientPay {
    private YunPayHttpsPay comSubmitHttps;
    private YunPayHttp comSubmitHttp;
    /**
     * outputData and inputData use only the HTTPS transport, so it gets the parameters in both
     * branches here.
     */
    public YunPayClientPay(String _method, JSONObject _params){
        comSubmitHttps= new YunPayHttpsPay();
        comSubmitHttp= new YunPayHttp();
        if (Config.isTest()) {
            comSubmitHttp.SetParameters(_method, _params);
        }
        comSubmitHttps.SetParameters(_method, _params);
    }
    public Map<String , String> outputData() {
        Map<String , String> resMap=new HashMap<String , String>();
        // This map holds the local status code, SUCCESS or a timeout code, not the server's
        // answer.
        String resJson=comSubmitHttps.ouputData();
        resMap=YunPayJsonParser.jsonParaser(resJson);
        return resMap;
    }
    public Map<String , String> inputData() {
        Map<String , String> resMap=new HashMap<String , String>();
        String resJson=comSubmitHttps.inputData();
        resMap=YunPayJsonParser.jsonParaser(resJson);
        return resMap;
    }

}
