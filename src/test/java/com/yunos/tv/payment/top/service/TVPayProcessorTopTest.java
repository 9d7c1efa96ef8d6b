/*
 * Tests the TOP processor and the TOP paths of PayTask against a local PayServerStandIn. The
 * callback appends codes and results to two parallel lists, and next() takes them off first in,
 * first out, advancing the main looper until one arrives. The first test takes one order through a
 * QR request, a close and a refused second QR request. The second stops the server and checks
 * PayTask calls that return their Bundle directly.
 */
package com.yunos.tv.payment.top.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.de.aligame.core.mc.McCoreSDKBase;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback.PayProcessCode;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.paytask.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.payserver.PayServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TVPayProcessorTopTest {
    private PayServerStandIn mServer;
    /**
     * Filled by the callback and drained by next(); index 0 of each list belongs to the same
     * report.
     */
    private final List<PayProcessCode> mCodes = new ArrayList<PayProcessCode>();
    private final List<Map<String, String>> mResults = new ArrayList<Map<String, String>>();

    @Before
    public void setUp() {
        mServer = PayServerStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // McCoreSDKBase is torn down after every test, after the server has stopped.
        McCoreSDKBase.destroy();
    }

    @Test
    public void aClosedOrderGetsNoMoreQrCode() {
        // Built with the appkey "K1" and the appsecret "S1".
        TVPayProcessorTop processor = new TVPayProcessorTop(RuntimeEnvironment.getApplication(),
                new ITVPayProcessCallback() {
                    @Override
                    public void onProcessEnd(PayProcessCode code, Map<String, String> result) {
                        mCodes.add(code);
                        mResults.add(result);
                    }
                }, "K1", "S1");
        // The last field carries the same order number, A500, that the calls below pass.
        UserProperties prop = new UserProperties("", "", "", "", "com.example.game", "taobao", "", "", "A500");

        processor.requestAliPayOrderQRCode(prop, "A500");
        Map<String, String> qr = next(PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED);
        assertEquals("SUCCESS", qr.get("code"));
        assertEquals(mServer.lastPayQrCode(), qr.get("qrCode"));

        processor.closeOrder(prop, "A500");
        assertEquals("SUCCESS", next(PayProcessCode.PROCESS_TYPE_CLOSE_ORDER).get("code"));
        // The server must record the order as closed, not just answer SUCCESS.
        assertTrue(mServer.isClosed("A500"));

        processor.requestAliPayOrderQRCode(prop, "A500");
        // A closed order gets ORDER_INVALID_ERROR instead of a QR code, still reported under the
        // QR process code.
        assertEquals("ORDER_INVALID_ERROR", next(PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED).get("code"));
    }

    @Test
    public void withTheServerDownPayAndPayQueryAnswerWithTheNoResponseCode() {
        Bundle keys = new Bundle();
        keys.putString("appkey", "K1");
        keys.putString("appsecret", "S1");
        // orderNo makes this a Taobao task; the partner fields on the next task make a partner
        // task. Both carry the keys.
        PayTask taobao = new PayTask().createTask(RuntimeEnvironment.getApplication(),
                "orderNo=A600&subject=Film&price=1999", "sign", "com.example.game", keys);
        PayTask partner = new PayTask().createTask(RuntimeEnvironment.getApplication(),
                "partner=P1&partner_order_no=43&subject=Film&price=1999", "sign", "com.example.game", keys);
        Bundle request = new Bundle();
        // An empty JSON object for the user properties.
        request.putString("userproperties", "{}");
        // Stopped only after the tasks are made, so every call below finds no server.
        mServer.stop();

        // With no answer from the server, these calls return the code "-1".
        assertEquals("-1", taobao.payRequest(request).getString("code"));
        assertEquals("-1", taobao.payQuery(request).getString("code"));
        assertEquals("-1", partner.payRequest(request).getString("code"));
    }

    /** Waits (bounded) for the next report and checks its process code. */
    private Map<String, String> next(PayProcessCode expected) {
        // Up to 200 rounds of 50 ms looper time and a 20 ms sleep, ending as soon as any report is
        // queued.
        for (int i = 0; i < 200 && mCodes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no report", !mCodes.isEmpty());
        // Removing index 0 from both lists keeps them aligned, and a second queued report waits
        // for the next call.
        assertEquals(expected, mCodes.remove(0));
        return mResults.remove(0);
    }
}
