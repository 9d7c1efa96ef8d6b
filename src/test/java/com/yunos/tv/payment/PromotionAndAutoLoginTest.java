/*
 * Runs TVPayMainActivity against the server from PayServerStandIn and checks two things that
 * follow a payment: prize promotions and signing the TV in as the payer. Each test sets up
 * accounts, authorisations, promotions or addresses on the server, starts the pay screen with
 * ORDER and polls with waitFor until the screen or the server reaches the expected state. The
 * bound pay service is replaced by a stub that accepts Pay and ignores results. So these tests
 * check only what the screen shows and what the server records.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.paytask.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.payserver.PayServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PromotionAndAutoLoginTest {
    /**
     * The server files this order under "P1-42", the partner and the partner_order_no joined by a
     * dash. subject_id S7 is the subject the promotions below are attached to.
     */
    private static final String ORDER = "partner=P1&partner_order_no=42&subject=Film&subject_id=S7&price=1999";
    private static final int TASK_ID = 7;

    private PayServerStandIn mServer;
    private Application mApp;

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        // Clearing the cached static field makes the app look up its server setting again, so it
        // uses the server started on the line above.
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        mApp = RuntimeEnvironment.getApplication();
        // Binding to TVPayService returns this stub: Pay answers "true", and results are dropped.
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
                    }

                    public void setLatestPayTime() {
                    }
                });
    }

    @After
    public void tearDown() {
        TYIDManager.logout(mApp);
        mServer.stop();
        // Removes any task left under TASK_ID so that the next test's pay screen starts without
        // it.
        TaskManager.getInstance().DeleteTask(TASK_ID);
    }

    @Test
    public void aWonPrizeShowsWithTheAccountsAddressesAndTheChosenOneIsConfirmed() {
        TYIDManager.login(mApp, "alice");
        mServer.authorize("alice", "100");
        // A promotion of type "2" on subject S7. The delivery addresses added next are what its
        // confirm panel lists.
        mServer.addPromotion("S7", "2", "电视会员年卡", "送一张年卡");
        mServer.addDeliveryAddress("alice", "Alice", "13800000000", "一路1号", "浙江", "杭州", "西湖");
        // The id the server gives the second address is kept, because that address is the one the
        // picker must confirm in the end.
        String second = mServer.addDeliveryAddress("alice", "Alice", "13900000000", "二路2号", "上海", "上海", "浦东");
        TVPayMainActivity activity = start();
        // The prize name appears on the bottom button only after the promotion lookup answers,
        // hence the wait.
        waitFor(() -> text(activity, R.id.v2_bottom_panel_button_jili_text).equals("电视会员年卡"));

        activity.findViewById(R.id.bottom_panel_button).performClick();
        waitFor(() -> text(activity, R.id.v2_promotion_panel_title_first).equals("电视会员年卡"));
        activity.findViewById(R.id.v2_promotion_panel_agree_button).performClick();
        // Pressing agree opens the result panel on the first address added.
        assertEquals("一路1号", text(activity, R.id.v2_promotion_panel_result_user_address_text_detail));
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two right presses end on the second of the two addresses, and one left press then goes
        // back to the first.
        assertEquals("二路2号", text(activity, R.id.v2_promotion_panel_result_user_address_text_detail));
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("一路1号", text(activity, R.id.v2_promotion_panel_result_user_address_text_detail));
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        activity.findViewById(R.id.v2_promotion_panel_agree_button).performClick();
        // The confirmation reaches the server on a background call, so the chosen address for
        // "P1-42" is polled, not read once.
        waitFor(() -> second.equals(mServer.chosenAddress("P1-42")));
    }

    @Test
    public void aTextPrizeShowsAtOnceAfterPaying() {
        TYIDManager.login(mApp, "alice");
        mServer.authorize("alice", "100");
        // A type "1" prize has no address step: its text shows on the panel as soon as the button
        // is pressed.
        mServer.addPromotion("S7", "1", "观影券", "五元观影券已放入账户");
        TVPayMainActivity activity = start();
        waitFor(() -> text(activity, R.id.v2_bottom_panel_button_jili_text).equals("观影券"));

        activity.findViewById(R.id.bottom_panel_button).performClick();
        waitFor(() -> text(activity, R.id.v2_promotion_panel_title_second).equals("五元观影券已放入账户"));
        assertEquals("观影券", text(activity, R.id.v2_promotion_panel_title_first));
    }

    @Test
    public void aQrPayFromThePhoneSignsTheTvInAsThePayer() {
        TVPayMainActivity activity = start();
        // The test waits for the server to issue a pay QR code, which shows that the order exists,
        // before marking it paid.
        waitFor(() -> mServer.lastPayQrCode() != null);

        // The screen is signed out and the order is paid as "meimei". The screen then signs that
        // payer in, and login() returns the id.
        assertTrue(mServer.markPaid("P1-42", "meimei"));
        waitFor(() -> "meimei".equals(login()));
        assertEquals(html(activity, R.string.access_token_first_auto1, "meimei"),
                text(activity, R.id.v2_middle_panel_title_first));
    }

    @Test
    public void askingFirstAndDecliningLeavesTheTvSignedOut() {
        // With these partner settings for P1, the screen asks before signing the payer in, as the
        // wait on the question text expects.
        mServer.setPartnerSettings("P1", false, true);
        TVPayMainActivity activity = start();
        waitFor(() -> mServer.lastPayQrCode() != null);

        assertTrue(mServer.markPaid("P1-42", "meimei"));
        String ask = html(activity, R.string.access_token_first, "meimei");
        waitFor(() -> text(activity, R.id.v2_middle_panel_title_first).equals(ask));
        // The second button declines. A finishing screen with no login id then shows that nothing
        // was signed in.
        activity.findViewById(R.id.v2_middle_panel_seting_button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(login());
    }

    private TVPayMainActivity start() {
        Intent intent = new Intent(mApp, TVPayMainActivity.class);
        // The pay screen reads TaskID as a string, so 7 is passed as "7".
        intent.putExtra("TaskID", "" + TASK_ID);
        intent.putExtra("order", ORDER);
        intent.putExtra("sign", "SIGN");
        intent.putExtra("package_name", "com.example.caller");
        intent.putExtra("params_bundle", new Bundle());
        TVPayMainActivity activity = Robolectric.buildActivity(TVPayMainActivity.class, intent).setup().get();
        // Runs what onCreate and onResume posted to the main looper before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String login() {
        try {
            // yunosGetLoginId declares a checked exception, which is wrapped so the test fails
            // where it is called. A signed-out TV gives null here.
            return TYIDManager.get(mApp).yunosGetLoginId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void key(TVPayMainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * The expected text goes through Html.fromHtml so that its markup is removed, as it is in the
     * plain text the TextView shows.
     */
    private static String html(TVPayMainActivity activity, int id, String arg) {
        return Html.fromHtml(activity.getString(id, arg)).toString();
    }

    private static String text(TVPayMainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view counts as "", so a wait can never match old text left on a panel that is
        // not shown.
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Each of up to 200 rounds moves the paused main looper on by 50 ms of simulated time and
     * sleeps 50 ms of real time, so background threads talking to the server get a chance to run.
     * 200 × 50 ms allows about 10 s before the final assert fails.
     */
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
