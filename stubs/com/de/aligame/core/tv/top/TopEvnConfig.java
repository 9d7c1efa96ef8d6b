// Stand-in for the TV platform core SDK's environment config (outside library
// com.de.aligame.core.tv.top): the TOP API URL comes from a setting, the system property
// "alitv.top.url", else the "topUrl" attribute of <ServerInfo> in /system/etc/alitv_pay.xml, else
// "https://" + that element's host + "/router/rest".
package com.de.aligame.core.tv.top;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TopEvnConfig {
    private static final String TAG = "TopEvnConfig";

    private static final String PROPERTY_TOP_URL = "alitv.top.url";
    private static final String CONFIG_FILE = "/system/etc/alitv_pay.xml";

    private final String mTopApiUrl;

    private TopEvnConfig(String topApiUrl) {
        mTopApiUrl = topApiUrl;
    }

    public static TopEvnConfig getEnvConfig(Context context) {
        String url = System.getProperty(PROPERTY_TOP_URL);
        if (TextUtils.isEmpty(url)) {
            String[] serverInfo = readServerInfo();
            url = !TextUtils.isEmpty(serverInfo[1]) ? serverInfo[1]
                    : "https://" + serverInfo[0] + "/router/rest";
        }
        Log.d(TAG, "TOP API url: " + url);
        return new TopEvnConfig(url);
    }

    public String getTopApiUrl() {
        return mTopApiUrl;
    }

    /** Returns {host, topUrl} of the config file's ServerInfo element, "" where absent. */
    private static String[] readServerInfo() {
        String[] info = {"", ""};
        InputStream in = null;
        try {
            in = new FileInputStream(CONFIG_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ServerInfo".equals(parser.getName())) {
                    String host = parser.getAttributeValue(null, "host");
                    String topUrl = parser.getAttributeValue(null, "topUrl");
                    info[0] = host == null ? "" : host;
                    info[1] = topUrl == null ? "" : topUrl;
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + CONFIG_FILE, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return info;
    }
}
