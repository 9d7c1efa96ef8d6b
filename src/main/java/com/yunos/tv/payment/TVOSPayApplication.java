/*
 * Keeps one lazily created shared instance that starts the McUserBase user service. init keeps
 * only a weak reference to the given context, passes that context to McUserBase with a callback
 * helper whose listener just logs success or failure, and returns the instance so calls can be
 * chained.
 */
package com.yunos.tv.payment;

import android.content.Context;
import android.util.Log;

import com.de.aligame.core.api.Listeners;
import com.de.aligame.core.mc.user.McUserBase;

import java.lang.ref.WeakReference;

public class TVOSPayApplication {

    private static final String TAG = "TVOSPayApplication";

    private static TVOSPayApplication self;

    private WeakReference<Context> mContext;

    public static final String mAppKey = "YOUR_APP_KEY";

    private McUserBase.ClientCallbackHelper clientCallback = null;

    public static final String SERVICE_NAME = "OSPay";

    public static final String BONUS_SERVICE_NAME = "AliTVBonus";

    public static final boolean UI_DEBUG = false;

    public static int PARENT_CONTROL_SKIP_TYPE = 2;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static TVOSPayApplication getInstance() {
        if (self == null) {
            self = new TVOSPayApplication();
        }
        return self;
    }

    public TVOSPayApplication() {

    }

    public TVOSPayApplication init(Context context) {
        mContext = new WeakReference<Context>(context);

        clientCallback = new McUserBase.ClientCallbackHelper(new Listeners.IInitListener() {
            @Override
            public void onInitFinish() {
                Log.d(TAG, "onInitFinish");
            }

            @Override
            public void onInitError(String errorMsg) {
                Log.d(TAG, "onInitError errorMsg:" + errorMsg);
            }
        }, null);

        // The weak reference was made from the caller's context on the line above, so get() cannot
        // have been cleared at this point.
        McUserBase.getInstance().init(mContext.get(), clientCallback);
        return this;
    }

}
