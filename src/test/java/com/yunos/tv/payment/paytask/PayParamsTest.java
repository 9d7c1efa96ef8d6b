/*
 * Checks how PayParams parses an order query string. An orderNo makes it a Taobao order, while
 * partner fields make a partner order. getOrderInfo returns the parsed values in a Bundle.
 */
package com.yunos.tv.payment.paytask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayParamsTest {

    @Test
    public void taobaoOrderTakesItsNumbersAndPriceInYuan() {
        Bundle extra = new Bundle();
        extra.putString("appkey", "K");
        // The appkey comes from the extra Bundle, not from the order string.
        PayParams p = new PayParams("orderNo=A1&orderType=vip&taobaoOrderNo=T9&price=1999", "s", "pkg", extra);

        assertTrue(p.mIsTaobaoPay);
        assertEquals("A1", p.mOrderNo);
        assertEquals("vip", p.mOrderType);
        assertEquals("T9", p.mTaobaoOrderNo);
        assertEquals("A1", p.mSubjectUniqueString);
        // price=1999 is read in hundredths and formatted with two decimals, giving 19.99.
        // String.format is used so the expected text follows the same default locale.
        assertEquals(String.format("%.2f", 19.99f), p.mSubjectPrice);
        assertEquals("K", p.mAppkey);
        Bundle info = p.getOrderInfo();
        assertEquals("true", info.getString("isTaobaoPay"));
        assertEquals("T9", info.getString("taobaoOrderNo"));
    }

    @Test
    public void partnerOrderJoinsItsKeysAndKeepsAPriceThatDoesNotParse() {
        // No orderNo, so this order takes the partner path.
        PayParams p = new PayParams("partner=P1&partner_order_no=42&pay_type=1&subject=Film&price=abc", "s", "pkg", new Bundle());

        assertFalse(p.mIsTaobaoPay);
        // The partner and partner_order_no values are joined by a hyphen: "P1" and "42" give
        // "P1-42".
        assertEquals("P1-42", p.mSubjectUniqueString);
        assertEquals(1, p.mOrderPayType);
        // No orderType in the string, so the partner order gets "trade".
        assertEquals("trade", p.mOrderType);
        assertEquals("Film", p.mSubjectName);
        // "abc" does not parse as a number, so the price is kept exactly as given.
        assertEquals("abc", p.mSubjectPrice);
        assertEquals(1, p.getOrderInfo().getInt("orderPayType"));
    }
}
