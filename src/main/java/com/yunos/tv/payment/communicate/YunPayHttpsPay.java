/*
 * Sends the request in two steps over one HttpsURLConnection kept in a field. ouputData puts the
 * encoded request into the URL query string, opens the connection and reports only whether
 * connecting worked. inputData then reads the server's reply and disconnects. Calls must run in
 * the order SetParameters, ouputData, inputData on one instance, and the reply can be read only
 * once.
 */
package com.yunos.tv.payment.communicate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YunPayHttpsPay {
    private JSONObject JsonReqData;
    /**
     * Timeouts are in milliseconds, 15 seconds each, shared by all instances.
     */
    private static Integer ConnectionTimeout=15000;
    private static Integer SoTimeout=15000;
    private String httpsUrl="https://api.pay.yunos.com/agentPay.htm";
    private final String charSet = "UTF-8";
    /**
     * Shared between ouputData and inputData. It is null until ouputData opens a connection and is
     * not reset after inputData disconnects.
     */
    HttpsURLConnection https;
    public YunPayHttpsPay(){
        JsonReqData=new JSONObject();
        https = null;
    }
    public void SetParameters(String _method, JSONObject _params){
        try {
            JsonReqData.put("method", _method);
            JsonReqData.put("params", _params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String ouputData(){
        String reqString="{\"method\":\"";
        String pString="\"params\":{";
        try {
            JSONObject jsonParams=JsonReqData.getJSONObject("params");
            String key = null;
            Iterator<?> itor = jsonParams.keys();
            while (itor.hasNext()) {
                key = itor.next().toString();
                pString+="\""+key+"\":\""+jsonParams.get(key)+"\",";
            }
            pString=pString.substring(0,pString.length()-1);
            pString+="}}";
            reqString+=JsonReqData.get("method")+"\","+pString;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonReqData.toString().getBytes();
        List<BasicNameValuePair> reqData = new ArrayList<BasicNameValuePair>();
        // The single form field carries the JSON text {"method":...,"params":...}.
        reqData.add(new BasicNameValuePair("reqData",JsonReqData.toString()));
        URL url;
        try{
            HttpEntity httpentity = new UrlEncodedFormEntity(reqData, "utf-8");
            String paraString = EntityUtils.toString(httpentity);
            // The form-encoded request is appended as a query string, e.g.
            // agentPay.htm?reqData=%7B..., and no body is written even though the method is POST.
            url = new URL(httpsUrl+"?"+paraString);
            https = (HttpsURLConnection) url.openConnection();
            https.setRequestProperty("connection", "close");
            https.setConnectTimeout(ConnectionTimeout);
            https.setReadTimeout(SoTimeout);
            https.setRequestMethod("POST");
            https.setDoInput(true);
            https.setDoOutput(true);
            // connect only establishes the link; inputData reads the reply later.
            https.connect();
        } catch(SocketTimeoutException timeoutException){
            JSONObject temp=new JSONObject();
            try {
                temp.put("code","NET_CONNECT_TIME_OUT");
                temp.put("message","链接超时");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return temp.toString();

        } catch (IOException e) {
            JSONObject temp=new JSONObject();
            try {
                temp.put("code", "NET_SOCKET_TIME_OUT");
                temp.put("message", "请求超时");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return temp.toString();
        }
        // SUCCESS here means only that the connection opened; the server's reply has not been read
        // yet.
        JSONObject temp=new JSONObject();
        try {
            temp.put("code", "SUCCESS");
            temp.put("message", "链接成功");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return temp.toString();
    }
    // reads the answer of the connection opened by ouputData
    public String inputData(){
        try {
            // Needs a connection opened by ouputData. With https still null this line throws a
            // NullPointerException, which this catch does not handle.
            BufferedReader in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            // readLine strips line breaks, so a multi-line reply is joined into one line, decoded
            // with the platform default charset.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        }  catch (IOException e) {
            JSONObject temp=new JSONObject();
            try {
                temp.put("code", "NET_SOCKET_TIME_OUT");
                temp.put("message", "请求超时");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return temp.toString();
        } finally{
            // Disconnecting here means a second inputData call cannot reread the same reply.
            if(https!=null)
                https.disconnect();
        }
    }
}
