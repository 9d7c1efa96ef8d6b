/*
 * Posts the request to the payment server with Apache HttpClient and returns a JSON string. On
 * status 200 that string is the response body; on a failed send, another status or a failed read
 * it is a NETWORK_ERROR object with a fixed message. SetParameters fills the request object, and
 * Submit then sends it as a single form field.
 */
package com.yunos.tv.payment.communicate;

import android.text.TextUtils;

import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.common.APPLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YunPayHttp {
    /**
     * Both timeouts are in milliseconds, 15 seconds each, and are static, so every instance shares
     * them.
     */
    private static Integer ConnectionTimeout=15000;
    private static Integer SoTimeout=15000;
    /**
     * Holds the method and params keys; each SetParameters call overwrites both.
     */
    private JSONObject JsonReqData;
    private String httpUrlHead="https://";
    private String httpUrlHost="tvpaypre.yunos.com";
    private String httpUrlExt="/agentPay.htm";
    public YunPayHttp(){
        JsonReqData=new JSONObject();
    }
    /**
     * A JSONException is only printed and does not reach the caller.
     */
    public void SetParameters(String _method, JSONObject _params){
        try {
            JsonReqData.put("method", _method);
            JsonReqData.put("params", _params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String Submit() {
        // A non-empty configured host replaces the default host and stays in the field for later
        // Submit calls on this instance.
        String serverHost = APPConfiguration.getServerInfo().get("host");
        if (!TextUtils.isEmpty(serverHost)) {
            httpUrlHost = serverHost;
        }
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, ConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, SoTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        List<BasicNameValuePair> reqData = new ArrayList<BasicNameValuePair>();
        // The whole request travels as one url-encoded form field named reqData whose value is the
        // JSON text, e.g. reqData={"method":"m","params":{...}} before encoding.
        reqData.add(new BasicNameValuePair("reqData",JsonReqData.toString()));
        APPLog.i("res", "reqData = " + JsonReqData.toString());
        HttpPost request = new HttpPost(httpUrlHead+httpUrlHost+httpUrlExt);
        HttpResponse httpResponse;
        try{
            HttpEntity httpentity = new UrlEncodedFormEntity(reqData, "utf-8");
            request.setEntity(httpentity);
            httpResponse = httpClient.execute(request);
        }catch(Exception e){
            JSONObject temp=new JSONObject();
            try {
                temp.put("code", "NETWORK_ERROR");
                temp.put("message", "网络异常,请设置网络或稍后重试！");
            } catch (JSONException e1) {
            }
            return temp.toString();
        }
        // A non-200 status and an IOException while reading the body both fall through to the same
        // NETWORK_ERROR answer below.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            try {
                return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JSONObject temp=new JSONObject();
        try {
            temp.put("code", "NETWORK_ERROR");
            temp.put("message", "网络异常,请设置网络或稍后重试！");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return temp.toString();
    }

}
