/*
 * Drives the two pay screens, TVPayMainActivity and TVAliPayActivity, end to end under Robolectric
 * against a local PayServerStandIn, with the TOP appkey and appsecret passed in the caller's
 * extras. Each test starts a screen from its intent, then waitFor advances the main looper and
 * sleeps until the expected page shows: the QR page, the confirm page or the pay-success title.
 * Login and authorisation are set up beforehand through TYIDManager, TopEvnService and the server,
 * and the server's records (paid, closed, request names) confirm what a screen did. tearDown
 * clears the auth code, the SDK and both fixed task ids.
 */
package com.yunos.tv.payment.top.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.de.aligame.core.mc.McCoreSDKBase;
import com.de.aligame.core.tv.top.TopEvnService;
import com.yunos.account.AccountLoginIndex;
import com.yunos.tv.payment.R;
import com.yunos.tv.payment.TVAliPayActivity;
import com.yunos.tv.payment.TVPayMainActivity;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.payserver.PayServerStandIn;

/** The pay screens started by an app that brings its TOP appkey and appsecret. */
@RunWith(RobolectricTestRunner.class)
public class TopPayScreensTest {
    /**
     * price=1999 is why paySuccessText formats "19.99". The server keeps this order as "P1-42".
     */
    private static final String PARTNER_ORDER = "partner=P1&partner_order_no=42&subject=Film&price=1999";
    /**
     * The main screen takes its task id as a String under "TaskID"; the AliPay screen takes a long
     * under "taskid".
     */
    private static final int MAIN_TASK = 7;
    private static final int ALI_TASK = 9;

