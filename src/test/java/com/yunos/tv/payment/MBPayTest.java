/*
 * Runs the real TVPayService and TVPayMainActivity together and follows an order with pay_type=2
 * until its result reaches a registered IYunPayCallback. The service is created directly and its
 * binder is taken from onBind. Calls the pay screen makes through bindService go to
 * mProcessBoundary, which passes getResult on to that binder. mServiceTask holds the service's
 * task for the current order, read from the TaskID the service put on the pay screen intent. Each
 * result is recorded as operation/result/ref, and closedWith checks that it only arrives once the
 * pay screen is destroyed.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.mbpay.MBPayStandIn;

/** An order with pay_type=2 goes from the pay service through the pay screen to the MB pay app. */
@RunWith(RobolectricTestRunner.class)
public class MBPayTest {
    private Application mApp;
    private ServiceController<TVPayService> mService;
    private IYunPay mPay;
    /**
     * Set again on each openMBPay call, so the boundary always swaps in the task of the order
     * opened most recently.
     */
    private PayTask mServiceTask;
    private ActivityController<TVPayMainActivity> mPayScreen;
    private final List<String> mResults = new ArrayList<String>();

    /**
     * TVPayService runs in a process of its own (":payservice") with its own task table; here both
     * share one, so the pay screen's call hands the service its own task for the call.
     */
    private final IYunPay.Stub mProcessBoundary = new IYunPay.Stub() {
        public void getResult(String result, String feedback, Bundle bundle) throws RemoteException {
            // The task id travels as a string in the bundle, so it is parsed to find the pay
            // screen's own task under that id.
            int id = Integer.parseInt(bundle.getString("TaskID"));
            PayTask screenTask = TaskManager.getInstance().getTask(id);
            TaskManager.getInstance().addTask(id, mServiceTask);
            mPay.getResult(result, feedback, bundle);
            // Putting screenTask back after the call matters: without it, later lookups by the pay
            // screen under the same id would find the service's task.
            TaskManager.getInstance().addTask(id, screenTask);
        }

        public void registerCallback(IYunPayCallback callback) {
        }

        public void unregisterCallback(IYunPayCallback callback) {
        }

        // Only getResult is passed on. The pay screen's other calls, including Pay, have no effect
        // here.
        public String Pay(String order, String sign, String tradeId, Bundle extra) {
            return null;
        }

        public void setLatestPayTime() {
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(TVPayService.class).create();
        // onBind is called directly so that mPay is the service's own binder, not the boundary
        // that is registered on the next line.
        mPay = IYunPay.Stub.asInterface(mService.get().onBind(new Intent(mApp, TVPayService.class)));
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TVPayService.class), mProcessBoundary);
        mPay.registerCallback(new IYunPayCallback.Stub() {
            public void getResult(String operation, String result, Bundle bundle) {
                // Worked example: operation "true", result "paid: ref=mb-1" and the bundle's ref
                // "mb-1" are recorded as "true/paid: ref=mb-1/mb-1".
                mResults.add(operation + "/" + result + "/" + bundle.getString("ref"));
            }
        });
    }

    @After
    public void tearDown() {
        mService.destroy();
        // The loop walks a copy of the ids, because DeleteTask removes entries from the same task
        // table during the loop.
        for (Integer id : new ArrayList<Integer>(TaskManager.getInstance().getTaskIds())) {
            TaskManager.getInstance().DeleteTask(id);
        }
    }

    @Test
    public void theMBPayAppPaysAndItsResultReachesTheCallerWhileLeavingItFails() throws Exception {
        openMBPay("5191").markPaid();
        closedWith("true/paid: ref=mb-1/mb-1");

        // The second order opens a fresh pay screen and replaces mServiceTask. Leaving the app
        // with back must end in "fail" with the same ref.
        openMBPay("5192").onBackPressed();
        closedWith("fail/not paid: ref=mb-1/mb-1");
    }

    /** Pays the order; the pay screen launches MB pay and stops behind the MB pay app, opened here. */
    private MBPayStandIn openMBPay(String orderNo) throws Exception {
        Bundle extra = new Bundle();
        extra.putString("ref", "mb-1");
        // The "ref" extra is expected to come out both on the intent to the MB pay app and in the
        // callback bundle.
        mPay.Pay("partner=P88&partner_order_no=" + orderNo + "&subject=Game&price=600&pay_type=2", "sig", "", extra);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // The service put the task id on the pay screen intent. That id is used to keep the
        // service's task before the pay screen replaces the table entry.
        mServiceTask = TaskManager.getInstance().getTask(Integer.parseInt(started.getStringExtra("TaskID")));
        mPayScreen = Robolectric.buildActivity(TVPayMainActivity.class, started).setup();
        idle();
        // Idling above lets the pay screen start the MB pay intent. Its data URI, target package
        // and copied ref are then checked.
        Intent mb = shadowOf(mApp).getNextStartedActivity();
        assertEquals("aliTvSDKCore://pay", mb.getDataString());
        assertEquals("com.tv.sdk.core", mb.getPackage());
        assertEquals("mb-1", mb.getStringExtra("ref"));
        mPayScreen.pause().stop();
        idle();
        // The pay screen must still be alive, only stopped, while the MB pay app is in front, so
        // that it can report once that app returns.
        assertFalse(mPayScreen.get().isFinishing());
        return Robolectric.buildActivity(MBPayStandIn.class, mb).setup().get();
    }

    private void closedWith(String result) {
        idle();
        assertTrue(mPayScreen.get().isFinishing());
        // The list must still be empty here: the result reaches the callback only after destroy,
        // not when the screen starts finishing.
        assertTrue(mResults.isEmpty());
        mPayScreen.destroy();
        idle();
        // remove(0) empties the list again, so the next order's closedWith also starts from an
        // empty list.
        assertEquals(result, mResults.remove(0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
