/*
 * Tracks page views and button events for the payment UI and reports them through the UT analytics
 * tracker. The static methods forward to one shared UTAnalyticsPage, which holds the current page
 * name, its hit builder, its start time and the latest UserProperties. enterPage closes the
 * previous page by sending its hit with the time spent on it. It then opens a builder for the new
 * page, with the old page as referrer. The property map built from UserProperties goes on each
 * page hit and on every custom event, and building that map also reports a changed login id to UT
 * as the user account.
 */
package com.yunos.tv.payment.common;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.de.aligame.core.tv.utils.ClientInfo;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;

import java.util.HashMap;
import java.util.Map;

public class UTAnalyticsWrapper {
    /**
     * Log tag shared by the log lines of both the outer and the nested class.
     */
    static final String TAG = UTAnalyticsWrapper.class.getSimpleName();

    private static final String appKey = "YOUR_UT_APP_KEY";
    private static final String secret = "YOUR_UT_SECRET";
    private static final String ttid = "AliTVPay";

    /**
     * One page tracker shared by all the static entry points. It is created when the class loads
     * and is not reassigned in this class, so the null checks below always pass.
     */
    private static UTAnalyticsPage mUTAnalyticsPage = new UTAnalyticsPage();

    /**
     * Device id sent as the uuid property. getPageProperties replaces a null result with an empty
     * string.
     */
    private static String getDeviceID() {
        return ClientInfo.getUuid();
    }

    /**
     * Tracks one page at a time. Within this class, pageName and pageHitBuilder are set together
     * in enterPage, so once pageName is non-empty the builder is non-null, which
     * updatePageProperty relies on.
     */
    public static class UTAnalyticsPage {
        public UTHitBuilders.UTPageHitBuilder pageHitBuilder;
        public String pageName;
        public long pageStartTime;  // the start time of one page, in ms

        /**
         * Latest properties passed to updateUserProperty. Until that call this is null, and hits
         * then carry only the uuid property.
         */
        private UserProperties mUserProperties = null;

        /**
         * Login id last passed to updateUserAccount, kept so that each account change is reported
         * once.
         */
        private String mLastLoginId = null;

        /**
         * 进入一个新的页面，保留之前页面的名称，形成referpage。
         * 如果页面为空，或者页面和之前页面相同，将不发送页面跳转信息给服务器。
         *
         * @param newPageName
         */
        public void enterPage(String newPageName) {
            APPLog.d(TAG, "enterPage, newPageName:" + newPageName);
            if (TextUtils.isEmpty(newPageName)) {
                APPLog.e(TAG, "enterPage: no page name entered!!!");
                return;
            }

            // The repeat check ignores case: entering "Pay" while on "pay" returns without sending
            // anything, and the running page keeps its original start time.
            if (!TextUtils.isEmpty(pageName)) {
                if (newPageName.equalsIgnoreCase(pageName)) {
                    APPLog.e(TAG, "enterPage: same page entered twice!!!:" + newPageName);
                    return;
                }
            }

            // leave current page first
            leavePage();

            // enter new page
            pageHitBuilder = new UTHitBuilders.UTPageHitBuilder(newPageName);
            // The referrer is read before pageName is overwritten, so for the first page entered
            // it is null.
            pageHitBuilder.setReferPage(pageName); // pageName is previous page
            pageName = newPageName;
            // Attaches the current property map now. updateUserProperty refreshes it later, and
            // the hit built on leave uses whatever was set last.
            updatePageProperty();

            // Start time is taken after setup and read by leavePage to compute the duration.
            pageStartTime = System.currentTimeMillis();
        }

        public void leavePage() {
            leavePage(null);
        }

        /**
         * Sends the open page hit with its duration in ms. For example, a page entered at 10,000
         * and left at 13,500 reports 3,500. With no page open, it only logs an error.
         */
        public void leavePage(Context context) {
            APPLog.d(TAG, "leavePage, pageName:" + pageName);

            if (pageHitBuilder != null) {
                pageHitBuilder.setDurationOnPage(System.currentTimeMillis() - mUTAnalyticsPage.pageStartTime);
                UTTracker lTracker = UTAnalytics.getInstance().getDefaultTracker();
                if (lTracker != null) {
                    // build() runs once for this log line and again for the send below.
                    APPLog.d(TAG, "AliTvPay-UT:" + String.valueOf(pageHitBuilder.build()));
                    lTracker.send(pageHitBuilder.build());
                }

            } else {
                APPLog.e(TAG, "leavePage, pageHitBuilder is null!!!");
            }
        }

        /**
         * Replaces the stored properties and, when a page is open, pushes the new map into its
         * builder so the hit sent on leave carries it.
         */
        public void updateUserProperty(UserProperties properties) {
            mUserProperties = properties;
            updatePageProperty();
        }

