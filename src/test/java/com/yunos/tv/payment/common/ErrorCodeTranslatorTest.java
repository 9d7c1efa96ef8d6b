/*
 * Checks, under Robolectric, that ErrorCodeTranslator.processResult replaces the message of a
 * known error code with the app's own string resource. A code it does not recognise keeps the
 * message that came with it. Both the Map and the Bundle forms of a result are covered.
 */
package com.yunos.tv.payment.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.yunos.tv.payment.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTranslatorTest {

    @Test
    public void knownCodeGetsItsOwnTextAndUnknownCodeKeepsTheMessage() {
        Context context = RuntimeEnvironment.getApplication();
        ErrorCodeTranslator translator = new ErrorCodeTranslator(context);

        Map<String, String> known = new HashMap<String, String>();
        known.put("code", "NOT_HAVE_ENOUGH_BALANCE");
        known.put("message", "server text");
        assertEquals(context.getString(R.string.error_not_have_enough_balance),
                translator.processResult(known).get(ErrorCodeTranslator.ErrorMessageKey));

        // processResult also takes a Bundle and answers a Bundle. "SOMETHING_NEW" has no text of
        // its own, so the incoming "message" is kept as it is.
        Bundle unknown = new Bundle();
        unknown.putString("code", "SOMETHING_NEW");
        unknown.putString("message", "server text");
        assertEquals("server text", translator.processResult(unknown).getString(ErrorCodeTranslator.ErrorMessageKey));

        // Holds the two generated string ids at a fixed offset of 40. Any change to the string
        // resources that moves one id relative to the other fails this test.
        assertEquals(R.string.error_paytask_time_out, R.string.error_user_not_exist + 40);
    }
}
