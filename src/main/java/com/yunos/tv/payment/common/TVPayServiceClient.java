/*
 * Runs payment and payment-query requests against pay tasks that TaskManager holds by task ID. pay
 * and payQuery parse the ID and pack the user properties and order fields into a Bundle under the
 * PayServiceInterface keys. They then pass it to payTaskProcess, which checks that the task exists
 * and is active before dispatching to the task's payRequest or payQuery. payTaskProcess reports
 * its own failures through the returned Bundle's code and message entries rather than by throwing.
 */
package com.yunos.tv.payment.common;

import android.content.Context;
import android.os.Bundle;

import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;

public class TVPayServiceClient {
    private static String TAG = "TVPayServiceClient";
    private Object mPayRuntimeLock = new Object();
    private ErrorCodeTranslator errorCodeTranslator;
    static TVPayServiceClient mTVPayServiceClient;

    /**
     * Lazily creates one shared client on the first call. The context passed on later calls is
     * ignored.
     */
    public static TVPayServiceClient getInstance(Context context) {
        if (mTVPayServiceClient == null)
            mTVPayServiceClient = new TVPayServiceClient(context);
        return mTVPayServiceClient;
    }

    public TVPayServiceClient(Context context) {
        errorCodeTranslator = ErrorCodeTranslator.getInstance(context);
        APPLog.d(TAG, "TVPayServiceClient init end");
    }

    /**
     * Returns null when no task is registered under taskID; getParamBundle follows the same rule.
     */
    public Bundle getOrderInfo(int taskID) {
        Bundle orderInfo = null;
        PayTask actionTask = TaskManager.getInstance().getTask(taskID);
        if (actionTask != null) {
            orderInfo = actionTask.getOrderInfo();
        }
        return orderInfo;
    }

    public Bundle getParamBundle(int taskID) {
        Bundle paramBundle = null;
        PayTask actionTask = TaskManager.getInstance().getTask(taskID);
        if (actionTask != null) {
            paramBundle = actionTask.getParamBundle();
        }
        return paramBundle;
    }

    public Bundle payQuery(String taskIDStr, UserProperties userProperties, String orderNo,
            String payType, String outOrderNo) {
        APPLog.d(TAG, "payQuery enter");
        // Parsed outside payTaskProcess's try block, so a non-numeric taskIDStr throws
        // NumberFormatException to the caller instead of producing a FAIL bundle.
        int taskID = Integer.parseInt(taskIDStr);
        Bundle paramBundle = new Bundle();
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_USER_PROPERTIES_KEY,
                userProperties.getJSONString());
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_ORDERNO_KEY, orderNo);
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_PAYTYPE_KEY, payType);
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_OUTORDERNO_KEY, outOrderNo);

        Bundle payResultBundle = payTaskProcess(taskID, PayServiceInterface.MSG_PAY_QUARY, paramBundle);
        APPLog.d(TAG, "payQuery payTaskProcess end");
        return payResultBundle;
    }

    public Bundle pay(String taskIDStr, UserProperties userProperties, String payType) {
        APPLog.d(TAG, "pay payTaskProcess taskId=" + taskIDStr);
        int taskID = Integer.parseInt(taskIDStr);
        Bundle paramBundle = new Bundle();
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_USER_PROPERTIES_KEY,
                userProperties.getJSONString());
        paramBundle.putString(PayServiceInterface.PAY_SERVICE_PAYTYPE_KEY, payType);

        Bundle payResultBundle = payTaskProcess(taskID, PayServiceInterface.MSG_DO_PAY, paramBundle);
        APPLog.d(TAG, "pay payTaskProcess end. taskId=" + taskIDStr);
        return payResultBundle;
    }

    /**
     * Returns a FAIL bundle with a message when the task is missing or inactive, checked in that
     * order. Other processType values, including MSG_READY_PAY, return an empty bundle. Any
     * exception is caught and reported with code "fail" in lower case, unlike the "FAIL" used by
     * the two checks.
     */
    public Bundle payTaskProcess(int taskID, int processType, Bundle paramBundle) {
        Bundle payResultBundle = new Bundle();
        try {
            PayTask actionTask = TaskManager.getInstance().getTask(taskID);
            if (actionTask == null) {
                // 判断是否此taskID对应的任务是否存在，如果不存在，返回失败

                payResultBundle.putString("code", "FAIL");
                payResultBundle.putString("message",
                        "\u627e\u4e0d\u5230\u8ba2\u5355\uff0c\u8bf7\u91cd\u8bd5");
                return payResultBundle;
            }
            if (!actionTask.getTaskActive()) {
                // 判断此任务是否有效，如果无效，返回订单已失效，请重试

                payResultBundle.putString("code", "FAIL");
                payResultBundle.putString("message",
                        "\u8ba2\u5355\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u8bd5");
                return payResultBundle;
            }
            switch (processType) {
                case PayServiceInterface.MSG_DO_PAY:
                    payResultBundle = actionTask.payRequest(paramBundle);
                    break;
                case PayServiceInterface.MSG_PAY_QUARY:
                    payResultBundle = actionTask.payQuery(paramBundle);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            APPLog.e(TAG, "Exception appeared in payTaskProcess function!");
            payResultBundle.putString("code", "fail");
            payResultBundle.putString("message", "throw exception");
        }
        return payResultBundle;
    }
}