        /**
         * Builds the flat string map attached to every hit. When properties are present, each
         * missing or empty field becomes "", so the key set stays fixed. Without properties, only
         * uuid is included.
         */
        private Map<String, String> getPageProperties() {

            Map<String, String> map = new HashMap<String, String>();

            if (mUserProperties != null) {
                map.put("appkey", appKey);
                map.put("login_id", TextUtils.isEmpty(mUserProperties.mUserLoginID) ? "" : mUserProperties.mUserLoginID);
                map.put("kp", TextUtils.isEmpty(mUserProperties.mUserKp) ? "" : mUserProperties.mUserKp);

                // report the account to UT only when the login id changes
                if (!TextUtils.isEmpty(mUserProperties.mUserLoginID)) {
                    // Reports only on a change, ignoring case: "Alice" followed by "alice" does
                    // not call updateUserAccount again, and an empty login id never resets
                    // mLastLoginId. Because buttonClicked also builds this map, an event can
                    // trigger the report too.
                    if (TextUtils.isEmpty(mLastLoginId) || !mLastLoginId.equalsIgnoreCase(mUserProperties.mUserLoginID)) {
                        mLastLoginId = mUserProperties.mUserLoginID;
                        UTAnalytics.getInstance().updateUserAccount(mLastLoginId, mUserProperties.mUserKp);
                    }
                }

                // fromapk and packagename both carry mPackageName. The token and the Taobao order
                // id are not sent.
                map.put("order_id", TextUtils.isEmpty(mUserProperties.mOrderNo) ? "" : mUserProperties.mOrderNo);
                map.put("fromapk", TextUtils.isEmpty(mUserProperties.mPackageName) ? "" : mUserProperties.mPackageName);
                map.put("fromtype", TextUtils.isEmpty(mUserProperties.mOrderType) ? "" : mUserProperties.mOrderType);
                map.put("thirdparty_order_id", TextUtils.isEmpty(mUserProperties.mPartnerOrderId) ? "" : mUserProperties.mPartnerOrderId);
                map.put("alipay_order_id", TextUtils.isEmpty(mUserProperties.mAliPayOrderId) ? "" : mUserProperties.mAliPayOrderId);
                map.put("packagename", TextUtils.isEmpty(mUserProperties.mPackageName) ? "" : mUserProperties.mPackageName);

                //All values are String
                map.put("is_login", TextUtils.isEmpty(mUserProperties.is_login) ? "" : mUserProperties.is_login);
                map.put("is_wallet", TextUtils.isEmpty(mUserProperties.is_wallet) ? "" : mUserProperties.is_wallet);
                map.put("is_tvhelper", TextUtils.isEmpty(mUserProperties.is_tvhelper) ? "" : mUserProperties.is_tvhelper);
                map.put("is_safelock", TextUtils.isEmpty(mUserProperties.is_safelock) ? "" : mUserProperties.is_safelock);
                map.put("click_login", TextUtils.isEmpty(mUserProperties.click_login) ? "" : mUserProperties.click_login);
                map.put("click_wallet", TextUtils.isEmpty(mUserProperties.click_wallet) ? "" : mUserProperties.click_wallet);
                map.put("click_not_wallet", TextUtils.isEmpty(mUserProperties.click_not_wallet) ? "" : mUserProperties.click_not_wallet);
                map.put("click_safelock", TextUtils.isEmpty(mUserProperties.click_safelock) ? "" : mUserProperties.click_safelock);
                map.put("click_quitpay", TextUtils.isEmpty(mUserProperties.click_quitpay) ? "" : mUserProperties.click_quitpay);
                map.put("view_quitpay", TextUtils.isEmpty(mUserProperties.view_quitpay) ? "" : mUserProperties.view_quitpay);
                map.put("is_success", TextUtils.isEmpty(mUserProperties.is_success) ? "" : mUserProperties.is_success);
                map.put("is_login_pay", TextUtils.isEmpty(mUserProperties.is_login_pay) ? "" : mUserProperties.is_login_pay);
                map.put("is_bigwallet", TextUtils.isEmpty(mUserProperties.is_bigwallet) ? "" : mUserProperties.is_bigwallet);
                map.put("is_nopassword", TextUtils.isEmpty(mUserProperties.is_nopassword) ? "" : mUserProperties.is_nopassword);
                map.put("pay_type", TextUtils.isEmpty(mUserProperties.pay_type) ? "" : mUserProperties.pay_type);
                map.put("is_reward", TextUtils.isEmpty(mUserProperties.is_reward) ? "" : mUserProperties.is_reward);
                map.put("is_login_end", TextUtils.isEmpty(mUserProperties.is_login_end) ? "" : mUserProperties.is_login_end);
                map.put("is_wallet_end", TextUtils.isEmpty(mUserProperties.is_wallet_end) ? "" : mUserProperties.is_wallet_end);
                map.put("is_tvhelper_end", TextUtils.isEmpty(mUserProperties.is_tvhelper_end) ? "" : mUserProperties.is_tvhelper_end);
                map.put("is_safelock_end", TextUtils.isEmpty(mUserProperties.is_safelock_end) ? "" : mUserProperties.is_safelock_end);

                map.put("view_qrcode", TextUtils.isEmpty(mUserProperties.view_qrcode) ? "" : mUserProperties.view_qrcode);
                map.put("view_nowallet", TextUtils.isEmpty(mUserProperties.view_nowallet) ? "" : mUserProperties.view_nowallet);
                map.put("view_outwallet", TextUtils.isEmpty(mUserProperties.view_outwallet) ? "" : mUserProperties.view_outwallet);
                map.put("view_paysucc", TextUtils.isEmpty(mUserProperties.view_paysucc) ? "" : mUserProperties.view_paysucc);
                map.put("end_page", TextUtils.isEmpty(mUserProperties.end_page) ? "" : mUserProperties.end_page);
                map.put("view_safelock", TextUtils.isEmpty(mUserProperties.view_safelock) ? "" : mUserProperties.view_safelock);
                map.put("view_login", TextUtils.isEmpty(mUserProperties.view_login) ? "" : mUserProperties.view_login);
            }

            // uuid is added in every case, even when no user properties are set.
            if (getDeviceID() != null) {
                map.put("uuid", getDeviceID());
            } else {
                map.put("uuid", "");
            }

            return map;
        }

