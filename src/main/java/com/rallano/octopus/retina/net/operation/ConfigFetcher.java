package com.rallano.octopus.retina.net.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.rallano.octopus.retina.net.common.CommonParams;
import com.rallano.octopus.retina.net.common.Urls;
import com.rallano.octopus.retina.net.factory.RequestFactory;
import com.rallano.octopus.retina.net.request.ConfigRequest;
import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Desc:获取配置
 * </p>
 */
public class ConfigFetcher implements ReceiverIntentWorker.RequestHandler {

    /**
     * 获取在线配置
     */
    @Override
    public Bundle handle(Context context, HttpRequest request) {

        StatReporter.addStat("r_cfg", "0", null, null);
        
        JSONObject body = new JSONObject();
        try {
            String restag = RetinaPrefs.getStringOrDefault(context, "restag", "");
            if (!TextUtils.isEmpty(restag)) {
                restag = ":" + restag;
            }
            String sparam = RetinaPrefs.getStringOrDefault(context, "sparam", "");
            ConsoleLogger.debug("local restag:" + restag + "  sparam:" + sparam);
            body.put("rescode", "zyconfig" + restag);
            body.put("sparam", sparam);

            JSONArray cparams = CommonParams.getCommonParams(context);
            body.put("cparam", cparams);
        } catch (JSONException e) {
            ConsoleLogger.error(e);
        }
        // url
        String url = buildConfigUrl(context, request);
        ConsoleLogger.debug("GetGlobalConfig url: " + url);
       
        ConfigRequest cr = new ConfigRequest(context, url);
        cr.setBody(body.toString());
        cr.setMethod(ConfigRequest.Method.POST);
        try {
            handleConfigResponse(context, cr.execute().body);
        } catch (Exception e) {
            StatReporter.addStat("r_cfg", "-1", e != null ? e.getMessage() : null, null);
            ConsoleLogger.warn(e);
        }
        
        return null;
    }
    
    private void handleConfigResponse(Context context, String response) {
        ConsoleLogger.debug("GetGlobalConfig response: " + response);
        try {
            ApiResponse apiResponse = new ApiResponse(response);
            StateResult state = StateResult.parse(apiResponse.getState());
            if (state == null || !state.isSuccess() || apiResponse.getData() == null) {
                StatReporter.addStat("r_cfg", "-1", "response_invalid", null);
                return;
            }
            JSONObject respData = apiResponse.getData();
            JSONArray items = respData.getJSONArray("items");
            JSONObject item = null;
            // 提取rescode为zyconfig的配置项
            for (int i = 0; i < items.length(); i++) {
                if ("zyconfig".equals(items.getJSONObject(i).getString("rescode"))) {
                    item = items.getJSONObject(i);
                    break;
                }
            }
            
            if (item == null) {
                StatReporter.addStat("r_cfg", "-1", "item_null", null);
                return;
            }
            
            // 存储sparam(restag在配置生效后才存储)
            String newRestag = item.optString("restag", "");
            String newSparam = respData.optString("sparam", "");
            ConsoleLogger.debug("new restag:" + newRestag + "  sparam:" + newSparam);
    
            RetinaPrefs.setString(context, "sparam", newSparam);
            
            String contentstr = item.getString("content");// base64字符串
            if (!TextUtils.isEmpty(contentstr)) {
                contentstr = new String(Base64.decode(contentstr, Base64.DEFAULT));
            }
            
            if (!TextUtils.isEmpty(contentstr)) {
                ConsoleLogger.debug("content: " + contentstr);
                
                JSONArray content = new JSONArray(contentstr);
                for (int i = 0; i < content.length(); i++) {
                    JSONObject config = content.getJSONObject(i);
                    if (config != null) {
                        String key = config.getString("key");
                        String val = config.getString("val");
                        // An empty value, or digits past the int range, is kept as a string.
                        if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val) && val.length() <= 10
                                && Long.parseLong(val) <= Integer.MAX_VALUE) {
                            RetinaPrefs.setInt(context, key, Integer.parseInt(val));
                        } else {
                            RetinaPrefs.setString(context, key, val);
                        }
                    }
                }
                // 配置生效后才存储restag, 失败的配置下次仍会下发
                RetinaPrefs.setString(context, "restag", newRestag);
                StatReporter.addStat("r_cfg", "1", null, null);
            } else {
                StatReporter.addStat("r_cfg", "-1", "content_empty", null);
                ConsoleLogger.error("content is empty");
            }
        } catch (JSONException e) {
            StatReporter.addStat("r_cfg", "-1", e != null ? e.getMessage() : null, null);
            ConsoleLogger.warn(e);
        }
    }
    
    /**
     * 获取在线配置
     * @param context
     * @return
     */
    public Bundle fetchConfig(Context context) {
        HttpRequest request = RequestFactory.createConfigRequest();
        return handle(context, request);
    }
    
    /**
     * 组装配置请求链接
     */
    private String buildConfigUrl(Context context, HttpRequest request) {

        String uuid = DeviceUtils.getUuid(context);
        String chk = Urls.shortHash(uuid);
        
        StringBuilder builder = new StringBuilder();
        builder.append("uuid=").append(uuid)
                .append("&fr=").append(DeviceUtils.getFrom())
                .append("&ver=").append(11)
                .append("&chk=").append(chk)
                .append("&enc=");

        String path = request.getAction();
        return Urls.buildUrl(path + "?" + builder.toString());
    }

}
