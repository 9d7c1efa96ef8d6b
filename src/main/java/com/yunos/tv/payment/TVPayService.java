/*
 * Bound service that lets a client app start a payment and later deliver its result through the
 * IYunPay binder. A client registers a callback, then calls Pay, which first fails and removes all
 * pending tasks, resolves the caller's package from its PID, builds a PayTask carrying the
 * callback, stores it in TaskManager and launches TVPayMainActivity with the new task id.
 * getResult later finds that task by the "TaskID" string in its bundle, merges the task's stored
 * bundle, returns the result through the task and deletes it. The callback is one shared slot, so
 * the last registering client receives all later tasks.
 */
package com.yunos.tv.payment;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;

import java.util.Iterator;
import java.util.List;

public class TVPayService extends Service {
    /** 本地log tag */
    private static final String TAG = "TVPayService";
    /**
     * One slot for all clients: registerCallback overwrites it and unregisterCallback clears it
     * whatever callback is passed.
     */
    private IYunPayCallback mCallback = null;
    /**
     * Id of the most recently added task, sent to the activity as the string extra "TaskID".
     */
    private int mCurrentTaskID;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Walks all running processes and returns the one whose pid matches, or null when none does.
     */
    private ActivityManager.RunningAppProcessInfo getAppInfo(int pID) {
        ActivityManager.RunningAppProcessInfo app = null;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = runningProcesses.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (i.next());
            try {
                if (info.pid == pID) {
                    app = info;
                }
            } catch (Exception e) {
            }
        }
        return app;
    }

    /**
     * Each pending task is answered with "fail" and a message saying a new payment task cancelled
     * the unfinished one, then deleted; a null lookup ends the loop without deleting that id.
     */
    private void cancelAllTasks() {
        Log.i(TAG, "pay service cancelAllTasks!");
        for (Integer id : TaskManager.getInstance().getTaskIds()) {
            PayTask actionTask = TaskManager.getInstance().getTask(id);
            Log.i(TAG, "cancelAllTasks: actionTask:" + actionTask);
            if (actionTask != null) {
                actionTask.returnResult("fail", "新建支付任务，未完成任务自动取消", actionTask.getPayParams().mBundle);
            } else {
                break;
            }
            TaskManager.getInstance().DeleteTask(id);
        }
    }

    private final IYunPay.Stub mBinder = new IYunPay.Stub() {
        public void registerCallback(IYunPayCallback callback) throws RemoteException {
            TVPayService.this.mCallback = callback;
        }

        public void unregisterCallback(IYunPayCallback callback) throws RemoteException {
            TVPayService.this.mCallback = null;
        }

        public String Pay(String order, String sign, String trade_id, Bundle extra) throws RemoteException {

            // Cancellation comes first, so even a call later flagged with an error code ends the
            // earlier tasks.
            cancelAllTasks();
            String callingPackageName = "";
            String errorCode = "";
            Log.i(TAG, "pay service has been called!");
            // Without a registered callback the task is still created and the activity still
            // started; the activity receives the reason as "errorcode".
            if (mCallback == null) {
                errorCode = "pay_result_error_not_callback";
            } else {
                int callingPID = Binder.getCallingPid();
                Log.d(TAG,"CBL calling pid: " + callingPID );
                ActivityManager.RunningAppProcessInfo callingProcess = getAppInfo(callingPID);
                if (callingProcess != null && callingProcess.processName != null
                        && callingProcess.processName.length() > 0) {
                    // Package choice: for process "a.b:remote" with pkgList containing "a.b", the
                    // prefix "a.b:" picks "a.b"; failing that, the first pkgList entry; with an
                    // empty list, the process name itself.
                    String [] pkgList =callingProcess .pkgList;
                    String packageName = "";
                    for( String eachpackage :pkgList)
                    {
                        Log.i(TAG,"CallingPackageName name: "+eachpackage);
                        if(callingProcess.processName.startsWith(eachpackage+":")){
                            packageName = eachpackage;
                            Log.i(TAG,"CallingPackageName packageName==packageName is "+ packageName);
                            break;
                        }
                    }
                    if(packageName.length()<=0)
                    {
                        if(pkgList.length>0)
                        {
                            packageName= pkgList[0];
                            Log.i(TAG,"CallingPackageName packageName==pkgList[0] is "+ packageName);
                        }else {
                            packageName =callingProcess .processName;
                            Log.i(TAG,"CallingPackageName processName==processName is "+ packageName);
                        }
                    }
                    callingPackageName =packageName;
                } else {
                    // An unknown process, or one without a name, leaves callingPackageName empty,
                    // so the "package_name" extra is omitted.
                    errorCode = "pay_result_error_no_packagename";
                }
            }

            PayTask newTask = new PayTask();
            Log.d(TAG, "new task");
            // A failure while creating the task is only logged; the task is still added and the
            // activity launched.
            try {
                newTask.createTask(getApplicationContext(), order, sign, callingPackageName ,extra).setSDKCallback(mCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "new task end");

            mCurrentTaskID = TaskManager.getInstance().addTask(newTask);
            Log.d(TAG, "new task end mCurrentTaskID:"+mCurrentTaskID);

            Intent intent = new Intent(getBaseContext(), TVPayMainActivity.class);
            intent.putExtra("TaskID", ""+mCurrentTaskID);

            if(!TextUtils.isEmpty(order)) {
                intent.putExtra("order", order);
            }
            if(!TextUtils.isEmpty(sign)) {
                intent.putExtra("sign", sign);
            }
            if(!TextUtils.isEmpty(callingPackageName)) {
                intent.putExtra("package_name", callingPackageName);
            }
            if(extra != null) {
                intent.putExtra("params_bundle", extra);
            }
            if(!TextUtils.isEmpty(errorCode)) {
                intent.putExtra("errorcode", errorCode);
            }
            // NEW_TASK is required to start an activity from a service context; CLEAR_TASK clears
            // the task stack it is launched into before it starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // Returns "true" even when an error code was set; the real outcome reaches the client
            // through the callback.
            return "true";
        }

        //pay finished ,return
        public void getResult(String resultOrigin, String alipayBackJson, Bundle bundle) throws RemoteException {
            Log.i(TAG, "pay service get returned result!");

            // TaskID is a decimal string as set by Pay; the task's stored bundle is merged into
            // the caller's bundle, replacing same-named keys, before the result is returned and
            // the task removed.
            if (bundle != null && bundle.getString("TaskID") != null) {
                int taskID = Integer.parseInt(bundle.getString("TaskID"));
                Log.i(TAG, "taskID:" + taskID + resultOrigin + alipayBackJson);
                PayTask actionTask = TaskManager.getInstance().getTask(taskID);
                Log.i(TAG, "actionTask:" + actionTask);
                if (null != actionTask) {
                    if(actionTask.getPayParams().mBundle != null) {
                        bundle.putAll(actionTask.getPayParams().mBundle);
                    }
                    //call PayTask#returnResult
                    actionTask.returnResult(resultOrigin, alipayBackJson, bundle);
                    //delete this task
                    TaskManager.getInstance().DeleteTask(taskID);
                }
            } else {
                Log.i(TAG, "pay "+"service get bundle or taskID is null!");
            }
        }

        // Does nothing; the interface requires it.
        @Override
        public void setLatestPayTime() throws RemoteException {
        }
    };

    /**
     * Has no body and nothing here calls it.
     */
    public void startPayTask() {
    }
}
