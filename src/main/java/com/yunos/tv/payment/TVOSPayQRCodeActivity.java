/*
 * Shows a payment or authorization QR code for one pay task, waits for the scan result through the
 * HTTPS processor, and reports the outcome to this app with a package-limited broadcast. onCreate
 * reads the intent extras, draws the code bitmap and, only when a code string is present, starts
 * waitingForAuthStatus with the task id, user properties and order info; it also always starts a
 * background download of the guide image. The processor reports back through onProcessEnd, which
 * either toasts once on first scan or broadcasts a final result and finishes. The isFinished flag
 * links the back key, the final-result path and onStop so that onStop adds a STOP broadcast only
 * when neither of the other two has already reported.
 */
package com.yunos.tv.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.QRCodeGenerator;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.http.service.TVPayProcessorHttps;
import com.yunos.tv.payment.utils.Utils;

import java.util.Map;

public class TVOSPayQRCodeActivity extends Activity implements ITVPayProcessCallback{

	private static final String TAG = "TVOSPayQRCodeActivity";
	private LinearLayout mWholeLayout ;
	private TVPayProcessorHttps mPayProcessor;
	private TextView mQRCodeTitle, mQRCodeDescriptMention;
	private String mPayType;
	private String mQRCodeGuideUrlString;
	private UserProperties mUserProperties;
	private String mPayTaskId;
	private Bundle mOrderInfo;
	/**
	 * isUserScaned limits the scan toast to the first WAIT_USER_CONFIRM status; isFinished records
	 * that a cancel or complete broadcast was already sent, so onStop must not send STOP.
	 */
	private boolean isUserScaned, isFinished;


    private AsyncTask<String, Object, Bitmap> mQRCodeTask	= null;
    private static final String QRCODE_GUID_IMAGE = "https://i.alipayobjects.com/common/mobilesecurity/alipay_wallet.png";
    
    private AsyncTask<String, Object, Bitmap> mQRGuideTask = null;
    /**
     * Result codes placed under the "code" extra of the broadcast built in sendQRCodeBroadcast.
     */
    public static final int QRCODE_ACTIVITY_RESULT_CANCEL = 1;
    public static final int QRCODE_ACTIVITY_RESULT_COMPLETE = 2;
    public static final int QRCODE_ACTIVITY_RESULT_STOP = 3;
    public static final String  ALITVPAY_QRCODE_ACTION = "com.yunos.tv.payment.qrcode.action";

