/*
 * Fetches one page of scripts for a game package. a() posts app parameters plus appName, pkgName,
 * page and pageSize through CachedRequest. parseResponse then builds a Bundle holding the State
 * under BundleKeys.stateKey and, when the list is non-empty, the ScriptEntry list under
 * "bundle_script_projects". The pkgName read in a() is kept in a field and stamped onto every
 * parsed entry, so a() must run before parsing and one instance should serve one request at a
 * time.
 */
package com.rallano.octopus.sdk.net.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.api.script.ScriptEntryFactory;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.net.api.ApiUrlResolver;
import com.rallano.octopus.sdk.net.bundle.BundleKeys;
import com.rallano.octopus.sdk.net.connection.CachedRequest;
import com.rallano.octopus.sdk.net.model.common.ResponseWrapper;
import com.rallano.octopus.sdk.net.model.common.State;
import com.rallano.octopus.sdk.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 脚本列表请求操作类,返回bundle内包含一个状态对象
 * 以及parcelableArrayList类型的脚本列表
 */
public class ScriptListOperation implements com.rallano.octopus.sdk.lib.datadroid.d.d.a {

	/**
	 * Set in a() and read by parseScriptEntries; it is the only state carried between the two
	 * steps.
	 */
	private String pkgName;

	@Override
	public Bundle a(Context context, Request request) throws com.rallano.octopus.sdk.lib.datadroid.a.a, com.rallano.octopus.sdk.lib.datadroid.a.c,
			com.rallano.octopus.sdk.lib.datadroid.a.b {

		String url = ApiUrlResolver.getInstance().resolveUrl(request.c());
		JSONObject posData = PostDataBuilder.createAppParams(context, request.c("appVersionName"), request.b("appVersionCode"),
				request.c("ch"));

		try {
			posData.put("appName", request.c("appName"));
			// Saved here so each parsed entry gets the package it was requested for, overriding
			// whatever the factory set.
			pkgName = request.c("pkgName");
			posData.put("pkgName", pkgName);
			posData.put("page", request.b("page"));
			posData.put("pageSize", request.b("pageSize"));
		} catch (JSONException ex) {
			Logger.logException(ex);
		}

		JSONObject postData = PostDataBuilder.wrap(StringUtils.generateId(), posData);

		CachedRequest cachedRequest = new CachedRequest(context, url, request);
		cachedRequest.a(postData.toString());
		Logger.debugFormat("script list operation post data = %s", postData.toString());
		cachedRequest.a(com.rallano.octopus.sdk.lib.datadroid.c.b.b_2.POST);
		com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult = cachedRequest.a();

		return parseResponse(context, httpResult.b);
	}

	/**
	 * 解析服务器返回的脚本列表数据
	 * @param context
	 * @param jsonData
	 * @return bundle数据
	 * @throws com.rallano.octopus.sdk.lib.datadroid.a.c
	 */
	private Bundle parseResponse(Context context, String jsonData) throws com.rallano.octopus.sdk.lib.datadroid.a.c {
		Logger.debugFormat("script list operation response data = %s", jsonData);
		Bundle results = new Bundle();
		try {
			ResponseWrapper response = new ResponseWrapper(jsonData);
			
			State state = State.fromJson(response.getState());
			ArrayList<ScriptEntry> scriptEntries = null;
			// On a non-ok state or missing data, the Bundle carries only the State.
			if (state.isOk() && response.getData() != null) {//服务器返回成功，
				JSONObject data = response.getData();
				JSONArray jaList = null;
				// A missing or JSON-null "list", or an empty array, leaves scriptEntries null, so
				// no list key is written.
				if (!data.isNull("list")) {
					jaList = data.optJSONArray("list");
				}
				if (null != jaList && jaList.length() > 0) {
					scriptEntries = parseScriptEntries(context, jaList);
				}
			}
			
			results.putParcelable(BundleKeys.stateKey, state);
			if (scriptEntries != null){
				results.putParcelableArrayList("bundle_script_projects", scriptEntries);
			}
			return results;
		} catch (JSONException ex) {
			Logger.logException(ex);
			throw new com.rallano.octopus.sdk.lib.datadroid.a.c("返回结果解析失败");
		}
	}

	/**
	 * 解析jA中的json对象列表为ScriptEntry列表
	 * @param context 上下文
	 * @param jA 含script属性的json对象列表
	 * @return ScriptEntry列表
	 * @throws JSONException 
	 */
	 private ArrayList<ScriptEntry> parseScriptEntries(Context context, JSONArray jA) throws JSONException{
		 
		ArrayList<ScriptEntry> scriptEntries = null;
		if (null == jA || jA == JSONObject.NULL){
			return null;
		}
		int size = jA.length();
		scriptEntries = new ArrayList<ScriptEntry>(size);
		ScriptEntry scriptEntry = null;
		JSONObject itemJson = null;
		// Items that are not objects, and items the factory rejects, are skipped. For example,
		// three items of which one is a string give a list of two.
		for (int i = 0; i < size; i++) {
			itemJson = jA.optJSONObject(i);
			if (null == itemJson || itemJson == JSONObject.NULL){
				continue;
			}
			scriptEntry = ScriptEntryFactory.fromJson(itemJson);
			if (null != scriptEntry){
				scriptEntry.pkgName = this.pkgName;
				scriptEntries.add(scriptEntry);
			}
		}
		return scriptEntries;
	}
}
