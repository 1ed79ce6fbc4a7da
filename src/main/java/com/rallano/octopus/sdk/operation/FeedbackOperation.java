/*
 * Submits user feedback. It builds an app-and-device client object from the request's version and
 * channel fields, adds appName, content and contact, and posts it through a CachedRequest. The
 * returned Bundle holds feedback_key set to ok only when the server's state reports success;
 * otherwise it is empty. Connection and data exceptions are not caught here and reach the caller.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Bundle;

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
 * 用户反馈
 * 
 * 
 */
public class FeedbackOperation implements RequestHandler {
    @Override
    public Bundle handle(final Context context, final HttpRequest httpRequest)
            throws ConnectionException, DataException, CustomException {
        String apiUrl = ApiUrlConfig.getInstance().getUrl(httpRequest.getAction());
        JSONObject client = RequestFactory.createAppDeviceInfo(context,
                httpRequest.getString("appVersionName"), httpRequest.getInt("appVersionCode"),
                httpRequest.getString("ch"));
        // JSON errors while adding these fields are only logged, and the feedback is still sent.
        try {

            client.put("appName", httpRequest.getString("appName"));
            client.put("content", httpRequest.getString("content"));
            client.put("contact", httpRequest.getString("contact"));

        } catch (JSONException e) {
            ConsoleLogger.warn(e);
        }

        JSONObject data = RequestFactory.createRequest(
                IoUtils.generateId(), client);
        // Do http request

        CachedRequest request = new CachedRequest(context, apiUrl, httpRequest);
        request.setBody(data.toString());
        request.setMethod(BaseRequest.Method.POST);
        BaseRequest.Response response = request.execute();
        return parseFeedbackResult(response.body);
    }

    /**
     * @param response 服务端返回数据
     * 
     * @return 提交成功时包含feedback_key
     * @throws DataException 返回结果解析失败
     */
    private Bundle parseFeedbackResult(final String response)
            throws DataException {
        Bundle bundle = new Bundle();
        try {
            ApiResponse jsonObj = new ApiResponse(response);
            StateResult result = StateResult.parse(jsonObj.getState());
            // A missing state object gives a null StateResult, which counts as failure here and
            // leaves the Bundle empty.
            if (result != null && result.isSuccess()) {
                bundle.putString("feedback_key", "ok");
            }
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
            throw new DataException("error");
        }
        return bundle;
    }

}
