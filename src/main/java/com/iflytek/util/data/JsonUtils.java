/*
 * Builds JSONObjects by putting single values, lists or string maps under keys, creating a new
 * object when null is passed in. It also parses JSON text from a string, a plain file or an app
 * asset. JSONException is swallowed throughout: the putters return the object without the failed
 * entry, and the parsers return null.
 */
package com.iflytek.util.data;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.util.file.FileStreamUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来操作JsonObject对象  
 * 
 *
 */
public final class JsonUtils {
    
    private JsonUtils() {
        //no instance
    }
    
    public static JSONObject putValueToJson(String key,Object value){
        return putValueToJson(null, key, value);
    }
    
    public static JSONObject putValueToJson(JSONObject json,String key,Object value){
        // With an empty key or a null value the argument comes back untouched, so a null object
        // stays null rather than becoming an empty one.
        if(TextUtils.isEmpty(key) || null == value){
            return json;
        }
        
        if(null == json){
            json  = new JSONObject();
        }
        
        try {
            // put rejects non-finite numbers such as NaN with a JSONException; the object is then
            // returned without that key.
            json.put(key, value);
        } catch (JSONException e1) {
            //IGNOR-ME
        }
        
        return json;
    }
    
    public static JSONObject putArrayValueToJson(String key,List<Object> value){
        return putArrayValueToJson(null, key, value);
    }
     
    public static JSONObject putArrayValueToJson(JSONObject json,String key,List<Object> value){
        if(TextUtils.isEmpty(key) || null == value){
            return json;
        }
        
        if(null == json){
            json  = new JSONObject();
        }
        
        // The list's elements become the array's entries in list order.
        JSONArray jsonArr  = new JSONArray(value);
        try {
            json.put(key, jsonArr );
        } catch (JSONException e1) {
            //IGNOR-ME
        }
        
        return json;
    }

    public static JSONObject putMapValueToJson(Map<String, String> param) {
        return putMapValueToJson(null, param);
    }

    public static JSONObject putMapValueToJson(JSONObject json, Map<String, String> param) {
        if (null == param || param.isEmpty()) {
            // Same rule as putValueToJson: an empty map leaves a null object null.
            return json;
        }

        if (null == json) {
            json = new JSONObject();
        }

        Iterator<Entry<String, String>> entries = param.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            try {
                // With org.json on Android, putting a null value removes the key instead of
                // storing it.
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                //ignor-me
            }
        }

        return json;
    }
    
    public static JSONObject getJsonObjectFromString(String jsonStr){
        JSONObject json = null;
        try {
            // Malformed text, or text whose top level is not an object, throws and leaves json
            // null.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
        }
        return json;
    }
    
    public static JSONObject getJsonObjectFromAssetsFile(String filePath,Context context){
        return getJsonObjectFromFile(filePath, true, context);
    }
    
    public static JSONObject getJsonObjectFromFile(String filePath){
        return getJsonObjectFromFile(filePath, false, null);
    }
    
    /**
     * context is used only when isAssets is true. When FileStreamUtils returns null for unreadable
     * input, this method returns null.
     */
    public  static JSONObject getJsonObjectFromFile(String filePath,boolean isAssets,Context context){
        String jsonStr;
        if (isAssets) {
           jsonStr = FileStreamUtils.readAssetText(context, filePath); 
        }else{
            jsonStr = FileStreamUtils.readFileText(filePath);
        }
         
        if(null == jsonStr)
            return null;
        
        return getJsonObjectFromString(jsonStr);
   }
}
