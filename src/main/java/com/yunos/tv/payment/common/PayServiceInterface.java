/*
 * Defines the shared Bundle keys and message codes for pay service calls. The string keys name the
 * parameter entries that the service client builds, and MSG_DO_PAY and MSG_PAY_QUARY select the
 * operation in payTaskProcess.
 */
package com.yunos.tv.payment.common;

import android.os.Bundle;

public interface PayServiceInterface {
	public String PAY_SERVICE_ORDERNO_KEY = "orderNo";
	public String PAY_SERVICE_PAYTYPE_KEY = "payType";
	public String PAY_SERVICE_OUTORDERNO_KEY = "outOrderNo";
	public String PAY_SERVICE_SIGNATURE_KEY = "signature";
	public String PAY_SERVICE_USER_PROPERTIES_KEY = "userproperties";
	
	public int MSG_READY_PAY = 0x00;
	public int MSG_DO_PAY = 0x01;
	public int MSG_PAY_QUARY = 0x02;
	
	public int MSG_READY_PAY_FAILD = 0x00;
	public int MSG_READY_PAY_SUCCESS = 0x01;
	
	public void processPayServiceResult(int msgType, Bundle data);
}
