/*
 * Checks for an SDK update and, when the server says one is needed, downloads it synchronously on
 * the calling thread. The request carries device info plus ch, currentApi and currentSdk and is
 * posted through a CachedRequest. A successful reply with update true and a non-empty downloadUrl
 * triggers downloadUpdate. That method lets only one download run at a time across all instances,
 * through a static flag, and writes to a temp path that ApkDownloadListener then moves into place.
 * The result is stored under bundle_sdk_update.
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
import com.rallano.octopus.sdk.lib.http.exception.DataException;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker.RequestHandler;
import com.rallano.octopus.sdk.util.DownloadUtils;
import com.rallano.octopus.sdk.util.IoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK更新操作
 * 
 */
public class SdkUpdateOperation implements RequestHandler {

    /**
     * Temp download target under the files directory; ApkDownloadListener renames it to the same
     * path without the temp suffix.
     */
    private final static String sdkUpdatePath = ApiConfig.getSdkUpdateApkPath() + "temp";
    /**
     * Static and volatile so the in-progress state is shared by every instance and thread; it is
     * changed only inside the synchronized helpers.
     */
    private static volatile boolean downloading = false;

    @Override
    public Bundle handle(final Context context, final HttpRequest httpRequest) {
        // 控制层统一给出地址和通信层
        String apiUrl = ApiUrlConfig.getInstance().getUrl(httpRequest.getAction());

        JSONObject client = RequestFactory.createDeviceInfo(context);
        try {

            client.put("ch", httpRequest.getString("ch"));
            client.put("currentApi", httpRequest.getInt("currentApi"));
            client.put("currentSdk", httpRequest.getInt("currentSdk"));

        } catch (JSONException e) {
            ConsoleLogger.warn(e);
        }
        JSONObject data = RequestFactory.createRequest(
                IoUtils.generateId(), client);

        CachedRequest request = new CachedRequest(context, apiUrl, httpRequest);
        request.setBody(data.toString());
        request.setMethod(BaseRequest.Method.POST);
        Bundle bundle = null;
        try {
            BaseRequest.Response response = request.execute();
            bundle = parseUpdateResponse(context, response.body);
        } catch (ConnectionException e) {
            ConsoleLogger.warn(e);
        } catch (DataException e) {
            ConsoleLogger.warn(e);
        }
        // null means the request or parsing failed; an empty Bundle means no update was offered.
        return bundle;
    }

    private Bundle parseUpdateResponse(final Context context, final String response)
            throws DataException {
        ConsoleLogger.debug("checkupdate response: "
                + response);

        Bundle bundle = new Bundle();

        try {
            ApiResponse apiResponse = new ApiResponse(response);
            if (StateResult.parse(apiResponse.getState()).isSuccess()) {
                JSONObject updateInfo = apiResponse.getData();
                String updateUrl = null;
                // Needs both update true and a non-null downloadUrl; a missing or null update flag
                // counts as false.
                if (updateInfo != null) {
                    // 是否需要更新
                    if (!updateInfo.isNull("update")
                            && updateInfo.optBoolean("update", false)) {
                        if (!updateInfo.isNull("downloadUrl"))
                            updateUrl = updateInfo.optString("downloadUrl",null);
                    }
                }

                if (!TextUtils.isEmpty(updateUrl)) {

                    // Blocks until the download ends; it is false when another download is already
                    // running or when the download fails.
                    boolean success = downloadUpdate(context, updateUrl);
                    bundle.putBoolean("bundle_sdk_update", success);
                }
            }
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
            throw new DataException("返回结果解析失败");
        }

        return bundle;
    }

    /**
     * Returns false without touching the file while another download is running, so a second
     * caller never deletes a file that is still being written.
     */
    private boolean downloadUpdate(Context context, String url) {
        ConsoleLogger.debug("update apk url: " + url);
        if (!tryBeginDownload()) {
            ConsoleLogger.debug("already downloading");
            return false;
        }

        File saveFile = new File(context.getFilesDir(), sdkUpdatePath);
        // A temp file left from an earlier attempt is removed before downloading.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        boolean success = DownloadUtils.downloadFile(url, saveFile, new ApkDownloadListener(this, context));

        // Cleared once downloadFile returns, so the next update check may download again.
        endDownload();

        return success;
    }

    /**
     * Check and set happen under the class lock, so two threads cannot both start a download.
     */
    private static synchronized boolean tryBeginDownload() {
        if (downloading) {
            return false;
        } else {
            downloading = true;
        }
        return true;
    }

    private static synchronized void endDownload() {
        downloading = false;
    }
}
