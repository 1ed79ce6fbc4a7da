/*
 * Fetches the global config and applies it to local preferences. handle builds a JSON body from
 * the stored restag and sparam plus collected settings, POSTs it to the URL from buildConfigUrl,
 * and passes the reply to parseConfigResponse. That method picks the "zyconfig" item,
 * Base64-decodes its content into an array of key/val pairs and writes each one through
 * PrefsHelper. restag and sparam carry state between runs: each request sends what the previous
 * reply saved. fetchGlobalConfig is the entry point, and every path returns null.
 */
package com.rallano.octopus.retina.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.rallano.octopus.retina.net.factory.TaskFactory;
import com.rallano.octopus.retina.prefs.PrefsHelper;
import com.rallano.octopus.retina.request.RetinaRequest;
import com.rallano.octopus.retina.upload.UploadDataBuilder;
import com.rallano.octopus.retina.upload.UploadHelper;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.net.client.BaseRequest;
import com.rallano.octopus.sdk.lib.net.dispatch.RequestDispatcher;
import com.rallano.octopus.sdk.lib.net.request.HttpRequest;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher implements RequestDispatcher.RequestHandler {
	
	@Override
	public Bundle handle(final Context context, final HttpRequest request) {
		JSONObject reqJson = new JSONObject();
		try {
			String restag = PrefsHelper.getStringOrDefault(context, "restag", "");
			// The colon is added only when a tag exists, so the first run sends rescode "zyconfig"
			// and a stored tag "7" gives "zyconfig:7".
			if (!TextUtils.isEmpty(restag)) {
				restag = ":" + restag;
			}
			String sparam = PrefsHelper.getStringOrDefault(context, "sparam", "");
			ConsoleLogger.debug("local restag:" + restag + "  sparam:" + sparam);
			reqJson.put("rescode", "zyconfig" + restag);
			reqJson.put("sparam", sparam);
			reqJson.put("cparam", UploadDataBuilder.collectSettings(context));
		} catch (JSONException e) {
			ConsoleLogger.error(e);
		}
		final String url = buildConfigUrl(context, request);
		ConsoleLogger.debug("GetGlobalConfig url: " + url);
		BaseRequest req = new RetinaRequest(context, url);
		req.setBody(reqJson.toString());
		req.setMethod(BaseRequest.Method.POST);
		// Network and parse failures are logged and swallowed, so callers never learn whether the
		// config was applied.
		try {
			parseConfigResponse(context, req.execute().body);
		} catch (Exception e) {
			ConsoleLogger.warn(e);
		}
		return null;
	}
	
	private void parseConfigResponse(final Context context, final String resp) {
		ConsoleLogger.debug("GetGlobalConfig response: " + resp);
		try {
			ApiResponse response = new ApiResponse(resp);
			StateResult state = StateResult.parse(response.getState());
			// Only a success state carrying a data object is applied; any other reply leaves the
			// stored preferences as they were.
			if (state != null && state.isSuccess() && response.getData() != null) {
				JSONObject data = response.getData();
				JSONArray items = data.getJSONArray("items");
				JSONObject configObj = null;
				// The first item whose rescode is exactly "zyconfig" is used; an item without
				// rescode throws and is caught below.
				for (int i = 0; i < items.length(); i++) {
					if ("zyconfig".equals(items.getJSONObject(i).getString("rescode"))) {
						configObj = items.getJSONObject(i);
						break;
					}
				}
				if (configObj == null) {
					return;
				}
				String restag = configObj.optString("restag", "");
				String sparam = data.optString("sparam", "");
				ConsoleLogger.debug("new restag:" + restag + "  sparam:" + sparam);
				// sparam is saved before the content is checked, so it is updated even when the
				// content later turns out empty or malformed.
				PrefsHelper.setString(context, "sparam", sparam);
				String configItemContent = configObj.getString("content");
				String content = null;
				if (!TextUtils.isEmpty(configItemContent)) {
					content = new String(Base64.decode(configItemContent, Base64.DEFAULT));
				}
				// Returning here skips storing restag, so the next fetch still sends the old tag.
				if (TextUtils.isEmpty(content)) {
					ConsoleLogger.warn("content is empty");
					return;
				}
				ConsoleLogger.debug("content: " + content);
				
				// Each element must have both "key" and "val"; a missing one throws, which leaves
				// earlier entries written and restag unsaved.
				JSONArray dataItems = new JSONArray(content);
				for (int i = 0; i < dataItems.length(); i++) {
					JSONObject dataObj = dataItems.getJSONObject(i);
					if (dataObj != null) {
						String key = dataObj.getString("key");
						String val = dataObj.getString("val");
						// An empty value, or digits past the int range, is kept as a string.
						if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val) && val.length() <= 10
								&& Long.parseLong(val) <= Integer.MAX_VALUE) {
							// For example "42" is stored as int 42 and "007" as 7, while
							// "2147483648" and "-1" are stored as strings, since a minus sign is
							// not a digit.
							PrefsHelper.setInt(context, key, Integer.parseInt(val));
						} else {
							PrefsHelper.setString(context, key, val);
						}
					}
				}
				// Stored once the content is applied, so a config that failed is sent again.
				PrefsHelper.setString(context, "restag", restag);
			}
		} catch (JSONException e) {
			ConsoleLogger.warn(e);
		}
	}
	
	public Bundle fetchGlobalConfig(final Context context) {
		return handle(context, TaskFactory.createConfigRequest());
	}
	
	/**
	 * chk hashes the uuid alone, and enc is sent empty; the query is joined to the request path
	 * and passed through UploadHelper.buildUrl.
	 */
	private String buildConfigUrl(Context context, HttpRequest request) {
		String uuid = DeviceInfo.getUuid(context);
		String chk = UploadHelper.shortHash(uuid);
		
		// <path>?uuid=&fr=&ver=500&chk=&enc=
		StringBuilder query = new StringBuilder();
		query.append("uuid=").append(uuid).append("&fr=").append(DeviceInfo.getFr()).append("&ver=500").append("&chk=")
						.append(chk).append("&enc=");
		final String url = request.getPath();
		String requestUrl = UploadHelper.buildUrl(url + "?" + query.toString());
		return requestUrl;
	}
}
