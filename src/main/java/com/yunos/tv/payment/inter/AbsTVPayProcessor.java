/*
 * Connects the payment screens to login, pay and status requests: each public entry starts work
 * through the account library, an AsyncTask, or a handler-driven StatusPoll, and every outcome
 * passes through reportResult. mTaskCancel, mTask, mStatusPoll and mLoginReceiver are shared
 * state. Starting most requests clears mTaskCancel, stopTask sets it so results still in flight
 * are dropped, and at most one status poll and one login receiver exist at a time. release ends
 * all of this and clears the callback.
 */
package com.yunos.tv.payment.inter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.ams.tyid.TYIDManager;
import com.de.aligame.core.api.Listeners;
import com.de.aligame.core.mc.GlobalAuthListener;
import com.de.aligame.core.mc.user.AuthManagerBase;
import com.de.aligame.core.tv.top.TopEvnService;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.ErrorCodeTranslator;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback.PayProcessCode;
import com.yunos.tv.payment.common.TVPayFactory;
import com.yunos.tv.payment.common.TVPayServiceClient;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.exception.TvPayExceptionEnum;
import com.yunos.tv.payment.top.service.TopServiceAccessor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.tvhelper.TvHelperStandIn;

/**
 * Base of the payment processors. The subclasses run the server requests; this class holds the
 * login state, the pay requests that go through the pay task (TVPayServiceClient) and the single
 * status poll. Every report reaches mCallback on the main thread, only while mCallback is set and
 * mTaskCancel is false, and always as a non-null map holding "code".
 */
public abstract class AbsTVPayProcessor {

    private static final String TAG = "AbsTVPayProcessor";

    /**
     * Action and class of the account login screen started by login().
     */
    private static final String LOGIN_ACTION = "com.yunos.account.instant.login";
    private static final String LOGIN_CLASS = "com.yunos.account.AccountLoginIndex";
    /**
     * Sent when the login screen finishes; its boolean extra LOGIN_SUCCESS_KEY tells whether the
     * login succeeded.
     */
    private static final String LOGIN_BROADCAST = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";
    private static final String LOGIN_SUCCESS_KEY = "aliyun_account_login_success";
    /**
     * Request handed to peekToken; the JSON it returns is read for token, kp and, as a fallback,
     * loginId.
     */
    private static final String TOKEN_API = "{\"api\":\"yunosGetToken\"}";

    /**
     * A pay query code that counts as no answer yet: the poll keeps going instead of reporting it.
     */
    private static final String CODE_NETWORK_ERROR = "NETWORK_ERROR";

    protected Context mContext;
    protected ITVPayProcessCallback mCallback;
    /**
     * Set by stopTask and cleared whenever new work starts; reportResult checks it, so a result
     * arriving after stopTask is logged but not delivered.
     */
    protected boolean mTaskCancel = false;
    /**
     * The latest pay or TV helper task, the one stopTask and release cancel.
     */
    protected AsyncTask<String, Object, Map<String, String>> mTask;
    protected AbsTVPaymentClientEx mPaymentClient;

    /**
     * Main-looper handler; postResult, checkLogStatus and StatusPoll post through it so
     * reportResult runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one poll is held; startStatusPoll stops the previous one before storing a new one.
     */
    private StatusPoll mStatusPoll;
    /**
     * Registered on the application context while a non-TOP login waits for its broadcast; null
     * otherwise.
     */
    private BroadcastReceiver mLoginReceiver;

    /**
     * Platform auth callbacks for the TOP login path, registered in login(); a success re-reads
     * the login with the session check, so a missing TOP session is still reported as a failure.
     */
    private final Listeners.IAuthListener mAuthListener = new Listeners.IAuthListener() {
        @Override
        public void onAuthSucess(int from) {
            reportResult(PayProcessCode.PROCESS_TYPE_LOG, readLoginState(true));
        }

        @Override
        public void onAuthCancel() {
            reportResult(PayProcessCode.PROCESS_TYPE_LOG, failure("登录已取消"));
        }

        @Override
        public void onAuthError(int code, String message) {
            reportResult(PayProcessCode.PROCESS_TYPE_LOG, failure(message));
        }

        @Override
        public void onLogout() {
            // The empty map gets code FAILED added by reportResult.
            reportResult(PayProcessCode.PROCESS_TYPE_LOGOUT, new HashMap<String, String>());
        }
    };

