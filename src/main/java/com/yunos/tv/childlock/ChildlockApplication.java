/*
 * Application that publishes itself as a static instance as soon as its base context is attached,
 * then in onCreate initialises TVOSPayApplication with itself. getInstance and getApplication both
 * return that instance, which is null before attachBaseContext.
 */
package com.yunos.tv.childlock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.yunos.tv.payment.TVOSPayApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The APK's Application. The instance is published in attachBaseContext, so the child-lock database
 * can be reached before onCreate (content providers are created before Application.onCreate).
 */
public class ChildlockApplication extends Application {
    private static final String TAG = "ChildlockApplication";

    private static ChildlockApplication mInstance = null;

    /**
     * Registration order; addActivity skips an activity already listed, and removeActivity drops
     * one occurrence.
     */
    private List<Activity> mActivityList = new ArrayList<Activity>();

    public static ChildlockApplication getInstance() {
        return mInstance;
    }

    public static Context getApplication() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Global.Logger.debug(TAG, "onCreate");
        TVOSPayApplication.getInstance().init(this);
    }

    public void addActivity(Activity activity) {
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }
}
