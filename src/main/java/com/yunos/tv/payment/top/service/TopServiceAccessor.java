/*
 * Calls the TOP tvpay and de.activity APIs for TV payment through one shared TaobaoClient. Each
 * operation builds a request carrying the device id and the caller's package name. It then sends
 * the request through executeAsyncWithAuth or execute, which both stamp the time from
 * ServerTimeUtil and attach the stored auth code as the session key when TopEvnService reports it
 * valid. Asynchronous replies pass through TaobaoCallbackWrapper, which separates TOP success from
 * TOP failure and posts to a main-looper Handler. The per-call callbacks then map auth error codes
 * to onAuthExpire, report other failures by sub code, and flatten results into string maps with
 * getMap. init must run before any request, because it creates both the client and the handler.
 */
package com.yunos.tv.payment.top.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.de.aligame.core.mc.McCoreSDKBase;
import com.de.aligame.core.mc.global.McConfig;
import com.de.aligame.core.tv.models.TokenBean;
import com.de.aligame.core.tv.top.ServerTimeUtil;
import com.de.aligame.core.tv.top.TopEvnConfig;
import com.de.aligame.core.tv.top.TopEvnService;
import com.de.aligame.core.tv.utils.ClientInfo;
import com.googlecode.openbeans.BeanInfo;
import com.googlecode.openbeans.Introspector;
import com.googlecode.openbeans.PropertyDescriptor;
import com.taobao.api.ApiException;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoCallback;
import com.taobao.api.TaobaoClient;
import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoRequest;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.ActivityVO;
import com.taobao.api.domain.CoinChargeOrder;
import com.taobao.api.domain.CoinConsumeOrder;
import com.taobao.api.domain.DeliveryAddressVO;
import com.taobao.api.internal.util.LogUtils;
import com.taobao.api.request.DeActivityDeliveryAddrConfirmRequest;
import com.taobao.api.request.DeActivityDeliveryAddrGetRequest;
import com.taobao.api.request.DeActivityInfoGetRequest;
import com.taobao.api.request.DeActivitySecuritytokenApplyRequest;
import com.taobao.api.request.TvpayAccessDataGetRequest;
import com.taobao.api.request.TvpayAppinfoGetRequest;
import com.taobao.api.request.TvpayAuthApplyRequest;
import com.taobao.api.request.TvpayAuthCancelRequest;
import com.taobao.api.request.TvpayAuthQueryRequest;
import com.taobao.api.request.TvpayOrderCloseRequest;
import com.taobao.api.request.TvpayOrderGenerateqrcodeRequest;
import com.taobao.api.request.TvpayOrderPartnerpayRequest;
import com.taobao.api.request.TvpayOrderPayRequest;
import com.taobao.api.request.TvpayOrderPrecreateRequest;
import com.taobao.api.request.TvpayOrderQueryRequest;
import com.taobao.api.request.TvpayPromotionInfoGetRequest;
import com.taobao.api.request.TvpayPromotionResultGetRequest;
import com.taobao.api.response.DeActivityDeliveryAddrConfirmResponse;
import com.taobao.api.response.DeActivityDeliveryAddrGetResponse;
import com.taobao.api.response.DeActivityInfoGetResponse;
import com.taobao.api.response.DeActivitySecuritytokenApplyResponse;
import com.taobao.api.response.TvpayAccessDataGetResponse;
import com.taobao.api.response.TvpayAppinfoGetResponse;
import com.taobao.api.response.TvpayAuthApplyResponse;
import com.taobao.api.response.TvpayAuthCancelResponse;
import com.taobao.api.response.TvpayAuthQueryResponse;
import com.taobao.api.response.TvpayOrderCloseResponse;
import com.taobao.api.response.TvpayOrderGenerateqrcodeResponse;
import com.taobao.api.response.TvpayOrderPartnerpayResponse;
import com.taobao.api.response.TvpayOrderPayResponse;
import com.taobao.api.response.TvpayOrderPrecreateResponse;
import com.taobao.api.response.TvpayOrderQueryResponse;
import com.taobao.api.response.TvpayPromotionInfoGetResponse;
import com.taobao.api.response.TvpayPromotionResultGetResponse;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;
import com.yunos.tv.payment.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single shared instance. The context-taking getInstance sets up the core SDK and the client.
 * The no-argument getInstance leaves mTopClient null until init is called.
 */
public class TopServiceAccessor extends AbsTVPaymentClientEx {

	/**
	 * Top-level TOP error codes that isAuthExpire treats as a missing or expired authorisation.
	 * queryIfAllowShowLottery checks only the expired code.
	 */
	private static final String TOP_ERROR_CODE_AUTH_MISSING = "26";
	private static final String TOP_ERROR_CODE_AUTH_EXPIRED = "27";
	
	/**
	 * Used as the error code when the client supplies no response object; callbacks pair it with
	 * the client's message.
	 */
	private static final String ERROR_CODE_NULL = "-1";
	
	private static final String TAG = TopServiceAccessor.class.getSimpleName();
	
	/**
	 * Created by init and replaced on each later init. Every request path dereferences it, so a
	 * request made before init throws a NullPointerException.
	 */
	private TaobaoClient mTopClient;
	/**
	 * Kept until release clears it. The next getInstance call then builds a new accessor.
	 */
	private static TopServiceAccessor instance;
	
	/**
	 * Bound to the main looper. runInUIThread drops callbacks without a word when this is null.
	 */
	private Handler mHandler;
	
	/**
	 * Leaves both the client and the handler unset. Callers that obtain the accessor this way must
	 * call init themselves.
	 */
	private TopServiceAccessor() {
	}
	
