/*
 * Turns server error codes into localized messages. A lazily created shared instance builds a
 * code-to-text map from string resources. The processResult overloads look up a result's code, or
 * for a Bundle the message when the code is absent. They store either the translated text or the
 * raw message under a fixed detail key, changing and returning the same container.
 */
package com.yunos.tv.payment.common;

import android.content.Context;
import android.os.Bundle;

import com.yunos.tv.payment.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeTranslator {

    private static final String TAG = "ErrorCodeTranslator";
    static ErrorCodeTranslator errorCodeTranslator = null;

    /**
     * The null entry ends the list; the constructor loop depends on it to stop, so new codes go
     * before it.
     */
    static final String[] errorCodeArray = new String[]{
        "USER_NOT_EXIST",
        "ILLEGAL_ARGUMENT",
        "ILLEGAL_SERVICE",
        "IDCARD_FORMAT_ERROR",
        "ILLEGAL_USER",
        "SYSTEM_ERROR",
        "ACCOUNT_ERROR",
        "VERIFY_FAIL_OF_MOBILE",
        "VERIFY_FAIL_OF_BINDED_MOBILE",
        "MOBILE_BIND_EXCEED_MAX_CARD_SIZE",
        "USER_MOBILE_NOT_ALLOW_SIGN",
        "USER_CERTIFY_NOT_ALLOW_SIGN",
        "USER_HAS_BLOCK",
        "VERIFY_FAIL_OF_REAL_NAME",
        "VERIFY_FAIL_OF_CERT_NO",
        "VALIDATECODE_ANSWER_ERROR",
        "VALIDATECODE_EXPIRED",
        "VALIDATECODE_EXCEED_LIMITED",
        "VALIDATECODE_IS_NOT_EXIST",
        "REGET_ACK_NO",
        "ACCOUNT_SIGNED_STATUS_UNNORMAL",
        "DEVICE_SIGNED_STATUS_UNNORMAL",
        "USER_SIGN_NOT_FOUND",
        "USER_STATUS_ERROR",
        "NOT_SIGNED",
        "ACCOUNT_INVALID_ERROR",
        "ACCOUNT_SIGN_NOT_NORMAL",
        "AMOUNT_OVERRUN_TODAY",
        "GET_ACCOUNT_BY_TOKEN_HTTP_ERROR",
        "ORDER_INVALID_ERROR",
        "PAY_PARAM_ERROR",
        "PARTNER_SIGN_ERROR",
        "TOKEN_ERROR",
        "FAIL_TO_PAY",
        "NOT_HAVE_ENOUGH_BALANCE",
        "OVER_ALLOW_PAY_AMOUNT",
        "ACCOUNT_IS_SIGNED_ALREADY",
        "DEVICE_IS_SIGN",
        "PAY_VALIDATECODE_EXCEED_LIMITED",
        "EXTERNAL_SIGN_NO_NOT_MATCH",
        "PAYTASK_TIME_OUT",
        null
    };

    Map<String, String> errorCodeMap = new HashMap<String, String>();

    /**
     * Reads one string per code. For example, index 2 ("ILLEGAL_SERVICE") reads the resource whose
     * id is the base id plus 2, so the order of this array must match the resource order.
     */
    public ErrorCodeTranslator(Context context) {
        // error strings are laid out consecutively starting at error_user_not_exist
        for (int i = 0; ; i++) {
            String key = ErrorCodeTranslator.errorCodeArray[i];
            if (null == key) {
                break;
            }
            String value = context.getResources().getString(R.string.error_user_not_exist + i);
            errorCodeMap.put(key, value);
        }
    }

    /**
     * The first caller's context builds the map; later calls return the same instance whatever
     * context they pass.
     */
    public static ErrorCodeTranslator getInstance(Context context) {
        if (null == errorCodeTranslator) {
            errorCodeTranslator = new ErrorCodeTranslator(context);
        }
        return errorCodeTranslator;
    }

    public static final String ErrorMessageKey = "tvdetailmessage";
    /*
     * Map <return code, return detail> --> <return detail, detail string>
     */
    public Map<String, String> processResult(Map<String, String> result) {
        final String RetCodeKey = "code";
        final String MessageKey = "message";

        if (null == result) {
            return null;
        }

        //  转换
        String returncode = result.get(RetCodeKey);
        // A missing code yields a null lookup, which leads to the fallback branch.
        String detail = errorCodeMap.get(returncode);

        APPLog.d(TAG, "ErrorCodeTranslator processResult {"
                + returncode + ", " + detail + ", " + result.get(MessageKey) + "}");
        if (null != detail) {
            result.put(ErrorMessageKey, detail);
        }
        else {
            // With no translation, the server's own message (possibly null) becomes the detail.
            result.put(ErrorMessageKey, result.get(MessageKey));
        }

        return result;
    }

    /*
     * Map <return code, return detail> --> <return detail, detail string>
     */
    public Bundle processResult(Bundle result) {
        final String RetCodeKey = "code";
        final String MessageKey = "message";

        if (null == result) {
            return null;
        }

        //  转换
        String returncode = result.getString(RetCodeKey);
        // Unlike the Map version, a Bundle without a code tries its message text as the lookup
        // key.
        if (null == returncode) {
            returncode = result.getString(MessageKey);
        }
        String detail = errorCodeMap.get(returncode);

        APPLog.d(TAG, "ErrorCodeTranslator processResult(Bundle) {"
            + returncode + ", " + detail + ", " + result.getString(MessageKey) + "}");
        if (null != detail) {
            result.putString(ErrorMessageKey, detail);
        }
        else {
            result.putString(ErrorMessageKey, result.getString(MessageKey));
        }

        return result;
    }

}
