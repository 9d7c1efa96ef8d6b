/*
 * Runs payment, authorization and promotion requests off the main thread and hands each result map
 * to the caller's callback. Every public method builds one AsyncTask, stores it in the inherited
 * mTask and starts it. In each task, onPreExecute clears the inherited mTaskCancel flag,
 * doInBackground makes a blocking call on either mPaymentClient or the TVPaymentHttpsClientEx
 * instance for mContext, and onPostExecute passes the returned map with a fixed PayProcessCode to
 * mCallback.onProcessEnd. mTask and mTaskCancel are single fields, so each new request replaces
 * the stored task and resets the one flag that every request checks.
 */
package com.yunos.tv.payment.http.service;

import android.content.Context;
import android.os.AsyncTask;

import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback.PayProcessCode;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;

import java.util.Map;

/**
 * Request processor whose methods all follow one pattern: work happens in doInBackground on a
 * worker thread, and onPostExecute runs on the main thread, so callbacks reach mCallback on the
 * main thread. The results are maps passed through unchanged, and the PayProcessCode sent with
 * each map is the only thing that tells the caller which request it answers. Because
 * AsyncTask.execute must be called from the main thread, every public method here must be called
 * from the main thread too.
 */
public class TVPayProcessorHttps extends AbsTVPayProcessor {

    /**
     * Keeps only the context and callback; the base constructor receives null for its last two
     * arguments. mPaymentClient, mContext, mCallback, mTask and mTaskCancel are all inherited from
     * AbsTVPayProcessor rather than declared here.
     */
    public TVPayProcessorHttps(Context context, ITVPayProcessCallback callback) {
        super(context, callback, null, null);
    }