    private PayServerStandIn mServer;
    private Application mApp;

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The auth code lives in the TopEvnService singleton, so it is cleared so that no later
        // test starts authorised.
        TopEvnService.getInstance().setAuthCode(null);
        McCoreSDKBase.destroy();
        TaskManager.getInstance().DeleteTask(MAIN_TASK);
        TaskManager.getInstance().DeleteTask(ALI_TASK);
    }

    @Test
    public void mainLoggedOutPaysByQrCode() {
        // No auth code and nobody logged in, so the screen goes to the QR page.
        TVPayMainActivity a = startMain(PARTNER_ORDER, null);
        waitFor(() -> qrCodeShown(a));

        // "P1-42" is the partner and partner_order_no joined by a hyphen, the number the server
        // keeps the order under.
        assertTrue(mServer.markPaid("P1-42"));
        waitFor(() -> paySuccessText(a).equals(text(a, R.id.v2_top_panel_title)));
    }

    @Test
    public void mainLoggedInAndAuthorisedPays() {
        // A limit of "100" lies above the 19.99 price, so this pay needs no wallet step, unlike
        // the "5" used in aliPayExitDialogClosesTheOrder.
        loginAndAuthorise("u1", "100");
        // The main screen gets the auth code in its extras; startAliPay passes none.
        TVPayMainActivity a = startMain(PARTNER_ORDER, "ac.u1");
        waitFor(() -> confirmPageShown(a));

        a.findViewById(R.id.bottom_panel_button).performClick();
        waitFor(() -> paySuccessText(a).equals(text(a, R.id.v2_top_panel_title)));
        assertTrue(mServer.isPaid("P1-42"));
        // The server must have seen the partner pay request by this name.
        assertTrue(mServer.requests().contains("tvpay.order.partnerpay"));
    }

    @Test
    public void mainExitDialogClosesTheOrder() {
        // An orderNo order, so the server keeps it under A200.
        TVPayMainActivity a = startMain("orderNo=A200&subject=Film&price=1999", null);
        waitFor(() -> qrCodeShown(a));

        confirmExit(a);
        waitFor(() -> mServer.isClosed("A200"));
        // Confirming the exit dialog also finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aliPayLoggedOutPaysByQrCode() {
        TVAliPayActivity a = startAliPay(PARTNER_ORDER);
        waitFor(() -> qrCodeShown(a));

        assertTrue(mServer.markPaid("P1-42"));
        waitFor(() -> paySuccessText(a).equals(text(a, R.id.top_panel_title)));
    }

    @Test
    public void aliPayLoggedInAndAuthorisedPays() {
        loginAndAuthorise("u2", "100");
        TVAliPayActivity a = startAliPay(PARTNER_ORDER);
        // The AliPay screen gets no auth code in its intent, yet still reaches the confirm page,
        // with the session held by TopEvnService.
        waitFor(() -> confirmPageShown(a));

        a.findViewById(R.id.bottom_panel_button).performClick();
        waitFor(() -> paySuccessText(a).equals(text(a, R.id.top_panel_title)));
        assertTrue(mServer.isPaid("P1-42"));
        // An authorised account pays straight from the confirm page, so no QR code is ever
        // precreated.
        assertFalse(mServer.requests().contains("tvpay.order.precreate"));
    }

    @Test
    public void aliPayExitDialogClosesTheOrder() {
        // over the no-password limit: the pay waits for the wallet and the order stays open
        loginAndAuthorise("u3", "5");
        TVAliPayActivity a = startAliPay(PARTNER_ORDER);
        waitFor(() -> confirmPageShown(a));
        a.findViewById(R.id.bottom_panel_button).performClick();
        // This title shows the pay is waiting on the wallet, so the order is still open when the
        // exit dialog closes it.
        waitFor(() -> a.getString(R.string.dialog_pay_push_title_text).equals(text(a, R.id.top_panel_title)));
        assertFalse(mServer.isPaid("P1-42"));

        confirmExit(a);
        waitFor(() -> mServer.isClosed("P1-42") && a.isFinishing());
    }

    @Test
    public void aliPayLoggedOutTaobaoOrderLogsInThroughThePlatform() {
        TVAliPayActivity a = startAliPay("orderNo=A300&subject=Film&price=1999");
        Intent[] login = new Intent[1];
        // A lambda cannot assign a local, so a one-element array holds the intent.
        // getNextStartedActivity hands each started intent out once, so the one found is kept and
        // not asked for again.
        waitFor(() -> login[0] != null || (login[0] = shadowOf(a).getNextStartedActivity()) != null);
        AccountLoginIndex screen = Robolectric.buildActivity(AccountLoginIndex.class, login[0]).setup().get();
        ((TextView) screen.getWindow().getDecorView().findViewWithTag("account")).setText("u4");
        screen.getWindow().getDecorView().findViewWithTag("login").performClick();

        // the login gives the TOP session, so the order goes on through the auth query to its QR page
        waitFor(() -> qrCodeShown(a));
        assertTrue(TopEvnService.getInstance().isAuthCodeValid());
        assertTrue(mServer.requests().contains("tvpay.auth.query"));
    }

    /** The platform SDK holds the app's TOP session (the auth code) for the logged-in account. */
    private void loginAndAuthorise(String loginId, String limit) {
        // Replaces any account logged in before, in the account manager's preferences.
        TYIDManager.login(mApp, loginId);
        // The same "ac." + login id form the account manager derives, so the session matches the
        // logged-in account.
        TopEvnService.getInstance().setAuthCode("ac." + loginId);
        // The server treats this login id as authorised, with limit as its no-password limit.
        mServer.authorize(loginId, limit);
    }

    private static Bundle topKeys(String authCode) {
        Bundle extra = new Bundle();
        extra.putString("appkey", "K1");
        extra.putString("appsecret", "S1");
        // Left out when null, so the screen finds no "authCode" at all rather than an empty one.
        if (authCode != null) {
            extra.putString("authCode", authCode);
        }
        return extra;
    }

    private TVPayMainActivity startMain(String order, String authCode) {
        Intent it = new Intent(mApp, TVPayMainActivity.class);
        it.putExtra("TaskID", String.valueOf(MAIN_TASK));
        it.putExtra("order", order);
        it.putExtra("sign", "sign");
        // The main screen reads the package under "package_name"; the AliPay screen reads it under
        // "package".
        it.putExtra("package_name", "com.example.game");
        it.putExtra("params_bundle", topKeys(authCode));
        return Robolectric.buildActivity(TVPayMainActivity.class, it).setup().get();
    }

    /** As the pay service does: the task carries the caller's keys, the screen gets its id. */
    private TVAliPayActivity startAliPay(String order) {
        Bundle extra = topKeys(null);
        // addTask with an explicit id puts the task under ALI_TASK, the id the intent below
        // carries.
        TaskManager.getInstance().addTask(ALI_TASK, new PayTask().createTask(mApp, order, "sign", "com.example.game", extra));
        Intent it = new Intent(mApp, TVAliPayActivity.class);
        it.putExtra("order", order);
        it.putExtra("sign", "sign");
        it.putExtra("package", "com.example.game");
        it.putExtra("bundle", extra);
        it.putExtra("taskid", (long) ALI_TASK);
        return Robolectric.buildActivity(TVAliPayActivity.class, it).setup().get();
    }

    private static void confirmExit(Activity a) {
        // The back key opens the exit dialog; idle() lets it show before its positive button is
        // clicked.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
    }

    /** The QR page: the server handed out a pay QR code and the screen shows its image. */
    private boolean qrCodeShown(Activity a) {
        ImageView qr = a.findViewById(R.id.bottom_panel_qrcode_image);
        // True only when the server has issued a pay code and the image view is both visible and
        // holding a drawable.
        return mServer.lastPayQrCode() != null && qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null;
    }

    private static boolean confirmPageShown(Activity a) {
        View button = a.findViewById(R.id.bottom_panel_button);
        // The bottom button counts as the confirm page only while visible and labelled with the
        // order-check text.
        return button.getVisibility() == View.VISIBLE
                && a.getString(R.string.dialog_order_check_button_text).equals(text(a, R.id.bottom_panel_button));
    }

    private static String paySuccessText(Activity a) {
        // Html.fromHtml(...).toString() drops the markup, so the text can be compared with what
        // the TextView holds; "19.99" is the order's price.
        return Html.fromHtml(a.getString(R.string.dialog_pay_success_text, "19.99")).toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of 100 ms looper time and a 20 ms sleep. The condition is then checked
        // once more, so a timeout fails with a message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