    /**
     * Posted by checkLogStatus; it is removed before each post, so repeated calls keep only the
     * latest delay.
     */
    private final Runnable mLogQueryRunnable = new Runnable() {
        @Override
        public void run() {
            reportResult(PayProcessCode.PROCESS_TYPE_LOG_QUERY, readLoginState(true));
        }
    };

    protected AbsTVPayProcessor(Context context, ITVPayProcessCallback callback, String appKey, String appSecret) {
        mContext = context;
        mCallback = callback;
        // Whether this client is a TopServiceAccessor decides the login path and whether
        // readLoginState checks the TOP session.
        mPaymentClient = TVPayFactory.createTVPaymentClentEx(context, appKey, appSecret);
    }

    public abstract void queryAuth(UserProperties properties);

    public abstract void unAuth(UserProperties properties);

    public abstract void applyAuth(UserProperties properties, String bizScene, String operateType,
            String outApproveId, String itemName, String totalFee);

    public abstract void requestAuthQRCode(UserProperties properties, String bizScene,
            String outApproveId, String itemName, String totalFee);

    public abstract void requestApplyAuthQRCode(UserProperties properties, String bizScene,
            String outApproveId, String itemName, String totalFee);

    public abstract void requestPreCreateQRCode(UserProperties properties, String order, String sign);

    public abstract void requestWithholdingQRCode(UserProperties properties, String order, String sign);

    public abstract void getGenerateqrcode(UserProperties properties, String orderNo);

    public abstract void requestAliPayOrderQRCode(UserProperties properties, String orderNo);

    public abstract void closeOrder(UserProperties properties, String orderNo);

    @Deprecated
    public abstract void oauth();

    public abstract void queryOauth();

    public abstract void promotionInfoGet(UserProperties properties, String subjectId, boolean isTaobaoPay,
            String extOrderId, String subject, String partnerId);

    public abstract void promtionResultGet(UserProperties properties, String extOrderId, boolean isTaobaoPay,
            String partnerId);

    public abstract void promtionDeliveryAddGet(UserProperties properties);

    public abstract void accessDataGet(String partnerId, String outOrderNo, UserProperties properties);

    public abstract void getAppInfo(String partnerId, UserProperties properties);

    public abstract void confirmDeliverAddress(UserProperties properties, String serialNumber, String addressSign);

