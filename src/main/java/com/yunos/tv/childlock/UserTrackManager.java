/*
 * Builds UT custom hits for the child lock. Both public methods funnel into sendCustomEvent, which
 * adds action and the account and source fields from Global (null becomes empty) and sends through
 * the default tracker.
 */
package com.yunos.tv.childlock;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom analytics events of the child lock, sent through the same UT SDK as the payment part.
 */
public class UserTrackManager {
    private static final String TAG = "UserTrackManager";

    public static void manageCustomEvent(String event, String action, String page) {
        // page and action swap places here relative to this method's own parameter order.
        sendCustomEvent(event, page, action);
    }

    public static void validateCustomEvent(String page, String action) {
        // The event name comes from the page: page "Validate" sends event "Click_Validate".
        sendCustomEvent("Click_" + page, page, action);
    }

    private static void sendCustomEvent(String event, String page, String action) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("action", action);
        properties.put("account", Global.currentUserName == null ? "" : Global.currentUserName);
        properties.put("from", Global.fromApk == null ? "" : Global.fromApk);
        properties.put("from_page", Global.fromPage == null ? "" : Global.fromPage);

        UTHitBuilders.UTCustomHitBuilder hitBuilder = new UTHitBuilders.UTCustomHitBuilder(event);
        hitBuilder.setEventPage(page);
        hitBuilder.setProperties(properties);
        Map<String, String> hit = hitBuilder.build();
        Global.Logger.debug(TAG, "customHit event:" + event + ", page:" + page + ", properties:" + properties);
        UTAnalytics.getInstance().getDefaultTracker().send(hit);
    }
}
