/*
 * Builds signed JSON requests for a remote payment service and sends each one through YunPayClient
 * under a fixed method name, returning the reply as a string map, or null when the request could
 * not be built. Every request method follows the same path: it adds the token and deviceId, then
 * its business fields, often the agent JSON from getUserAgent, and ends with addSecurityParam,
 * which stamps and signs the payload. Shared state is a lazily created singleton, a cached agent
 * string tied to one login_id/kp pair, and static device and app-version values. The address and
 * app-info calls also reshape the reply: addresses are flattened into numbered string entries, and
 * nested config JSON is merged into the top-level map.
 */
package com.yunos.tv.payment.http.service;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.de.aligame.core.tv.utils.ClientInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.taobao.api.domain.DeliveryAddressVO;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.communicate.YunPayClient;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;
import com.yunos.tv.payment.security.SignatureService;
import com.yunos.tv.payment.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TVPaymentHttpsClientEx extends AbsTVPaymentClientEx{

    /**
     * Created on the first getInstance call and then reused, so the Context passed to later calls
     * is ignored.
     */
    static TVPaymentHttpsClientEx mTVPaymentClient;
    private static String TAG = TVPaymentHttpsClientEx.class.getSimpleName();
    private SignatureService mSignatureService;
    /**
     * Cached agent JSON, reused by every request method for as long as the same login_id/kp pair
     * keeps calling.
     */
    private String mAgentJsonString;
    // login_id and kp that mAgentJsonString was built for
    private String mAgentUser;
    /**
     * Static but filled in by the constructor, so it stays null until the first getInstance call;
     * the agent JSON reads it.
     */
    public static String mAppVersion;
    public static String mModel = Build.MODEL;
    public static String mOSVersion = Build.VERSION.RELEASE;
    
    /**
     * The first caller's Context fixes the signature service and app version for the life of the
     * process.
     */
    public static TVPaymentHttpsClientEx getInstance(Context context) {
        if (mTVPaymentClient == null) {
            mTVPaymentClient = new TVPaymentHttpsClientEx( context);
        }
        return mTVPaymentClient;
    }

    private TVPaymentHttpsClientEx(Context context) {
        // Must be set before any request is built, since addSecurityParam signs through it.
        mSignatureService = SignatureService.getInstance(context);
        mAppVersion =  Utils.getAppVersionName(context);
    }

    /***
     * 查询授权
     * @param orderInfo
     * @param properties
     * @param isCheck 是否附带 agent 参数
     * @param outOrderNo
     * @return
     */
    @Override
	public Map<String, String> queryAuth(Bundle orderInfo, UserProperties properties, boolean isCheck, String outOrderNo) {
        // Bundle keys are renamed on the way out: isTaobaoPay goes out as isTao and taobaoOrderNo
        // as bizOrderId. Missing or empty Bundle values are left out, not sent as "", while
        // outOrderNo is sent whenever it is non-null, even if empty.
        JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            json.put("deviceId", ClientInfo.getUuid());

            // 业务参数
            if (orderInfo != null) {
            	String isTaobaoPay = orderInfo.getString("isTaobaoPay");
            	if (!TextUtils.isEmpty(isTaobaoPay))
            	{
            		json.put("isTao", isTaobaoPay);
            	}
            	String orderNo = orderInfo.getString("orderNo");
            	if (!TextUtils.isEmpty(orderNo)) {
            		json.put("orderNo", orderNo);
            	}
            	String bizOrderId = orderInfo.getString("taobaoOrderNo");
            	if (!TextUtils.isEmpty(bizOrderId)) {
            	    json.put("bizOrderId", bizOrderId);
            	}
            }
            if (outOrderNo != null) {
                json.put("outOrderNo", outOrderNo);
            }
            
            // The agent field is sent only when isCheck is true. Otherwise the server sees only
            // token, deviceId and the order ids.
            if (isCheck) {
                json.put("agent", getUserAgent(properties));
            }

            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller the payload failed locally, as distinct from a server reply
            // map.
            return null;
        }

        // toLogString masks token and agent, so the credentials never reach the log.
        APPLog.i(TAG, "queryAuth: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("queryAuth", json);
        return payClient.executeMethod();
    }

    @Override
	public Map<String, String> queryAuth(String isTaobaoPay, String orderNo, String taobaoOrderNo, UserProperties properties, boolean isCheck, String outOrderNo) {
	    // Sends the same queryAuth payload as the Bundle overload, with the same renames
	    // (taobaoOrderNo goes out as bizOrderId) and the same rule of skipping empty values.
	    JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            json.put("deviceId", ClientInfo.getUuid());

            // 业务参数
            if (!TextUtils.isEmpty(isTaobaoPay)) {
                json.put("isTao", isTaobaoPay);
            }
            if (!TextUtils.isEmpty(orderNo)) {
                json.put("orderNo", orderNo);
            }
            if (!TextUtils.isEmpty(taobaoOrderNo)) {
                json.put("bizOrderId", taobaoOrderNo);
            }
            if (outOrderNo != null) {
                json.put("outOrderNo", outOrderNo);
            }
            
            if (isCheck) {
                json.put("agent", getUserAgent(properties));
            }

            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "queryAuth: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("queryAuth", json);
        return payClient.executeMethod();
	}

	public Map<String, String> applyAuth(UserProperties properties) {
        // All five business fields go out as empty strings, so their keys are present with ""
        // values rather than absent.
        return applyAuth(properties, "", "", "", "", "");
	}

    @Override
    public Map<String, String> applyAuth(UserProperties properties, String bizScene, String operateType, String outApproveId, String itemName, String totalFee) {
        JSONObject json = new JSONObject();
        try {
            // properties is not null-checked here. A null properties throws inside the try and the
            // method returns null, and a null token leaves the key out, because org.json put with
            // a null value removes the mapping.
            json.put("token", properties.mUserToken);
            json.put("packageName", properties.mPackageName);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("bizScene", bizScene);
            json.put("operateType", operateType);
            json.put("outApproveId", outApproveId);
            json.put("itemName", itemName);
            json.put("totalFee", totalFee);
            
            json.put("agent", getUserAgent(properties));
            
            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "applyAuth: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("applyAuth", json);
        return payClient.executeMethod();
    }
	/***
	 * 获取二维码
	 * 
	 * @param properties
	 * @param order
	 * @param sign
	 * @return
	 */
	@Override
	public Map<String, String> preCreateQRCode(UserProperties properties, String order, String sign) {
		// The order data and sign belong to the caller and are passed through unchanged. The
		// request goes out under the method name "preCreate".
		JSONObject json = new JSONObject();
		try {
			// 基本参数
			json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
			json.put("deviceId", ClientInfo.getUuid());
			// The token line tolerates a null properties, but this dereference does not; in that
			// case it throws and the catch returns null.
			json.put("packageName", properties.mPackageName);// 调用方应用的包名
			json.put("data", order);// 调用方传入的订单信息，只负责传递
			json.put("sign", sign);// 调用方传入的签名信息，只负责传递
			json.put("agent", getUserAgent(properties));

			// 安全参数
			addSecurityParam(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		APPLog.i(TAG, "preCreateQRCode: " + toLogString(json));

		// 发送请求
        YunPayClient payClient = new YunPayClient("preCreate", json);
        return payClient.executeMethod();
	}

	/***
	 * 查询二维码
	 * 
	 * @param properties
	 * @param orderNo
	 * @return
	 */
	@Override
	public Map<String, String> getGenerateqrcode(UserProperties properties, String orderNo) {
	    // Sends the same order number under method "generateQrCode", along with the caller's
	    // package name taken from properties.
	    JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            json.put("deviceId", ClientInfo.getUuid());
            json.put("packageName", properties.mPackageName);

            // 业务参数
            json.put("orderNo", orderNo);
            json.put("agent", getUserAgent(properties));

            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

	    APPLog.i(TAG, "alipayOrderQRCode: " + toLogString(json));

	    // 发送请求
        YunPayClient payClient = new YunPayClient("generateQrCode", json);
        return payClient.executeMethod();
	}

	@Override
	public Map<String, String> unAuth(UserProperties properties) {
	    // Carries no business fields: the token, device and agent alone identify what is being
	    // unauthorized.
	    JSONObject json = new JSONObject();
        try {
            json.put("token", properties.mUserToken);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("agent", getUserAgent(properties));
            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

	    APPLog.i(TAG, "unAuth: " + toLogString(json));

	    // 发送请求
        YunPayClient payClient = new YunPayClient("unAuth", json);
        return payClient.executeMethod();
	}

    @Override
    public Map<String, String> partnerPay(UserProperties properties, String packageName, String payType, String data, String dataSign) {
        // packageName comes from the argument, not from properties, and dataSign goes out under
        // the key "sign".
        JSONObject json = new JSONObject();
        try {
            json.put("token", properties.mUserToken);
            json.put("packageName", packageName);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("payType", payType);
            json.put("data", data);
            json.put("sign", dataSign);
            json.put("agent", getUserAgent(properties));
            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "partnerPay: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("partnerPay", json);
        return payClient.executeMethod();
    }

	@Override
	public Map<String, String> pay(UserProperties properties, String packageName, String orderNo, String orderType, String payType) {
        // All five fields are put unconditionally, so a null argument simply drops its key from
        // the payload.
        JSONObject json = new JSONObject();
        try {
            json.put("token", properties.mUserToken);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("packageName", packageName);
            json.put("orderNo", orderNo);
            json.put("orderType", orderType);
            json.put("payType", payType);
            json.put("agent", getUserAgent(properties));
            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "pay: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("pay", json);
        return payClient.executeMethod();
	}

	/***
	 * 查询支付结果
	 * @param properties
	 * @param orderNo 支付中心订单
	 * @param orderType 订单类型
	 * @param bizOrderId 第三方订单
	 * @param isTaobao
	 * @param outOrderNo
	 * @return
	 */
    @Override
    public Map<String, String> queryPayResult(UserProperties properties, String orderNo, String orderType,
            String bizOrderId, String isTaobao, String outOrderNo) {
        // Each optional id is added only when non-null. Unlike queryAuth, an empty string is still
        // sent here, as "".
        JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties.mUserToken);
            json.put("deviceId", ClientInfo.getUuid());
            
            if (orderNo != null) {
                json.put("orderNo", orderNo);
            }
            
            if (orderType != null) {
                json.put("orderType", orderType);
            }            
            
            if (outOrderNo != null) {
                json.put("outOrderNo", outOrderNo);
            }
            json.put("agent", getUserAgent(properties));
            // 业务参数：第三方订单号
            if (bizOrderId != null) {
                json.put("bizOrderId", bizOrderId);
            }
            if (isTaobao != null) {
            	json.put("isTao", isTaobao);
            }
            // 安全参数
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "queryPayResult: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("queryPayResult", json);
        return payClient.executeMethod();
    }

	@Override
	public Map<String, String> closeOrder(UserProperties properties, String orderNo) {
        // Only our own orderNo identifies the order to close; no third-party id is sent.
        JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties.mUserToken);
            json.put("deviceId", ClientInfo.getUuid());
            // 业务参数：我方订单号
            json.put("orderNo", orderNo);
            json.put("agent", getUserAgent(properties));
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        APPLog.i(TAG, "closeOrder: " + toLogString(json));

        // 发送请求
        YunPayClient payClient = new YunPayClient("closeOrder", json);
        return payClient.executeMethod();	    
	}

	@Override
	public Map<String, String> getWithholdingQRCode(UserProperties properties, String order, String sign) {
		// Builds exactly the payload of preCreateQRCode and sends it under the same "preCreate"
		// method name and log label.
		JSONObject json = new JSONObject();
		try {
			// 基本参数
			json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
			json.put("deviceId", ClientInfo.getUuid());
			json.put("packageName", properties.mPackageName);// 调用方应用的包名
			json.put("data", order);// 调用方传入的订单信息，只负责传递
			json.put("sign", sign);// 调用方传入的签名信息，只负责传递
			json.put("agent", getUserAgent(properties));

			// 安全参数
			addSecurityParam(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		APPLog.i(TAG, "preCreateQRCode: " + toLogString(json));

		// 发送请求
        YunPayClient payClient = new YunPayClient("preCreate", json);
        return payClient.executeMethod();
	}
	
    /**
     * Any failure is swallowed, so the request is still sent, possibly without appKey or appSign.
     */
    private void addSecurityParam(JSONObject json) {
        try {
            // Seconds, not milliseconds: for example 1234567 ms divided by 1000 gives the
            // timestamp "1234".
            Long now = System.currentTimeMillis()/1000;
            String timestamp = Long.toString(now);
            
            json.put("timestamp", timestamp);
            json.put("v", "3.0");
            
            // timestamp and v are put before signing, so they fall under the signature. appKey and
            // appSign are added after the signature is computed.
            String sign = mSignatureService.sign(json);
            
            json.put("appKey", mSignatureService.getAppKey());
            json.put("appSign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 日志输出时隐藏用户凭证
    private static String toLogString(JSONObject json) {
        try {
            // Round-trips through toString to get a copy, so masking never alters the JSON that is
            // actually sent.
            JSONObject logJson = new JSONObject(json.toString());
            if (logJson.has("token")) {
                logJson.put("token", "***");
            }
            if (logJson.has("agent")) {
                logJson.put("agent", "***");
            }
            return logJson.toString();
        } catch (Exception e) {
            // A copy that cannot be parsed logs as an empty string rather than risking the raw
            // payload.
            return "";
        }
    }
    
    /**
     * Builds the agent JSON and caches it until a call passes another login_id or kp, so a new
     * login gets an agent of its own.
     */
    private String getUserAgent(UserProperties properties) {
    	// The cache key joins the two values with a slash. For example, login "a" with kp null
    	// gives "a/null", and a null properties gives a null key.
    	String user = properties == null ? null : properties.mUserLoginID + "/" + properties.mUserKp;
    	// A null properties never matches a cached user: it falls into the rebuild, which throws
    	// on properties and returns "", so every such call yields an empty agent.
    	if (mAgentJsonString != null && TextUtils.equals(user, mAgentUser))
    	{
    		return mAgentJsonString;
    	}
    	else
    	{
    		JSONObject agentJsonObj = new JSONObject();
    		try {
				// A null login_id or kp leaves its key out of the agent JSON rather than writing a
				// JSON null.
				agentJsonObj.put("login_id", properties.mUserLoginID);
				agentJsonObj.put("kp", properties.mUserKp);
				agentJsonObj.put("uuid", ClientInfo.getUuid());
				agentJsonObj.put("model", mModel);
				agentJsonObj.put("app_version", mAppVersion);
				agentJsonObj.put("os_version", mOSVersion);
				agentJsonObj.put("deviceType", "TV");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the cache is left untouched, so the previous user's agent stays valid
				// for that user.
				return "";
			}
    		
    		// The string and its owner are updated together, so the next call compares against the
    		// pair that built this agent.
    		mAgentJsonString = agentJsonObj.toString();
    		mAgentUser = user;
    		return mAgentJsonString;
    	}
    	
    }

	@Override
    @Deprecated
	public Map<String, String> oauth() {	    
	    // Only deviceId and the security fields are sent: there is no token or agent, and nothing
	    // is logged.
	    JSONObject json = new JSONObject();
        try {
            json.put("deviceId", ClientInfo.getUuid());

            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        YunPayClient payClient = new YunPayClient("oauth", json);
        return payClient.executeMethod();
	}

	@Override
    @Deprecated
	public Map<String, String> queryOauth() {
	    // Same minimal payload as oauth, sent under the method "queryOauth".
	    JSONObject json = new JSONObject();
        try {
            json.put("deviceId", ClientInfo.getUuid());

            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        YunPayClient payClient = new YunPayClient("queryOauth", json);
        return payClient.executeMethod();
	}
	public Map<String, String> promotionInfoGet(UserProperties properties,
			String subjectId,
			boolean isTaobaoPay,
			String extOrderId,
			String subject,
			String partnerId) {
        // The boolean is always sent as the string "true" or "false", so isTao is never absent
        // here. No agent is added and nothing is logged.
        JSONObject json = new JSONObject();
        try {
            // 基本参数
            json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            json.put("packageName", properties.mPackageName);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("subjectId", subjectId);
            json.put("partner", partnerId);
            json.put("extOrderId", extOrderId);
            if (isTaobaoPay) {
                json.put("isTao", "true");	
            }else{
            	 json.put("isTao", "false");
            }
           
			json.put("subject", subject);
            
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        YunPayClient payClient = new YunPayClient("getPromotionInfo", json);
        return payClient.executeMethod();

	}
	public Map<String, String> promtionResultGet(UserProperties properties,
			String extOrderId,
			boolean isTaobaoPay, String partnerId) {
			 // Takes the same boolean-to-string route as promotionInfoGet and identifies the order
			 // by extOrderId and partner only.
			 JSONObject json = new JSONObject();
	        try {
	            // 基本参数
	            json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
	            json.put("packageName", properties.mPackageName);
	            json.put("deviceId", ClientInfo.getUuid());
	            json.put("extOrderId", extOrderId);
	            json.put("partner", partnerId);
	            if (isTaobaoPay) {
	                json.put("isTao", "true");	
	            }else{
	            	 json.put("isTao", "false");
	            }
	            addSecurityParam(json);
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
	        
	        YunPayClient payClient = new YunPayClient("getPromotionResult", json);
	        return payClient.executeMethod();
	}
	
	public Map<String, String> promtionDeliveryAddGet(UserProperties properties) {
	    // Unlike the other calls, this one reads the raw body via executeMethodGetString, parses
	    // it with Gson, and builds the result map itself.
	    JSONObject json = new JSONObject();
        try {
            json.put("token", properties.mUserToken);
            json.put("deviceId", ClientInfo.getUuid());
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        YunPayClient payClient = new YunPayClient("getDeliverAddress", json);
        String resultString = payClient.executeMethodGetString();
        Map<String, String> result = new HashMap<String, String>();

    	Gson gson = new Gson();
    	DeliveryAddressHttpsResult addressResult = null;
    	try {
    	    // A malformed body is caught and leaves addressResult null, which the null branch
    	    // below then handles.
    	    addressResult = gson.fromJson(resultString, new TypeToken<DeliveryAddressHttpsResult>() {}.getType());
    	} catch (JsonParseException e) {
    	    e.printStackTrace();
    	}
    	
    	// Gson returns null for an empty or null body, and a body that is no JSON is read as none.
    	// That case yields only res=false, with no code or message.
    	if (addressResult == null)
    	{
    		result.put("res", "false");
    		return result;
    	}
    	
    	// The code is copied verbatim, and a missing code is stored as a null value, which HashMap
    	// allows.
    	result.put("code", addressResult.getCode());
        
        // Exact, case-sensitive match: "success" or a null code both give res=false.
        if ("SUCCESS".equals(addressResult.getCode()))
        {
        	result.put("res", "true");
        }
        else
        {
        	result.put("res", "false");
        }
        
        // The message is copied whatever the outcome, so callers can show the server's reason on
        // failure.
        result.put("message", addressResult.getMessage());
        
        // Address entries are added only for a non-empty list. An empty list still yields res,
        // code and message.
        if (addressResult != null && addressResult.getData() != null && addressResult.getData().size() > 0)
        {
        	rebuildAddress(addressResult.getData(), result);
        }

        return result;
	
	}

	/**
	 * Writes one entry per address under the keys addressinfo0, addressinfo1 and so on, in list
	 * order, replacing any existing map entry with the same key.
	 */
	protected void rebuildAddress(List<DeliveryAddressVO> deliveryAddressVoList, Map<String, String> map)
	{
	    String keyPrefix = "addressinfo";
        // Joins four display lines, for example name "Li" and phone "12" give "Li  12=_+street=_+P
        // C A=_+sig". Null fields appear as the text "null" through string concatenation.
        String connectSymbol = "=_+";
        int size = deliveryAddressVoList.size();
        for (int i = 0; i < size; i++)
        {
           DeliveryAddressVO address = deliveryAddressVoList.get(i);
   
           String firstLine = address.getName() + "  " + address.getPhoneNumber();
           String secLine = address.getConcreteAddress();
           String thirdLine = address.getProvince()+" "+address.getCity()+" "+address.getArea();
           String fourLine = address.getAddressSign();
   
           String key = keyPrefix + i;
           String value = firstLine + connectSymbol + secLine + connectSymbol
                   + thirdLine + connectSymbol + fourLine;
           map.put(key, value);
        }	
	}
	
	/**
	 * 根据订单获取当前登录账号信息
	 */
	public Map<String, String>accessDataGet(String parterId, String outOrderNo, UserProperties properties) {
	    // No agent is sent. Instead accountClientVersion carries the client version, and partner
	    // plus outOrderNo identify the order. The request is not logged.
	    JSONObject json = new JSONObject();
	    try {
	        json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            json.put("packageName", properties.mPackageName);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("accountClientVersion", ClientInfo.getApp_version());
            json.put("partner", parterId);
            json.put("outOrderNo", outOrderNo);
            addSecurityParam(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        YunPayClient payClient = new YunPayClient("getLoginInfoByOrder", json);
        return payClient.executeMethod();
	}
	
	/**
	 * 获取应用配置和全局配置信息
	 */
    public Map<String, String> getAppInfo(UserProperties properties, String parterId)
    {
        // Carries no token or agent, only partner, package, device and client version. The
        // parameters are logged unmasked at error level.
        JSONObject json = new JSONObject();
        try
        {
            json.put("partner", parterId);
            json.put("packageName", properties.mPackageName);
            json.put("deviceId", ClientInfo.getUuid());
            json.put("clientVersion", ClientInfo.getApp_version());
            addSecurityParam(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        APPLog.e(TAG, "getAppInfo params:" + json.toString());
        
        YunPayClient payClient = new YunPayClient("getAppInfo", json);
        Map<String, String> map = payClient.executeMethod();
        
        APPLog.e(TAG, "getAppInfo result:" + map.toString());
        
        Gson gson = new Gson();
        // globalConfigDO and appConfigDO arrive as JSON strings inside the result. They are parsed
        // and their keys merged into the top-level map. appConfigDO is merged second, so on a key
        // clash its value wins. It is only read when globalConfigDO is present, and may be absent.
        String globalConfigJson = map.get("globalConfigDO");
        if (globalConfigJson != null)
        {
            Map<String,String> globalConfigMap = gson.fromJson(globalConfigJson, new TypeToken<Map<String, String>>() {}.getType());
            // Global config keys are merged into the reply map, overwriting any top-level keys
            // with the same name.
            map.putAll(globalConfigMap);
            
            // appConfigDO is read from the map after the merge, so a globalConfigDO entry with
            // that key name would be the one parsed.
            String appConfigJson = map.get("appConfigDO");
            Map<String,String> appConfigMap = gson.fromJson(appConfigJson, new TypeToken<Map<String, String>>() {}.getType());
            // A missing appConfigDO parses to null, and the merge is then skipped, leaving the
            // global values in place.
            if (appConfigMap != null)
                map.putAll(appConfigMap);
        }        
        return map;
    }
    
    public Map<String, String> confirmDeliverAddress(UserProperties properties, String serialNumber, String addressSign)
    {
    	// Sends the serial number and chosen address sign under "updateDeliverAddress". There is
    	// no agent and nothing is logged.
    	JSONObject json = new JSONObject();
    	try
    	{
    		json.put("serialNumber", serialNumber);
    		json.put("addressSign", addressSign);
    		json.put("deviceId", ClientInfo.getUuid());
    		json.put("token", properties != null && properties.mUserToken != null ? properties.mUserToken : "");
            addSecurityParam(json);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    	
    	YunPayClient payClient = new YunPayClient("updateDeliverAddress", json);
        return payClient.executeMethod();
    }
    
}
