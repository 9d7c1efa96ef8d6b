/*
 * Each test creates the service, binds to it through onBind and registers a callback that records
 * every getResult call in mResults. The TaskManager singleton is emptied before and after each
 * test, so task ids and counts start fresh. Tests then inspect the intent the service starts for
 * the pay screen and the results the callback received, including results that must be dropped.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.paytask.TaskManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The service's side of the hand-over: Pay starts the pay screen for a new task, and getResult
 * (as the pay screen calls it) reaches the caller's callback. TVPayService runs in a process of its
 * own, so the tasks these tests see are the service's own.
 */
@RunWith(RobolectricTestRunner.class)
public class TVPayServiceTest {

    /**
     * Query-style order the tests expect forwarded unchanged as the order extra and stored on the
     * task.
     */
    private static final String ORDER = "partner=P1&partner_order_no=42&subject=Film&price=1999";

    private ServiceController<TVPayService> mController;
    private TVPayService mService;
    private IYunPay mPay;
    /**
     * One entry per getResult call, as operation, result and bundle; tests count entries to see
     * which results were delivered and which were dropped.
     */
    private final List<Object[]> mResults = new ArrayList<Object[]>();

    private final IYunPayCallback.Stub mCallback = new IYunPayCallback.Stub() {
        @Override
        public void getResult(String operation, String result, Bundle bundle) {
            mResults.add(new Object[] {operation, result, bundle});
        }
    };

    @Before
    public void setUp() {
        // TaskManager is a shared singleton, so tasks left from an earlier test would change task
        // ids and getTaskNumber.
        clearTasks();
        mController = Robolectric.buildService(TVPayService.class).create();
        mService = mController.get();
        // asInterface on the service's own binder gives the local object, so each call below runs
        // synchronously on the test thread and results are in mResults when the call returns.
        mPay = IYunPay.Stub.asInterface(mService.onBind(new Intent(mService, TVPayService.class)));
    }

    @After
    public void tearDown() {
        mController.destroy();
        clearTasks();
    }

    private static void clearTasks() {
        // Iterates over a copy so DeleteTask cannot change the collection the loop walks.
        for (Integer id : new ArrayList<Integer>(TaskManager.getInstance().getTaskIds())) {
            TaskManager.getInstance().DeleteTask(id);
        }
    }

    private static Bundle extra(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    private Intent nextStarted() {
        // Consumes the next started activity; each call returns the next one, or null once none is
        // left.
        return shadowOf(mService).getNextStartedActivity();
    }

    @Test
    public void payOpensThePayScreenAndTheResultReachesTheCallerWithItsExtra() throws Exception {
        mPay.registerCallback(mCallback);
        // The extra bundle is the caller's own data; it is expected both in the pay screen's
        // params_bundle and in the bundle returned to the callback.
        assertEquals("true", mPay.Pay(ORDER, "sig", "", extra("caller_ref", "r1")));

        Intent intent = nextStarted();
        assertEquals(TVPayMainActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK is expected
        // as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        String taskId = intent.getStringExtra("TaskID");
        assertEquals(ORDER, intent.getStringExtra("order"));
        assertEquals("sig", intent.getStringExtra("sign"));
        assertEquals(mService.getPackageName(), intent.getStringExtra("package_name"));
        assertEquals("r1", intent.getBundleExtra("params_bundle").getString("caller_ref"));
        assertNull(intent.getStringExtra("errorcode"));
        // The TaskID extra is a string while TaskManager takes an int id, hence the parse.
        assertEquals(ORDER, TaskManager.getInstance().getTask(Integer.parseInt(taskId)).getPayParams().mOrder);

        // what the pay screen sends when it ends (Utils.notifyServiceResult)
        mPay.getResult("true", "支付成功", extra("TaskID", taskId));

        assertEquals(1, mResults.size());
        assertEquals("true", mResults.get(0)[0]);
        assertEquals("支付成功", mResults.get(0)[1]);
        Bundle back = (Bundle) mResults.get(0)[2];
        assertEquals(taskId, back.getString("TaskID"));
        assertEquals("r1", back.getString("caller_ref"));
        // Delivering the result also removes the task.
        assertNull(TaskManager.getInstance().getTask(Integer.parseInt(taskId)));
    }

    @Test
    public void withoutACallbackThePayScreenGetsTheErrorCode() throws Exception {
        mPay.registerCallback(mCallback);
        // After this unregister the service is expected to hold no callback, so Pay still opens
        // the screen but with an error code and no package name.
        mPay.unregisterCallback(null);
        mPay.Pay(ORDER, "sig", "", new Bundle());

        Intent intent = nextStarted();
        assertEquals("pay_result_error_not_callback", intent.getStringExtra("errorcode"));
        assertNull(intent.getStringExtra("package_name"));
    }

    @Test
    public void aSecondPayCancelsThePendingTaskAndALaterResultForItIsDropped() throws Exception {
        mPay.registerCallback(mCallback);
        mPay.Pay(ORDER, "sig", "", extra("caller_ref", "first"));
        String firstId = nextStarted().getStringExtra("TaskID");

        // A second Pay while the first task is pending tells the first caller fail with its own
        // caller_ref and issues a new task id.
        mPay.Pay("orderNo=A1", "sig", "", extra("caller_ref", "second"));
        String secondId = nextStarted().getStringExtra("TaskID");

        assertEquals(1, mResults.size());
        assertEquals("fail", mResults.get(0)[0]);
        assertEquals("新建支付任务，未完成任务自动取消", mResults.get(0)[1]);
        assertEquals("first", ((Bundle) mResults.get(0)[2]).getString("caller_ref"));
        assertTrue(!firstId.equals(secondId));

        // A late result for the cancelled task reaches no callback, and only the second task
        // remains.
        mPay.getResult("true", "支付成功", extra("TaskID", firstId));
        assertEquals(1, mResults.size());
        assertEquals(1, TaskManager.getInstance().getTaskNumber());
    }

    @Test
    public void aPayWithoutAnExtraStillMakesATaskThatTheNextPayCancels() throws Exception {
        mPay.registerCallback(mCallback);
        // A null extra gives an intent without params_bundle, yet a task is still stored with the
        // order under partnerOrder.
        mPay.Pay(ORDER, "sig", "", null);
        Intent intent = nextStarted();
        assertNull(intent.getBundleExtra("params_bundle"));
        assertEquals(ORDER, TaskManager.getInstance().getTask(Integer.parseInt(intent.getStringExtra("TaskID")))
                .getOrderInfo().getString("partnerOrder"));

        // An empty Bundle counts as an extra; the pending task from the null-extra Pay is still
        // cancelled with fail.
        mPay.Pay(ORDER, "sig", "", new Bundle());
        assertEquals(1, mResults.size());
        assertEquals("fail", mResults.get(0)[0]);
    }
}