    /**
     * Opens the account login screen and reports PROCESS_TYPE_LOG when its login broadcast arrives.
     * An account that is already logged in is reported at once.
     */
    public void login() {
        // Clears an earlier stopTask so this login's report is delivered.
        mTaskCancel = false;
        boolean top = mPaymentClient instanceof TopServiceAccessor;
        // For the TOP client, an account that is already logged in also needs a valid TOP session
        // to count as logged in.
        final Map<String, String> current = readLoginState(top);
        if (AbsTVPaymentClientEx.RESULT_SUCCESS.equals(current.get(AbsTVPaymentClientEx.RESULT_CODE_KEY))) {
            // Posted rather than reported directly, so the callback runs on the main thread after
            // login() returns.
            postResult(PayProcessCode.PROCESS_TYPE_LOG, current);
            return;
        }
        if (top) {
            // with an app key the platform logs in and authorises, which gives the TOP session
            GlobalAuthListener.regAuthListener(TAG, mAuthListener, true);
            // The outcome arrives later through mAuthListener.
            AuthManagerBase.getInstance().loginOrAuthorize(-9996);
            return;
        }

        // Drops a receiver left by an earlier unfinished login, so only one is registered.
        unregisterLoginReceiver();
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered on the first broadcast, so a later broadcast is not reported a
                // second time.
                unregisterLoginReceiver();
                boolean success = intent.getBooleanExtra(LOGIN_SUCCESS_KEY, false);
                APPLog.d(TAG, "login broadcast, success:" + success);
                if (success) {
                    // This path is taken only for a non-TOP client, so the session flag makes no
                    // difference here.
                    reportResult(PayProcessCode.PROCESS_TYPE_LOG, readLoginState(false));
                } else {
                    reportResult(PayProcessCode.PROCESS_TYPE_LOG, failure("登录已取消"));
                }
            }
        };
        mContext.getApplicationContext().registerReceiver(mLoginReceiver, new IntentFilter(LOGIN_BROADCAST));

        Intent intent = new Intent(LOGIN_ACTION);
        // The login class is looked up in this app's own package; if it is not there,
        // startActivity throws and the catch below reports a failure.
        intent.setClassName(mContext.getPackageName(), LOGIN_CLASS);
        intent.putExtra("from", mContext.getPackageName());
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            APPLog.e(TAG, "login: no login screen, " + e);
            // Without this, the receiver would stay registered, waiting for a broadcast that never
            // comes.
            unregisterLoginReceiver();
            postResult(PayProcessCode.PROCESS_TYPE_LOG, failure("无法打开登录页面"));
        }
    }

    /**
     * Reads the current login after delayMs and reports PROCESS_TYPE_LOG_QUERY.
     */
    public void checkLogStatus(long delayMs) {
        mTaskCancel = false;
        mHandler.removeCallbacks(mLogQueryRunnable);
        mHandler.postDelayed(mLogQueryRunnable, delayMs);
    }

    public boolean isLogin() {
        // Runs synchronously on the caller's thread, with the session check for the TOP client.
        return AbsTVPaymentClientEx.RESULT_SUCCESS.equals(
                readLoginState(true).get(AbsTVPaymentClientEx.RESULT_CODE_KEY));
    }

    /**
     * Pays the order of the pay task taskId; reports PROCESS_TYPE_PAY.
     */
    public void pay(final String taskId, final UserProperties properties, final String payType) {
        // The answer comes from the pay task service as a Bundle and is turned into a map by
        // toMap.
        final TVPayServiceClient serviceClient = TVPayServiceClient.getInstance(mContext);
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the main thread before the background work, so a stopTask
                // made before execute is undone here.
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                try {
                    return toMap(serviceClient.pay(taskId, properties, payType));
                } catch (Exception e) {
                    APPLog.e(TAG, "pay: " + e);
                    // A null result is turned into a generic failure by reportResult.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                reportResult(PayProcessCode.PROCESS_TYPE_PAY, result);
            }
        }.execute();
    }

    /**
     * Pays an order given by its fields: an Alipay order number pays that order, otherwise the
     * partner order string and sign are sent. Reports PROCESS_TYPE_PAY.
     */
    public void pay(final String aliPayOrderNo, final String order, final String sign, final String payType,
            final String orderType, final String packageName, final UserProperties properties) {
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                try {
                    // Example: aliPayOrderNo "123" pays that order; a null or empty number sends
                    // order and sign through partnerPay instead.
                    if (!TextUtils.isEmpty(aliPayOrderNo)) {
                        return mPaymentClient.pay(properties, packageName, aliPayOrderNo, orderType, payType);
                    }
                    return mPaymentClient.partnerPay(properties, packageName, payType, order, sign);
                } catch (Exception e) {
                    APPLog.e(TAG, "pay: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                reportResult(PayProcessCode.PROCESS_TYPE_PAY, result);
            }
        }.execute();
    }

    /**
     * Polls the pay state of the pay task taskId until it has an outcome, then reports
     * PROCESS_TYPE_PAY_QUERY. Replaces any running status poll. With payType "auth_and_pay" for an
     * account the screen found not authorised (is_wallet_end "0"), the user may authorise instead of
     * paying (the apply-auth QR beside the pay QR), so the poll also watches the authorisation, as
     * the 7-argument form does with watchAuth.
     */
    public void waitingForPayStatus(String taskId, UserProperties properties, String orderNo, String payType,
            String outOrderNo) {
        // Example: payType "auth_and_pay" with is_wallet_end "0" gives watchAuth true; any other
        // payType, or is_wallet_end "1" or null, gives false.
        waitingForPayStatus(taskId, properties, orderNo, payType, outOrderNo,
                "auth_and_pay".equals(payType) && "0".equals(properties.is_wallet_end), true);
    }

    /**
     * Callers pass (false, true): logged out, over the limit or already paying, there is no
     * authorisation to wait for. With watchAuth, a completed authorisation is
     * reported as PROCESS_TYPE_AUTH_CONFIRM (status COMPLATE_AUTH) and ends the poll.
     */
    public void waitingForPayStatus(final String taskId, final UserProperties properties, final String orderNo,
            final String payType, final String outOrderNo, final boolean watchAuth, boolean b2) {
        final TVPayServiceClient serviceClient = TVPayServiceClient.getInstance(mContext);
        startStatusPoll(new StatusPoll(PayProcessCode.PROCESS_TYPE_PAY_QUERY) {
            @Override
            Map<String, String> query() {
                // The pay task answer is converted by toMap, so its message is the translated one.
                return toMap(serviceClient.payQuery(taskId, properties, orderNo, payType, outOrderNo));
            }

            @Override
            Map<String, String> queryAuth() {
                // When not watching, null is returned, and onAuthWatched treats null as no
                // outcome, so only the pay answer can end the poll.
                return watchAuth ? mPaymentClient.queryAuth((Bundle) null, properties, true, outOrderNo) : null;
            }
        });
    }

    /**
     * The same poll for an order given by its fields, straight through the payment client.
     */
    public void waitingForPayStatus(final String isTaobaoPay, final String orderNo, final String taobaoOrderNo,
            final UserProperties properties, final String orderType, String payType, final String outOrderNo) {
        // The pay answer is judged the same way, and no authorisation is watched because queryAuth
        // keeps its null default.
        startStatusPoll(new StatusPoll(PayProcessCode.PROCESS_TYPE_PAY_QUERY) {
            @Override
            Map<String, String> query() {
                return mPaymentClient.queryPayResult(properties, orderNo, orderType, taobaoOrderNo, isTaobaoPay,
                        outOrderNo);
            }
        });
    }

    /**
     * Polls the authorization state until the user confirms it or it fails, reporting
     * PROCESS_TYPE_AUTH_CONFIRM. taskId is not used. Replaces any running status poll.
     */
    public void waitingForAuthStatus(String taskId, final UserProperties properties, final Bundle orderInfo,
            final String outOrderNo) {
        // Judged by onAuthAnswer, which reports the waiting-for-confirmation state once and keeps
        // polling.
        startStatusPoll(new StatusPoll(PayProcessCode.PROCESS_TYPE_AUTH_CONFIRM) {
            @Override
            Map<String, String> query() {
                return mPaymentClient.queryAuth(orderInfo, properties, true, outOrderNo);
            }
        });
    }

    public void waitingForAuthStatus(final String isTaobaoPay, final String orderNo, final String taobaoOrderNo,
            final UserProperties properties, String orderType, String payType, final String outOrderNo) {
        startStatusPoll(new StatusPoll(PayProcessCode.PROCESS_TYPE_AUTH_CONFIRM) {
            @Override
            Map<String, String> query() {
                // Queries by the Taobao-pay flag and order numbers instead of an order bundle.
                return mPaymentClient.queryAuth(isTaobaoPay, orderNo, taobaoOrderNo, properties, true, outOrderNo);
            }
        });
    }

    /**
     * Stops the status poll, whichever state it is polling.
     */
    public void stopWaitingForAuthStatus() {
        if (mStatusPoll != null) {
            // stop() marks the poll, so an answer already on its way is ignored when it arrives.
            mStatusPoll.stop();
            mStatusPoll = null;
        }
    }

    /**
     * Asks the TV helper whether it can take the pay QR code; reports PROCESS_TYPE_TVHELPER_PAYCHECK.
     */
    public void checkTVHelperPayEnable() {
        askTVHelper(PayProcessCode.PROCESS_TYPE_TVHELPER_PAYCHECK, null);
    }

    /**
     * Pushes the pay QR code to the TV helper; reports PROCESS_TYPE_TVHELPER_PAY.
     */
    public void payInTVHelper(String qrCode) {
        askTVHelper(PayProcessCode.PROCESS_TYPE_TVHELPER_PAY, qrCode);
    }

    /**
     * The TV helper answer becomes the code of the reported map; the map carries no message.
     */
    private void askTVHelper(final PayProcessCode processType, final String qrCode) {
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> result = new HashMap<String, String>();
                // PROCESS_TYPE_TVHELPER_PAY sends qrCode; PROCESS_TYPE_TVHELPER_PAYCHECK only
                // checks, and qrCode is null there.
                result.put(AbsTVPaymentClientEx.RESULT_CODE_KEY, processType == PayProcessCode.PROCESS_TYPE_TVHELPER_PAY
                        ? TvHelperStandIn.pay(qrCode) : TvHelperStandIn.checkPay());
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                reportResult(processType, result);
            }
        }.execute();
    }

    public Bundle getOrderInfo(String taskId) {
        // taskId must be a decimal integer; anything else makes Integer.parseInt throw
        // NumberFormatException to the caller.
        return TVPayServiceClient.getInstance(mContext).getOrderInfo(Integer.parseInt(taskId));
    }

    public Bundle getParamBundle(String taskId) {
        return TVPayServiceClient.getInstance(mContext).getParamBundle(Integer.parseInt(taskId));
    }

    public void applyAuth(UserProperties properties) {
        // Applies for authorisation with every optional field empty.
        applyAuth(properties, "", "", "", "", "");
    }

    public void stopTask() {
        // Does not stop the status poll or the login receiver; their reports are only muted until
        // new work clears the flag.
        mTaskCancel = true;
        if (mTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its result is not reported.
            mTask.cancel(true);
        }
    }

    /**
     * Stops the poll and pending work and drops every later result.
     */
    public void release() {
        // Stopped first, so a query answer still on its way finds the poll stopped and is ignored.
        stopWaitingForAuthStatus();
        // Removes pending postResult reports, the login query and poll ticks.
        mHandler.removeCallbacksAndMessages(null);
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        // With the callback null, reportResult drops anything that still arrives.
        mCallback = null;
        unregisterLoginReceiver();
    }

    private void unregisterLoginReceiver() {
        if (mLoginReceiver != null) {
            // Unregistered on the application context, where it was registered.
            mContext.getApplicationContext().unregisterReceiver(mLoginReceiver);
            mLoginReceiver = null;
        }
    }

    /**
     * The logged-in account from the account library: code SUCCESS with token, loginid and kp, or a
     * failure with message. With checkSession, the Top processor also needs a valid TOP session.
     */
    private Map<String, String> readLoginState(boolean checkSession) {
        String loginId = null;
        String token = null;
        String kp = null;
        // Any exception from the account library or the JSON leaves the fields as they are, which
        // at worst yields the not-logged-in failure below.
        try {
            TYIDManager manager = TYIDManager.get(mContext);
            // The login id and token are read only in state 200; in any other state they stay null
            // and a failure is returned.
            if (manager.yunosGetLoginState() == 200) {
                loginId = manager.yunosGetLoginId();
                String tokenJson = manager.peekToken(TOKEN_API);
                if (!TextUtils.isEmpty(tokenJson)) {
                    JSONObject json = new JSONObject(tokenJson);
                    // A null fallback keeps a missing key as null, so the emptiness check below
                    // catches it.
                    token = json.optString("token", null);
                    kp = json.optString("kp", null);
                    // The token JSON's loginId is used only when the manager gave none.
                    if (TextUtils.isEmpty(loginId)) {
                        loginId = json.optString("loginId", null);
                    }
                }
            }
        } catch (Exception e) {
            APPLog.e(TAG, "readLoginState: " + e);
        }

        if (TextUtils.isEmpty(loginId) || TextUtils.isEmpty(token)) {
            return failure("用户未登录");
        }
        // Example: for the TOP client with a token present but an invalid auth code, the result is
        // code FAILED with the MISSING_SESSION message.
        if (checkSession && mPaymentClient instanceof TopServiceAccessor
                && !TopEvnService.getInstance().isAuthCodeValid()) {
            return failure(TvPayExceptionEnum.MISSING_SESSION.getErrMsg());
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put(AbsTVPaymentClientEx.RESULT_CODE_KEY, AbsTVPaymentClientEx.RESULT_SUCCESS);
        result.put(AbsTVPaymentClientEx.RESULT_TOKEN_KEY, token);
        result.put(AbsTVPaymentClientEx.RESULT_LOGINID_KEY, loginId);
        // kp may be absent; an empty string keeps null out of the map.
        result.put(AbsTVPaymentClientEx.RESULT_KP_KEY, kp != null ? kp : "");
        return result;
    }

    private static Map<String, String> failure(String message) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(AbsTVPaymentClientEx.RESULT_CODE_KEY, AbsTVPaymentClientEx.RESULT_FAILED);
        result.put(AbsTVPaymentClientEx.RESULT_MESSAGE_KEY, message);
        return result;
    }

    /**
     * A pay task answer as a map, its message the local error text from ErrorCodeTranslator.
     */
    private Map<String, String> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Called before the keys are copied, so whatever it changes in the bundle is copied too.
        ErrorCodeTranslator.getInstance(mContext).processResult(bundle);
        Map<String, String> result = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            // A value that is not a string comes through as null.
            result.put(key, bundle.getString(key));
        }
        // The message is taken from the translator's ErrorMessageKey entry, or is null if there is
        // none.
        result.put(AbsTVPaymentClientEx.RESULT_MESSAGE_KEY, result.get(ErrorCodeTranslator.ErrorMessageKey));
        return result;
    }

    private void postResult(final PayProcessCode processType, final Map<String, String> result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reportResult(processType, result);
            }
        });
    }

    /**
     * Main thread only.
     */
    private void reportResult(PayProcessCode processType, Map<String, String> result) {
        // A null result becomes a generic failure; a map without a code gets FAILED put into it,
        // which changes the caller's map.
        if (result == null) {
            result = failure("请求失败，请稍后重试");
        } else if (result.get(AbsTVPaymentClientEx.RESULT_CODE_KEY) == null) {
            result.put(AbsTVPaymentClientEx.RESULT_CODE_KEY, AbsTVPaymentClientEx.RESULT_FAILED);
        }
        APPLog.d(TAG, "report " + processType + ": " + result);
        // The result is logged even when it is dropped here.
        if (mCallback != null && !mTaskCancel) {
            mCallback.onProcessEnd(processType, result);
        }
    }

    private void startStatusPoll(StatusPoll poll) {
        // Stopping first means a late answer of the old poll is ignored.
        stopWaitingForAuthStatus();
        mTaskCancel = false;
        mStatusPoll = poll;
        poll.schedule();
    }

    /**
     * One status poll: every QUERY_WAITING_TIME it runs query() off the main thread and judges the
     * answer on the main thread, reporting only outcomes.
     */
    private abstract class StatusPoll implements Runnable {
        private final PayProcessCode mProcessType;
        /**
         * Checked both on the tick and on the answer, because a query already running on the pool
         * cannot be cancelled.
         */
        private boolean mStopped = false;
        /**
         * WAIT_USER_CONFIRM is reported on the first such answer only; later ones keep polling
         * silently.
         */
        private boolean mConfirmReported = false;

        StatusPoll(PayProcessCode processType) {
            mProcessType = processType;
        }

        abstract Map<String, String> query();

        /** The authorisation a pay poll also watches, or null. */
        Map<String, String> queryAuth() {
            return null;
        }

        void schedule() {
            // The first query runs QUERY_WAITING_TIME after the start, not at once.
            mHandler.postDelayed(this, AbsTVPaymentClientEx.QUERY_WAITING_TIME);
        }

        void stop() {
            mStopped = true;
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (mStopped) {
                return;
            }
            // The query runs on the shared AsyncTask pool, off the main thread; the next tick is
            // scheduled only from onAnswer, so queries of one poll never overlap.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> answer = null;
                    Map<String, String> auth = null;
                    try {
                        // If query throws, queryAuth is skipped and both stay null for this tick;
                        // a null pay or auth answer keeps the poll going.
                        answer = query();
                        auth = queryAuth();
                    } catch (Exception e) {
                        APPLog.e(TAG, "status poll " + mProcessType + ": " + e);
                    }
                    final Map<String, String> result = answer;
                    final Map<String, String> authResult = auth;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAnswer(result, authResult);
                        }
                    });
                }
            });
        }

        private void onAnswer(Map<String, String> answer, Map<String, String> auth) {
            if (mStopped) {
                return;
            }
            APPLog.d(TAG, "status poll " + mProcessType + ": " + answer);
            // For a pay poll, a pay outcome comes first: onAuthWatched runs only when onPayAnswer
            // returned false.
            boolean done = mProcessType == PayProcessCode.PROCESS_TYPE_PAY_QUERY
                    ? onPayAnswer(answer) || onAuthWatched(auth) : onAuthAnswer(answer);
            if (done) {
                stop();
                // Clears the field only if no newer poll has replaced this one.
                if (mStatusPoll == this) {
                    mStatusPoll = null;
                }
            } else if (!mStopped) {
                schedule();
            }
        }

        private boolean onPayAnswer(Map<String, String> answer) {
            if (answer == null) {
                return false;
            }
            String code = answer.get(AbsTVPaymentClientEx.RESULT_CODE_KEY);
            // An empty code, NETWORK_ERROR or the Alipay timeout count as no answer yet and keep
            // the poll going.
            if (TextUtils.isEmpty(code) || CODE_NETWORK_ERROR.equalsIgnoreCase(code)
                    || AbsTVPaymentClientEx.RESULT_ALIPAY_API_TIMEOUT.equalsIgnoreCase(code)) {
                return false;
            }
            // Example: code SUCCESS with any status outside the five below keeps polling; with
            // PAYMENT_SUCCESS, BIZ_CLOSED, PAYMENT_FAIL, PAY_ILLEGAL or PARTNER_ORDER_CREATE_FAIL,
            // it is reported and the poll ends.
            if (AbsTVPaymentClientEx.RESULT_SUCCESS.equalsIgnoreCase(code)) {
                String status = answer.get(AbsTVPaymentClientEx.RESULT_STATUS_KEY);
                if (!AbsTVPaymentClientEx.QUERYPAY_STATUS_PAYMENT_SUCCESS.equalsIgnoreCase(status)
                        && !AbsTVPaymentClientEx.QUERYPAY_STATUS_BIZ_CLOSED.equalsIgnoreCase(status)
                        && !AbsTVPaymentClientEx.QUERYPAY_STATUS_PAYMENT_FAIL.equalsIgnoreCase(status)
                        && !AbsTVPaymentClientEx.QUERYPAY_STATUS_PAYMENT_PAY_ILLEGAL.equalsIgnoreCase(status)
                        && !AbsTVPaymentClientEx.QUERYPAY_STATUS_PARTNER_ORDER_CREATE_FAIL.equalsIgnoreCase(status)) {
                    return false;
                }
            }
            // Any other code that is not SUCCESS is itself an outcome, and it ends the poll.
            reportResult(mProcessType, answer);
            return true;
        }

        private boolean onAuthWatched(Map<String, String> auth) {
            // Only code SUCCESS with status COMPLATE_AUTH ends the poll; it is reported as
            // PROCESS_TYPE_AUTH_CONFIRM, not as this poll's own type.
            if (auth == null || !AbsTVPaymentClientEx.RESULT_SUCCESS.equalsIgnoreCase(
                    auth.get(AbsTVPaymentClientEx.RESULT_CODE_KEY))
                    || !AbsTVPaymentClientEx.QUERYAUTH_STATUS_COMPLATE_AUTH.equalsIgnoreCase(
                    auth.get(AbsTVPaymentClientEx.RESULT_STATUS_KEY))) {
                return false;
            }
            reportResult(PayProcessCode.PROCESS_TYPE_AUTH_CONFIRM, auth);
            return true;
        }

        private boolean onAuthAnswer(Map<String, String> answer) {
            if (answer == null) {
                return false;
            }
            String code = answer.get(AbsTVPaymentClientEx.RESULT_CODE_KEY);
            if (AbsTVPaymentClientEx.RESULT_SUCCESS.equalsIgnoreCase(code)) {
                String status = answer.get(AbsTVPaymentClientEx.RESULT_STATUS_KEY);
                if (AbsTVPaymentClientEx.QUERYAUTH_STATUS_WAIT_USER_CONFIRM.equalsIgnoreCase(status)) {
                    if (!mConfirmReported) {
                        mConfirmReported = true;
                        reportResult(mProcessType, answer);
                    }
                    return false;
                }
                // A PAYMENT_SUCCESS status also ends an auth poll.
                if (AbsTVPaymentClientEx.QUERYAUTH_STATUS_COMPLATE_AUTH.equalsIgnoreCase(status)
                        || AbsTVPaymentClientEx.QUERYPAY_STATUS_PAYMENT_SUCCESS.equalsIgnoreCase(status)) {
                    reportResult(mProcessType, answer);
                    return true;
                }
                // Any other status under SUCCESS keeps the poll going.
                return false;
            }
            // Of the failure codes, only ACCOUNT_INVALID_ERROR and TRADE_STATUS_CLOSE_ERROR end
            // the poll; all others, including network errors, keep it going.
            if (AbsTVPaymentClientEx.QUERYAUTH_STATUS_ACCOUNT_INVALID_ERROR.equalsIgnoreCase(code)
                    || AbsTVPaymentClientEx.QUERYAUTH_STATUS_TRADE_STATUS_CLOSE_ERROR.equalsIgnoreCase(code)) {
                reportResult(mProcessType, answer);
                return true;
            }
            return false;
        }
    }
}
