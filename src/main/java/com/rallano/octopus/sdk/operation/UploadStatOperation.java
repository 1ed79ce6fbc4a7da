/*
 * Uploads statistics for one app. It takes app and stat fields from the queued HttpRequest, adds
 * them to the device description, wraps the result in a signed envelope, and posts it to the URL
 * configured for the request's action. If the reply reports a successful state, the request's
 * "ids" string is copied into the returned Bundle. An empty Bundle means success was not reported.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.sdk.cache.CachedRequest;
import com.rallano.octopus.sdk.core.config.ApiUrlConfig;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;
import com.rallano.octopus.sdk.lib.http.exception.CustomException;
import com.rallano.octopus.sdk.lib.http.exception.DataException;
import com.rallano.octopus.sdk.lib.http.client.BaseRequest;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker.RequestHandler;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatOperation implements RequestHandler {

	@Override
	public Bundle handle(Context context, HttpRequest httpRequest) throws ConnectionException, DataException, CustomException {
		String url = ApiUrlConfig.getInstance().getUrl(httpRequest.getAction());
		ConsoleLogger.debug("%s UploadStatOperation execute url= %s", "stat#", url);
		// Starts from the cached device template, so every upload carries the same device fields
		// plus these per-call app fields.
		JSONObject client = RequestFactory.createAppDeviceInfo(context, httpRequest.getString("appVersionName"), httpRequest.getInt("appVersionCode"), httpRequest.getString("ch"));
		// A failed put is only logged, so the body is still sent with whatever fields were set
		// before the failure.
		try {
			client.put("appName", httpRequest.getString("appName"));
			client.put("pkgName", httpRequest.getString("pkgName"));
			client.put("scriptVersion", httpRequest.getInt("scriptVersion"));
			// The timestamp marks when the body was built, not when the stats were recorded.
			client.put("ts", System.currentTimeMillis());
			client.put("statData", httpRequest.getString("statData"));
		} catch (JSONException e) {
			ConsoleLogger.warn(e);
		}
		JSONObject postData = RequestFactory.createRequest(IoUtils.generateId(), client);
		CachedRequest request = new CachedRequest(context, url, httpRequest);
		request.setBody(postData.toString());
		ConsoleLogger.debug("%s UploadStatOperation execute postdata= %s", "stat#", postData);
		request.setMethod(BaseRequest.Method.POST);
		// Exceptions from execute are not caught here and leave handle for the worker to deal
		// with.
		BaseRequest.Response response = request.execute();
		ConsoleLogger.debug("%s UploadStatOperation execute response body= %s", "stat#", response.body);
		String ids = httpRequest.getString("ids");
		return parseResponse(response.body, ids);
	}

	/**
	 * A reply that is not valid ApiResponse JSON becomes a DataException. A parsed reply with a
	 * missing or unsuccessful state yields an empty Bundle.
	 */
	private Bundle parseResponse(String data, String ids) throws DataException {
		Bundle bundle = new Bundle();
		try {
			ApiResponse response = new ApiResponse(data);
			JSONObject jsonObject = response.getState();
			StateResult stateResult = StateResult.parse(jsonObject);
			if (stateResult != null && stateResult.isSuccess())
				bundle.putString("ids", ids);
		} catch (JSONException e) {
			ConsoleLogger.warn(e);
			throw new DataException("upload stat error");
		}
		return bundle;
	}

}