	private TopServiceAccessor(Context context, String appKey, String appSecret) {
		// Sets up the core SDK before the client, then init builds the client against the TOP URL
		// that TopEvnConfig gives for this context.
		McCoreSDKBase.getInstance().init(context,appKey, appSecret, null,null,true);
		init(TopEvnConfig.getEnvConfig(context).getTopApiUrl(),appKey,appSecret);
	}
	
	/**
	 * Synchronized, so that concurrent first calls create only one object. An existing instance is
	 * returned as it is, whether or not init has ever run on it.
	 */
	public static synchronized TopServiceAccessor getInstance() {
		if (instance == null) {
			instance = new TopServiceAccessor();
		}
		return instance;
	}//end getInstance()
	
	/**
	 * The arguments take effect only on the call that creates the instance. Later calls with
	 * another key or secret get the existing accessor unchanged.
	 */
	public static synchronized TopServiceAccessor getInstance(Context context, String appKey, String appSecret) {
		if (instance == null) {
			instance = new TopServiceAccessor(context,appKey,appSecret);
		}
		return instance;
	}//end getInstance()
	
	public void init(String serverUrl, String appKey, String appSecret) {
		init(serverUrl, appKey, appSecret, true);
	}
	
	/**
	 * Builds a new DefaultTaobaoClient on every call, so re-initialising switches the endpoint and
	 * credentials for all later requests.
	 */
	public void init(String serverUrl, String appKey, String appSecret, boolean isTop) {
		mTopClient = new DefaultTaobaoClient(serverUrl, appKey, appSecret);
		
		// Handler creation is guarded. On failure the error is logged and mHandler keeps its
		// previous value, which is null on a first init.
		try {
			mHandler = new Handler(Looper.getMainLooper());
		} catch (Exception e) {
			LogUtils.e(e.toString());
		}
	}
	
	/**
	 * Drops only the static reference and leaves this object's client and handler in place. Code
	 * that still holds the old reference can go on using it.
	 */
	public void release() {
		instance = null;
	}
	
	/**
	 * The base for the callbacks of this class. onAuthExpire is called in place of onError when
	 * TOP reports an authorisation problem. onError otherwise gets a code and a message.
	 */
	public static interface IOnError {
		void onError(String errorCode, String msg);
		void onAuthExpire();
	}
		
	/**
	 * onResult receives the boolean result of the security-token apply call.
	 */
	public static interface OnIfAllowToShowLotteryCallback extends IOnError {
		void onResult(boolean allowShow);
	}
	
	/**
	 * Asks the de.activity security-token API for the given activity code. An empty or null code
	 * leaves the event key unset, so the request goes without one.
	 */
	public void queryIfAllowShowLottery(String activityCode, final OnIfAllowToShowLotteryCallback callback) {
		LogUtils.i(TAG, "queryIfAllowShowLottery");
		
		DeActivitySecuritytokenApplyRequest req=new DeActivitySecuritytokenApplyRequest();
		
		if (!TextUtils.isEmpty(activityCode)) {
			req.setEventKey(activityCode);
		}

		this.executeAsyncWithAuth(req, new TaobaoCallback<DeActivitySecuritytokenApplyResponse>() {

			@Override
			public void onSuccess(final DeActivitySecuritytokenApplyResponse response) {
				
				// Reached on the main thread, and only when TOP flagged the response as
				// successful.
				callback.onResult(response.getResult());
					
			}

			@Override
			public void onError(final DeActivitySecuritytokenApplyResponse response, final String message) {
				
				// The response is null when the client itself failed. In that case only the
				// client's message is available.
				if (response != null) {
    				String errorCode = response.getErrorCode();
    				
    				// Here only code 27 triggers onAuthExpire. Code 26 falls through to onError
    				// with the sub code.
    				if (TOP_ERROR_CODE_AUTH_EXPIRED.equals(errorCode)) {
    					callback.onAuthExpire();
    				} else {
    					// The sub code is passed as both the code and the message.
    					callback.onError(response.getSubCode(), response.getSubCode());
    				}
    				
				} else {
    				// The client message is paired with the fixed code "-1".
    				callback.onError(ERROR_CODE_NULL, message);
				}
			}
		});
	}//end queryIfAllowShowLottery()

	public static interface OnReceiveActivitiesInfoCallback extends IOnError {
		void OnReceiveActivitiesInfo(List<ActivityVO> activities);
	}
	
	/**
	 * Fetches the activity list for the code, or sends no event key when the code is empty. The
	 * list is handed to the callback exactly as TOP returned it.
	 */
	public void getActivityInfo(String activityCode, final OnReceiveActivitiesInfoCallback callback) {
		
		LogUtils.i(TAG, "getActivityInfo");
		
		DeActivityInfoGetRequest req=new DeActivityInfoGetRequest();
		
		if (!TextUtils.isEmpty(activityCode)) {
			req.setEventKey(activityCode);
		}

		this.executeAsyncWithAuth(req, new TaobaoCallback<DeActivityInfoGetResponse>() {

			@Override
			public void onSuccess(final DeActivityInfoGetResponse response) {
				
				callback.OnReceiveActivitiesInfo(response.getActivities());
					
			}

			@Override
			public void onError(final DeActivityInfoGetResponse response, final String message) {
				
				if (response != null) {
    				String errorCode = response.getErrorCode();
					
    				// Both 26 and 27 count as auth expiry here and in every later callback.
    				if (isAuthExpire(errorCode)) {
    					callback.onAuthExpire();
    				} else {
    					callback.onError(response.getSubCode(), response.getSubCode());
    				}
    				
				} else {
    				callback.onError(ERROR_CODE_NULL, message);
				}
			}
			
		});
		
	}//end getActivityInfo()
	
