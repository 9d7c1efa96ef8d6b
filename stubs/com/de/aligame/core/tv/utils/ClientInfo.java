// Stand-in for the TV platform core SDK's device/client info (outside library
// com.de.aligame.core.tv.utils): a device id generated once and kept in the app's
// SharedPreferences, and the app's version name. Both are null until init.
package com.de.aligame.core.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public class ClientInfo {
    private static final String TAG = "ClientInfo";

    private static final String PREFS_NAME = "client_info";
    private static final String KEY_UUID = "uuid";

    private static volatile String sUuid;
    private static volatile String sAppVersion;
    private static volatile String sAppKey;

    /**
     * Loads (or creates once) the device id and reads the version name of context's package;
     * appVersion is used only when the package manager does not know the package.
     */
    public static synchronized void init(Context context, String appKey, String appSecret,
            String appVersion, boolean log) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        sUuid = uuid;
        try {
            sAppVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sAppVersion = appVersion;
        }
        sAppKey = appKey;
        if (log) {
            Log.d(TAG, "init appKey=" + sAppKey + " uuid=" + sUuid + " version=" + sAppVersion);
        }
    }

    public static String getUuid() {
        return sUuid;
    }

    public static String getApp_version() {
        return sAppVersion;
    }
}
