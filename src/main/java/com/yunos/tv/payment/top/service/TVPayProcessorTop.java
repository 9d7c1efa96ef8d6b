/*
 * Adapts the abstract TV payment processor to a TOP-backed service, sending each payment,
 * authorization, promotion and QR-code request through the TopServiceAccessor singleton. The
 * constructor must run first, because it sets up McCoreSDKBase and the accessor before any request
 * goes out. Each request method starts one asynchronous accessor call and passes an anonymous
 * ReceiveCallback that sends the reply to the inherited mCallback under a PayProcessCode for that
 * request. Success and failure both arrive at onProcessEnd under the same code as a string map.
 * Every callback checks the inherited mTaskCancel flag when the reply arrives, and every
 * onAuthExpire clears that flag.
 */
package com.yunos.tv.payment.top.service;

import android.content.Context;
import android.util.Log;

import com.de.aligame.core.mc.McCoreSDKBase;
import com.de.aligame.core.tv.top.TopEvnConfig;
import com.taobao.api.TaobaoObject;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Each reply reaches the listener only through onProcessEnd; the request methods return nothing.
 * All state comes from the superclass (mCallback, mTaskCancel), and every anonymous callback below
 * reads or writes that shared state.
 */
public class TVPayProcessorTop extends AbsTVPayProcessor {
    /**
     * Only the queryAuth error path logs with this tag; no other callback here writes to the log.
     */
    private final static String TAG = TVPayProcessorTop.class.getSimpleName();

    /**
     * The four arguments go unchanged to the superclass, and appkey and secretKey are also handed
     * to both SDK singletons, so the same credentials sign every request this processor issues.
     */
    public TVPayProcessorTop(Context ctx, ITVPayProcessCallback callback,
            String appkey, String secretKey) {
        super(ctx, callback, appkey, secretKey);
        // Sets up the core SDK singleton before the TOP accessor, so it is ready before any
        // request method below can start an asynchronous call.
        McCoreSDKBase.getInstance().init(ctx, appkey, secretKey, null, null, true);
        // The TOP endpoint is not fixed here: TopEvnConfig picks the API URL from the environment
        // configured for ctx, and the accessor must be set up with it before the first *Async
        // call, otherwise requests have no target.
        TopServiceAccessor.getInstance().init(TopEvnConfig.getEnvConfig(ctx).getTopApiUrl(), appkey, secretKey);
    }

    @Override
    @Deprecated
    public void oauth() {
    }

    @Override
    public void queryOauth() {
    }

