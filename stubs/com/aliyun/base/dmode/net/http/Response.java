// Stand-in for the base utility library (outside library): the body text of the answer to a
// Request; getJSONObject() parses the body as a JSON object.
package com.aliyun.base.dmode.net.http;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private final String mBody;

    Response(String body) {
        mBody = body;
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject(mBody);
    }
}
