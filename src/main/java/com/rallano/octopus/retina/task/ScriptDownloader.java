/*
 * Downloads a game's script archive into a directory and unpacks it there. handle builds a cparam
 * payload from the "app" and "pkg" params, builds the URL, reads the ETag stored for that
 * directory, downloads to scriptDir/script.zip through DownloadUtils.downloadFile and unzips into
 * the same directory. The ETag holder goes into the download and comes back updated, and is saved
 * only after a successful download. downloadScript is the entry point; handle always returns null.
 */
package com.rallano.octopus.retina.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.rallano.octopus.retina.net.factory.TaskFactory;
import com.rallano.octopus.retina.upload.UploadDataBuilder;
import com.rallano.octopus.retina.upload.UploadHelper;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.net.dispatch.RequestDispatcher;
import com.rallano.octopus.sdk.lib.net.request.HttpRequest;
import com.rallano.octopus.sdk.util.DownloadUtils;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.util.IoUtils;
import com.rallano.octopus.sdk.util.Md5Utils;
import com.rallano.octopus.sdk.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptDownloader implements RequestDispatcher.RequestHandler {
	/**
	 * The preference key is the MD5 form of "etag", computed once when the class loads and shared
	 * by every script directory.
	 */
	private static final String etagKey = Md5Utils.md5("etag", true);
	
	@Override
	public Bundle handle(final Context context, final HttpRequest request) {
		JSONObject param = new JSONObject();
		try {
			String gameCode = request.getParam("app");
			JSONArray cparam = UploadDataBuilder.buildPayload(context, gameCode, request.getParam("pkg"));
			ConsoleLogger.debug("download script cparam: " + cparam.toString());
			param.put("cparam", cparam);
		} catch (JSONException e) {
			ConsoleLogger.error(e);
		}
		final String url = buildScriptUrl(context, request);
		ConsoleLogger.debug("Retina download url:" + url);
		final String scriptDir = request.getParam("scriptDir");
		
		// The preferences file is named by the MD5 of scriptDir, so each directory keeps its own
		// ETag.
		final String sharedName = Md5Utils.md5(scriptDir);
		final DownloadUtils.ETagHolder eTagHolder = new DownloadUtils.ETagHolder();
		final SharedPreferences prefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
		// Empty when this directory has never completed a download.
		eTagHolder.etag = prefs.getString(etagKey, "");
		ConsoleLogger.debug("Retina local etag:" + eTagHolder.etag);
		
		final File file = new File(scriptDir, "script.zip");
		// The parent directories are created first so the download can create script.zip.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		
		boolean ret = DownloadUtils.downloadFile(url, file, null, eTagHolder, param.toString());
		// On failure the stored ETag is left unchanged.
		if (ret) {
			ConsoleLogger.debug("Retina script downloaded, new etag:" + eTagHolder.etag);
			// Files are unpacked beside script.zip; if the archive cannot be opened the error is
			// logged and the new ETag is still saved.
			try {
				FileUtils.unzip(new FileInputStream(file), file.getParentFile(), true);
			} catch (FileNotFoundException e) {
				ConsoleLogger.error(e);
			}
			// A null ETag is stored as an empty string; commit writes synchronously before handle
			// returns.
			prefs.edit().putString(etagKey, eTagHolder.etag == null ? "" : eTagHolder.etag).commit();
		} else {
			ConsoleLogger.debug("Retina download failed.");
		}
		return null;
	}
	
	public Bundle downloadScript(final Context context, final String remoteUrl, final String scriptDir, final String game) {
		return handle(context, TaskFactory.createScriptDownloadRequest(remoteUrl, scriptDir, game));
	}
	
	private String buildScriptUrl(Context context, HttpRequest request) {
		String uuid = DeviceInfo.getUuid(context);
		String game = request.getParam("app");
		// chk hashes uuid and game before URL-encoding, and only the query copy of game is
		// encoded; the path is always "/sdkscript".
		String chkStr = uuid + game;
		String chk = UploadHelper.shortHash(chkStr);
		game = IoUtils.urlEncode(game);
		// /sdkscript?uuid=<uuid>&fr=<fr>&ver=500&chk=<chk>&game=<urlencode(game)>
		StringBuilder query = new StringBuilder();
		query.append("uuid=").append(uuid).append("&fr=").append(DeviceInfo.getFr()).append("&ver=500").append("&chk=")
						.append(chk).append("&game=").append(game);
		String requestUrl = UploadHelper.buildUrl("/sdkscript" + "?" + query.toString());
		return requestUrl;
	}
}
