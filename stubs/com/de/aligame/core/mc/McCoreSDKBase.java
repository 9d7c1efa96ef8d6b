// Stand-in for the TV platform core SDK's entry point (outside library com.de.aligame.core.mc):
// init makes McConfig's global context and ClientInfo usable for the given app key.
package com.de.aligame.core.mc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.de.aligame.core.api.Listeners;
import com.de.aligame.core.mc.global.McConfig;
import com.de.aligame.core.tv.utils.ClientInfo;

public class McCoreSDKBase {
    private static final String TAG = "McCoreSDKBase";

    private static McCoreSDKBase sInstance;

    private String mAppKey;

    public static synchronized McCoreSDKBase getInstance() {
        if (sInstance == null) {
            sInstance = new McCoreSDKBase();
        }
        return sInstance;
    }

    /**
     * Sets the SDK up for appKey; a second call with the same key does nothing. initListener (may
     * be null) hears the outcome on handler, or directly when handler is null.
     */
    public synchronized void init(Context context, String appKey, String appSecret,
            final Listeners.IInitListener initListener, Handler handler, boolean log) {
        if (appKey != null && appKey.equals(mAppKey)) {
            return;
        }
        McConfig.setGlobalContext(context);
        ClientInfo.init(McConfig.getGlobalContext(), appKey, appSecret, null, log);
        mAppKey = appKey;
        Log.d(TAG, "init appKey=" + appKey);
        if (initListener != null) {
            Runnable finish = new Runnable() {
                @Override
                public void run() {
                    initListener.onInitFinish();
                }
            };
            if (handler != null) {
                handler.post(finish);
            } else {
                finish.run();
            }
        }
    }

    /** Drops the SDK instance; the next getInstance().init sets it up again. */
    public static synchronized void destroy() {
        Log.d(TAG, "destroy");
        sInstance = null;
    }
}
