package com.rallano.octopus.sdk.core.net;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;

/**
 * Builds the requests sent through RequestManager; the type id picks the handler in
 * OperationFactory.
 */
public final class RequestFactory {

	/**
	 * Cached for 600 s; lang only varies the cache key.
	 */
	public static HttpRequest createScriptListRequest(String appName, String pkgName, String versionName,
			int versionCode, String ch, int page, int pageSize, String lang) {
		HttpRequest request = new HttpRequest(10001);
		request.setAction("/script.list");
		request.setMemoryCache(true);
		request.setDataCache(true);
		request.setCacheTime(600);
		request.put("appName", appName);
		request.put("pkgName", pkgName);
		request.put("appVersionName", versionName);
		request.put("appVersionCode", versionCode);
		request.put("ch", ch);
		request.put("page", page);
		request.put("pageSize", pageSize);
		request.put("lang", lang);
		return request;
	}

	public static HttpRequest createStatRequest(String appName, String pkgName, String appVersionName,
			int appVersionCode, int scriptVersion, String ids, String ch, String statData) {
		HttpRequest request = new HttpRequest(10002);
		request.setAction("/stat.upload");
		request.put("appName", appName);
		request.put("pkgName", pkgName);
		request.put("appVersionName", appVersionName);
		request.put("appVersionCode", appVersionCode);
		request.put("scriptVersion", scriptVersion);
		request.put("ids", ids);
		request.put("ch", ch);
		request.put("statData", statData);
		return request;
	}

	public static HttpRequest createQuestionRequest(String appName, String content, String contact) {
		HttpRequest request = new HttpRequest(10003);
		request.setAction("/question.upload");
		request.put("appName", appName);
		request.put("content", content);
		request.put("contact", contact);
		return request;
	}

	public static HttpRequest createUpdateRequest(String ch) {
		HttpRequest request = new HttpRequest(10004);
		request.setAction("/sdkapk.update");
		request.put("ch", ch);
		request.put("currentApi", ApiConfig.getApiVersion());
		request.put("currentSdk", 11);
		return request;
	}

	/**
	 * Host apk update check.
	 */
	public static HttpRequest createHostApkUpdateRequest(int versionCode, String topic) {
		HttpRequest request = new HttpRequest(10005);
		request.setAction("/hostapk.update");
		request.put("type", versionCode);
		request.put("ch", topic);
		return request;
	}
}