	@Override
	protected void onDestroy() {
		APPLog.d(TAG, "onDestroy---------");
		// onStop releases and nulls the same fields, so by the time onDestroy runs these checks
		// usually find nothing left to release.
		if(mPayProcessor != null) {
			mPayProcessor.release();
			mPayProcessor = null;
		}
		if(mQRCodeTask != null) {
			mQRCodeTask.cancel(true);
			mQRCodeTask = null;
		}
		if(mQRGuideTask != null) {
			mQRGuideTask.cancel(true);
			mQRGuideTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		
		APPLog.d(TAG, "onStop---------");
		APPLog.d(TAG, "onStop isFinished:"+isFinished);
		if(mPayProcessor != null) {
			mPayProcessor.release();
			mPayProcessor = null;
		}
		if(mQRCodeTask != null) {
			mQRCodeTask.cancel(true);
			mQRCodeTask = null;
		}
		if(mQRGuideTask != null) {
			mQRGuideTask.cancel(true);
			mQRGuideTask = null;
		}
		
		// When the activity stops without a cancel or complete broadcast, STOP is reported once
		// and the activity finishes, so the receiver always hears an end for this screen.
		if(!isFinished){
			isFinished = true;
			sendQRCodeBroadcast(QRCODE_ACTIVITY_RESULT_STOP, null);
			super.onStop();
			finish();
		}else{
			super.onStop();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_scanner_view);

		mWholeLayout = (LinearLayout)findViewById(R.id.qrcode_information_layout);
        mQRCodeTitle	= (TextView)findViewById(R.id.qrcode_scanner_title);
        mQRCodeDescriptMention	= (TextView)findViewById(R.id.qrcode_descript_mention);
        mPayProcessor = new TVPayProcessorHttps(this, this);

        
        Intent intent = getIntent();
        mPayType = intent.getStringExtra("PayType");
        // Only "auth" (any case) picks the auth-only title; any other value, or a missing extra,
        // gets the auth-and-pay title.
        if(!TextUtils.isEmpty(mPayType) && "auth".equalsIgnoreCase(mPayType))
        {
        	mQRCodeTitle.setText(R.string.qrcode_scanner_auth_title_text);
        }
        else
        {
        	mQRCodeTitle.setText(R.string.qrcode_scanner_authpay_title_text);
        }
        
        String desMention = intent.getStringExtra("limited_money");
        String descript = getResources().getString(R.string.qrcode_title_descript_text);
        // A missing amount uses the no-limit text; otherwise the amount string is filled into the
        // template's format argument, e.g. "50" replaces its placeholder.
        if(TextUtils.isEmpty(desMention))
        	descript = getResources().getString(R.string.dialog_no_limited_money_text);
        else
        	descript = String.format(descript, desMention);
        mQRCodeDescriptMention.setText(descript);

        mQRCodeGuideUrlString = intent.getStringExtra("qrCodeGuide");
        mUserProperties = intent.getParcelableExtra("userproperties");
        
        mPayTaskId = intent.getStringExtra("TaskID");
        mOrderInfo = intent.getBundleExtra("OrderInfo");
        
        String mQRCodeString = intent.getStringExtra("qrCode");
        
        // Polling starts only inside this branch, so without a "qrCode" extra the screen shows no
        // code and asks the processor for no status.
        if(mQRCodeString != null && mQRCodeString.length() > 0) {
        	APPLog.d(TAG, "mQRCodeString: "+mQRCodeString);
        	ImageView mQRCodeImage	= (ImageView)findViewById(R.id.qrcode_image);
        	// 生成带支付宝图标的二维码图片
        	try {
				// The bitmap is sized from the two dimension resources with the bundled icon
				// overlaid; a generation failure is only logged, leaving the image empty but still
				// made visible.
				mQRCodeImage.setImageBitmap(QRCodeGenerator.create2DCode(mQRCodeString,
						this.getResources().getDimensionPixelSize(R.dimen.dialog_bottom_panel_qrcode_image_bg_width), 
						this.getResources().getDimensionPixelSize(R.dimen.dialog_bottom_panel_qrcode_image_bg_height), 
						BitmapFactory.decodeResource(getResources(), R.drawable.icon_alipay)
						));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (WriterException e) {
				e.printStackTrace();
			}
	        mQRCodeImage.setVisibility(View.VISIBLE);
	        if(mPayProcessor != null) {
		        mPayProcessor.waitingForAuthStatus(mPayTaskId, mUserProperties, mOrderInfo, "");
	        }
	        APPLog.d(TAG, "onCreate mQRCodeGuideUrlString:"+mQRCodeGuideUrlString);
        }


        // The guide image falls back to the built-in default URL when the "qrCodeGuide" extra is
        // empty, and to a bundled drawable when the download returns null.
        mQRGuideTask = new AsyncTask<String, Object, Bitmap>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected Bitmap doInBackground(String... params) {
				return Utils.getBitmapFromUrl(TextUtils.isEmpty(mQRCodeGuideUrlString) ? QRCODE_GUID_IMAGE : mQRCodeGuideUrlString);
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				
				ImageView image = (ImageView)findViewById(R.id.qrcode_image_guide);
				if(result != null)
					image.setImageBitmap(result);
				else
					image.setImageResource(R.drawable.qrcode_guide_image);

			}}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Setting isFinished keeps the onStop that follows the back-triggered finish from sending
		// a second, STOP broadcast; the default handling still closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			sendQRCodeBroadcast(QRCODE_ACTIVITY_RESULT_CANCEL,null);

			isFinished = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 查询授权或者二维码扫码结果在此返回，扫码后提示一次，授权或支付完成及账户、交易异常时广播结果并关闭界面
	 */
	@Override
	public void onProcessEnd(PayProcessCode processType,
			Map<String, String> processResult) {
		// Results of any other process type are ignored here.
		if(processType == PayProcessCode.PROCESS_TYPE_AUTH_CONFIRM) {
			
			APPLog.d(TAG, "onProcessEnd: " + processResult.toString());
			String code = processResult.get("code");
			if("SUCCESS".equalsIgnoreCase(code)) {
				String authStatus = processResult.get("status");
				if("WAIT_USER_CONFIRM".equalsIgnoreCase(authStatus)) {
    				if(!isUserScaned) {
    					String toastTitle = getString(R.string.qrcode_scanner_success_title);
        				Toast.makeText(this, toastTitle, Toast.LENGTH_SHORT).show();
        				isUserScaned = true;
    				}
    			} else if("COMPLATE_AUTH".equalsIgnoreCase(authStatus) ||
    					"PAYMENT_SUCCESS".equalsIgnoreCase(authStatus)) {
	    			// Every result entry is copied as a string so the receiver gets the full
	    			// server response under "params".
	    			Bundle bundle = new Bundle();
	    			for(String key: processResult.keySet()) {
	    				bundle.putString(key, processResult.get(key));
	    			}
	    			//支付成功和授权成功都在这里处理
	            	sendQRCodeBroadcast(QRCODE_ACTIVITY_RESULT_COMPLETE,bundle);
					isFinished = true;
	        		finish();
	    		}
			} else if ("ACCOUNT_INVALID_ERROR".equalsIgnoreCase(code)
					|| "TRADE_STATUS_CLOSE".equalsIgnoreCase(code)){
				Bundle bundle = new Bundle();
    			for(String key: processResult.keySet()) {
    				bundle.putString(key, processResult.get(key));
    			}
				
            	sendQRCodeBroadcast(QRCODE_ACTIVITY_RESULT_COMPLETE,bundle);
				isFinished = true;
        		finish();
			}
		}
	}

	
    /**
     * 二维码扫码支付 各种 状态的广播
     * @param resultCode
     * @param data
     */
	private void sendQRCodeBroadcast(int resultCode,Bundle data) {
		
		Intent intent = new Intent(ALITVPAY_QRCODE_ACTION);
		// Setting the package limits delivery to receivers inside this application.
		intent.setPackage(getPackageName());

		intent.putExtra("code", resultCode);

		if(data != null){
			intent.putExtra("params", data);
		}
		
        APPLog.d(TAG,"sendBroadcast---------, action:com.yunos.tv.payment.qrcode.action, resultCode:"+resultCode);
        
		sendBroadcast(intent);
		
	}
	
}