    @Override
    public void queryAuth(final UserProperties properties) {
        // Assigning to mTask before execute means the base class holds only the newest task;
        // starting another request while this one runs drops the reference to this one, but this
        // task still runs to completion.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the calling thread inside execute(), so the flag is false
                // before doInBackground starts. Any cancel flagged for an earlier request is
                // cleared at this point.
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // The arguments null, true and "" are passed as fixed literals, so only the
                // UserProperties vary between calls; whatever map the client returns, including
                // null, goes to the callback as is.
                Map<String, String> retMap = mPaymentClient.queryAuth(null, properties, true, "");
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {

                // Both checks run on the main thread when the task ends: a null callback or a
                // cancel flagged after onPreExecute drops the result silently, and no other signal
                // is sent.
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_AUTH_QUERY, result);
                }
            }
        }.execute();
    }


    @Override
    public void applyAuth(final UserProperties properties, String bizScene, String operateType, String outApproveId, String itemName, String totalFee) {
        // The five string arguments travel through execute() as varargs, not as captured
        // variables, so doInBackground reads them by position.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // The positions follow the order passed to execute: for execute("s", "t", "a",
                // "n", "1") the call receives bizScene "s", operateType "t", outApproveId "a",
                // itemName "n" and totalFee "1". Reordering either list without the other silently
                // swaps fields.
                Map<String, String> retMap = mPaymentClient.applyAuth(properties, params[0], params[1], params[2], params[3], params[4]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_AUTH, result);
                }
            }
        }.execute(bizScene, operateType, outApproveId, itemName, totalFee);
    }

    @Override
    public void requestAuthQRCode(final UserProperties properties, String bizScene, String outApproveId, String itemName, String totalFee) {
        // Makes the same client call as applyAuth, but supplies the operateType itself instead of
        // taking it from the caller, so only four strings go through execute().
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // With four params, "qrcode" fills the operateType slot: execute("s", "a", "n",
                // "1") becomes applyAuth(properties, "s", "qrcode", "a", "n", "1").
                Map<String, String> retMap = mPaymentClient.applyAuth(properties, params[0], "qrcode", params[1], params[2], params[3]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED, result);
                }
            }
        }.execute(bizScene, outApproveId, itemName, totalFee);
    }

    @Override
    public void requestApplyAuthQRCode(final UserProperties properties, String bizScene, String outApproveId, String itemName, String totalFee) {
        // Sends the same request as requestAuthQRCode, with the same arguments; only the
        // PayProcessCode in the callback differs, which lets the caller route the two responses
        // apart.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.applyAuth(properties, params[0], "qrcode", params[1], params[2], params[3]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    // This code, not the request, is the only difference from requestAuthQRCode,
                    // so a caller listening for PROCESS_TYPE_AUTH_QRCODE_RECEIVED does not see
                    // these results.
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_APPLY_AUTH_QRCODE_RECEIVED, result);
                }
            }
        }.execute(bizScene, outApproveId, itemName, totalFee);
    }

    @Override
    public void requestPreCreateQRCode(final UserProperties properties, String order, String sign) {
        // Passes the order and sign strings through execute() in that order, so params[0] is the
        // order and params[1] the sign.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // Both strings reach the client unchanged; this processor does not build or check
                // the signature itself.
                Map<String, String> retMap = mPaymentClient.preCreateQRCode(properties, params[0], params[1]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, result);
                }
            }
        }.execute(order, sign);
    }

    @Override
    public void getGenerateqrcode(final UserProperties properties, String orderNo) {
        // The order number is passed as the only execute() parameter and read back as params[0].
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.getGenerateqrcode(properties, params[0]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    // Shares this code with requestAliPayOrderQRCode, which makes the same client
                    // call, so the callback cannot tell which of the two methods started a
                    // request.
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, result);
                }
            }
        }.execute(orderNo);
    }

    @Override
    public void unAuth(final UserProperties properties) {
        // Takes no string arguments, so execute() is called with none and doInBackground ignores
        // params.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.unAuth(properties);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_UNAUTH, result);
                }
            }
        }.execute();
    }


    @Override
    public void closeOrder(final UserProperties properties, String orderNo) {
        // Sends the order number through execute() like getGenerateqrcode and reports
        // PROCESS_TYPE_CLOSE_ORDER when the client returns.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // Blocks the worker thread until the client returns; the map is not checked for
                // success here, so the callback must read the outcome from its entries.
                Map<String, String> retMap = mPaymentClient.closeOrder(properties, params[0]);

                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_CLOSE_ORDER, result);
                }
            }
        }.execute(orderNo);
    }


    @Override
    @Deprecated
    public void oauth() {
        // Marked deprecated, and unlike the other requests it sends no UserProperties; the client
        // call takes no arguments at all.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.oauth();
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_OAUTH, result);
                }
            }
        }.execute();
    }

    /**
     * Marked deprecated as well; like oauth it takes no arguments, and its results are reported as
     * PROCESS_TYPE_QUERY_OAUTH.
     */
    @Override
    @Deprecated
    public void queryOauth() {
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.queryOauth();
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_QUERY_OAUTH, result);
                }
            }
        }.execute();
    }


    @Override
    public void promotionInfoGet(final UserProperties properties,
                                 final String subjectId,
                                 final boolean isTaobaoPay,
                                 final String extOrderId,
                                 final String subject,
                                 final String partnerId) {
        // From here on, the requests capture their final parameters in the anonymous task instead
        // of passing them through execute(), so execute() takes no arguments and params stays
        // empty.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // Uses the TVPaymentHttpsClientEx instance for mContext instead of mPaymentClient;
                // getInstance is called on the worker thread each time the task runs.
                Map<String, String> retMap = TVPaymentHttpsClientEx.getInstance(mContext).promotionInfoGet(properties,
                                                                                                           subjectId,
                                                                                                           isTaobaoPay,
                                                                                                           extOrderId,
                                                                                                           subject,
                                                                                                           partnerId);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PROMOTION_INFO_GET, result);
                }
            }
        }.execute();
    }

    @Override
    public void promtionResultGet(final UserProperties properties,
                                  final String extOrderId,
                                  final boolean isTaobaoPay,
                                  final String partnerId) {
        // Sends the order id, the boolean flag and partnerId to the same client instance as
        // promotionInfoGet and reports PROCESS_TYPE_PROMOTION_RESULT_GET.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = TVPaymentHttpsClientEx.getInstance(mContext).promtionResultGet(properties,
                                                                                                            extOrderId,
                                                                                                            isTaobaoPay,
                                                                                                            partnerId);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PROMOTION_RESULT_GET, result);
                }
            }
        }.execute();
    }

    @Override
    public void promtionDeliveryAddGet(final UserProperties properties) {
        // Sends only the UserProperties, through the same client instance, and reports
        // PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = TVPaymentHttpsClientEx.getInstance(mContext)
                                                                   .promtionDeliveryAddGet(properties);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET, result);
                }
            }
        }.execute();
    }

    @Override
    public void accessDataGet(final String partnerId, final String outOrderNo, final UserProperties properties) {
        // The parameter order here (partnerId, outOrderNo, properties) is passed unchanged to the
        // client call.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> map = TVPaymentHttpsClientEx.getInstance(mContext).accessDataGet(partnerId,
                                                                                                      outOrderNo,
                                                                                                      properties);
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_ACCESS_DATA_GET, result);
                }
            }
        }.execute();
    }


    @Override
    public void getAppInfo(final String partnerId, final UserProperties properties) {
        // The caller passes partnerId first, but the client call below takes properties first, so
        // the two are swapped on the way through.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                // The swap matters: the client's getAppInfo takes UserProperties first and
                // partnerId second, the reverse of this method's signature.
                Map<String, String> retMap = TVPaymentHttpsClientEx.getInstance(mContext).getAppInfo(properties,
                                                                                                       partnerId);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_APP_INFO_GET, result);
                }
            }
        }.execute();
    }

    @Override
    public void confirmDeliverAddress(final UserProperties properties,
                                      final String serialNumber,
                                      final String addressSign) {
        // Sends the serial number and address sign with the user properties, and reports
        // PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_CONFIRM, so the caller can tell this confirmation
        // apart from the address query above.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> map = TVPaymentHttpsClientEx.getInstance(mContext)
                                                                  .confirmDeliverAddress(properties,
                                                                                         serialNumber,
                                                                                         addressSign);
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_CONFIRM, result);
                }
            }
        }.execute();
    }


    @Override
    public void requestAliPayOrderQRCode(final UserProperties properties, String orderNo) {
        // Makes the same client call as getGenerateqrcode, with the order number passed through
        // execute(), and reports the same PayProcessCode.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.getGenerateqrcode(properties, params[0]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, result);
                }
            }
        }.execute(orderNo);
    }


    @Override
    public void requestWithholdingQRCode(final UserProperties properties, String order, String sign) {
        // Passes order and sign positionally through execute(), like requestPreCreateQRCode, but
        // calls getWithholdingQRCode on the client.
        mTask = new AsyncTask<String, Object, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTaskCancel = false;
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, String> retMap = mPaymentClient.getWithholdingQRCode(properties, params[0], params[1]);
                return retMap;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                if ((mCallback != null) && !mTaskCancel) {
                    // Reports PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, the same code
                    // requestPreCreateQRCode uses, so results from both requests arrive at the
                    // callback under one code.
                    mCallback.onProcessEnd(PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, result);
                }
            }
        }.execute(order, sign);
    }
}
