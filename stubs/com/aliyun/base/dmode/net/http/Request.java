// Stand-in for the base utility library (outside library): one HTTP request sent with
// HttpURLConnection; execute() returns the body, and throws on a connection error or
// an error status.
package com.aliyun.base.dmode.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {
    private static final int TIMEOUT_MS = 15000;

    public enum HttpMethod {
        Get("GET");

        final String mName;

        HttpMethod(String name) {
            mName = name;
        }
    }

    private final HttpMethod mMethod;
    private final String mUrl;

    public Request(HttpMethod method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public Response execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setRequestMethod(mMethod.mName);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + mUrl);
            }
            String charset = "UTF-8";
            String contentType = conn.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        charset = part.substring("charset=".length()).trim();
                    }
                }
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new Response(out.toString(charset));
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