    /**
     * Reports the result under PROCESS_TYPE_AUTH_QUERY; prop is final because the anonymous
     * callback is created in its scope.
     */
    @Override
    public void queryAuth(final UserProperties prop) {
        // The leading null, true and empty-string arguments are fixed for every query, so only
        // prop changes between calls.
        TopServiceAccessor.getInstance().queryAuthAsync(null,
                prop,
                true,
                "",
                new TopServiceAccessor.ReceiveCallback() {
                    // This overload is left empty, so a reply that arrives as a TaobaoObject is
                    // never sent to mCallback; only the map overload produces onProcessEnd.
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        // The cancel flag is read when the reply arrives, not when the request was
                        // sent, so cancelling after the call but before the reply suppresses
                        // delivery; a null mCallback likewise drops the result silently.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH_QUERY, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // This is the only diagnostic the class writes for a failed call; the
                        // other error paths report to the listener alone.
                        Log.d(TAG, "errCode:" + errorCode + " errMsg:" + errorMsg);
                        // Failures are reshaped into the same map type as successes so the
                        // listener sees one signature; e.g. onError("15", "timeout") yields
                        // {code=15, message=timeout} under PROCESS_TYPE_AUTH_QUERY. A null code or
                        // message is stored as a null value, which HashMap allows.
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);           
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH_QUERY, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        // On auth expiry nothing is sent to mCallback; the only effect is clearing
                        // the shared mTaskCancel flag, which affects every later reply to this
                        // processor, not just this request.
                        mTaskCancel = false;
                    }

                });
    }

    /**
     * Passes only prop to the accessor and reports the result or a code/message map under
     * PROCESS_TYPE_UNAUTH.
     */
    @Override
    public void unAuth(UserProperties prop) {
        TopServiceAccessor.getInstance().unAuthAsync(prop,
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {

                        // Same guard as the other callbacks: delivery needs a listener and an
                        // uncancelled task at the time the reply comes in.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_UNAUTH, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // Built on every failure even when the guard below then drops it, so the
                        // map cost is paid whether or not anyone receives it.
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_UNAUTH, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        // Clears the shared cancel flag; no onProcessEnd follows for this request.
                        mTaskCancel = false;
                    }

                });
    }

    /**
     * Sends all six arguments, including the caller's operateType, to applyAuthAsync and reports
     * under PROCESS_TYPE_AUTH. The two QR-code variants below call the same accessor method but
     * fix operateType to "qrcode".
     */
    @Override
    public void applyAuth(UserProperties prop, String bizScene, String operateType,
            String outApproveId, String itemName, String totalFee) {
        TopServiceAccessor.getInstance().applyAuthAsync(prop, bizScene, operateType,
                outApproveId, itemName, totalFee,
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        // The accessor's map goes to the listener unchanged; nothing is copied or
                        // checked here.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        // Auth expiry ends this request without a report; only the shared flag
                        // changes.
                        mTaskCancel = false;
                    }
                });
    }

    /**
     * Forwards userProp, subjectId, isTaobaoPay, extOrderId and subject to the accessor's
     * promotionInfoGet, and reports under PROCESS_TYPE_PROMOTION_INFO_GET.
     */
    @Override
    public void promotionInfoGet(UserProperties userProp,
            String subjectId, boolean isTaobaoPay, String extOrderId,
            String subject, String partnerId) {
        TopServiceAccessor.getInstance().promotionInfoGet(userProp,
                subjectId, isTaobaoPay, extOrderId, subject,
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        // Success and failure share the PROMOTION_INFO_GET code, so the listener
                        // must tell them apart from the map contents, such as the "code" and
                        // "message" keys written on failure.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_INFO_GET, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_INFO_GET, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }
                });
    }

    /**
     * Forwards userProp, extOrderId and isTaobaoPay and reports under
     * PROCESS_TYPE_PROMOTION_RESULT_GET.
     */
    @Override
    public void promtionResultGet(UserProperties userProp,
            String extOrderId, boolean isTaobaoPay, String partnerId) {
        TopServiceAccessor.getInstance().promtionResultGet(userProp,
                extOrderId, isTaobaoPay, new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_RESULT_GET, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // Same two-key failure map as every other request, so one listener routine
                        // can parse errors for all process codes.
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_RESULT_GET, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }
                });
    }

    /**
     * The accessor call takes only the callback, and the reply is reported under
     * PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET.
     */
    @Override
    public void promtionDeliveryAddGet(UserProperties userProp) {
        TopServiceAccessor.getInstance().promtionDeliveryAddGet(
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {
                        
                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        // A reply is reported only while mTaskCancel is false at arrival time.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);           
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }
                });
    }

    /**
     * The accessor takes outOrderNo before prop, the reverse of this method's order; the reply is
     * reported under PROCESS_TYPE_ACCESS_DATA_GET.
     */
    @Override
    public void accessDataGet(String partnerId,
            String outOrderNo, UserProperties prop) {
        TopServiceAccessor.getInstance().accessDataGet(outOrderNo,
                prop, new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {
                        
                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ACCESS_DATA_GET, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // Example: onError(null, "x") still delivers a map with two entries, code
                        // mapped to null, so listeners should not assume a non-null code.
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ACCESS_DATA_GET, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }
                });
    }

    /**
     * Calls the accessor's appinfoGet with prop and reports under PROCESS_TYPE_APP_INFO_GET.
     */
    @Override
    public void getAppInfo(String partnerId, UserProperties prop) {
        TopServiceAccessor.getInstance().appinfoGet(prop,
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {

                    }
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        // Same arrival-time guard as the other callbacks.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_APP_INFO_GET, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_APP_INFO_GET, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }

                });

    }

    /**
     * The accessor receives serialNumber and addressSign, and the result goes out under
     * PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_CONFIRM.
     */
    @Override
    public void confirmDeliverAddress(UserProperties prop,
                                      String serialNumber, String addressSign) {
        TopServiceAccessor.getInstance().confirmDeliverAddress(serialNumber,
                addressSign, new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {
                        
                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_CONFIRM, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // Failure uses the same code as success for this confirmation, with the
                        // two-key map as the only difference.
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_CONFIRM, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }

                });

    }

    /**
     * Passes prop and orderNo to closeOrderAsync and reports under PROCESS_TYPE_CLOSE_ORDER.
     */
    @Override
    public void closeOrder(UserProperties prop, String orderNo) {
        TopServiceAccessor.getInstance().closeOrderAsync(prop, orderNo,
                new TopServiceAccessor.ReceiveCallback() {
                    @Override
                    public void onReceiveQuery(TaobaoObject topResultDo) {
                        
                    }
                    
                    @Override
                    public void onReceiveQuery(Map<String, String> data) {
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_CLOSE_ORDER, data);
                    };

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("code", errorCode);
                        data.put("message", errorMsg);
                        
                        // If the task was cancelled before the close reply arrives, the listener
                        // never learns whether the order was closed.
                        if (null != mCallback && !mTaskCancel)
                            mCallback.onProcessEnd(
                                    ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_CLOSE_ORDER, data);
                    }

                    @Override
                    public void onAuthExpire() {
                        mTaskCancel = false;
                    }

                });
    }

    /**
     * Calls getWithholdingQRCodeAsync and reports under PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED.
     * That is the same code requestPreCreateQRCode uses, so a listener cannot tell the two replies
     * apart by code alone.
     */
    @Override
    public void requestWithholdingQRCode(UserProperties prop, String order, String sign) {
        // The accessor receives prop and order.
        TopServiceAccessor.getInstance().getWithholdingQRCodeAsync(prop, order, new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }
            
            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    // Because this code is shared with requestPreCreateQRCode, two QR requests in
                    // flight at once cannot be matched to their replies by code.
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);
                
                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                // Clears the shared flag; the QR request ends without any onProcessEnd.
                mTaskCancel = false;
            }
        });
    }

    /**
     * Sends prop and orderNo to alipayOrderQRCodeAsync and reports under
     * PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, the same call and code that getGenerateqrcode
     * uses.
     */
    @Override
    public void requestAliPayOrderQRCode(UserProperties prop, String orderNo) {
        TopServiceAccessor.getInstance().alipayOrderQRCodeAsync(prop, orderNo, new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }

            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // Same code/message failure map, reported under the same QR code as success.
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);

                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                mTaskCancel = false;
            }
        });
    }

    /**
     * Same accessor call as requestApplyAuthQRCode, but the result is reported under
     * PROCESS_TYPE_AUTH_QRCODE_RECEIVED.
     */
    @Override
    public void requestAuthQRCode(UserProperties prop, String bizScene, String outApproveId, String itemName,
            String totalFee) {
        // The operateType is fixed to "qrcode" here instead of taken from the caller as in
        // applyAuth.
        TopServiceAccessor.getInstance().applyAuthAsync(prop, bizScene, "qrcode", outApproveId, itemName, totalFee,
                new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }

            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    // The code here is the only thing that separates this reply from
                    // requestApplyAuthQRCode's, since both send identical arguments.
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED, data);
                }
            }
            
            @Override
            public void onError(String errorCode, String errorMsg) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);

                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                mTaskCancel = false;
            }
        });
    }

    /**
     * Makes the same applyAuthAsync call with "qrcode" as requestAuthQRCode; only the reported
     * code, PROCESS_TYPE_APPLY_AUTH_QRCODE_RECEIVED, differs, so callers choose one by the code
     * they listen for.
     */
    @Override
    public void requestApplyAuthQRCode(UserProperties prop, String bizScene, String outApproveId, String itemName,
            String totalFee) {
        TopServiceAccessor.getInstance().applyAuthAsync(prop, bizScene, "qrcode", outApproveId, itemName, totalFee,
                new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }

            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    // The accessor's map goes through unchanged under the APPLY_AUTH QR code.
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_APPLY_AUTH_QRCODE_RECEIVED, data);
                }
            }
            
            @Override
            public void onError(String errorCode, String errorMsg) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);

                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_APPLY_AUTH_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                mTaskCancel = false;
            }
        });
    }

    /**
     * Calls preCreateQRCodeAsync and reports under PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, the
     * same code used by requestWithholdingQRCode.
     */
    @Override
    public void requestPreCreateQRCode(UserProperties prop, String order, String sign) {
        // Sends prop and order to preCreateQRCodeAsync.
        TopServiceAccessor.getInstance().preCreateQRCodeAsync(prop, order, new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }

            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // Failures here are indistinguishable by code from requestWithholdingQRCode
                // failures as well, because both use PRECREATE_QRCODE_RECEIVED.
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);

                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                mTaskCancel = false;
            }
        });
    }

    /**
     * Behaves exactly like requestAliPayOrderQRCode: same accessor call, arguments and reported
     * code, so either entry point gives the listener the same result.
     */
    @Override
    public void getGenerateqrcode(UserProperties prop, String orderNo) {
        TopServiceAccessor.getInstance().alipayOrderQRCodeAsync(prop, orderNo, new TopServiceAccessor.ReceiveCallback() {
            @Override
            public void onReceiveQuery(TaobaoObject topResultDo) {

            }

            @Override
            public void onReceiveQuery(Map<String, String> data) {
                if (null != mCallback && !mTaskCancel) {
                    // Reported under ALIPAYORDER_QRCODE_RECEIVED, so the listener cannot tell
                    // which of the two entry points made the request.
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("code", errorCode);
                data.put("message", errorMsg);

                if (null != mCallback && !mTaskCancel) {
                    mCallback.onProcessEnd(ITVPayProcessCallback.PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED, data);
                }
            }

            @Override
            public void onAuthExpire() {
                // As in every callback above, auth expiry only clears mTaskCancel; any reply still
                // pending for this processor will then be delivered.
                mTaskCancel = false;
            }
        });
    }
}
