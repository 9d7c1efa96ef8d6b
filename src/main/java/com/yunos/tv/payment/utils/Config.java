/*
 * Collects the preference keys, yes/no flag values and request parameter names used across the
 * payment app. It also holds a few mutable settings. isTest works out from APPConfiguration's
 * server info whether the test server is in use and caches the answer in isTestServer.
 */
package com.yunos.tv.payment.utils;

import android.text.TextUtils;

import com.yunos.tv.payment.common.APPConfiguration;

public class Config {
    public static final boolean IS_SUPPORT_UMENG = false;
    /**
     * Cached result of isTest; it stays false until a call sees a non-empty server type.
     */
    private static boolean isTestServer = false;
    public static String ENABLE_UPLOAD_LOG = "enableUploadLog";
    public static boolean enableUploadLog = false;
    public static String AUTO_LOGIN_DIALOG_PATTERN = "autoLoginDialogPattern";
    public static int autoLoginDialogPattern = -1;
    public static final String USER_AGREE_AUTO_PAY = "user_agree_auto_pay";
    public static final String LOGIN_BUTTON_CHECKED = "login_button_checked";
    public static final String USER_LOGIN_ID = "user_login_id";
    public static final String NO = "0";
    public static final String YES = "1";
    public static final String SHOW_MENU_DIALOG = "show_menu_dialog";
    public static final String IS_FIRST_AUTH = "is_first_auth";
    public static final String FIRST_AUTH_FLAG = "first_auth_flag";
    public static final String NOT_FIRST_AUTH = "not_first_auth";
    public static final String NO_AUTH = "no_auth";
    // Shared Preferences中的文件名称
    public static final String SHARED_PREFERENCES_NAME = "user_preference";
    public static final String TVOSPAY_PARAM_APP_KEY = "appkey";
    public static final String TVOSPAY_PARAM_APP_SECRET = "appsecret";
    public static final String TVOSPAY_PARAM_AUTHCODE = "authCode";
    public static final String APP_VERSION = "AliTvPayVersion";
    public static final String ASK_BEFORE_AUTOLOGIN = "askBeforeAutoLogin";
    public static final String SHOW_AUTH_CODE_BY_DEFAULT = "showAuthCodeByDefault";

    public static boolean isTest() {
        // A missing or empty "type" leaves the earlier cached answer in place, so after "TEST" has
        // been seen once, a later empty type still returns true; the match ignores case.
        String serverType = APPConfiguration.getServerInfo().get("type");
        if (!TextUtils.isEmpty(serverType)) {
            isTestServer = (!TextUtils.isEmpty(serverType) && "test"
                    .equalsIgnoreCase(serverType)) ? true : false;
        }
        return isTestServer;
    }

}
