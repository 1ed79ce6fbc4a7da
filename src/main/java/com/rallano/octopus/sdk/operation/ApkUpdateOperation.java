/*
 * Checks for an APK update. It builds a device-info client object with the request's type and ch,
 * wraps it with a generated id through RequestFactory, and posts it through a CachedRequest, so
 * the answer may come from the disk cache. When the server reports success and gives a non-empty
 * URL, the body is parsed into a Bundle holding that URL under getapkupdate_key. Connection and
 * data errors are logged, and handle then returns null instead of throwing.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.core.config.ApiUrlConfig;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.cache.CachedRequest;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.client.BaseRequest;
import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;
import com.rallano.octopus.sdk.lib.http.exception.CustomException;
import com.rallano.octopus.sdk.lib.http.exception.DataException;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker.RequestHandler;
import com.rallano.octopus.sdk.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑匣子获取apk更新信息操作处理程序
 * 
 * 
 */
public class ApkUpdateOperation implements RequestHandler {
    private final String apkPath = ApiConfig.getHostApkUpdateApkPath() + "temp";
    private static volatile boolean updating = false;

    @Override
    public Bundle handle(final Context context, final HttpRequest httpRequest) throws ConnectionException,
            DataException, CustomException {
        Bundle bundle = null;
        String apiUrl = ApiUrlConfig.getInstance().getUrl(httpRequest.getAction());
        JSONObject client = RequestFactory.createDeviceInfo(context);
        // A JSONException here is only logged, so the request is still sent with whatever fields
        // were added before the failure.
        try {
            client.put("type", httpRequest.getInt("type"));
            // 渠道号ch
            client.put("ch", httpRequest.getString("ch"));
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
        }
        JSONObject data = RequestFactory.createRequest(
                IoUtils.generateId(), client);

        // Do http request
        CachedRequest request = new CachedRequest(context, apiUrl, httpRequest);
        request.setBody(data.toString());
        request.setMethod(BaseRequest.Method.POST);
        BaseRequest.Response response;
        try {
            // Depending on the HttpRequest's cache flag, this may return cached data and may start
            // a background refresh.
            response = request.execute();
            bundle = parseApkUpdateResult(context, response.body);
        } catch (ConnectionException e) {
            ConsoleLogger.warn(e);
        } catch (DataException e) {
            ConsoleLogger.warn(e);
        }
        // null means the call or parsing failed; an empty Bundle means the server answered but
        // gave no usable URL.
        return bundle;
    }
    /**
     * Adds the URL only when the state is successful, data is present, and downloadUrl is neither
     * JSON null nor empty; malformed JSON becomes a DataException.
     */
    private Bundle parseApkUpdateResult(final Context context, final String response)
            throws DataException {
        ConsoleLogger.debug("parseResult,GetApkUpdateOperation response: "
                + response);
        Bundle bundle = new Bundle();
        try {
            ApiResponse jsonObj = new ApiResponse(response);
            StateResult result = StateResult.parse(jsonObj.getState());
            ConsoleLogger.debug("parseResult,result.getData()= "+jsonObj.getData());
            if (result.isSuccess() && jsonObj.getData() != null) {
                JSONObject apkObj = jsonObj.getData();
                String apkUrl = null;
                // isNull is checked first because optString turns a JSON null into the text
                // "null", which would pass the empty check.
                if (!apkObj.isNull("downloadUrl"))
                    apkUrl = apkObj.optString("downloadUrl",null);

                if (!TextUtils.isEmpty(apkUrl)) {
                    bundle.putString("getapkupdate_key", apkUrl);
                }

            }
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
            throw new DataException("返回结果解析失败");
        }

        return bundle;
    }
}
