/*
 * Starts an external payment activity and waits for its result broadcast. The constructor
 * registers the receiver at once. Each launchMBPay creates a fresh random task id, sends it along
 * with the caller's parameters, and keeps it as the current id. The receiver passes a result to
 * the callback only when the broadcast's task id matches that current id. release unregisters the
 * receiver and should follow the last use.
 */
package com.yunos.tv.payment.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.SecureRandom;

public class MBPayClient {
    private static String TAG = "MBPayClient";

    private static final String MBPAY_RESULT_BROADCAST = "com.de.aligame.core.api.payresult";

    public interface IMBPayCallback {
        void onMBPayProcessEnd(final int resultCode , final String message, Bundle payResult);
    }


    private BroadcastReceiver mMBPayReceiver;
    private Context mContext;
    private IMBPayCallback mCallBack;
    /**
     * Only the latest launch's id is kept, so results for earlier launches are dropped.
     */
    private String mCurrentTaskId;
    private final SecureRandom mRandom = new SecureRandom();

    public MBPayClient(final Context context, IMBPayCallback imbPayCallback){
        mContext = context;
        mCallBack = imbPayCallback;
        registerMBPayReceiver();
        APPLog.d(TAG, "MBPayClient init end");
    }

    public void release() {
        if(mMBPayReceiver != null){
            mContext.unregisterReceiver(mMBPayReceiver);
        }
    }

    private void registerMBPayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MBPAY_RESULT_BROADCAST);

        mMBPayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (MBPAY_RESULT_BROADCAST.equals(action)) {
                    String taskid = intent.getStringExtra("taskid");
                    APPLog.d(TAG, "onReceive taskid:" + taskid + ", curentId:" + mCurrentTaskId);
                    if (!TextUtils.isEmpty(taskid) && taskid.equalsIgnoreCase(mCurrentTaskId)) {
                        if (mCallBack != null) {
                            // A missing result code is passed as -1. The message and parameter
                            // bundle may be null.
                            mCallBack.onMBPayProcessEnd(intent.getIntExtra("result", -1), intent.getStringExtra("message"), intent.getBundleExtra("param"));
                        }
                    }
                }
            }
        };
        if (mMBPayReceiver != null) {
            mContext.registerReceiver(mMBPayReceiver, filter);
        }
    }

    public boolean launchMBPay(final Bundle paramBundle) {
        APPLog.d(TAG, "lanuchMBPay enter param:" + paramBundle);
        boolean isLaunched = false;
        try {
            Intent intent = new Intent();
            // Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative decimal
            // string.
            mCurrentTaskId = (mRandom.nextLong() & Long.MAX_VALUE) + "";
            intent.putExtra("taskid", mCurrentTaskId);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("aliTvSDKCore://pay"));
            // Caller extras are added after the task id, so a "taskid" key in paramBundle would
            // replace it.
            intent.putExtras(paramBundle);
            intent.setPackage("com.tv.sdk.core");
            mContext.startActivity(intent);
            isLaunched = true;
        } catch (Exception e) {
            APPLog.e(TAG, "launchMBPay failed. error:" + e.getMessage());
        }
        return isLaunched;
    }
}