	/**
	 * Null-safe, because the constants sit on the left of equals. A null error code yields false
	 * and is therefore reported through onError.
	 */
	private boolean isAuthExpire(String errorCode) {
		return TOP_ERROR_CODE_AUTH_MISSING.equals(errorCode) || TOP_ERROR_CODE_AUTH_EXPIRED.equals(errorCode);
	}
		
	/**
	 * Stamps the request with ServerTimeUtil's time instead of reading the device clock directly.
	 * When TopEvnService holds a valid auth code, that code is sent as the session key. Otherwise
	 * the request goes out without a session. Either way the caller's callback is wrapped, so its
	 * methods run on the main thread.
	 */
	private <T extends TaobaoResponse>void executeAsyncWithAuth(TaobaoRequest<T> request, TaobaoCallback<T> callback) {
		
		request.setTimestamp(ServerTimeUtil.getTime());
		
		TopEvnService service = TopEvnService.getInstance();
		if (service.isAuthCodeValid()) {
			
			String sessionKey = service.getAuthCode();
			
			logHTTPRequest(request);
			// The wrapper decides between success and error delivery from response.isSuccess
			// before posting to the handler.
			mTopClient.executeAsync(request, sessionKey, new TaobaoCallbackWrapper<T>(callback));
		} else {
			logHTTPRequest(request);
			mTopClient.executeAsync(request, new TaobaoCallbackWrapper<T>(callback));
		}
	}//end executeAsyncWithAuth()
	
