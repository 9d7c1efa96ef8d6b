/*
 * Holds preference key names for login id, auto-pay consent, login button state and
 * parental-control notice; three of them repeat values in Config.
 */
package com.yunos.tv.payment.utils;

public class Content {
    public static final String USER_LOGIN_ID = "user_login_id";
    public static final String USER_AGREE_AUTO_PAY = "user_agree_auto_pay";
    public static final String LOGIN_BUTTON_CHECKED = "login_button_checked";
    public static final String PARENT_CONTROL_NOTIFY = "parent_control_notify";
}
