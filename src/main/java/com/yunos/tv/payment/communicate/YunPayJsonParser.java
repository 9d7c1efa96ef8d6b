/*
 * Flattens a JSON reply into one string map. Top-level values are copied as strings, and the keys
 * of a data object are lifted to the top level. Inside data, the byAccount and byDeviceId objects
 * have their keys suffixed. Invalid JSON is logged and gives an empty map; a failure partway gives
 * whatever entries were copied before it.
 */
package com.yunos.tv.payment.communicate;

import com.yunos.tv.payment.common.APPLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YunPayJsonParser {
    /**
     * For {"code":"SUCCESS","data":{"byAccount":{"n":"2"},"m":"3"}} the result is code=SUCCESS,
     * n_byAccount=2, m=3. Outside the two suffixed objects keys are not namespaced, so a data key
     * equal to a top-level key wins or loses depending on which is put last.
     */
    public static Map<String , String> jsonParaser(String jsonString){
        Map<String , String> map=new HashMap<String , String>();
        try {
            JSONObject jsonObject=new JSONObject(jsonString);
            String key=null;
            Iterator<?> itor = jsonObject.keys();
            while (itor.hasNext()) {
                key = itor.next().toString();
                if(key.equals("data")){
                    // A data value that is not an object makes getJSONObject throw, which ends the
                    // parse with the entries gathered so far.
                    JSONObject jsonData=jsonObject.getJSONObject(key);
                    Iterator<?> itorData = jsonData.keys();
                    while (itorData.hasNext()) {
                        String keyData=itorData.next().toString();
                        if(keyData.equals("byAccount")){
                            JSONObject jsonByAccount=jsonData.getJSONObject(keyData);
                            Iterator<?> itorByAccount = jsonByAccount.keys();
                            while (itorByAccount.hasNext()) {
                                String keyByAccount=itorByAccount.next().toString();
                                String valByAccount=jsonByAccount.getString(keyByAccount);
                                map.put(keyByAccount+"_byAccount",valByAccount);
                            }
                        }else if(keyData.equals("byDeviceId")){
                            JSONObject jsonByDeviceId=jsonData.getJSONObject(keyData);
                            Iterator<?> itorByDeviceId = jsonByDeviceId.keys();
                            while (itorByDeviceId.hasNext()) {
                                String keyByDeviceId=itorByDeviceId.next().toString();
                                String valByDeviceId=jsonByDeviceId.getString(keyByDeviceId);
                                map.put(keyByDeviceId+"_byDeviceId",valByDeviceId);
                            }
                        }else{
                            String valData=jsonData.getString(keyData);
                            map .put(keyData, valData);
                        }
                    }
                }else{
                    String val=jsonObject.getString(key);
                    map .put(key, val);
                }
            }
        } catch (JSONException e) {
            APPLog.e("json", "parse json error");
            e.printStackTrace();
        }
        return map;
    }
}
