/*
 * Drives the HTTPS pay processor that TVPayFactory builds with no appkey, against a local
 * PayServerStandIn started for each test, and checks what it reports through
 * ITVPayProcessCallback. Requests are answered on worker threads and posted back to Robolectric's
 * paused main looper. awaitReport and pollOnce therefore alternate looper time with real sleeps in
 * bounded loops. Reports keeps codes and result maps in arrival order, so tests pick them by
 * position, and tests change server state directly (markPaid) to steer the status poll. Pay tasks
 * added to the TaskManager singleton and the TYIDManager login are cleared after each test.
 */
package com.yunos.tv.payment.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.R;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback.PayProcessCode;
import com.yunos.tv.payment.common.TVPayFactory;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.payserver.PayServerStandIn;

/**
 * The HTTPS processor, as the pay screen creates it (TVPayFactory without appkey), against the
 * payment server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TVPayProcessorHttpsTest {

    /**
     * Shared across all tests so that two orders made in the same nanosecond still differ.
     */
    private static final AtomicInteger sOrderSeq = new AtomicInteger();

    private PayServerStandIn mServer;
    private Context mContext;
    private Reports mReports;
    private AbsTVPayProcessor mProcessor;
    /**
     * Ids of the tasks this test added to the TaskManager singleton, so tearDown can remove
     * exactly those.
     */
    private final List<Integer> mTaskIds = new ArrayList<Integer>();

    /** What a processor reported, in order. */
    private static class Reports implements ITVPayProcessCallback {
        /**
         * Synchronized lists, because awaitReport reads their size between looper runs while
         * reports are added. codes and maps grow together, so index i in one matches index i in
         * the other.
         */
        final List<PayProcessCode> codes = Collections.synchronizedList(new ArrayList<PayProcessCode>());
        final List<Map<String, String>> maps = Collections.synchronizedList(new ArrayList<Map<String, String>>());

        @Override
        public void onProcessEnd(PayProcessCode processType, Map<String, String> result) {
            // Every report must come back on the main thread; a report delivered from a worker
            // thread fails here.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            codes.add(processType);
            maps.add(result);
        }

        /**
         * Throws if nothing has been reported yet, so callers first make sure the count they
         * expect has arrived.
         */
        Map<String, String> last() {
            return maps.get(maps.size() - 1);
        }
    }

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
        // the app reads its server setting once: make it read this server's
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        mContext = RuntimeEnvironment.getApplication();
        // Starts each test logged out, whatever an earlier test left in the account preferences.
        TYIDManager.logout(mContext);
        mReports = new Reports();
        mProcessor = TVPayFactory.createTVPayProcessor(mContext, mReports, null, null);
    }

    @After
    public void tearDown() {
        // The processor is released before the server stops, so no new request goes out to a
        // closed server. mServer may be null when a test has already stopped it.
        mProcessor.release();
        if (mServer != null) {
            mServer.stop();
        }
        for (Integer id : mTaskIds) {
            TaskManager.getInstance().DeleteTask(id);
        }
        TYIDManager.logout(mContext);
    }

    /** A partner order not seen before by this JVM's servers. */
    private static String newOrder() {
        // nanoTime plus the counter keeps partner_order_no unique per call; price=1999 is what
        // later shows up as "19.99".
        return "partner=P1&partner_order_no=" + System.nanoTime() + "-" + sOrderSeq.incrementAndGet()
                + "&subject=Film&price=1999";
    }

    private UserProperties loggedOut() {
        // Every field empty except the package name. With no token, pay reports TOKEN_ERROR (see
        // the last test).
        return new UserProperties("", "", "", "", mContext.getPackageName(), "", "", "", "");
    }

    /** The pay task the service would hold for this order. */
    private String addTask(String order) {
        // The id returned by addTask, as a String, is what pay and waitingForPayStatus take as
        // taskId.
        PayTask task = new PayTask().createTask(mContext, order, "sig", mContext.getPackageName(), new Bundle());
        int id = TaskManager.getInstance().addTask(task);
        mTaskIds.add(id);
        return String.valueOf(id);
    }

    /** Runs the main looper (and its clock) until the reports number count, for up to 10 s. */
    private static Map<String, String> awaitReport(Reports reports, int count) throws InterruptedException {
        // Each of up to 200 rounds gives the looper 100 ms so delayed posts can fire, and sleeps
        // 50 ms so worker threads can answer.
        for (int i = 0; i < 200 && reports.maps.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The count must match exactly. A report beyond the one awaited also fails the test.
        assertEquals(count, reports.maps.size());
        return reports.last();
    }

    /** Lets the status poll run once: its timer fires, its answer comes back and is judged. */
    private void pollOnce() throws InterruptedException {
        // Count of status queries the server has seen so far, for example 3. The loop below waits
        // until it becomes 4 and a next poll is scheduled again.
        int before = queries();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // idle() runs posted answers without moving the clock. The loop ends once the server has a
        // new query and the answer has been judged and a new poll delayed. If the poll stops
        // instead, it runs all 200 rounds, so this is meant for unpaid orders only.
        for (int i = 0; i < 200 && (queries() == before || !pollScheduled()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(queries() > before);
    }

    /** A delayed task (the next poll) is waiting on the main looper; posted answers do not count. */
    private static boolean pollScheduled() {
        // A task posted with no delay is scheduled at the current time and does not count. Only a
        // future run time, such as the next poll timer, makes this true.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
    }

    private int queries() {
        // Counts the queryPayResult entries in the server's request log.
        return Collections.frequency(mServer.requests(), "queryPayResult");
    }

    private String preCreate(String order) throws InterruptedException {
        // The report this call must produce is the next one in order, one past those already
        // received.
        int count = mReports.maps.size() + 1;
        mProcessor.requestPreCreateQRCode(loggedOut(), order, "sig");
        Map<String, String> result = awaitReport(mReports, count);
        assertEquals(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, mReports.codes.get(count - 1));
        // The outOrderNo the server gave the order; the status poll asks the server about this
        // number.
        return result.get("outOrderNo");
    }

    @Test
    public void loggedOutPartnerOrderGetsItsPayQrCode() throws Exception {
        // Logged out, a partner order still gets a pay QR code; the code must be the one the
        // server handed out last.
        mProcessor.requestPreCreateQRCode(loggedOut(), newOrder(), "sig");

        Map<String, String> result = awaitReport(mReports, 1);
        assertEquals(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, mReports.codes.get(0));
        assertEquals("SUCCESS", result.get("code"));
        assertEquals(mServer.lastPayQrCode(), result.get("qrCode"));
        assertNotNull(result.get("outOrderNo"));
    }

    @Test
    public void loggedInAccountIsNotAuthorisedUntilTheServerSaysSo() throws Exception {
        TYIDManager.login(mContext, "alice");
        // With "alice" logged in, the log query reports her login id together with the token and
        // kp used below.
        mProcessor.checkLogStatus(0L);
        Map<String, String> log = awaitReport(mReports, 1);
        assertEquals(PayProcessCode.PROCESS_TYPE_LOG_QUERY, mReports.codes.get(0));
        assertEquals("alice", log.get("loginid"));

        // Builds the properties from the log report's token, loginid and kp, the way the screen
        // passes a logged-in user on.
        mProcessor.queryAuth(new UserProperties(log.get("token"), log.get("loginid"), log.get("kp"), "",
                mContext.getPackageName(), "", "", "", ""));
        Map<String, String> auth = awaitReport(mReports, 2);
        assertEquals(PayProcessCode.PROCESS_TYPE_AUTH_QUERY, mReports.codes.get(1));
        assertEquals("SUCCESS", auth.get("code"));
        // The server has not authorised alice, so the status must be anything but COMPLATE_AUTH
        // (spelled as the code has it).
        assertFalse("COMPLATE_AUTH".equals(auth.get("status")));
    }

    @Test
    public void payPollIsSilentWhileUnpaidAndReportsSuccessOnceThenStops() throws Exception {
        String order = newOrder();
        String taskId = addTask(order);
        String outOrderNo = preCreate(order);

        // This overload takes two more flags than the five-argument form used in the other tests.
        mProcessor.waitingForPayStatus(taskId, loggedOut(), "", "pay", outOrderNo, false, true);
        pollOnce();
        pollOnce();
        // Two polls on the unpaid order still leave only the preCreate report. An unpaid answer
        // reports nothing.
        assertEquals(1, mReports.maps.size());

        // Once the server marks the order paid, the next poll answer is the one that reports.
        assertTrue(mServer.markPaid(outOrderNo));
        Map<String, String> result = awaitReport(mReports, 2);
        assertEquals(PayProcessCode.PROCESS_TYPE_PAY_QUERY, mReports.codes.get(1));
        assertEquals("SUCCESS", result.get("code"));
        assertEquals("PAYMENT_SUCCESS", result.get("status"));
        // The order's price=1999 comes back as "19.99".
        assertEquals("19.99", result.get("fundMoney"));
        // After a success no next poll is waiting on the looper.
        assertFalse(pollScheduled());

        int sent = queries();
        // Five more seconds of looper time bring no new query and no second success report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sent, queries());
        assertEquals(2, mReports.maps.size());
    }

    @Test
    public void withTheServerDownEveryRequestReportsNetworkError() throws Exception {
        // The task is added while the server is still up; pay below uses it.
        String taskId = addTask(newOrder());
        mServer.stop();
        // Set to null so tearDown does not stop the server a second time.
        mServer = null;

        UserProperties p = loggedOut();
        mProcessor.requestPreCreateQRCode(p, newOrder(), "sig");
        mProcessor.requestWithholdingQRCode(p, newOrder(), "sig");
        mProcessor.getGenerateqrcode(p, "A1");
        mProcessor.requestAliPayOrderQRCode(p, "A1");
        mProcessor.queryAuth(p);
        mProcessor.applyAuth(p);
        mProcessor.requestAuthQRCode(p, "auth", "", "", "");
        mProcessor.requestApplyAuthQRCode(p, "auth", "", "", "");
        mProcessor.unAuth(p);
        mProcessor.closeOrder(p, "A1");
        mProcessor.oauth();
        mProcessor.queryOauth();
        mProcessor.promotionInfoGet(p, "s", false, "e", "Film", "P1");
        mProcessor.promtionResultGet(p, "e", false, "P1");
        mProcessor.promtionDeliveryAddGet(p);
        mProcessor.accessDataGet("P1", "OUT1", p);
        mProcessor.getAppInfo("P1", p);
        mProcessor.confirmDeliverAddress(p, "n", "s");
        mProcessor.pay(taskId, p, "pay");

        // The 19 calls above must each report exactly once, and every report must carry
        // NETWORK_ERROR.
        awaitReport(mReports, 19);
        for (int i = 0; i < 19; i++) {
            // The process code's name is the failure message, so a failure shows which call
            // reported something else.
            assertEquals(mReports.codes.get(i).toString(), "NETWORK_ERROR", mReports.maps.get(i).get("code"));
        }
    }

    @Test
    public void aReplacedOrStoppedPollReportsNothing() throws Exception {
        String paidOrder = newOrder();
        String openOrder = newOrder();
        String taskId = addTask(openOrder);
        String paidOut = preCreate(paidOrder);
        String openOut = preCreate(openOrder);
        assertTrue(mServer.markPaid(paidOut));

        // the first poll's query is on its way when the second replaces it
        mProcessor.waitingForPayStatus(taskId, loggedOut(), "", "pay", paidOut);
        // One second of looper time lets the first poll's timer fire and send its query, as the
        // comment above describes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Replaces the first poll with one for the unpaid order.
        mProcessor.waitingForPayStatus(taskId, loggedOut(), "", "pay", openOut);
        pollOnce();
        pollOnce();
        // Only the two preCreate reports: the replaced poll never reports, even though its order
        // is paid, and the open order is unpaid.
        assertEquals(2, mReports.maps.size());

        mProcessor.stopWaitingForAuthStatus();
        // A second stop call is accepted without throwing. stopWaitingForAuthStatus ends this pay
        // poll too, as the next line checks.
        mProcessor.stopWaitingForAuthStatus();
        assertFalse(pollScheduled());
        // Paying after the stop must stay unnoticed: no further query, no report.
        assertTrue(mServer.markPaid(openOut));
        int sent = queries();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sent, queries());
        assertEquals(2, mReports.maps.size());
    }

    @Test
    public void afterReleaseLateAnswersAreDropped() throws Exception {
        String order = newOrder();
        String taskId = addTask(order);
        String outOrderNo = preCreate(order);
        assertTrue(mServer.markPaid(outOrderNo));

        // A poll on a paid order, a preCreate and an auth query are all pending when release is
        // called. release is called twice to show a repeat call is accepted.
        mProcessor.waitingForPayStatus(taskId, loggedOut(), "", "pay", outOrderNo);
        mProcessor.requestPreCreateQRCode(loggedOut(), newOrder(), "sig");
        mProcessor.queryAuth(loggedOut());
        mProcessor.release();
        mProcessor.release();
        assertFalse(pollScheduled());

        // requests run one after another: once a later one has answered, the released ones have too
        Reports other = new Reports();
        // Built directly with its own Reports, so its single answer is not counted in mReports.
        new TVPayProcessorHttps(mContext, other).getGenerateqrcode(loggedOut(), "A1");
        awaitReport(other, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the preCreate report made before release remains; every answer that arrived after
        // release was dropped.
        assertEquals(1, mReports.maps.size());
    }

    @Test
    public void payResultsThroughThePayTaskCarryTheLocalErrorText() throws Exception {
        String taskId = addTask(newOrder());

        // Logged out, with an empty token, pay reports TOKEN_ERROR with the app's own text for
        // that code.
        mProcessor.pay(taskId, loggedOut(), "pay");
        Map<String, String> result = awaitReport(mReports, 1);
        assertEquals(PayProcessCode.PROCESS_TYPE_PAY, mReports.codes.get(0));
        assertEquals("TOKEN_ERROR", result.get("code"));
        assertEquals(mContext.getString(R.string.error_token_error), result.get("message"));

        // "999999" is not a task id held by TaskManager, so pay answers FAIL with this fixed
        // message.
        mProcessor.pay("999999", loggedOut(), "pay");
        result = awaitReport(mReports, 2);
        assertEquals("FAIL", result.get("code"));
        assertEquals("找不到订单，请重试", result.get("message"));
    }
}
