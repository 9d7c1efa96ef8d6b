// Stand-in for the TV platform core SDK's login/authorisation manager (outside library
// com.de.aligame.core.mc.user): authorising the logged-in account sets the TOP auth code
// "ac." + login id; without a login it first opens the account stand-in's login screen.
package com.de.aligame.core.mc.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.de.aligame.core.mc.GlobalAuthListener;
import com.de.aligame.core.mc.global.McConfig;
import com.de.aligame.core.tv.top.TopEvnService;

public class AuthManagerBase {
    private static final String TAG = "AuthManagerBase";

    private static final String ACTION_LOGIN_BROADCAST = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";
    private static final String EXTRA_LOGIN_SUCCESS = "aliyun_account_login_success";

    private static AuthManagerBase sInstance;

    private BroadcastReceiver mLoginReceiver;

    public static synchronized AuthManagerBase getInstance() {
        if (sInstance == null) {
            sInstance = new AuthManagerBase();
        }
        return sInstance;
    }

    public boolean checkAuthWithCallback(int from) {
        return McUserBase.isAuthorised(TAG, from);
    }

    /**
     * Authorises the logged-in account at once (listeners hear it on the main thread); logged out,
     * it opens the login screen and authorises when the login broadcast reports success, or
     * reports a cancel when it reports failure.
     */
    public void loginOrAuthorize(final int from) {
        final Context context = McConfig.getGlobalContext();
        String loginId = loginId(context);
        if (loginId != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    authorize(context, from);
                }
            });
            return;
        }

        synchronized (this) {
            if (mLoginReceiver != null) {
                context.unregisterReceiver(mLoginReceiver);
            }
            mLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    synchronized (AuthManagerBase.this) {
                        if (mLoginReceiver == this) {
                            context.unregisterReceiver(this);
                            mLoginReceiver = null;
                        }
                    }
                    if (intent.getBooleanExtra(EXTRA_LOGIN_SUCCESS, false)) {
                        authorize(context, from);
                    } else {
                        GlobalAuthListener.notifyAuthCancel();
                    }
                }
            };
            context.registerReceiver(mLoginReceiver, new IntentFilter(ACTION_LOGIN_BROADCAST),
                    Context.RECEIVER_NOT_EXPORTED);
        }

        Intent it = new Intent("com.yunos.account.instant.login");
        it.setClassName(context.getPackageName(), "com.yunos.account.AccountLoginIndex");
        it.putExtra("from", context.getPackageName());
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "loginOrAuthorize(" + from + "): opening the login screen");
        context.startActivity(it);
    }

    private void authorize(Context context, int from) {
        String loginId = loginId(context);
        if (loginId == null) {
            GlobalAuthListener.notifyAuthCancel();
            return;
        }
        TopEvnService.getInstance().setAuthCode("ac." + loginId);
        GlobalAuthListener.notifyAuthSuccess(from);
    }

    private static String loginId(Context context) {
        try {
            return TYIDManager.get(context).yunosGetLoginId();
        } catch (TYIDException e) {
            Log.w(TAG, "no account manager", e);
            return null;
        }
    }
}
