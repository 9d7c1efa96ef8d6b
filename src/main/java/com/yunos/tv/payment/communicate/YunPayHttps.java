/*
 * Posts the request to the payment server over HttpsURLConnection and returns the reply body as a
 * string. Whenever sending or reading fails or the reply is empty, it returns a NETWORK_ERROR JSON
 * object with a fixed message instead. SetParameters fills the request object. Submit encodes it
 * as a form, writes it, reads the whole reply and releases the streams and the connection in its
 * finally block.
 */
package com.yunos.tv.payment.communicate;

import android.text.TextUtils;

import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.common.APPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YunPayHttps {
    private final String TAG = "YunPayHttps";
    private JSONObject JsonReqData;
    /**
     * Timeouts are in milliseconds, 15 seconds each, shared by all instances.
     */
    private static Integer ConnectionTimeout=15000;
    private static Integer SoTimeout=15000;
    private String httpsUrlHead="https://";
    private String httpsUrlHost="tvpay.yunos.com";
    private String httpsUrlExt="/agentPay.htm";
    private final String charSet = "UTF-8";
    public YunPayHttps() {
        JsonReqData = new JSONObject();
    }
    public void SetParameters(String _method, JSONObject _params) {
        try {
            JsonReqData.put("method", _method);
            JsonReqData.put("params", _params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String Submit() {
        Map<String, String> serverInfo = APPConfiguration.getServerInfo();
        String serverHost = serverInfo.get("host");
        // A non-empty configured host replaces the default host and stays in the field for later
        // Submit calls on this instance.
        if (!TextUtils.isEmpty(serverHost)) {
            httpsUrlHost = serverHost;
        }
        String resJson=null;
        HttpsURLConnection https = null;
        OutputStream outStream = null;
        InputStream inputStream = null;
        List<BasicNameValuePair> reqData = new ArrayList<BasicNameValuePair>();
        reqData.add(new BasicNameValuePair("reqData", JsonReqData.toString()));
        APPLog.i(TAG, "reqData: " + JsonReqData.toString());
        try {
            try {
                HttpEntity httpentity = new UrlEncodedFormEntity(reqData, "utf-8");
                // The url-encoded body holds only ASCII characters, so its length in chars equals
                // the byte count sent as Content-Length.
                String paraString = EntityUtils.toString(httpentity);
                URL url = new URL(httpsUrlHead+httpsUrlHost+httpsUrlExt);
                https = (HttpsURLConnection) url.openConnection();
                https.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charSet);
                https.setRequestProperty("connection", "close");
                https.setRequestProperty("Content-Length", String.valueOf(paraString.length()));
                https.setConnectTimeout(ConnectionTimeout);
                https.setReadTimeout(SoTimeout);
                https.setRequestMethod("POST");
                https.setDoInput(true);
                https.setDoOutput(true);

                // All request properties and the method must be set before connect, because
                // HttpsURLConnection rejects changes once connected.
                https.connect();

                outStream = https.getOutputStream();
                outStream.write(paraString.getBytes());
                outStream.flush();

                // getInputStream throws for error statuses such as 404 or 500, and the catch below
                // turns that into NETWORK_ERROR.
                inputStream = https.getInputStream();
                ByteArrayOutputStream byteArrayBuff = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len = 0;
                // The reply is read in 1024-byte chunks until end of stream and is decoded with
                // the platform default charset, not charSet.
                while ((len = inputStream.read(buff, 0, 1024)) != -1) {
                    byteArrayBuff.write(buff, 0, len);
                }
                resJson = new String(byteArrayBuff.toByteArray());
                APPLog.d(TAG, "resJson: " + resJson);
            } catch (Exception e) {
                JSONObject temp = new JSONObject();
                try {
                    temp.put("code", "NETWORK_ERROR");
                    temp.put("message", "网络异常,请设置网络或稍后重试！");
                    resJson = temp.toString();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            // Close errors are ignored so that cleanup never replaces the result.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (https != null)
                https.disconnect();
            System.gc();
            // an empty answer is reported as a network error
            if (TextUtils.isEmpty(resJson)) {
                JSONObject temp = new JSONObject();
                try {
                    temp.put("code", "NETWORK_ERROR");
                    temp.put("message", "网络异常,请设置网络或稍后重试！");
                    resJson = temp.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return resJson;
    }
}
