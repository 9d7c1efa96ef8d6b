/*
 * Lazily created process-wide instance over TYIDManager. getUserName asks for the login id.
 * showLoginDialogforRetrieve starts the account login activity, and a one-shot receiver on the
 * login broadcast reports failure to the caller's cancel listener.
 */
package com.yunos.tv.childlock.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.tv.childlock.Global;

/**
 * The child lock's view of the TV account: the login id keys the applock rows.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";

    private static final String LOGIN_ACTION = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";

    private static final String LOGIN_SUCCESS = "aliyun_account_login_success";

    private static LoginManager mInstance = null;

    /**
     * synchronized so that two threads cannot create two instances.
     */
    public static synchronized LoginManager instance() {
        if (mInstance == null) {
            mInstance = new LoginManager();
        }
        return mInstance;
    }

    /**
     * The logged-in account id, null when logged out.
     */
    public String getUserName(Context context) {
        try {
            TYIDManager manager = TYIDManager.get(context);
            // Only a login state of 200 yields an id; any other state, or a TYIDException, returns
            // null.
            if (manager.yunosGetLoginState() == 200) {
                return manager.yunosGetLoginId();
            }
        } catch (TYIDException e) {
            Global.Logger.debug(TAG, "getUserName error: " + e);
        }
        return null;
    }

    /**
     * Opens the account login screen for account. The outcome arrives as the login broadcast; a
     * failed or abandoned login calls listener.onCancel(null).
     */
    public void showLoginDialogforRetrieve(Activity ctx, String account,
            final DialogInterface.OnCancelListener listener) {
        final Context appContext = ctx.getApplicationContext();
        // Unregisters itself on the first broadcast it gets, so it answers at most one login
        // attempt; a successful login invokes nothing here.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                appContext.unregisterReceiver(this);
                boolean success = intent.getBooleanExtra(LOGIN_SUCCESS, false);
                Global.Logger.debug(TAG, "retrieve login result: " + success);
                if (!success && listener != null) {
                    listener.onCancel(null);
                }
            }
        };
        // Registered on the application context, so it outlives ctx if the activity is destroyed
        // first, and registered before startActivity so the broadcast cannot come too early.
        appContext.registerReceiver(receiver, new IntentFilter(LOGIN_ACTION));

        Intent intent = new Intent("com.yunos.account.instant.login");
        // The target class is resolved in the calling activity's own package.
        intent.setClassName(ctx.getPackageName(), "com.yunos.account.AccountLoginIndex");
        intent.putExtra("account", account);
        ctx.startActivity(intent);
    }
}
