// Stand-in for the TV platform core SDK's user module (outside library com.de.aligame.core.mc.user):
// the user counts as authorised when the account stand-in has a login and the TOP auth code is valid.
package com.de.aligame.core.mc.user;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.de.aligame.core.api.Listeners;
import com.de.aligame.core.mc.global.McConfig;
import com.de.aligame.core.tv.top.TopEvnService;

public class McUserBase {
    private static final String TAG = "McUserBase";

    private static McUserBase sInstance;

    /** Carries the app's init listener; its callbacks run on handler, or directly when null. */
    public static class ClientCallbackHelper {
        private final Listeners.IInitListener mInitListener;
        private final Handler mHandler;

        public ClientCallbackHelper(Listeners.IInitListener initListener, Handler handler) {
            mInitListener = initListener;
            mHandler = handler;
        }

        void onInitFinish() {
            if (mInitListener == null) {
                return;
            }
            Runnable finish = new Runnable() {
                @Override
                public void run() {
                    mInitListener.onInitFinish();
                }
            };
            if (mHandler != null) {
                mHandler.post(finish);
            } else {
                finish.run();
            }
        }
    }

    public static synchronized McUserBase getInstance() {
        if (sInstance == null) {
            sInstance = new McUserBase();
        }
        return sInstance;
    }

    public void init(Context context, ClientCallbackHelper callbackHelper) {
        McConfig.setGlobalContext(context);
        Log.d(TAG, "init");
        if (callbackHelper != null) {
            callbackHelper.onInitFinish();
        }
    }

    public boolean checkAuthWithLogin(int from) {
        return isAuthorised(TAG, from);
    }

    static boolean isAuthorised(String tag, int from) {
        boolean loggedIn = false;
        Context context = McConfig.getGlobalContext();
        if (context != null) {
            try {
                loggedIn = TYIDManager.get(context).yunosGetLoginId() != null;
            } catch (TYIDException e) {
                Log.w(tag, "no account manager", e);
            }
        }
        boolean authorised = loggedIn && TopEvnService.getInstance().isAuthCodeValid();
        Log.d(tag, "check auth (" + from + "): loggedIn=" + loggedIn + " authorised=" + authorised);
        return authorised;
    }
}
