/*
 * Derives a 32-hex-digit app key and secret from bytes of a bundled asset, then signs request
 * parameters with the secret. The constructor runs the derivation once, and getInstance caches the
 * first instance it builds, so contexts passed on later calls are ignored. sign(JSONObject)
 * flattens the object into a string map for sign(Map), which builds a sorted key=value string,
 * appends the secret and passes it to Md5Util.crypt.
 */
package com.yunos.tv.payment.security;

import android.content.Context;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureService {
    
    private static final String TAG = "SignatureService";
    
    private static SignatureService mSignatureService = null;
    private Context mContext = null;
    
    /**
     * Both stay empty if the asset is shorter than KEY_LENGTH or reading it throws, and signing
     * then appends nothing.
     */
    private String mAppKey = "";
    private String mAppSecurity = "";
    
    private static final int KEY_LENGTH = 32;
    
    public SignatureService(Context context) {
        mContext = context;
        initAppKeySecurity();
    }

    public static SignatureService getInstance(Context context) {
        if (mSignatureService == null) {
            mSignatureService = new SignatureService(context);
        }
        return mSignatureService;
    }
    
    public String getAppKey() {
        return mAppKey;
    }
    
    public String getAppSecurity() {
        return mAppSecurity;
    }
    
    private void initAppKeySecurity() {
        /*
        APK的assets目录下，设置有一个名为images.jpg的文件，
       KEY_LENGTH为32，计算n=images.jpg大小/KEY_LENGTH，
       以images.jpg文件中第n*i个字节的低四位作为AppKey的第i位，高四位作为AppSecurity的第i位，
       如果images.jpg大小小于KEY_LENGTH则生成失败
         */
        try {
            InputStream is = null;
            is = mContext.getAssets().open("images.jpg");
            int byteLenght = is.available();

            if (byteLenght < KEY_LENGTH) {
                is.close();
                return;
            }

            byte[] bytes = new byte[byteLenght];
            is.read(bytes);
            // Sampling stride: a 100-byte file gives n = 3, so indices 0, 3, …, 93 are read, and
            // 31*n always stays below the byte count.
            int n = byteLenght / KEY_LENGTH;

            for (int i = 0; i < KEY_LENGTH; i++) {
                // A byte of 0xA7 yields '7' here and 'a' for the secret; masking with 0xF0 before
                // the shift keeps negative bytes from sign-extending.
                int keyValue = bytes[i * n] & 0xF; 
                mAppKey += Integer.toHexString(keyValue);
                
                int keyScurity = (bytes[i * n] & 0xF0) >> 4;
                mAppSecurity += Integer.toHexString(keyScurity);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String sign(Map<String, String> parameterMap) {
        if (parameterMap == null) {
            return null;
        }
        String sign = "";
        Object[] parameter = parameterMap.keySet().toArray();
        // Sorting makes the result independent of map order, so {b=2, a=1} becomes "a=1&b=2" plus
        // the secret.
        Arrays.sort(parameter);

        for (int i = 0; i < parameter.length; i++) {
            Object content = parameterMap.get(parameter[i]);
            String[] values = (String[]) (content instanceof String[] ? content
                    : new String[] { content.toString() });
            sign += parameter[i] + "=" + values[0];
            // Only separates pairs, leaving no trailing '&'.
            if (i != parameter.length - 1) {
                sign += "&";
            }
        }
        sign = sign + mAppSecurity;
        sign = Md5Util.crypt(sign);

        return sign;
    }
    
    public String sign(JSONObject json) {
        
        if(json == null) {
            return null;
        }
        
        Map<String, String> parameterMap = new HashMap<String, String>();
        
        String name = null;
        Iterator<?> iter = json.keys();
        while(iter.hasNext()) {
            name = iter.next().toString();
            // Empty names are skipped, and values getString rejects are logged and left out of the
            // signature.
            if(name != null && name.length() > 0) {
                try {
                    parameterMap.put(name, json.getString(name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sign(parameterMap);
    }
    
}
