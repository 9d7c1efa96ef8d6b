/*
 * Sends an HTTP GET to the given URL through the Request/Response helpers and returns the body
 * parsed as a JSON object, or null if executing or parsing throws.
 */
package com.yunos.tv.childlock.dao;

import com.aliyun.base.dmode.net.http.Request;
import com.aliyun.base.dmode.net.http.Response;

import org.json.JSONObject;

public class SourceWasu {
	public static final String TAG = "SourceWasu";
	
	public static JSONObject getJSONObjectWithOutSystemInfo(String url) {
        JSONObject jsonObject = null;
        Request request = new Request(Request.HttpMethod.Get,url);

        try {
            Response response = request.execute();
            jsonObject = response.getJSONObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
