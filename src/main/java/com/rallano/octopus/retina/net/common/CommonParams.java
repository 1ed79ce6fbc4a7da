package com.rallano.octopus.retina.net.common;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.retina.model.KeyValueItem;
import com.rallano.octopus.retina.model.ParamList;
import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.operation.RequestFactory;
import com.rallano.octopus.sdk.protocol.json.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造通用的json格式http参数
 */
public class CommonParams {

    /**
     * 获取通用的参数列表
     * 
     * @param context
     * @return 参数列表
     */
    public static JSONArray getCommonParams(Context context) {
        JSONArray jarr = new JSONArray();
        
        try {
            // 公共属性
            DeviceInfo common = RequestFactory.createDeviceInfo(context);
            Iterator<String> it = common.keys();
            while (it.hasNext()) {
                JSONObject item = new JSONObject();
                String key = it.next();
                item.put("key", key);
                item.put("val", common.get(key));
                item.put("type", "");
                jarr.put(item);
            }
        } catch (JSONException e) {
            ConsoleLogger.error(e);
        }
        
        return jarr;
    }
    
    /**
     * 获取通用的参数列表，并加上app、pkg及自定义信息
     * 
     * @param context
     * @param app
     * @param pkg
     * @return 参数列表
     */
    public static JSONArray getParams(Context context, String app, String pkg) {
        JSONArray jarr = getCommonParams(context);
        
        try {
            //app
            JSONObject jApp = new JSONObject();
            jApp.put("key", "app");
            jApp.put("val", app);
            jApp.put("type", "");
            jarr.put(jApp);
            
            //pkg
            JSONObject jPkg = new JSONObject();
            jPkg.put("key", "pkg");
            jPkg.put("val", pkg);
            jPkg.put("type", "");
            jarr.put(jPkg);
            
            Bundle b = EngineManager.getInstance().getCustomInfo();
            if (b != null) {
                for (String key : b.keySet()) {
                    if (key != null) {
                        JSONObject j = new JSONObject();
                        j.put("key", key);
                        j.put("val", b.getString(key, ""));
                        j.put("type", "");
                        jarr.put(j);
                    }
                }
            }
        } catch (JSONException e) {
            ConsoleLogger.error(e);
        }
        return jarr;
    }
    
    /**
     * 添加通用的参数到参数列表中
     * 
     * @param context
     * @param params
     * @param app
     * @param pkg
     */
    public static void fillParams(Context context, ParamList params, String app, String pkg) {
        if (params != null) {
            try {
                ArrayList<KeyValueItem> paramList = params.getItems();
                
                JSONArray jarr = getParams(context, app, pkg);
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jo = jarr.getJSONObject(i);
                    KeyValueItem item = new KeyValueItem();
                    item.setKey(jo.optString("key", ""));
                    item.setVal(jo.optString("val", ""));
                    item.setType(jo.optString("type", ""));
                    paramList.add(item);
                }
            } catch (JSONException e) {
                ConsoleLogger.error(e);
            }
        }
        
    }
}