	/**
	 * The blocking counterpart of executeAsyncWithAuth used by the map-returning overrides. It
	 * makes the same timestamp and session choice. An ApiException is printed and swallowed, so
	 * the result is null on failure and every caller has to check for that.
	 */
	private TaobaoResponse execute(TaobaoRequest request) {
		TaobaoResponse response = null;
		request.setTimestamp(ServerTimeUtil.getTime());
		
		TopEvnService service = TopEvnService.getInstance();
		try {
			if (service.isAuthCodeValid()) {
				
				String sessionKey = service.getAuthCode();
				logHTTPRequest(request);
				response = mTopClient.execute(request, sessionKey);
			} else {
				logHTTPRequest(request);
				response = mTopClient.execute(request);
			}
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Like execute, but lets ApiException reach the caller and returns the response with its own
	 * type, so no cast is needed. The request is logged only on the session path.
	 */
	private <T extends TaobaoResponse>T executeWithAuth(TaobaoRequest<T> request) throws ApiException {
		
		request.setTimestamp(ServerTimeUtil.getTime());
		
		T response;
		
		TopEvnService service = TopEvnService.getInstance();
		if (service.isAuthCodeValid()) {
			
			String sessionKey = service.getAuthCode();
			
			logHTTPRequest(request);
			response = mTopClient.execute(request, sessionKey);
		} else {
			response = mTopClient.execute(request);
		}
		
		return response;
	}
	
	/**
	 * Writes the API method name and the text parameters at debug level. For example, params {a=1,
	 * b=2} give "method: a=1, b=2", with keys in the map's iteration order.
	 */
	private <T extends TaobaoResponse> void logHTTPRequest(TaobaoRequest<T> request) {
		Map<String, String> param = request.getTextParams();
		StringBuilder sbd = new StringBuilder(request.getApiMethodName() + ": ");
		if (!param.isEmpty()) {
			for (String key : param.keySet()) {
				sbd.append(key).append("=").append(param.get(key)).append(", ");
			}
			// Removes the trailing ", " left by the loop. The step is skipped for an empty map, so
			// "method: " stays whole.
			sbd.setLength(sbd.length() - 2);
		}
		LogUtils.d(TAG, sbd.toString());
	}
	
	public static interface ConsumeTokenCallback extends IOnError {
		void onReceiveConsumeToken(TokenBean token);
	}
	
	/**
	 * Delivers a consumed coin order. ChargeAndConsumeResultCallback below uses the same method
	 * name but takes a charge order.
	 */
	public static interface ConsumeResultCallback extends IOnError {
		void onReceiveConsumeResponse(CoinConsumeOrder order);
	}

	public static interface ChargeAndConsumeResultCallback extends IOnError {
		void onReceiveConsumeResponse(CoinChargeOrder order);
	}

	public static interface QueryConsumeResultCallback extends IOnError {
		void onResult(CoinConsumeOrder order);
	}

	public static interface AddrGetCallback extends IOnError {
		void onResult(List<DeliveryAddressVO> addrs);
	}
	
	public static interface AddrCheckCallback extends IOnError {
		void onResult(boolean bool);
	}
	
	
	/**
	 * The three auth-code and loan interfaces share one result shape: device id, user id and
	 * phone.
	 */
	public static interface SendAuthCodeCallback extends IOnError {
		void onResult(String duid, String userId, String phone);
	}
	
	public static interface CheckAuthCodeCallback extends IOnError {
		void onResult(String duid, String userId, String phone);
	}
	
	public static interface SendLoanCancelCallback extends IOnError {
		void onResult(String duid, String userId, String phone);
	}
	
	/**
	 * Posts the runnable to the main looper. If the handler was never created, the runnable is
	 * dropped and the caller's callback never fires.
	 */
	private void runInUIThread(Runnable runnable) {
		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}
	
	/**
	 * Most async methods here call both overloads in turn: first with the raw TOP result object,
	 * then with a string map flattened from it.
	 */
	public static interface ReceiveCallback extends IOnError {
		void onReceiveQuery(final TaobaoObject response);
		void onReceiveQuery(final Map<String, String> response);
	}
	
	/** Forwards TOP responses to the wrapped callback on the main thread. */
	private class TaobaoCallbackWrapper<T extends TaobaoResponse> implements TaobaoCallback<T> {
		
		/**
		 * The per-call callback. It is invoked only from the main-thread runnables below.
		 */
		private TaobaoCallback<T> mCallback;
		
		public TaobaoCallbackWrapper(TaobaoCallback<T> callback) {
			mCallback = callback;
		}

		@Override
		public void onSuccess(T response) {
			
			// The raw body is logged before dispatch, including for TOP-level errors.
			LogUtils.d(TAG, "Top response: " + response.getBody());
			
				
				// A reply can reach this success path and still carry a TOP error. isSuccess
				// separates the two cases, so business errors reach onError with the message "TOP
				// Error" and the response attached.
				if (response.isSuccess()) {
					runInUIThread(new RunnableSuccessCallback<T>(mCallback, response));
					
				} else {
					runInUIThread(new RunnableErrorCallback<T>(mCallback, response, "TOP Error"));
                }
			
		}

		@Override
		public void onError(T response, String message) {
			
			LogUtils.d(TAG, "Top response msg: " + message);
			
			// Client or transport failures. The response may be null, which is why every
			// callback's onError checks it first.
			runInUIThread(new RunnableErrorCallback<T>(mCallback, response, message));
			
			
		}
		
		
	}

	/**
	 * Carries a successful response to the main thread and holds it until run is called.
	 */
	private class RunnableSuccessCallback<T extends TaobaoResponse> implements Runnable {

		private TaobaoCallback<T> mCallback;
		private T mResponse;
		
		public RunnableSuccessCallback(TaobaoCallback<T> callback, T response) {
			mCallback = callback;
			mResponse = response;
		}
		
		@Override
		public void run() {
			mCallback.onSuccess(mResponse);
		}
		
	}//end RunnableSuccessCallback
	
	/**
	 * Carries the response, which may be null, together with the message to the main thread for
	 * onError.
	 */
	private class RunnableErrorCallback<T extends TaobaoResponse> implements Runnable {

		private TaobaoCallback<T> mCallback;
		private T mResponse;
		private String mMsg;
		
		public RunnableErrorCallback(TaobaoCallback<T> callback, T response, String msg) {
			mCallback = callback;
			mResponse = response;
			mMsg = msg;
		}
		
		@Override
		public void run() {
			mCallback.onError(mResponse, mMsg);
		}
		
	}//end RunnableErrorCallback
	
	/**
	 * Precreates an order from the caller's data string. The device is identified by ClientInfo's
	 * uuid and the calling app by the package name in userProperties.
	 */
	public void preCreateQRCodeAsync(UserProperties userProperties, String data, final ReceiveCallback callback) {
		
		TvpayOrderPrecreateRequest req = new TvpayOrderPrecreateRequest();
		req.setData(data);
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderPrecreateResponse>() {

			@Override
			public void onError(TvpayOrderPrecreateResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderPrecreateResponse response) {

				// The raw result is delivered first, and the flattened map follows below.
				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				// A successful reply with no result object becomes code TRADE_STATUS_CLOSE,
				// carrying TOP's msg as message and its error code as status. Otherwise the
				// result's own properties are merged with those of its data object. When both
				// objects have a property with the same name, the data object's value wins,
				// because putAll comes last.
				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				
				callback.onReceiveQuery(ret);
					
				
			}
		});
		
	}

	/**
	 * Queries the authorisation state. isTaobaoPay is trimmed and then counts as true when it
	 * equals "true" in any case or "1". For example, " TRUE " gives true and "yes" gives false. An
	 * empty or absent value leaves the flag unset on the request.
	 */
	public void queryAuthAsync(Bundle authInfo, UserProperties userProperties, boolean isCheck, String outOrderNo, final ReceiveCallback callback) {
		TvpayAuthQueryRequest req = new TvpayAuthQueryRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		String orderNo = null;
		String isTaobao = null;
		String taobaoOrderNo = null;
		if (null != authInfo) {
			isTaobao = authInfo.getString("isTaobaoPay");
			if (!TextUtils.isEmpty(isTaobao)) {
				if (isTaobao.trim().equalsIgnoreCase("true") || isTaobao.trim().equals("1")) {
					req.setIsTao(true);
				} else {
					req.setIsTao(false);
				}
			}
			// orderNo and taobaoOrderNo are set only when they are non-empty. An absent bundle
			// leaves all three fields unset.
			orderNo = authInfo.getString("orderNo");
			if (!TextUtils.isEmpty(orderNo)) {
				req.setOrderNo(orderNo);
			}
			taobaoOrderNo = authInfo.getString("taobaoOrderNo");
			if (!TextUtils.isEmpty(taobaoOrderNo)) {
				req.setBizOrderId(taobaoOrderNo);
			}
		}
		// Only null skips outOrderNo. An empty string is still sent, unlike the bundle fields,
		// which are checked with isEmpty.
		if (null != outOrderNo) {
			req.setOutOrderNo(outOrderNo);
		}
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayAuthQueryResponse>() {

			@Override
			public void onError(TvpayAuthQueryResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayAuthQueryResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				
				callback.onReceiveQuery(ret);
					
				
			}
		});
		
	}

