// Stand-in for the OS account manager (outside library com.aliyun.ams.tyid): one logged-in
// account per device, kept in the application's SharedPreferences "tyid_stand_in". Token, kp and
// the TOP auth code are derived from the login id ("tk.", "kp.", "ac." prefixes).
package com.aliyun.ams.tyid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class TYIDManager {
    private static final String TAG = "TYIDManager";

    private static final String PREFS_NAME = "tyid_stand_in";
    private static final String KEY_LOGIN_ID = "login_id";

    private static final int CODE_SUCCESS = 200;
    private static final int CODE_NOT_LOGGED_IN = 0;
    private static final int CODE_BAD_REQUEST = 400;
    private static final int CODE_UNKNOWN_API = 404;

    private final Context mContext;

    private TYIDManager(Context context) {
        mContext = context;
    }

    public static TYIDManager get(Context context) throws TYIDException {
        if (context == null) {
            throw new TYIDException("no context");
        }
        return new TYIDManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /** Logs loginId in on this device, replacing any account logged in before. */
    public static void login(Context context, String loginId) {
        Log.d(TAG, "login: " + loginId);
        prefs(context).edit().putString(KEY_LOGIN_ID, loginId).commit();
    }

    public static void logout(Context context) {
        Log.d(TAG, "logout");
        prefs(context).edit().remove(KEY_LOGIN_ID).commit();
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int yunosGetLoginState() {
        return TextUtils.isEmpty(yunosGetLoginId()) ? CODE_NOT_LOGGED_IN : CODE_SUCCESS;
    }

    public String yunosGetLoginId() {
        String loginId = prefs(mContext).getString(KEY_LOGIN_ID, null);
        return TextUtils.isEmpty(loginId) ? null : loginId;
    }

    /**
     * apiJson is {"api": "..."}. "yunosGetToken" answers the logged-in account's token, kp and
     * login id (code 200) or {"code":0}; the video-account login ("yunosGetYouKuLoginInfo") is
     * never logged in here and answers "".
     */
    public String peekToken(String apiJson) {
        String api;
        try {
            api = new JSONObject(apiJson).optString("api");
        } catch (JSONException e) {
            Log.w(TAG, "peekToken: bad request " + apiJson);
            return "";
        }
        if (!"yunosGetToken".equals(api)) {
            Log.d(TAG, "peekToken: nothing for api " + api);
            return "";
        }
        JSONObject result = new JSONObject();
        try {
            String loginId = yunosGetLoginId();
            if (loginId == null) {
                result.put("code", CODE_NOT_LOGGED_IN);
            } else {
                result.put("code", CODE_SUCCESS);
                result.put("token", "tk." + loginId);
                result.put("kp", "kp." + loginId);
                result.put("loginId", loginId);
            }
        } catch (JSONException e) {
            Log.w(TAG, "peekToken", e);
        }
        return result.toString();
    }

    /**
     * Runs api with params and hands the outcome (a Bundle with int "code", 200 on success) to
     * callback on handler, or on the main thread when handler is null. "yunosLoginByAlipay" logs in
     * the account named by "loginId" in the accessData JSON of params "data".
     */
    public TYIDManagerFuture<Bundle> yunosCommonApi(final TYIDManagerCallback<Bundle> callback,
            HashMap<String, String> params, String api, Handler handler) {
        Bundle bundle = new Bundle();
        if ("yunosLoginByAlipay".equals(api)) {
            String loginId = null;
            String data = params.get("data");
            try {
                loginId = new JSONObject(data == null ? "" : data).optString("loginId");
            } catch (JSONException e) {
                Log.w(TAG, "yunosLoginByAlipay: bad data", e);
            }
            if (TextUtils.isEmpty(loginId)) {
                bundle.putInt("code", CODE_BAD_REQUEST);
                bundle.putString("message", "no loginId in data");
            } else {
                login(mContext, loginId);
                bundle.putInt("code", CODE_SUCCESS);
                bundle.putString("loginId", loginId);
            }
        } else {
            bundle.putInt("code", CODE_UNKNOWN_API);
            bundle.putString("message", "unknown api " + api);
        }
        Log.d(TAG, "yunosCommonApi " + api + " -> " + bundle);

        final TYIDManagerFuture<Bundle> future = new ResultFuture(bundle);
        if (callback != null) {
            Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    private static class ResultFuture implements TYIDManagerFuture<Bundle> {
        private final Bundle mResult;

        ResultFuture(Bundle result) {
            mResult = result;
        }

        @Override
        public Bundle getResult() {
            return mResult;
        }
    }
}
