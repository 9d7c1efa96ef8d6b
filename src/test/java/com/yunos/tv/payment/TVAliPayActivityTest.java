/*
 * Runs TVAliPayActivity against the PayServerStandIn server and checks its result broadcast. A
 * receiver registered for PAY_RESULT collects each broadcast in mResults. start builds the
 * activity with an order, a caller bundle and task id 42. finishAndGetResult destroys the activity
 * and expects exactly one broadcast that carries that id and bundle back. Other tests cover QR
 * payment, payment without a password for an authorised account, the exit dialog, a server refusal
 * and PaymentDialog on its own.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.paytask.TaskManager;
import com.yunos.tv.payment.view.DialogReturnInterface;
import com.yunos.tv.payment.view.PaymentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.payserver.PayServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TVAliPayActivityTest {
    /**
     * The action the activity's result is broadcast under. The receiver below listens only for
     * this action.
     */
    private static final String PAY_RESULT = "com.yunos.tv.payment.action.payresult";

    private PayServerStandIn mServer;

    private final List<Intent> mResults = new ArrayList<Intent>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mResults.add(intent);
        }
    };
    private Application mApp;
    private ActivityController<TVAliPayActivity> mController;

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        // the app reads its server setting once: make it read this server's
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        // Clears any task already registered under 42, the task id every start call passes.
        TaskManager.getInstance().DeleteTask(42);
        mApp = RuntimeEnvironment.getApplication();
        // the caller holds the permission the result is sent with
        shadowOf(mApp).grantPermissions("com.yunos.tv.payment.permission.PAY_RESULT");
        mApp.registerReceiver(mReceiver, new IntentFilter(PAY_RESULT));
    }

    @After
    public void tearDown() {
        TYIDManager.logout(mApp);
        mServer.stop();
    }

    @Test
    public void noOrderShowsTheNoOrderError() {
        // A null order means the intent has no usable order string, so the screen goes straight to
        // its error page.
        TVAliPayActivity activity = start(null);

        assertEquals(activity.getString(R.string.pay_result_error_no_order), text(activity, R.id.top_panel_descript));
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));
    }

    @Test
    public void loggedOutPartnerOrderPaysByQrCodeAndReportsSuccess() {
        TVAliPayActivity activity = start("partner=P1&partner_order_no=QR1&subject=Film&price=1250");
        waitFor(() -> activity.getString(R.string.dialog_qrcode_pay_title_text).equals(
                text(activity, R.id.top_panel_title)));
        // A signed-out account gets the QR page, with the code image showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_panel_qrcode_image).getVisibility());

        // "P1-QR1" is partner P1 and order number QR1 joined by a dash, the key the server keeps
        // this order under.
        assertTrue(mServer.markPaid("P1-QR1"));
        assertClosesItselfWithSuccess(activity);
    }

    @Test
    public void loggedInAuthorisedAccountPaysWithoutPassword() {
        TYIDManager.login(mApp, "buyer1");
        // An authorisation limit of "100" is above the order price of 1250, shown as 12.50, so the
        // screen offers confirmation instead of a QR code.
        mServer.authorize("buyer1", "100");
        TVAliPayActivity activity = start("partner=P1&partner_order_no=AUTH1&subject=Film&price=1250");
        Button button = confirmButton(activity);

        button.performClick();
        assertClosesItselfWithSuccess(activity);
        assertTrue(mServer.isPaid("P1-AUTH1"));
        // The server logs a partnerPay request only on this path, so its presence shows the
        // payment went through it.
        assertTrue(mServer.requests().contains("partnerPay"));
    }

    @Test
    public void thePaymentDialogsButtonReportsPositiveOnceAndCloses() {
        List<String> calls = new ArrayList<String>();
        PaymentDialog dialog = new PaymentDialog(mApp);
        dialog.setDialogReturnCallBack(new DialogReturnInterface() {
            public void onPositive(int dialogType, Bundle b) {
                calls.add("positive " + dialogType);
            }

            public void onNegative(int dialogType, Bundle b) {
                calls.add("negative " + dialogType);
            }

            public boolean onBackPressed(int dialogType) {
                return false;
            }
        }, 5, null);
        dialog.show();

        dialog.findViewById(R.id.bottom_panel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // singletonList checks there was exactly one call, so a second positive or any negative
        // would fail the test.
        assertEquals(Collections.singletonList("positive 5"), calls);
    }

    @Test
    public void backThroughTheExitDialogReportsCancelled() {
        TVAliPayActivity activity = start("partner=P1&partner_order_no=EXIT1&subject=Film&price=1250");
        waitFor(() -> activity.getString(R.string.dialog_qrcode_pay_title_text).equals(
                text(activity, R.id.top_panel_title)));

        // Back on the QR page opens the exit dialog. Its positive button confirms leaving, and the
        // activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        assertTrue(activity.isFinishing());

        Intent result = finishAndGetResult();
        // 1000 is the result code this test expects after leaving through the exit dialog, unlike
        // 1001 after a payment and 999 after a refusal.
        assertEquals(1000, result.getIntExtra("result", 0));
    }

    @Test
    public void payTheServerRefusesReportsFailureWithItsMessage() {
        TYIDManager.login(mApp, "buyer2");
        mServer.authorize("buyer2", "100");
        // no partner order number: the server cannot create the order
        TVAliPayActivity activity = start("partner=P1&subject=Film&price=1250");

        confirmButton(activity).performClick();
        // The refusal arrives from the server in the background, so the test waits for the
        // server's own message to show as the description.
        waitFor(() -> "订单信息不完整".equals(text(activity, R.id.top_panel_descript)));
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));

        // The failure page's button closes the screen. The broadcast then carries code 999 and the
        // server's message under "message".
        activity.findViewById(R.id.bottom_panel_button).performClick();
        Intent result = finishAndGetResult();
        assertEquals(999, result.getIntExtra("result", 0));
        assertEquals("订单信息不完整", result.getStringExtra("message"));
    }

    private Button confirmButton(TVAliPayActivity activity) {
        Button button = activity.findViewById(R.id.bottom_panel_button);
        // The button takes the confirm label only once the screen has chosen confirmation without
        // a QR code, so callers click it only after this.
        waitFor(() -> activity.getString(R.string.dialog_order_check_button_text).equals(button.getText().toString()));
        return button;
    }

    /** The success page counts down, closes the activity and the result says paid. */
    private void assertClosesItselfWithSuccess(TVAliPayActivity activity) {
        // The success page counts down and shows "4" first. Moving the looper on by 5 s of
        // simulated time lets the count run out, and the activity then finishes itself.
        waitFor(() -> activity.getString(R.string.dialog_pay_success_auto_hide, "4").equals(
                text(activity, R.id.top_panel_mention)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());

        Intent result = finishAndGetResult();
        assertEquals(1001, result.getIntExtra("result", 0));
    }

    private Intent finishAndGetResult() {
        // The result broadcast is expected only after destroy, so the lifecycle is taken all the
        // way down before the list is read.
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: a missing or a repeated result both fail here.
        assertEquals(1, mResults.size());
        Intent result = mResults.get(0);
        assertEquals(42, result.getIntExtra("taskid", 0));
        // The caller's bundle, passed in as "bundle", must come back unchanged under "param".
        assertEquals("callerValue", result.getBundleExtra("param").getString("callerKey"));
        return result;
    }

    /**
     * This activity uses its own extra keys ("package", "bundle", and "taskid" as a long), not the
     * ones TVPayMainActivity reads.
     */
    private TVAliPayActivity start(String order) {
        Bundle param = new Bundle();
        param.putString("callerKey", "callerValue");
        Intent intent = new Intent(mApp, TVAliPayActivity.class);
        intent.putExtra("order", order);
        intent.putExtra("sign", "SIGN");
        intent.putExtra("package", "com.example.caller");
        intent.putExtra("bundle", param);
        intent.putExtra("taskid", 42L);
        mController = Robolectric.buildActivity(TVAliPayActivity.class, intent).setup();
        return mController.get();
    }

    private static String text(TVAliPayActivity activity, int id) {
        // Unlike the waits in the other test classes, this helper does not check isShown, so a
        // hidden view still gives its text.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds, each 50 ms of simulated main-looper time plus 50 ms of real sleep,
        // about 10 s in all before the assert.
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