	/**
	 * Blocking form of queryAuthAsync. It builds the same request and performs the HTTP call on
	 * the calling thread.
	 */
	@Override
	public Map<String, String> queryAuth(Bundle authInfo, UserProperties userProperties, boolean isCheck, String outOrderNo) {
		
		TvpayAuthQueryRequest req = new TvpayAuthQueryRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		String orderNo = null;
		String isTaobao = null;
		String taobaoOrderNo = null;
		if (null != authInfo) {
			isTaobao = authInfo.getString("isTaobaoPay");
			if (!TextUtils.isEmpty(isTaobao)) {
				if (isTaobao.trim().equalsIgnoreCase("true") || isTaobao.trim().equals("1")) {
					req.setIsTao(true);
				} else {
					req.setIsTao(false);
				}
			}
			orderNo = authInfo.getString("orderNo");
			if (!TextUtils.isEmpty(orderNo)) {
				req.setOrderNo(orderNo);
			}
			taobaoOrderNo = authInfo.getString("taobaoOrderNo");
			if (!TextUtils.isEmpty(taobaoOrderNo)) {
				req.setBizOrderId(taobaoOrderNo);
			}
		}

		if (null != outOrderNo) {
			req.setOutOrderNo(outOrderNo);
		}
		
		TvpayAuthQueryResponse response = (TvpayAuthQueryResponse) execute(req);
		
		Map<String, String> ret = new HashMap<String, String>();

		// When execute returns null, the else branch throws on the null response. The catch prints
		// the exception and an empty map is returned, whereas the overload below returns code "-1"
		// for the same case.
		try {
			if (null != response && null == response.getResult()) {
				ret.put("code", "TRADE_STATUS_CLOSE");
				ret.put("message", response.getMsg());
				ret.put("status", response.getErrorCode());
			} else {
				ret = getMap(response.getResult());
				Map<String, String> map = getMap(response.getResult().getData());
				ret.putAll(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
		
	}

	/**
	 * The same request as the Bundle form, with the fields passed directly and parsed by the same
	 * trim and "true"/"1" rule.
	 */
	@Override
	public Map<String, String> queryAuth(String isTaobaoPay, String orderNo, String taobaoOrderNo, UserProperties userProperties, boolean isCheck, String outOrderNo) {
		
		TvpayAuthQueryRequest req = new TvpayAuthQueryRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		
		if (!TextUtils.isEmpty(isTaobaoPay)) {
			if (isTaobaoPay.trim().equalsIgnoreCase("true") || isTaobaoPay.trim().equals("1")) {
				req.setIsTao(true);
			} else {
				req.setIsTao(false);
			}
		}
		
		if (!TextUtils.isEmpty(orderNo)) {
			req.setOrderNo(orderNo);
		}
		
		if (!TextUtils.isEmpty(taobaoOrderNo)) {
			req.setBizOrderId(taobaoOrderNo);
		}
		

		if (null != outOrderNo) {
			req.setOutOrderNo(outOrderNo);
		}
		
		TvpayAuthQueryResponse response = (TvpayAuthQueryResponse) execute(req);
		
		Map<String, String> ret = new HashMap<String, String>();

		// Three outcomes: code "-1" when the client failed, TRADE_STATUS_CLOSE when TOP sent no
		// result, and otherwise the merged properties of the result and its data object.
		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
	}
	
	/** Copies the String, Boolean and Long bean properties of the object into a map. */
	public Map<String, String> getMap(Object object) {
		
		Map<String, String> map = new HashMap<String, String>();
        // Null input gives an empty mutable map, so callers can still putAll into it or return it.
        if (object == null) {
            return map;
        }        
        try {
            // Uses openbeans introspection, so properties are found through their getter methods
            // rather than through fields.
            BeanInfo beanInfo = Introspector.getBeanInfo(object.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor property : propertyDescriptors) {
                String key = property.getName();
                // Skips the "class" pseudo-property that getClass adds to every bean.
                if (key.equals("class")) {
                    continue;
                }
                // For a write-only property this is null. The exception that follows ends the
                // loop, and the map keeps only the entries collected up to that point.
                Method getter = property.getReadMethod();
                Log.d(TAG, getter.getReturnType().getSimpleName() + " " + String.class.getSimpleName());
                // Types are compared by simple name. Primitive boolean and long ("boolean",
                // "long") therefore never match, and neither do Integer, Date or nested objects,
                // so all of these are left out of the map.
                if (getter.getReturnType().getSimpleName().equals(String.class.getSimpleName())) {                
                    String value = (String) getter.invoke(object);
                    map.put(key, value);
                } else if (getter.getReturnType().getSimpleName().equals(Boolean.class.getSimpleName())) {                
                    Boolean value = (Boolean) getter.invoke(object);
                    // Concatenation turns a null Boolean or Long into the string "null". A null
                    // String is stored as null.
                    map.put(key, "" + value);
                } else if (getter.getReturnType().getSimpleName().equals(Long.class.getSimpleName())) {                
                    Long value = (Long) getter.invoke(object);
                    map.put(key, "" + value);
                }
            }
        } catch (Exception e) {
            // Any reflection failure is logged, and the partly filled map is returned rather than
            // thrown away.
            Log.d(TAG, "transBean2Map Error " + e);
        }
        return map;
    }//end getMap(Object)

	/**
	 * Applies for payment authorisation. The scene, operation type, caller's approve id, item name
	 * and fee are passed through unchanged, and the fee stays a string.
	 */
	public void applyAuthAsync(UserProperties userProperties, String bizScene, String operateType, String outApproveId,
			String itemName, String totalFee, final ReceiveCallback callback) {

		TvpayAuthApplyRequest req = new TvpayAuthApplyRequest();
		req.setBizScene(bizScene);
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setItemName(itemName);
		req.setOperateType(operateType);
		req.setOutApproveId(outApproveId);
		req.setTotalFee(totalFee);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayAuthApplyResponse>() {

			@Override
			public void onError(
					TvpayAuthApplyResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayAuthApplyResponse response) {

				// Same two-step delivery as the other async calls: first the raw result, then a
				// map merged from the result and its data.
				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				
				callback.onReceiveQuery(ret);
					
				
			}
		});
		
	}

	/**
	 * Blocking form of applyAuthAsync. A client failure gives code "-1", and a missing result
	 * gives TRADE_STATUS_CLOSE.
	 */
	@Override
	public Map<String, String> applyAuth(UserProperties userProperties, String bizScene, String operateType, String outApproveId,
			String itemName, String totalFee) {
		
		TvpayAuthApplyRequest req = new TvpayAuthApplyRequest();
		req.setBizScene(bizScene);
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setItemName(itemName);
		req.setOperateType(operateType);
		req.setOutApproveId(outApproveId);
		req.setTotalFee(totalFee);
		
		TvpayAuthApplyResponse response = (TvpayAuthApplyResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
	}

	/**
	 * Requests a payment QR code for an order that already exists, identified by its order number.
	 */
	public void alipayOrderQRCodeAsync(UserProperties userProperties, String orderNo, final ReceiveCallback callback) {
		TvpayOrderGenerateqrcodeRequest req = new TvpayOrderGenerateqrcodeRequest();
		
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setOrderNo(orderNo);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderGenerateqrcodeResponse>() {

			@Override
			public void onError(TvpayOrderGenerateqrcodeResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderGenerateqrcodeResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	/**
	 * Cancels the authorisation for this device and calling app.
	 */
	public void unAuthAsync(UserProperties userProperties, final ReceiveCallback callback) {
		
		TvpayAuthCancelRequest req = new TvpayAuthCancelRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayAuthCancelResponse>() {

			@Override
			public void onError(TvpayAuthCancelResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayAuthCancelResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					// Only the result's own properties go into the map. No data object is merged
					// for a cancellation.
					ret = getMap(response.getResult());
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	/**
	 * Sends the partner's payment data together with the pay type. Replies are flattened the same
	 * way as for a precreate.
	 */
	public void partnerPayAsync(UserProperties userProperties, String packageName, String payType, String data, String dataSign, final ReceiveCallback callback) {
		
		TvpayOrderPartnerpayRequest req = new TvpayOrderPartnerpayRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setData(data);		
		req.setPayType(payType);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderPartnerpayResponse>() {

			@Override
			public void onError(TvpayOrderPartnerpayResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderPartnerpayResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	@Override
	public Map<String, String> partnerPay(UserProperties userProperties, String packageName, String payType, String data, String dataSign) {
		
		TvpayOrderPartnerpayRequest req = new TvpayOrderPartnerpayRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setData(data);		
		req.setPayType(payType);
		
		TvpayOrderPartnerpayResponse response = (TvpayOrderPartnerpayResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
	}

	/**
	 * Pays an existing order with the given order type and pay type.
	 */
	public void payAsync(UserProperties userProperties, String packageName, String orderNo, String orderType, String payType, final ReceiveCallback callback) {
		
		TvpayOrderPayRequest req = new TvpayOrderPayRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setOrderNo(orderNo);		
		req.setPayType(payType);
		req.setOrderType(orderType);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderPayResponse>() {

			@Override
			public void onError(TvpayOrderPayResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderPayResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}
	


	/**
	 * Blocking form of payAsync. It returns the same three-way map as the other synchronous calls.
	 */
	@Override
	public Map<String, String> pay(UserProperties userProperties, String packageName, String orderNo, String orderType, String payType) {
		
		TvpayOrderPayRequest req = new TvpayOrderPayRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setOrderNo(orderNo);		
		req.setPayType(payType);
		req.setOrderType(orderType);
		
		TvpayOrderPayResponse response = (TvpayOrderPayResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
	}

	/**
	 * Queries a payment result. isTaobao goes through Boolean.parseBoolean, so only "true" in any
	 * case counts. "1" or " true" with a space give false, unlike the trim and "1" rule in
	 * queryAuth. The order fields are set even when they are null.
	 */
	public void queryPayResultAsync(UserProperties userProperties, String orderNo, String orderType, String bizOrderId, String isTaobao, String outOrderNo, final ReceiveCallback callback) {
		
		TvpayOrderQueryRequest req = new TvpayOrderQueryRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setOrderNo(orderNo);		
		req.setOrderType(orderType);
		req.setOutOrderNo(outOrderNo);
		req.setBizOrderId(bizOrderId);
		req.setIsTao(Boolean.parseBoolean(isTaobao));
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderQueryResponse>() {

			@Override
			public void onError(TvpayOrderQueryResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderQueryResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	/**
	 * Blocking form of queryPayResultAsync, with the same parsing of isTaobao.
	 */
	@Override
	public Map<String, String> queryPayResult(UserProperties userProperties, String orderNo, String orderType, String bizOrderId, String isTaobao, String outOrderNo) {
		
		TvpayOrderQueryRequest req = new TvpayOrderQueryRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setOrderNo(orderNo);		
		req.setOrderType(orderType);
		req.setOutOrderNo(outOrderNo);
		req.setBizOrderId(bizOrderId);
		req.setIsTao(Boolean.parseBoolean(isTaobao));
		
		TvpayOrderQueryResponse response = (TvpayOrderQueryResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
	}

	/**
	 * Closes an order by its number. The success map holds only the result's own properties.
	 */
	public void closeOrderAsync(UserProperties userProperties, String orderNo, final ReceiveCallback callback) {
		
		TvpayOrderCloseRequest req = new TvpayOrderCloseRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setOrderNo(orderNo);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderCloseResponse>() {

			@Override
			public void onError(TvpayOrderCloseResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayOrderCloseResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	@Override
	public Map<String, String> preCreateQRCode(UserProperties userProperties, String data, String sign) {
		return null;
	}

	/**
	 * Blocking counterpart of alipayOrderQRCodeAsync. It returns the same map shape as the other
	 * synchronous calls.
	 */
	@Override
	public Map<String, String> getGenerateqrcode(UserProperties userProperties, String orderNo) {
		
		TvpayOrderGenerateqrcodeRequest req = new TvpayOrderGenerateqrcodeRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setOrderNo(orderNo);
		
		TvpayOrderGenerateqrcodeResponse response = (TvpayOrderGenerateqrcodeResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
			Map<String, String> map = getMap(response.getResult().getData());
			ret.putAll(map);
		}
				
		return ret;
		
	}

	/**
	 * Blocking form of unAuthAsync. Like the async form, it merges no data object into the map.
	 */
	@Override
	public Map<String, String> unAuth(UserProperties userProperties) {
		TvpayAuthCancelRequest req = new TvpayAuthCancelRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		
		TvpayAuthCancelResponse response = (TvpayAuthCancelResponse) execute(req);
		Map<String, String> ret = new HashMap<String, String>();

		if (null == response) {
			ret.put("code", ERROR_CODE_NULL);
		} else if (null == response.getResult()) {
			ret.put("code", "TRADE_STATUS_CLOSE");
			ret.put("message", response.getMsg());
			ret.put("status", response.getErrorCode());
		} else {
			ret = getMap(response.getResult());
		}
				
		return ret;
	}

	@Override
	public Map<String, String> closeOrder(UserProperties userProperties, String orderNo) {
		return null;
	}

	/* 获取优惠信息	 */
	public void promotionInfoGet(UserProperties userProperties, String subjectId, boolean isTaobao,String orderNo, String subject,  final ReceiveCallback callback){
		// The order number is sent as the external order id, and the isTao flag is taken from the
		// boolean as given.
		TvpayPromotionInfoGetRequest req = new TvpayPromotionInfoGetRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setSubjectId(subjectId);
		req.setIsTao(isTaobao);
		req.setExtOrderId(orderNo);
		req.setSubject(subject);
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayPromotionInfoGetResponse>() {
			@Override
			public void onError(TvpayPromotionInfoGetResponse response,String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
            	}  else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}
			@Override
			public void onSuccess(TvpayPromotionInfoGetResponse response) {
				callback.onReceiveQuery(response.getResult());
				Map<String, String> ret = new HashMap<String, String>();
				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				callback.onReceiveQuery(ret); 
			}
		});
	}

	/* 获取交易优惠结果		 */
	public void promtionResultGet(UserProperties userProperties, String orderNo, boolean isTaobao,final ReceiveCallback callback){
		// Looks up the result of an order by its external order id.
		TvpayPromotionResultGetRequest req = new TvpayPromotionResultGetRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		req.setExtOrderId(orderNo);
		req.setIsTao(isTaobao);
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayPromotionResultGetResponse>() {
			@Override
			public void onError(TvpayPromotionResultGetResponse response,String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}	
            	}  else {
					callback.onError(ERROR_CODE_NULL, message);
				}	
			}	
			@Override
			public void onSuccess(TvpayPromotionResultGetResponse response) {
				callback.onReceiveQuery(response.getResult());					
				Map<String, String> ret = new HashMap<String, String>();	
				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				callback.onReceiveQuery(ret);		
			}
		});
	}

	/* 获取配送地址信息	 */
	public void promtionDeliveryAddGet(final ReceiveCallback callback){
		// Needs no input beyond the session the request may carry. The delivery address list is
		// turned into addressinfo0..N entries, and only the map overload of the callback is
		// invoked.
		DeActivityDeliveryAddrGetRequest req = new DeActivityDeliveryAddrGetRequest();
		this.executeAsyncWithAuth(req, new TaobaoCallback<DeActivityDeliveryAddrGetResponse>() {
			@Override
			public void onError(DeActivityDeliveryAddrGetResponse response,String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
            	}  else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}
			@Override
			public void onSuccess(DeActivityDeliveryAddrGetResponse response) {
				
				Map<String, String> ret = new HashMap<String, String>();
				List<DeliveryAddressVO> addrList = response.getDeliveryAddressVoList();
				// A missing or empty list is not treated as an error. The callback receives an
				// empty map.
				if (addrList == null
						|| addrList.size() == 0) {
					LogUtils.d(TAG, "GroupCode == 2 but not addressList");
					callback.onReceiveQuery(ret);
				} else {
					rebuildAddress(addrList, ret);
					callback.onReceiveQuery(ret);
				}
				
				
			}
		});
	}

	/** Flattens each address into "addressinfoN" entries joined by "=_+". */
	protected void rebuildAddress(List<DeliveryAddressVO> addrList, Map<String, String> ret) {
		// Keys are numbered from 0 in list order. For example, an address at index 0 with name A,
		// phone 1, street X, region P/C/R and sign S becomes addressinfo0 = "A  1=_+X=_+P C
		// R=_+S". Null fields appear as "null", and existing keys with the same name are
		// overwritten.
		String keyPrefix = "addressinfo";
		String connectSymbol = "=_+";
		for (int i = 0, size = addrList.size(); i < size; ++i) {
			DeliveryAddressVO vo = addrList.get(i);
			String firstLine = vo.getName() + "  " + vo.getPhoneNumber();
			String secLine = vo.getConcreteAddress();
			String thirdLine = vo.getProvince() + " " + vo.getCity() + " " + vo.getArea();
			String fourLine = vo.getAddressSign();
			String key = keyPrefix + i;
			String value = firstLine + connectSymbol + secLine + connectSymbol + thirdLine + connectSymbol + fourLine;
			ret.put(key, value);
		}
	}

	@Deprecated
	@Override
	public Map<String, String> oauth() {
		return null;
	}

	@Deprecated
	@Override
	public Map<String, String> queryOauth() {
		return null;
	}

	/**
	 * The client version sent here is the version name read through the global context's app.
	 * appinfoGet instead sends ClientInfo's app version.
	 */
	public void accessDataGet(String orderNo, UserProperties userProperties, final ReceiveCallback callback) {
		
		TvpayAccessDataGetRequest req = new TvpayAccessDataGetRequest();
		req.setAccountClientVersion(Utils.getAppVersionName(McConfig.getGlobalContext()));
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		// The orderNo parameter is sent as the out order number.
		req.setOutOrderNo(orderNo);
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayAccessDataGetResponse>() {

			@Override
			public void onError(TvpayAccessDataGetResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayAccessDataGetResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();

				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
		
	}

	/**
	 * Fetches the configuration that TOP holds for this app and client version.
	 */
	public void appinfoGet(UserProperties userProperties, final ReceiveCallback callback) {
		TvpayAppinfoGetRequest req = new TvpayAppinfoGetRequest();
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);		
		req.setClientVersion(ClientInfo.getApp_version());
		
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayAppinfoGetResponse>() {

			@Override
			public void onError(TvpayAppinfoGetResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(TvpayAppinfoGetResponse response) {

				callback.onReceiveQuery(response.getResult());
				
				Map<String, String> ret = new HashMap<String, String>();
				// Read before the null check. data is null exactly when the first branch runs, so
				// the else branch can dereference it.
				TvpayAppinfoGetResponse.TopResultDo data = response.getResult();
				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					// The merge order is: result properties, then app config, then global config,
					// then partnerId and package_name. Later entries overwrite earlier ones that
					// share a key.
					ret = getMap(response.getResult());
					// When the result carries no data object, only its own properties are
					// returned.
					if ( null != data.getData() ) {
						Map<String, String> map = getMap(data.getData().getAppConfig());
						ret.putAll(map);
						map = getMap(data.getData().getGlobalConfig());
						ret.putAll(map);
						ret.put("partnerId", ""+String.valueOf(data.getData().getPartnerId()));
						ret.put("package_name", data.getData().getPackageName());
					}
				}
					
				callback.onReceiveQuery(ret);
				
			}
		});
	}

	/**
	 * Confirms the chosen delivery address, identified by its sign, for the given serial number.
	 */
	public void confirmDeliverAddress(String serialNumber, String addrSign, final ReceiveCallback callback){
		DeActivityDeliveryAddrConfirmRequest req = new DeActivityDeliveryAddrConfirmRequest();
		req.setAddressSign(addrSign);
		req.setSerialNumber(serialNumber);
		
		executeAsyncWithAuth(req, new TaobaoCallback<DeActivityDeliveryAddrConfirmResponse>() {

			@Override
			public void onError(DeActivityDeliveryAddrConfirmResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}

			@Override
			public void onSuccess(DeActivityDeliveryAddrConfirmResponse response) {

				// On success the callback receives an empty map, so the caller learns only that
				// TOP accepted the confirmation.
				Map<String, String> ret = new HashMap<String, String>();
					
				callback.onReceiveQuery(ret);
				
			}
		});
	}


	@Override
	public Map<String, String> getWithholdingQRCode(UserProperties userProperties, String data, String sign) {
		return null;
	}

	/**
	 * Builds the same precreate request as preCreateQRCodeAsync and flattens the reply the same
	 * way, with the data object's values taking precedence.
	 */
	public void getWithholdingQRCodeAsync(UserProperties userProperties, String data, final ReceiveCallback callback) {
		TvpayOrderPrecreateRequest req = new TvpayOrderPrecreateRequest();
		req.setData(data);
		req.setDeviceId(ClientInfo.getUuid());
		req.setFrom(userProperties.mPackageName);
		executeAsyncWithAuth(req, new TaobaoCallback<TvpayOrderPrecreateResponse>() {
			@Override
			public void onError(TvpayOrderPrecreateResponse response,
					String message) {
				if (response != null) {
					String errorCode = response.getErrorCode();
					if (isAuthExpire(errorCode)) {
						callback.onAuthExpire();
					} else {
						callback.onError(response.getSubCode(), response.getSubCode());
					}
					
				} else {
					callback.onError(ERROR_CODE_NULL, message);
				}
			}
			@Override
			public void onSuccess(TvpayOrderPrecreateResponse response) {
				callback.onReceiveQuery(response.getResult());			
				Map<String, String> ret = new HashMap<String, String>();
				if (null != response && null == response.getResult()) {
					ret.put("code", "TRADE_STATUS_CLOSE");
					ret.put("message", response.getMsg());
					ret.put("status", response.getErrorCode());
				} else {
					ret = getMap(response.getResult());
					Map<String, String> map = getMap(response.getResult().getData());
					ret.putAll(map);
				}
				callback.onReceiveQuery(ret);
			}
		});
	}
	
}