        /**
         * Skipped until a page has been entered, since before that there is no builder to update.
         */
        private void updatePageProperty() {
            if (!TextUtils.isEmpty(pageName)) {
                Map<String, String> map = getPageProperties();

                APPLog.d(TAG, "updatePageProperties: " + map);
                pageHitBuilder.setProperties(map);
            }
        }

        public void buttonClicked(String eventName) {
            buttonClicked(null, eventName);
        }

        /**
         * Sends a custom event named by eventName at once. It is tagged with the current page, or ""
         * before any page was entered, and carries the same property map as page hits.
         */
        public void buttonClicked(Context context, String eventName) {
            // A new builder for each event, so events are independent of the page hit and go out
            // at once rather than on leave.
            UTHitBuilders.UTCustomHitBuilder lHitBuilder = new UTHitBuilders.UTCustomHitBuilder(eventName);
            lHitBuilder.setEventPage(pageName == null ? "" : pageName);
            Map<String, String> map = getPageProperties();
            if (map != null) {
                lHitBuilder.setProperties(map);
            }

            APPLog.d(TAG, "customHit eventName:" + eventName + ", eventPage:" + pageName + ", properties:" + map.toString());

            APPLog.d(TAG, "AliTvPay-UT:" + String.valueOf(lHitBuilder.build()));

            // With no default tracker, the event is only logged and then dropped.
            UTTracker lTracker = UTAnalytics.getInstance().getDefaultTracker();
            if (lTracker != null) {
                lTracker.send(lHitBuilder.build());
            }
        }
    }

    /**
     * The static entry points below forward to the shared page tracker.
     */
    public static void updateUserProperty(UserProperties properties) {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.updateUserProperty(properties);
        }
    }

    public static void buttonClicked(String eventName) {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.buttonClicked(null, eventName);
        }
    }

    public static void buttonClicked(Context context, String eventName) {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.buttonClicked(context, eventName);
        }
    }

    /**
     * Sets the user nick on the crash reporter, independent of the UT tracker state.
     */
    public static void setMotuUserNick(String userNick) {
        MotuCrashReporter motuCrashReporter = MotuCrashReporter.getInstance();
        if (motuCrashReporter != null) {
            motuCrashReporter.setUserNick(userNick);
        }
    }

    /**
     * Sends the hit for the page still open, so the time on the last page is recorded. The current
     * page is not cleared.
     */
    public static void unInitUTAnalytics() {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.leavePage();
        }
    }

    public static void enterPage(String newPageName) {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.enterPage(newPageName);
        }
    }

    public static void leavePage() {
        leavePage(null);
    }

    public static void leavePage(Context context) {
        if (mUTAnalyticsPage != null) {
            mUTAnalyticsPage.leavePage(context);
        }
    }

    /**
     * Sends a single key/value map straight to the default tracker, without a page name or the
     * property map. Nothing is sent when no tracker exists.
     */
    public static void send(String key, String value) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(key, value);
        UTTracker lTracker = UTAnalytics.getInstance().getDefaultTracker();
        if (lTracker != null) {
            lTracker.send(m);
        }
    }
}
