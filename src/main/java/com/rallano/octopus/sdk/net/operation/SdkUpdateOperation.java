/*
 * Checks for a newer SDK build and downloads it. a() posts ch, currentApi and currentSdk. When the
 * reply asks for an update and gives a downloadUrl, the file is fetched to a temp name, and
 * DownloadListener renames it to the final update path. A static flag, set and cleared through
 * synchronized methods, lets only one download run at a time across all instances. Request or
 * parse errors are logged, and a() then returns null instead of a Bundle.
 */
package com.rallano.octopus.sdk.net.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.net.api.ApiUrlResolver;
import com.rallano.octopus.sdk.net.connection.CachedRequest;
import com.rallano.octopus.sdk.net.model.common.ResponseWrapper;
import com.rallano.octopus.sdk.net.model.common.State;
import com.rallano.octopus.sdk.util.Downloader;
import com.rallano.octopus.sdk.util.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUpdateOperation implements com.rallano.octopus.sdk.lib.datadroid.d.d.a {
	/**
	 * Download target; the "temp" suffix keeps the file being written apart from the final path
	 * used by DownloadListener.
	 */
	private static final String tempApkName = ApiConfig.getSdkUpdateApkPath() + "temp";
	private static volatile boolean downloading = false;

	@Override
	public Bundle a(Context context, Request request) {
		String url = ApiUrlResolver.getInstance().resolveUrl(request.c());
		JSONObject posData = PostDataBuilder.createBaseParams(context);

		try {
			posData.put("ch", request.c("ch"));
			posData.put("currentApi", request.b("currentApi"));
			posData.put("currentSdk", request.b("currentSdk"));
		} catch (JSONException ex) {
			Logger.logException(ex);
		}

		JSONObject postData = PostDataBuilder.wrap(StringUtils.generateId(), posData);

		CachedRequest cachedRequest = new CachedRequest(context, url, request);
		cachedRequest.a(postData.toString());
		cachedRequest.a(com.rallano.octopus.sdk.lib.datadroid.c.b.b_2.POST);

		Bundle result = null;
		try {
			com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult = cachedRequest.a();
			result = handleUpdateResponse(context, httpResult.b);
		} catch (com.rallano.octopus.sdk.lib.datadroid.a.a ex) {
			Logger.logException(ex);
		} catch (com.rallano.octopus.sdk.lib.datadroid.a.c ex) {
			Logger.logException(ex);
		}

		return result;
	}

	private Bundle handleUpdateResponse(Context context, String jsonData) throws com.rallano.octopus.sdk.lib.datadroid.a.c {
		Logger.debug("checkupdate response: " + jsonData);
		Bundle resultData = new Bundle();
		try {
			ResponseWrapper responseWrapper = new ResponseWrapper(jsonData);
			State state = State.fromJson(responseWrapper.getState());
			if (state.isOk() && responseWrapper.getData() != null) {
				JSONObject data = responseWrapper.getData();

				String downloadUrl = null;
				// Needs update true and a non-null downloadUrl. For example,
				// {"update":true,"downloadUrl":u} downloads u, while {"update":false} leaves the
				// Bundle empty.
				if (!data.isNull("update") && data.optBoolean("update", false) && !data.isNull("downloadUrl")) {
					downloadUrl = data.optString("downloadUrl", null);
				}

				if (!TextUtils.isEmpty(downloadUrl)) {
					// Holds whatever Downloader.download returned, or false if another download
					// was already running.
					resultData.putBoolean("bundle_sdk_update", downloadUpdate(context, downloadUrl));
				}
			}

			return resultData;
		} catch (JSONException ex) {
			Logger.logException(ex);
			throw new com.rallano.octopus.sdk.lib.datadroid.a.c("返回结果解析失败");
		}
	}

	private boolean downloadUpdate(Context context, String apkDownloadUrl) {
		Logger.debug("update apk url: " + apkDownloadUrl);
		boolean result = false;
		if (!tryStartDownload()) {
			Logger.debug("already downloading");
			return result;
		}
		File apkDownloadFile = new File(context.getFilesDir(), tempApkName);
		// A leftover temp file from an earlier run is removed before downloading.
		if (apkDownloadFile.exists()) {
			boolean delete = apkDownloadFile.delete();
		}
		result = Downloader.download(apkDownloadUrl, apkDownloadFile, new DownloadListener(this, context));
		// The flag is cleared once download returns, letting the next check start another
		// download.
		finishDownload();
		return result;
	}

	/**
	 * Check and set happen in one synchronized step, so two threads cannot both see false and both
	 * start.
	 */
	private synchronized static boolean tryStartDownload() {
		if (downloading) {
			return false;
		}
		downloading = true;
		return true;
	}

	private synchronized static void finishDownload() {
		downloading = false;
	}

}
