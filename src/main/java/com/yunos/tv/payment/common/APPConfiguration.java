/*
 * Reads settings from a fixed XML file on the system partition and caches them in static fields:
 * server host and type, log level, mouse mode and tracking debug. Each getter returns its cached
 * value. When a value is unset, the getter triggers a parse of the whole file, so one parse
 * refreshes every field at once. If the file is missing or malformed, the server map stays empty
 * and the numeric settings keep the defaults the getters assign before parsing.
 */
package com.yunos.tv.payment.common;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class APPConfiguration {
    private static final String TAG = "APPConfiguration";

    private static final String CONFIG_FILE = "/system/etc/alitv_pay.xml";

    public static final String KEY_SERVER_HOST = "host";
    public static final String KEY_SERVER_TYPE = "type";
    public static final String KEY_LOG = "log";
    public static final String KEY_MOUSE_ENABLE = "mouseEnable";
    public static final String KEY_UT_DEBUG = "utdebug";

    private static Map<String, String> mServerInfo = null;
    /**
     * -1 means not read yet; the getters treat any other value as already resolved.
     */
    private static int mLogLevel = -1;
    /**
     * Starts at 1, not -1, so isMouseEnable returns true without parsing unless a parse triggered
     * by another getter has stored a different value.
     */
    private static int mMouseEnable = 1;
    private static int mUTDebug = -1;

    /**
     * 获取服务器地址信息
     * @return
     */
    public static Map<String, String> getServerInfo() {
        if (mServerInfo != null) {
            return mServerInfo;
        } else {
            // The parse replaces mServerInfo with a fresh map, so the result is never null, though
            // it may be empty.
            parseConfigFile();
            return mServerInfo;
        }
    }

    /**
     * 获取日志输出水平
     * @return
     */
    public static int getLogLevel() {
        if (mLogLevel != -1) {
            return mLogLevel;
        } else {
            // Setting 0 before parsing makes 0 the result when the file or the attribute is
            // absent, and keeps later calls from parsing again.
            mLogLevel = 0;
            parseConfigFile();
            return mLogLevel;
        }
    }

    /**
     * 是否启用鼠标模式
     * @return
     */
    public static boolean isMouseEnable() {
        if (mMouseEnable != -1) {
            return mMouseEnable == 1;
        } else {
            mMouseEnable = 0;
            parseConfigFile();
            return mMouseEnable > 0;
        }
    }

    /**
     * 是否启动uttrack调试
     * @return
     */
    public static boolean isUTDebug() {
        if (mUTDebug != -1) {
            return mUTDebug == 1;
        } else {
            mUTDebug = 0;
            parseConfigFile();
            return mUTDebug > 0;
        }
    }

    private static void parseConfigFile() {
        String tag = null;
        // A new map each time, so a failed parse leaves an empty map rather than stale entries.
        mServerInfo = new HashMap<String, String>();
        File file = new File(CONFIG_FILE);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "UTF-8");
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        // On a ServerInfo tag, a missing host or type attribute is stored as an
                        // empty string, so both keys are present whenever that tag appears.
                        if (tag.equals("ServerInfo")) {
                            String host = parser.getAttributeValue(null, KEY_SERVER_HOST);
                            mServerInfo.put(KEY_SERVER_HOST, host == null ? "" : host);
                            String type = parser.getAttributeValue(null, KEY_SERVER_TYPE);
                            mServerInfo.put(KEY_SERVER_TYPE, type == null ? "" : type);
                        } else if (tag.equals("CommonConfigInfo")) {
                            String log = parser.getAttributeValue(null, KEY_LOG);
                            try {
                                // parseInt throws on null or non-numeric text, so a missing
                                // attribute falls back to 0. For example, log="abc" gives level 0.
                                mLogLevel = Integer.parseInt(log);
                            } catch (Exception e) {
                                mLogLevel = 0;
                            }
                            String mouse = parser.getAttributeValue(null, KEY_MOUSE_ENABLE);
                            try {
                                mMouseEnable = Integer.parseInt(mouse);
                            } catch (Exception e) {
                                mMouseEnable = 0;
                            }
                            String utdebug = parser.getAttributeValue(null, KEY_UT_DEBUG);
                            try {
                                mUTDebug = Integer.parseInt(utdebug);
                            } catch (Exception e) {
                                mUTDebug = 0;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                // The parser advances after every event, including ignored ones; without this the
                // loop would spin on the same event.
                parser.next();
            }
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e1) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
                fis = null;
            }
        }
        Log.d(TAG, "parseConfigFile: mServerInfo:" + mServerInfo.toString());
    }
}
