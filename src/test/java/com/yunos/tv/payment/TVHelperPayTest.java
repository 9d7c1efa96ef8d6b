/*
 * Checks that the pay screen works with a connected TV helper. The helper is connected before
 * TVPayMainActivity is built. Once the screen shows its helper page, the QR code sent to the
 * helper must match the server's pay code. When the order is marked paid on the server, the
 * success page appears. After the screen is closed, the bound pay service must receive exactly one
 * getResult with "true". The pay service is replaced through bindService by a stub that records
 * each result string.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.paytask.TaskManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.payserver.PayServerStandIn;
import standin.tvhelper.TvHelperStandIn;

@RunWith(RobolectricTestRunner.class)
public class TVHelperPayTest {
    private static final int TASK_ID = 13;

    private PayServerStandIn mServer;
    /** What reaches IYunPay.getResult of the bound pay service. */
    private final List<String> mResults = new ArrayList<String>();

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        // Binding to TVPayService returns this stub. Its Pay answers "true" and its getResult
        // records the result for the final check.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TVPayService.class), new IYunPay.Stub() {
                    public void registerCallback(IYunPayCallback callback) {
                    }

                    public void unregisterCallback(IYunPayCallback callback) {
                    }

                    public String Pay(String order, String sign, String tradeId, Bundle extra) {
                        return "true";
                    }

                    public void getResult(String result, String feedback, Bundle bundle) {
                        mResults.add(result);
                    }

                    public void setLatestPayTime() {
                    }
                });
    }

    @After
    public void tearDown() {
        // Disconnecting the helper keeps its connection and its last QR code from carrying into
        // another test.
        TvHelperStandIn.disconnect();
        mServer.stop();
        TaskManager.getInstance().DeleteTask(TASK_ID);
    }

    @Test
    public void aConnectedHelperGetsTheOrdersQrCodeAndTheScreenShowsItsPageUntilPaid() {
        // The helper is connected before the screen is built, so the screen finds it when it
        // starts.
        TvHelperStandIn.connect();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVPayMainActivity.class);
        intent.putExtra("TaskID", "" + TASK_ID);
        intent.putExtra("order", "partner=P1&partner_order_no=13&subject=Film&price=1999");
        intent.putExtra("sign", "SIGN");
        intent.putExtra("package_name", "com.example.caller");
        intent.putExtra("params_bundle", new Bundle());
        ActivityController<TVPayMainActivity> controller =
                Robolectric.buildActivity(TVPayMainActivity.class, intent).setup();
        TVPayMainActivity activity = controller.get();

        waitFor(() -> activity.findViewById(R.id.slide_tvhelp).isShown());
        // The helper must get the same code the server issued for this order.
        assertEquals(mServer.lastPayQrCode(), TvHelperStandIn.lastQrCode());

        // "P1-13" is partner P1 and order number 13, the key the server files this order under.
        assertTrue(mServer.markPaid("P1-13"));
        // The order price 1999 is expected to show as "19.99" in the success title.
        String success = Html.fromHtml(activity.getString(R.string.dialog_pay_success_text, "19.99")).toString();
        waitFor(() -> ((TextView) activity.findViewById(R.id.v2_top_panel_title)).getText().toString()
                .equals(success));
        // DPAD_CENTER on the success page, then a full destroy, so the result is sent before the
        // list is checked.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // "[true]" shows that there was exactly one getResult call and that its result was "true".
        assertEquals("[true]", mResults.toString());
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
