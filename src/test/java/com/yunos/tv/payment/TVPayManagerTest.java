/*
 * Drives the pay-management screen TVPayManager end to end under Robolectric against a local pay
 * server, mServer, which each test starts and stops. The tests check which status text, dialog,
 * toast and follow-up screen each account state produces. Each test logs an account in through
 * TYIDManager, then start builds the screen and stores the controller and activity that text and
 * waitForState read. The screen and server answer asynchronously, so waitFor alternates advancing
 * the main looper with real sleeps until a condition holds. Where the screen launches another
 * activity, the test builds that activity itself and moves mController through pause, stop,
 * restart and resume by hand.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yunos.account.AccountLoginIndex;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.childlock.activity.ValidateLockActivity;
import com.yunos.tv.childlock.sql.SqlChildLockDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.payserver.PayServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TVPayManagerTest {

    /**
     * Started afresh in setUp and stopped in tearDown; tests set and query account authorisations
     * on it and read the QR code it last issued.
     */
    private PayServerStandIn mServer;
    private Application mApp;
    /**
     * Set only by start; text, waitForState and the tests all read mManager, so start must run
     * before any of them.
     */
    private ActivityController<TVPayManager> mController;
    private TVPayManager mManager;

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        // the app keeps the server setting it read first in this process: read this server's
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Removes the child-lock password that phoneConfirmationPromptsToSetTheChildLock stores,
        // so each test begins without one.
        SqlChildLockDao.deleteByAccount("erin");
        // Logs out whichever account the test logged in, so the next test starts logged out, as
        // loggedOutShowsTheLoginFailureAndCloses needs.
        TYIDManager.logout(mApp);
        mServer.stop();
    }

    @Test
    public void settingsPayRowAuthorisesThroughTheQrScreen() throws Exception {
        TYIDManager.login(mApp, "alice");
        // The settings pay row leads to the account login screen, which in turn starts the
        // manager; start checks that the intent it receives targets TVPayManager.
        ActivityController<DModeSDKSettingActivity> settings =
                Robolectric.buildActivity(DModeSDKSettingActivity.class).setup();
        settings.get().findViewById(R.id.dmodesdk_setting_pay_layout).performClick();
        Intent login = shadowOf(settings.get()).getNextStartedActivity();
        AccountLoginIndex loginScreen = Robolectric.buildActivity(AccountLoginIndex.class, login).setup().get();
        start(shadowOf(loginScreen).getNextStartedActivity());
        waitForState(R.string.paymanager_unauthed_status_text);
        assertEquals("支付宝账号：alice", text(R.id.paymanager_auth_info_title_account));

        mManager.findViewById(R.id.paymanager_auth_info_view).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TVOSAuthDialog);
        Dialog apply = ShadowDialog.getLatestDialog();
        // Runs seven seconds of posted main-looper work before the dialog's positive button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        apply.findViewById(R.id.auth_positive_button).performClick();
        waitFor(() -> shadowOf(mManager).peekNextStartedActivity() != null);
        Intent qrIntent = shadowOf(mManager).getNextStartedActivity();
        assertEquals(TVOSPayQRCodeActivity.class.getName(), qrIntent.getComponent().getClassName());
        // Robolectric does not move the manager through its lifecycle when another activity
        // starts, so it is paused and stopped here and restarted once the QR screen is gone.
        mController.pause().stop();

        ActivityController<TVOSPayQRCodeActivity> qrController =
                Robolectric.buildActivity(TVOSPayQRCodeActivity.class, qrIntent).setup();
        TVOSPayQRCodeActivity qr = qrController.get();
        ImageView image = (ImageView) qr.findViewById(R.id.qrcode_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The shown bitmap must decode to exactly the code the server issued for this
        // authorisation.
        assertEquals(mServer.lastAuthQrCode(), decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertEquals("开通后，单笔金额不限", ((TextView) qr.findViewById(R.id.qrcode_descript_mention)).getText().toString());

        // Authorising with limit "-1" must make the QR screen finish by itself and later give the
        // mention text asserted below.
        mServer.authorize("alice", "-1");
        waitFor(qr::isFinishing);
        // Takes the last broadcast sent; it must carry the QR action and be limited to this app's
        // package.
        Intent done = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
        assertEquals(TVOSPayQRCodeActivity.ALITVPAY_QRCODE_ACTION, done.getAction());
        assertEquals(mApp.getPackageName(), done.getPackage());
        qrController.pause().stop().destroy();
        // The QR screen's result is handed to the manager by hand as RESULT_CANCELED; the manager
        // must still reach the authorised state after restart and resume.
        shadowOf(mManager).receiveResult(qrIntent, Activity.RESULT_CANCELED, null);
        mController.restart().resume();
        waitForState(R.string.paymanager_authed_status_text);
        assertTrue(text(R.id.paymanager_auth_mention_text).contains("单笔金额不限"));
        assertEquals(132, ((TVOSAuthDialog) ShadowDialog.getLatestDialog()).getAuthType());
    }

    @Test
    public void phoneConfirmationPromptsToSetTheChildLock() {
        TYIDManager.login(mApp, "erin");
        start(managerIntent());
        waitForState(R.string.paymanager_unauthed_status_text);
        mManager.findViewById(R.id.paymanager_auth_info_view).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TVOSAuthDialog);
        TVOSAuthDialog dialog = (TVOSAuthDialog) ShadowDialog.getLatestDialog();
        // The account is authorised on the server while the dialog is open; the screen must switch
        // to the authorised state with no further click, and the same dialog then reports type
        // 122.
        mServer.authorize("erin", "200");
        waitForState(R.string.paymanager_authed_status_text);
        assertEquals(122, dialog.getAuthType());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        dialog.findViewById(R.id.auth_positive_button).performClick();
        Intent lockIntent = shadowOf(mManager).getNextStartedActivity();
        assertEquals(ValidateLockActivity.class.getName(), lockIntent.getComponent().getClassName());
        assertEquals(3, lockIntent.getIntExtra("type", 0));
        mController.pause().stop();
        ValidateLockActivity lock = Robolectric.buildActivity(ValidateLockActivity.class, lockIntent).setup().get();
        // Four presses of 7 enter the four-digit lock password that is read back as 7777 at the
        // end.
        for (int i = 0; i < 4; i++) {
            lock.onIMEClicked("7");
        }
        waitFor(lock::isFinishing);
        mController.restart().resume();
        // Runs the work the resumed manager posts before the dialog and toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(mManager.getString(R.string.dialog_auth_success_title), ShadowToast.getTextOfLatestToast());
        assertEquals("7777", SqlChildLockDao.getChildlockPasswd("erin"));
    }

    @Test
    public void authorisedCancelsThroughTheDialog() {
        // Authorised before login, so the screen opens directly in the authorised state with the
        // 500 limit in its mention text.
        mServer.authorize("bob", "500");
        TYIDManager.login(mApp, "bob");
        start(managerIntent());
        waitForState(R.string.paymanager_authed_status_text);
        assertTrue(text(R.id.paymanager_auth_mention_text).contains("单笔限额500元"));

        mManager.findViewById(R.id.paymanager_auth_info_view).performClick();
        // No waitFor here: the click itself is expected to show the dialog.
        TVOSAuthDialog dialog = (TVOSAuthDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getAuthType());
        dialog.findViewById(R.id.auth_positive_button).performClick();
        waitForState(R.string.paymanager_unauthed_status_text);
        assertFalse(mServer.isAuthorized("bob"));
        assertEquals(mManager.getString(R.string.dialog_unauth_success_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedApplicationShowsTheServerMessageAndStays() {
        TYIDManager.login(mApp, "dave");
        start(managerIntent());
        waitForState(R.string.paymanager_unauthed_status_text);
        mServer.authorize("dave", "100"); // meanwhile authorised on another screen
        mManager.findViewById(R.id.paymanager_auth_info_view).performClick();
        // Waits for the alert carrying the server's refusal message rather than the auth dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_descript) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("已开通免密支付", ((TextView) alert.findViewById(R.id.alert_descript)).getText().toString());
        alert.findViewById(R.id.alert_positive_button).performClick();
        // Unlike the login and network alerts, dismissing this one leaves the screen open.
        assertFalse(mManager.isFinishing());
    }

    @Test
    public void loggedOutShowsTheLoginFailureAndCloses() {
        // No account is logged in, so the failure alert is already showing when setup returns and
        // no wait is needed.
        start(managerIntent());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(mManager.getString(R.string.dialog_unlog_failed_title),
                ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        alert.findViewById(R.id.alert_positive_button).performClick();
        assertTrue(mManager.isFinishing());
    }

    @Test
    public void noNetworkShowsTheNetworkDialogAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(managerIntent());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(mManager.getString(R.string.dialog_network_disable_title),
                ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        alert.findViewById(R.id.alert_positive_button).performClick();
        assertTrue(mManager.isFinishing());
    }

    @Test
    public void anotherAppsUnAuthCommandRunsDirectly() {
        mServer.authorize("carol", "500");
        TYIDManager.login(mApp, "carol");
        Intent intent = managerIntent();
        // A caller package in from plus command unAuth makes the screen cancel the authorisation
        // and finish with its information layout hidden.
        intent.putExtra("from", "com.example.game");
        intent.putExtra("command", "unAuth");
        start(intent);
        waitFor(() -> mManager.isFinishing());
        assertFalse(mServer.isAuthorized("carol"));
        assertEquals(View.GONE, mManager.findViewById(R.id.paymanager_information_layout).getVisibility());
    }

    private Intent managerIntent() {
        // Explicit component intent, the kind start checks for.
        return new Intent().setComponent(new ComponentName(mApp, TVPayManager.class));
    }

    private void start(Intent intent) {
        assertNotNull(intent);
        assertEquals(TVPayManager.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        mController = Robolectric.buildActivity(TVPayManager.class, intent).setup();
        mManager = mController.get();
    }

    private String text(int id) {
        return ((TextView) mManager.findViewById(id)).getText().toString();
    }

    private void waitForState(int stateText) {
        // Resolves the expected string once, then polls the state TextView until it matches
        // exactly.
        String expected = mManager.getString(stateText);
        waitFor(() -> expected.equals(text(R.id.paymanager_auth_state_text)));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Copies the ARGB pixels row by row, stride w, into one array for ZXing's
        // RGBLuminanceSource.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells the reader the image holds only the code; decode throws if no QR code
        // is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds: each advances the main looper's clock by 50 ms and sleeps 50 ms of
        // real time so work on other threads, such as server replies, can land; after about ten
        // seconds the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of ignoring it.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
