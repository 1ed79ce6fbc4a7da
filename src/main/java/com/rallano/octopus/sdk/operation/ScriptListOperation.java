/*
 * Fetches one page of scripts. It posts the app, package, paging and plugin-type fields through a
 * CachedRequest and turns the response's data.list array into ScriptEntry objects. The parsed
 * state is always put in the Bundle under BundleKeys.stateKey, and the list goes under
 * bundle_script_projects only when it yields entries. The pkgName field links handle and
 * parseScripts, so handle must set it before parsing runs.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.api.script.ScriptEntryFactory;
import com.rallano.octopus.sdk.net.bundle.BundleKeys;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 脚本列表操作
 * 
 * 
 */
public class ScriptListOperation implements RequestHandler {

    /**
     * Set from the request in handle and copied onto every parsed ScriptEntry; as instance state,
     * it holds the package of the last handled request.
     */
    private String pkgName;

    @Override
    public Bundle handle(final Context context, final HttpRequest httpRequest)
            throws ConnectionException, DataException, CustomException {

        String apiUrl = ApiUrlConfig.getInstance().getUrl(httpRequest.getAction());

        JSONObject client = RequestFactory.createAppDeviceInfo(context,
                httpRequest.getString("appVersionName"), httpRequest.getInt("appVersionCode"),
                httpRequest.getString("ch"));
        try {
            client.put("appName", httpRequest.getString("appName"));
            pkgName = httpRequest.getString("pkgName");
            client.put("pkgName", pkgName);
            client.put("page", httpRequest.getInt("page"));
            client.put("pageSize", httpRequest.getInt("pageSize"));
            client.put("pluginType", httpRequest.getString("pluginType"));
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
        }

        JSONObject data = RequestFactory.createRequest(
                IoUtils.generateId(), client);

        // Do http request

        CachedRequest request = new CachedRequest(context, apiUrl, httpRequest);

        request.setBody(data.toString());
        ConsoleLogger.debug("script list operation post data = %s", data.toString());
        request.setMethod(BaseRequest.Method.POST);
        // Connection errors are not caught here and reach the caller.
        BaseRequest.Response response = request.execute();
        return parseScriptList(context, response.body);
    }

    private Bundle parseScriptList(final Context context, final String response)
            throws DataException {

        ConsoleLogger.debug("script list operation response data = %s", response);

        Bundle bundle = new Bundle();

        StateResult result = null;
        try {
            ApiResponse apiResponse = new ApiResponse(response);

            result = StateResult.parse(apiResponse.getState());
            JSONArray arr = null;
            if (result.isSuccess() && apiResponse.getData() != null) {
                JSONObject object = apiResponse.getData();
                // An absent list or a JSON null list leaves arr null, so no script list is added.
                arr = object.isNull("list") ? null : object.optJSONArray("list");
            }

            ArrayList<ScriptEntry> scripts = null;
            // An empty array is treated like no list, so the key is absent rather than holding an
            // empty list.
            if (arr != null && arr.length() > 0) {
                scripts = parseScripts(context, arr);
            }
            // The state goes in even when it is unsuccessful, so callers can read its code and
            // message.
            bundle.putParcelable(BundleKeys.stateKey, result);
            if (null != scripts)
                bundle.putParcelableArrayList("bundle_script_projects", scripts);
        } catch (JSONException e) {
            ConsoleLogger.warn(e);
            throw new DataException("返回结果解析失败");
        }

        return bundle;
    }

    /**
     * Builds entries in array order and skips elements that are not JSON objects or that the
     * factory rejects with null; for example, an array of three items where one is a string gives
     * at most two entries.
     */
    private ArrayList<ScriptEntry> parseScripts(final Context context,
            final JSONArray scriptArray) throws JSONException {

        ArrayList<ScriptEntry> result = null;
        if (scriptArray != null && scriptArray != JSONObject.NULL) {

            result = new ArrayList<ScriptEntry>(scriptArray.length());
            JSONObject curProject = null;
            ScriptEntry entry = null;
            for (int i = 0; i < scriptArray.length(); i++) {

                curProject = scriptArray.optJSONObject(i);

                if (curProject != null && curProject != JSONObject.NULL) {
                    entry = ScriptEntryFactory.fromJson(curProject);
                    if (null != entry) {
                        // Each entry gets its package from the request, not from the JSON.
                        entry.pkgName = pkgName;
                        result.add(entry);
                    }
                }
            }

        }

        return result;
    }
}
