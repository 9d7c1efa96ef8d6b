/*
 * Checks whether the parent-control lock is set, launches the lock activity to set or verify it,
 * and reports the outcome through IParentControlCallback. The state check reads a content provider
 * under this package's authority. setParentControl and verifyParentControl first register a
 * broadcast receiver on the owning activity and then start ValidateLockActivity with a type extra.
 * The receiver passes one resultType to the callback and then unregisters itself; release()
 * removes it if no result has arrived.
 */
package com.yunos.tv.payment.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

/**
 * 父控（儿童锁）客户端：查询父控状态，打开设置锁/验证锁页面，并通过广播接收处理结果。
 * 页面类型(type)：设置锁 = 3，验证锁 = 1。
 */

public class ParentControlClient {
    private static String TAG = "ParentControlClient";
    private Activity mParentActivity = null;
    private IParentControlCallback mCallBack = null;
    /**
     * Non-null only while a set or verify request is waiting for its result broadcast.
     * registerParentControlReceiver, the receiver itself and release() all read and clear it.
     */
    private BroadcastReceiver mParentControlReceiver;
    public static final int PARENT_CONTROL_NO_SUPPORT = 1; // 不支持免密码功能
    public static final int PARENT_CONTROL_NOT_SET = 2; // 免密码支付未开通
    public static final int PARENT_CONTROL_SET = 3; // 免密码支付开通
    public static final int PARENT_CONTROL_REQUEST_CODE = 100; // 跳转请求码
    public static final int PARENT_CONTROL_RESULT_SUCCESS = 1001; // 设置/验证父控权限成功的code
    public static final int PARENT_CONTROL_RESULT_CANCEL = 2001; // 设置/验证父控权限取消的code

    public final static String PARENTCONTROL_BROADCAST = "com.yunos.tv.childlock.broadcast.CHILDLOCK_ACTION"; // 父控完成广播
    // 只有持有本签名权限的应用（即本应用的锁页面）能发送父控完成广播
    public final static String PARENTCONTROL_PERMISSION = "com.yunos.tv.payment.permission.CHILDLOCK_RESULT";
    public final static String CLASS_NAME = "com.yunos.tv.childlock.activity.ValidateLockActivity";

    public ParentControlClient(Activity parentActivity, IParentControlCallback callBack) {
        mParentActivity = parentActivity;
        mCallBack = callBack;
        APPLog.d(TAG, "ParentControlClient init end");
    }

    public void release() {
        if (mParentControlReceiver != null) {
            mParentActivity.unregisterReceiver(mParentControlReceiver);
            mParentControlReceiver = null;
        }
    }

    /**
     * Keeps at most one receiver registered, and only senders holding PARENTCONTROL_PERMISSION can
     * reach it. A second set or verify call made before a result arrives reuses the pending
     * receiver.
     */
    private void registerParentControlReceiver() {

        if (mParentControlReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PARENTCONTROL_BROADCAST);
            mParentControlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (PARENTCONTROL_BROADCAST.equals(action)) {
                        // The resultType extra goes to the callback unchanged. The receiver then
                        // unregisters itself, so each request yields one callback.
                        int resultType = intent.getExtras().getInt("resultType");
                        APPLog.d(TAG, "Reveived " + PARENTCONTROL_BROADCAST + ", resultType:"
                                + resultType);
                        if (mCallBack != null)
                            mCallBack.onParentControlProcessEnd(resultType);
                        mParentActivity.unregisterReceiver(mParentControlReceiver);
                        mParentControlReceiver = null;
                    }
                }
            };
            if (mParentControlReceiver != null) {
                mParentActivity.registerReceiver(mParentControlReceiver, filter, PARENTCONTROL_PERMISSION, null);
            }
        }
    }

    public int checkParentControlState() {
        int result = PARENT_CONTROL_NO_SUPPORT;
        String AUTHORITY = mParentActivity.getPackageName() + ".childlock.ChildlockProvider";
        Uri PARENT_CONTROL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/applock");
        ContentResolver resolver = mParentActivity.getContentResolver();
        Uri uri = Uri.withAppendedPath(PARENT_CONTROL_CONTENT_URI, "item");
        Cursor c = resolver.query(uri, null, null, null, null);
        APPLog.d(TAG, "checkParentControlState: cursor=" + c);
        if (c != null) {
            int count = c.getCount();
            APPLog.d(TAG, "checkParentControlState: cursor count=" + count);
            if (count > 0) {
                try {
                    c.moveToFirst();
                    int index = c.getColumnIndex("islock");
                    String isLock = c.getString(c.getColumnIndex("islock"));
                    APPLog.d(TAG, "checkParentControlState: cursor index=" + index + ", isLock="
                            + isLock);
                    int islock = Integer.parseInt(isLock);
                    if (islock == 1) {
                        result = PARENT_CONTROL_SET;
                        c.close();
                        return result;
                    }
                } catch (Exception e) {
                    APPLog.d(TAG, "checkParentControlState: error=" + e.getMessage());
                }
            }
            result = PARENT_CONTROL_NOT_SET;
            c.close();
        }
        return result;
    }

    /**
     * The receiver is registered before the activity starts, so the result broadcast cannot arrive
     * unobserved. If startActivity throws, the receiver stays registered until release() is
     * called. Type 3 asks the lock page to set a lock.
     */
    public void setParentControl() throws ActivityNotFoundException {
        registerParentControlReceiver();
        Intent setIntent = new Intent();
        setIntent.setComponent(new ComponentName(mParentActivity.getPackageName(), CLASS_NAME));
        setIntent.putExtra("type", 3);
        mParentActivity.startActivity(setIntent);
    }

    /**
     * Follows the same sequence as setParentControl but passes type 1, which asks the lock page to
     * verify the existing lock.
     */
    public void verifyParentControl() throws ActivityNotFoundException {
        registerParentControlReceiver();
        Intent validateIntent = new Intent();
        validateIntent.setComponent(new ComponentName(mParentActivity.getPackageName(), CLASS_NAME));
        validateIntent.putExtra("type", 1);
        mParentActivity.startActivity(validateIntent);
    }
}
