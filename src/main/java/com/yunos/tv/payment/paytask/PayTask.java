/*
 * Holds one payment session. createTask parses the order into PayParams and builds the payment
 * client from the bundle's appkey and appsecret. payRequest and payQuery then call that client and
 * copy its result map into a Bundle. Results go back through the IYunPayCallback if one is set.
 * createTask must run before getOrderInfo, payRequest or payQuery, since they dereference
 * mPayParams and mPaymentClient.
 */
package com.yunos.tv.payment.paytask;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.TVPayFactory;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;

import java.util.Iterator;
import java.util.Map;

public class PayTask {
	public static final String TVOSPAY_PARAM_KEY = "tvospay_param";
	public static final String TVOSPAY_PARAM_ORDER_KEY = "order";
	public static final String TVOSPAY_PARAM_SIGN_KEY = "sign";
	public static final String TVOSPAY_PARAM_TASKID_KEY = "TaskID";
	public static final String TVOSPAY_PARAM_PACKAGE_NAME_KEY= "package_name";
	public static final String TVOSPAY_PARAM_ERRORCODE_KEY= "errorcode";
	public static final String TVOSPAY_PARAM_PARAMBUNDLE= "params_bundle";

 private IYunPayCallback    mYunPayCallback = null;
 private IYunPay    mYunPay = null;
 private boolean    mTaskActive;
 private PayParams  mPayParams;
 private AbsTVPaymentClientEx   mPaymentClient;
 private UserProperties mUserProperties;
 private String     mPayType;

 /**
  * Does nothing when no callback is set; a RemoteException is printed and not passed to the
  * caller.
  */
 public void returnResult(String operation, String result, Bundle bundle)
 {
     try {
       if (mYunPayCallback != null)
         mYunPayCallback.getResult(operation, result, bundle);
     }
     catch (RemoteException e)
     {
       e.printStackTrace();
     }
 }

 /**
  * Returns this so the new task can be stored directly, for example by TaskManager.addTask.
  */
 public PayTask createTask(Context context, String order, String sign, String packagename, Bundle paybundle)
 {
     mPayParams = new PayParams(order, sign, packagename, paybundle);

     mTaskActive = true;
     mPaymentClient = TVPayFactory.createTVPaymentClentEx(context, mPayParams.mAppkey, mPayParams.mAppsecret);
     return this;
 }

 public IYunPayCallback getSDKCallback()
 {
   return mYunPayCallback;
 }

 public void setSDKCallback(IYunPayCallback callback)
 {
   mYunPayCallback = callback;
 }

 public IYunPay getServiceCallback()
 {
   return mYunPay;
 }

 public void setServiceCallback(IYunPay yunPay)
 {
   mYunPay = yunPay;
 }

 public void setTaskInActive()
 {
   mTaskActive = false;
 }

 public boolean getTaskActive()
 {
   return mTaskActive;
 }

 public Bundle getOrderInfo()
 {
   return mPayParams.getOrderInfo();
 }

 public Bundle getParamBundle()
 {
   return mPayParams != null ? mPayParams.mBundle : null;
 }

 public PayParams getPayParams()
 {
   return mPayParams;
 }

 /**
  * A non-null bundle overwrites the stored user properties, order number and outOrderNo. A missing
  * key makes the field null, because Bundle.getString returns null then. With a null bundle, the
  * previous values are reused.
  */
 public Bundle payQuery(Bundle bundle)
  {
    if (bundle != null)
    {
      mUserProperties = new UserProperties(bundle.getString("userproperties"));
      mPayParams.mOrderNo = bundle.getString("orderNo");
      mPayParams.mOutOrderNo = bundle.getString("outOrderNo");
    }
    Map hashMap = this.mPaymentClient.queryPayResult(this.mUserProperties, this.mPayParams.mOrderNo, this.mPayParams.mOrderType, this.mPayParams.mTaobaoOrderNo, String.valueOf(this.mPayParams.mIsTaobaoPay), this.mPayParams.mOutOrderNo);
    Bundle retBundle = new Bundle();
    // Copies each entry as a String, so the client's map must hold only String keys and values.
    Iterator iter = hashMap.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String)iter.next();

      retBundle.putString(key, (String)hashMap.get(key));
    }
    return retBundle;
  }

 public Bundle payRequest(Bundle bundle)
 {
    // A null bundle reuses the user properties and pay type from the previous call, which are null
    // on the first call.
    if (bundle != null) {
         mUserProperties = new UserProperties(bundle.getString("userproperties"));
         mPayType = bundle.getString("payType");
    }

    APPLog.d("PayTask", "payRequest, mPayParams.mIsTaobaoPay:" + mPayParams.mIsTaobaoPay + ", mPaymentClient:" + mPaymentClient);
    Map hashMap = null;
    // The choice follows the order string: Taobao orders go to pay with the parsed order number,
    // others go to partnerPay with the raw order and sign.
    if (mPayParams.mIsTaobaoPay) {
         hashMap = mPaymentClient.pay(mUserProperties, mPayParams.mPackageName, mPayParams.mOrderNo, mPayParams.mOrderType, mPayType);
    } else {
         hashMap = mPaymentClient.partnerPay(mUserProperties, mPayParams.mPackageName, mPayType, mPayParams.mOrder, mPayParams.mSign);
    }
    APPLog.d("PayTask", "payRequest, result:" + hashMap);
    Bundle retBundle = new Bundle();
    Iterator iter = hashMap.keySet().iterator();
    while (iter.hasNext()) {
        String key = (String)iter.next();
        retBundle.putString(key, (String)hashMap.get(key));
    }
    return retBundle;
  }
}
