/*
 * Sends user feedback. It builds app parameters plus appName, content and contact from the
 * Request, wraps them with a generated id, posts them through CachedRequest and turns the reply
 * into a Bundle. The Bundle holds "feedback_key" = "ok" only when the reply's State is ok; any
 * other state yields an empty Bundle, and unparseable JSON raises the datadroid exception.
 */
package com.rallano.octopus.sdk.net.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.net.api.ApiUrlResolver;
import com.rallano.octopus.sdk.net.connection.CachedRequest;
import com.rallano.octopus.sdk.net.model.common.ResponseWrapper;
import com.rallano.octopus.sdk.net.model.common.State;
import com.rallano.octopus.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackOperation implements com.rallano.octopus.sdk.lib.datadroid.d.d.a {

	@Override
	public Bundle a(Context context, Request request) throws com.rallano.octopus.sdk.lib.datadroid.a.a, com.rallano.octopus.sdk.lib.datadroid.a.c,
			com.rallano.octopus.sdk.lib.datadroid.a.b {

		String url = ApiUrlResolver.getInstance().resolveUrl(request.c());
		JSONObject posData = PostDataBuilder.createAppParams(context, request.c("appVersionName"), request.b("appVersionCode"),
				request.c("ch"));

		try {
			posData.put("appName", request.c("appName"));
			posData.put("content", request.c("content"));
			posData.put("contact", request.c("contact"));
		} catch (JSONException ex) {
			Logger.logException(ex);
		}

		JSONObject postData = PostDataBuilder.wrap(StringUtils.generateId(), posData);

		CachedRequest cachedRequest = new CachedRequest(context, url, request);
		// Body and method must be set before a() is called, since a() performs the request.
		cachedRequest.a(postData.toString());
		cachedRequest.a(com.rallano.octopus.sdk.lib.datadroid.c.b.b_2.POST);
		com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult = cachedRequest.a();

		return parseResponse(httpResult.b);
	}

	private Bundle parseResponse(String jsonData) throws com.rallano.octopus.sdk.lib.datadroid.a.c {

		Bundle resultData = new Bundle();
		try {
			ResponseWrapper responseWrapper = new ResponseWrapper(jsonData);
			State state = State.fromJson(responseWrapper.getState());
			// state may be null here, so it is checked before isOk.
			if (state != null && state.isOk()) {
				resultData.putString("feedback_key", "ok");
			}
			return resultData;
		} catch (JSONException ex) {
			Logger.logException(ex);
			throw new com.rallano.octopus.sdk.lib.datadroid.a.c("error");
		}
	}

}
