// Stand-in for the TOP API client SDK (outside library): posts each request as a form to the TOP URL and reads the JSON reply.
package com.taobao.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields sent: method, app_key, timestamp, session (when given) and the request's text
 * parameters. The reply is one JSON object whose keys are the response class's field names.
 * The stand-in server checks no signature, so the secret is not sent.
 */
public class DefaultTaobaoClient implements TaobaoClient {

    private final String mServerUrl;
    private final String mAppKey;
    private final Gson mGson = new Gson();

    public DefaultTaobaoClient(String serverUrl, String appKey, String appSecret) {
        mServerUrl = serverUrl;
        mAppKey = appKey;
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException {
        return execute(request, null);
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException {
        // The SDK's real client also adds its own sign, sign_method, v and format fields. This
        // stub sends only the fields built here.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("method", request.getApiMethodName());
        form.put("app_key", mAppKey);
        // The real client always sends a timestamp, using the current time when the request has
        // none, and sends it as a formatted date. This stub sends it only when set, as raw
        // milliseconds.
        if (request.getTimestamp() != null) {
            form.put("timestamp", String.valueOf(request.getTimestamp()));
        }
        if (session != null) {
            form.put("session", session);
        }
        form.putAll(request.getTextParams());

        String body;
        try {
            body = post(encode(form));
        } catch (IOException e) {
            throw new ApiException(e);
        }

        T response;
        try {
            // The real client expects the object under a "<method>_response" root key, or an
            // "error_response" key that fills the error fields. This stub maps the whole reply
            // straight onto the response class.
            response = mGson.fromJson(body, request.getResponseClass());
        } catch (JsonParseException e) {
            throw new ApiException(e);
        }
        if (response == null) {
            throw new ApiException("empty reply from " + mServerUrl);
        }
        response.setBody(body);
        return response;
    }

    @Override
    public <T extends TaobaoResponse> void executeAsync(TaobaoRequest<T> request, TaobaoCallback<T> callback) {
        executeAsync(request, null, callback);
    }

    @Override
    public <T extends TaobaoResponse> void executeAsync(final TaobaoRequest<T> request, final String session,
            final TaobaoCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T response;
                try {
                    response = execute(request, session);
                } catch (ApiException e) {
                    callback.onError(null, e.getMessage());
                    return;
                }
                if (response.isSuccess()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response, response.getMsg());
                }
            }
        }, "TaobaoClient-" + request.getApiMethodName()).start();
    }

    private static String encode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private String post(String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mServerUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            byte[] data = form.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
