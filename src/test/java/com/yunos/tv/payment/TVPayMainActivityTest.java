/*
 * Runs TVPayMainActivity against the PayServerStandIn server through each branch of a payment.
 * Signed-out QR payment is tested with a partner order and with an orderNo order. Other tests
 * cover confirmation by an authorised account, the child lock check, the authorisation QR code,
 * exit, no network, error codes and payment over the limit. Each test sets up server and account
 * state, starts the screen with start and polls with waitFor. Results sent to the bound pay
 * service collect in mResults, and assertResult expects exactly one, for TASK_ID. Some tests call
 * onProcessEnd directly with hand-built maps to reach branches that are hard to trigger through
 * the server.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yunos.account.AccountLoginIndex;
import com.yunos.tv.childlock.activity.ValidateLockActivity;
import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.common.ITVPayProcessCallback.PayProcessCode;
import com.yunos.tv.payment.paytask.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.payserver.PayServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TVPayMainActivityTest {
    /**
     * Server key "P1-42". The price 1999 shows on screen as "19.99".
     */
    private static final String PARTNER_ORDER = "partner=P1&partner_order_no=42&subject=Film&price=1999";
    /**
     * An order keyed by orderNo, without partner, is kept by the server under "T42".
     */
    private static final String TAOBAO_ORDER = "orderNo=T42&subject=Film&price=1999";
    private static final int TASK_ID = 7;

    private PayServerStandIn mServer;
    private Application mApp;
    private ActivityController<TVPayMainActivity> mController;
    /** What reaches IYunPay.getResult of the bound pay service: result, feedback, TaskID. */
    private final List<String[]> mResults = new ArrayList<String[]>();

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        // the app reads its server setting once: make it read this server's
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        mApp = RuntimeEnvironment.getApplication();
        // Binding to TVPayService returns this stub: Pay answers "true", and getResult stores
        // result, feedback and TaskID for assertResult.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TVPayService.class), new IYunPay.Stub() {
                    public void registerCallback(IYunPayCallback callback) {
                    }

                    public void unregisterCallback(IYunPayCallback callback) {
                    }

                    public String Pay(String order, String sign, String tradeId, Bundle extra) {
                        return "true";
                    }

                    public void getResult(String result, String feedback, Bundle bundle) {
                        mResults.add(new String[] {result, feedback, bundle.getString("TaskID")});
                    }

                    public void setLatestPayTime() {
                    }
                });
    }

    @After
    public void tearDown() {
        TYIDManager.logout(mApp);
        // Turns off the child lock row that the child-lock test writes for alice, so later tests
        // are not stopped by it.
        setLock("alice", false);
        mServer.stop();
        TaskManager.getInstance().DeleteTask(TASK_ID);
    }

    @Test
    public void loggedOutPartnerOrderPaysByQrCodeAndReportsSuccess() {
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        assertQrPage(activity);

        assertTrue(mServer.markPaid("P1-42"));
        assertSuccessPage(activity);
        // DPAD_CENTER on the success page finishes the screen. The result reaches the service only
        // after close().
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(activity.isFinishing());
        close();
        assertResult("true", "支付成功");
    }

    @Test
    public void loggedOutOrderWithOrderNoPaysByGeneratedQrCode() {
        TVPayMainActivity activity = start(TAOBAO_ORDER, null);
        assertQrPage(activity);

        assertTrue(mServer.markPaid("T42"));
        assertSuccessPage(activity);
    }

    @Test
    public void authorisedAccountConfirmsAndPaysWithoutQrCode() {
        // With a limit of "100", above the 19.99 order, alice gets the confirm button instead of a
        // QR code.
        TYIDManager.login(mApp, "alice");
        mServer.authorize("alice", "100");
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        waitFor(() -> text(activity, R.id.bottom_panel_button)
                .equals(activity.getString(R.string.dialog_order_check_button_text)));
        assertEquals(html(activity, R.string.dialog_order_check_title_text, "19.99"),
                text(activity, R.id.top_panel_title));

        activity.findViewById(R.id.bottom_panel_button).performClick();
        assertSuccessPage(activity);
        assertTrue(mServer.isPaid("P1-42"));
    }

    @Test
    public void anAuthorisationWithoutALimitAmountConfirmsWithoutQrCode() {
        TYIDManager.login(mApp, "alice");
        // A null limit is also taken as authorised: the confirm button still appears.
        mServer.authorize("alice", null);
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        waitFor(() -> text(activity, R.id.bottom_panel_button)
                .equals(activity.getString(R.string.dialog_order_check_button_text)));
    }

    @Test
    public void childLockIsVerifiedFirstAndAFailedCheckStopsThePay() {
        TYIDManager.login(mApp, "alice");
        mServer.authorize("alice", "100");
        // The lock is switched on for alice before the screen starts, so the check comes before
        // any payment step.
        setLock("alice", true);
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        // The lock screen is started in the background, so the test waits for the next started
        // activity to be available.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValidateLockActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is expected with type 1 in its intent.
        assertEquals(1, lock.getIntExtra("type", 0));

        // Backing out of the lock screen counts as a failed check. The pay screen finishes,
        // reports the verify-fail text and never pays.
        Robolectric.buildActivity(ValidateLockActivity.class, lock).setup().get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        close();
        assertResult("fail", activity.getString(R.string.dialog_parent_control_verify_fail));
        assertFalse(mServer.isPaid("P1-42"));
    }

    @Test
    public void unauthorisedAccountGetsTheApplyAuthQrCodeAndAuthorisingPays() {
        TYIDManager.login(mApp, "bob");
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        // bob has no authorisation, so the screen shows a QR code on its bottom panel to ask for
        // one.
        waitFor(() -> activity.findViewById(R.id.v2_bottom_panel_layout).isShown() && qrCode(activity) != null);

        // the phone authorises at once, before the poll's first answer
        mServer.authorize("bob", "100");
        assertSuccessPage(activity);
        assertTrue(mServer.isPaid("P1-42"));
    }

    @Test
    public void backOnThePayPageAsksAndConfirmingClosesTheOrder() {
        TVPayMainActivity activity = start(TAOBAO_ORDER, null);
        assertQrPage(activity);

        // Back on the QR page opens the exit dialog with the exit title. Confirming it must make
        // the server close order T42.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_pay_exit_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        dialog.findViewById(R.id.alert_positive_button).performClick();
        waitFor(() -> mServer.isClosed("T42"));
        assertTrue(activity.isFinishing());
        close();
        assertResult("fail", "取消");
    }

    @Test
    public void aServerErrorCodeShowsTheAppsOwnTextForIt() {
        // Runs the exit test first, so order T42 is already closed on the server. Paying it again
        // then gets an error code, which the screen shows with the app's own text for that code.
        backOnThePayPageAsksAndConfirmingClosesTheOrder();
        TYIDManager.login(mApp, "alice");
        mServer.authorize("alice", "100");
        // mController and mResults still hold the first run's screen and its one result. Nothing
        // after this checks mResults.
        TVPayMainActivity activity = start(TAOBAO_ORDER, null);
        waitFor(() -> activity.findViewById(R.id.bottom_panel_button).isShown());

        activity.findViewById(R.id.bottom_panel_button).performClick();
        waitFor(() -> text(activity, R.id.top_panel_descript)
                .equals(activity.getString(R.string.error_order_invalid_error)));
    }

    @Test
    public void noNetworkAtStartShowsTheNetworkDialogAndReportsFail() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set before start, the screen opens the network dialog at once,
        // and its positive button ends the pay with "fail".
        shadowOf(cm).setActiveNetworkInfo(null);
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_network_disable_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());

        dialog.findViewById(R.id.alert_positive_button).performClick();
        assertTrue(activity.isFinishing());
        close();
        assertResult("fail", "取消");
    }

    @Test
    public void errorCodeShowsTheClientErrorPage() {
        // An "errorcode" extra makes the screen open on the client error page with the string that
        // has that name, before anything reaches the server.
        TVPayMainActivity activity = start(PARTNER_ORDER, "pay_result_error_not_callback");
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));
        assertEquals(activity.getString(R.string.pay_result_error_not_callback),
                text(activity, R.id.top_panel_descript));

        activity.findViewById(R.id.bottom_panel_button).performClick();
        assertTrue(activity.isFinishing());
        close();
    }

    @Test
    public void overTheLimitPaysAtOnceAndWaitsForTheWalletConfirmation() {
        TYIDManager.login(mApp, "alice");
        // A limit of "10" is below the 19.99 order, so the screen pays at once and waits for
        // confirmation from the wallet before showing success.
        mServer.authorize("alice", "10");
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        waitFor(() -> text(activity, R.id.auth_wallet_title_view)
                .equals(activity.getString(R.string.dialog_pay_push_title)));

        assertTrue(mServer.markPaid("P1-42"));
        assertSuccessPage(activity);
    }

    @Test
    public void anOrderTheServerRefusesShowsTheFailurePageAndReportsItsMessage() {
        // Without partner_order_no the server refuses the order, and its message becomes the
        // failure text and the reported feedback.
        TVPayMainActivity activity = start("partner=P1&subject=Film&price=1999", null);
        waitFor(() -> text(activity, R.id.top_panel_descript).equals("订单信息不完整"));
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));
        close();
        assertResult("fail", "订单信息不完整");
    }

    @Test
    public void aNetworkErrorKeepsThePagesAndAClosedTradeFailsThePay() {
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        assertQrPage(activity);

        // A NETWORK_ERROR code on the QR step opens the network dialog. Pressing its positive
        // button here leaves the screen open.
        activity.onProcessEnd(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED,
                result("code", "NETWORK_ERROR"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_network_disable_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        dialog.findViewById(R.id.alert_positive_button).performClick();
        assertFalse(activity.isFinishing());

        // A query answer with code SUCCESS but status BIZ_CLOSED still fails the pay, and the
        // screen shows the server's message.
        activity.onProcessEnd(PayProcessCode.PROCESS_TYPE_PAY_QUERY,
                result("code", "SUCCESS", "status", "BIZ_CLOSED", "message", "交易已关闭"));
        assertEquals("交易已关闭", text(activity, R.id.top_panel_descript));
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));
    }

    @Test
    public void aClientVersionErrorFromTheAppInfoShowsTheFailurePage() {
        TVPayMainActivity activity = start(PARTNER_ORDER, null);
        assertQrPage(activity);

        // A CLIENT_VERSION_ERROR in the app info answer shows the failure page with the server's
        // message.
        activity.onProcessEnd(PayProcessCode.PROCESS_TYPE_APP_INFO_GET,
                result("code", "CLIENT_VERSION_ERROR", "message", "请升级客户端"));
        assertEquals("请升级客户端", text(activity, R.id.top_panel_descript));
        assertEquals(activity.getString(R.string.dialog_pay_failed_title_text), text(activity, R.id.top_panel_title));
    }

    @Test
    public void aLoginOpenedWhenTheQrCodeIsRefusedKeepsThePayScreen() {
        TVPayMainActivity activity = start(TAOBAO_ORDER, null);
        assertQrPage(activity);

        // A QRCODE_NOT_SUPPORTED answer opens the login screen. The pay screen stays alive behind
        // it and has reported nothing yet.
        activity.onProcessEnd(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED,
                result("code", "QRCODE_NOT_SUPPORTED"));
        assertEquals(AccountLoginIndex.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        mController.pause().stop();
        assertFalse(activity.isFinishing());
        assertTrue(mResults.isEmpty());
    }

    private static Map<String, String> result(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Keys and values alternate, so the count must be even: with a key left without a value,
        // the index i + 1 runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private TVPayMainActivity start(String order, String errorCode) {
        Intent intent = new Intent(mApp, TVPayMainActivity.class);
        // The pay screen reads TaskID as a string, so 7 is passed as "7".
        intent.putExtra("TaskID", "" + TASK_ID);
        intent.putExtra("order", order);
        intent.putExtra("sign", "SIGN");
        intent.putExtra("package_name", "com.example.caller");
        intent.putExtra("params_bundle", new Bundle());
        if (errorCode != null) {
            // The extra is added only when a code is given. Otherwise the screen follows its
            // normal path.
            intent.putExtra("errorcode", errorCode);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mController = Robolectric.buildActivity(TVPayMainActivity.class, intent).setup();
        // Runs what the start of the lifecycle posted to the main looper before the test looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    private static void setLock(String account, boolean on) {
        LockItem item = new LockItem();
        item.account = account;
        item.pawd = "1234";
        item.islock = on;
        // Writes alice's lock row with a fixed password. islock decides whether the pay screen
        // asks for the lock check.
        SqlChildLockDao.updateLock(item);
    }

    private void assertQrPage(TVPayMainActivity activity) {
        waitFor(() -> qrCode(activity) != null);
        // The QR page's title must show the order price, 1999 as "19.99". The bitmap must decode
        // to the code the server issued last.
        assertEquals(html(activity, R.string.v2_top_panel_title, "19.99"), text(activity, R.id.top_panel_title));
        assertEquals(mServer.lastPayQrCode(), decode(qrCode(activity)));
    }

    private static String decode(Bitmap qrCode) {
        // One int per pixel: a 300×300 bitmap, for example, needs 90000 entries, filled row by row
        // with stride equal to the width.
        int[] pixels = new int[qrCode.getWidth() * qrCode.getHeight()];
        qrCode.getPixels(pixels, 0, qrCode.getWidth(), 0, 0, qrCode.getWidth(), qrCode.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qrCode.getWidth(), qrCode.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            // A bitmap that does not decode fails the test as an assertion, not with a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static void assertSuccessPage(TVPayMainActivity activity) {
        String success = html(activity, R.string.dialog_pay_success_text, "19.99");
        // Success is detected by the v2 title text, so the wait covers the time the payment query
        // takes to answer.
        waitFor(() -> text(activity, R.id.v2_top_panel_title).equals(success));
    }

    private static String html(TVPayMainActivity activity, int id, String arg) {
        return Html.fromHtml(activity.getString(id, arg)).toString();
    }

    private void close() {
        // The result reaches the pay service only when the screen is destroyed, so assertResult is
        // called only after this.
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertResult(String result, String feedback) {
        // Exactly one result, and it must carry TASK_ID as the string "7".
        assertEquals(1, mResults.size());
        assertEquals(result, mResults.get(0)[0]);
        assertEquals(feedback, mResults.get(0)[1]);
        assertEquals("" + TASK_ID, mResults.get(0)[2]);
    }

    private static Bitmap qrCode(TVPayMainActivity activity) {
        ImageView image = activity.findViewById(R.id.bottom_panel_qrcode_image);
        // Returns null while the image is hidden or holds anything other than a bitmap, so waits
        // on it keep polling.
        return image.isShown() && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static String text(TVPayMainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view counts as "", so a wait can never match old text left on a panel that is
        // not shown.
        return view.isShown() ? view.getText().toString() : "";
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each of up to 200 rounds moves the main looper on by 50 ms and sleeps 50 ms of real time
        // for background threads, about 10 s in all before the final assert fails.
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
