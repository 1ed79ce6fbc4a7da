/*
 * Wraps a base HTTP request with a disk cache keyed by the describing HttpRequest's hash code.
 * When the request turns caching off, execute goes straight to the network. Otherwise it returns a
 * cached body and header pair when both are present and non-empty. It also starts a background
 * refresh through RefreshTask when the body entry has type 1 and its time, in seconds, has passed.
 * On a miss it runs the network call and stores the result with cacheResult, which keeps only
 * bodies that ApiResponse reports as successful; RefreshTask calls executeRemote and cacheResult
 * on this same object from another thread.
 */
package com.rallano.octopus.sdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.rallano.octopus.sdk.core.cache.DiskCache;
import com.rallano.octopus.sdk.core.net.RequestManager;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.client.BaseRequest;
import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.stat.model.StatEvent;
import com.rallano.octopus.sdk.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedRequest extends BaseRequest {

    /**
     * Package-visible so RefreshTask can read the request name for logging; its hashCode seeds
     * every cache key.
     */
    HttpRequest request = null;
    /**
     * Looked up once at construction and used both to read entries in execute and to write them in
     * cacheResult.
     */
    private DiskCache cache = null;

    public CachedRequest(Context context, String url, final HttpRequest request) {
        super(context, url);
        this.request = request;
        this.cache = RequestManager.getInstance(context).getCache(context);
    }

    @Override
    public Response execute()
            throws ConnectionException {
        // Reads and writes build their keys from this hash, so two HttpRequest objects with equal
        // hashCode share one cache slot, and the hash must not change between execute and
        // cacheResult.
        int requestHash = request.hashCode();
        ConsoleLogger.debug(" Execute Request");
        Response response = null;
        if (!request.isCacheEnabled()) {
            ConsoleLogger.debug("The Request(" + request.getName() + ") Unenabled Cache");
            return super.execute();
        }

        // Body and headers are kept as two separate records; for example, hash 42 gives body_42
        // and header_42 before resolveKey maps them to stored keys.
        String bodyRecord = "body_" + requestHash;
        String headerRecord = "header_" + requestHash;
        String bodyActualKey = cache.resolveKey(bodyRecord);
        String headerActualKey = cache.resolveKey(headerRecord);
        StatEvent bodyEntry = cache.get(bodyActualKey, request.getName());
        StatEvent headerEntry = cache.get(headerActualKey, request.getName());
        // A hit needs both records; if either is missing or empty, the request goes to the network
        // and both records are written again.
        if ((bodyEntry != null) && (headerEntry != null) && !TextUtils.isEmpty(bodyEntry.value) && !TextUtils.isEmpty(headerEntry.value)) {
            ConsoleLogger.debug("Hit Cache Request(" + request.getName() + ") Key: " + bodyActualKey);
            // 缓存已过期（秒）时在后台刷新
            if (bodyEntry.type == 1 && bodyEntry.time < System.currentTimeMillis() / 1000L) {
                // The stale entry is still returned at once; the refresh only updates the cache
                // for later calls.
                refreshCacheAsync();
            }

            try {
                // The headers were stored as JSON by cacheResult; if they fail to parse, execute
                // returns null instead of falling back to the network.
                HashMap<String, List<String>> header = (HashMap<String, List<String>>) JsonUtils.toMap(new JSONObject(headerEntry.value));
                response = new Response(header, bodyEntry.value);
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
        } else {
            ConsoleLogger.debug("Execute Task Request(" + request.getName() + ")");
            response = super.execute();
            // Results are cached only after the network call returns; a ConnectionException from
            // super.execute propagates and nothing is stored.
            cacheResult(response);
        }
        return response;
    }

    /**
     * Hands RefreshTask to the TaskExecutor so the caller that got the stale data is not held up
     * by the refresh.
     */
    private void refreshCacheAsync() throws ConnectionException {
        TaskExecutor.execute(new RefreshTask(this));
    }

    /**
     * Writes under the same keys that execute reads, using the request's cache time and mode.
     * Nothing is stored for an empty body, for a body that fails to parse, or for an ApiResponse
     * whose code is not the success code.
     */
    void cacheResult(Response response) {
        int requestHash = request.hashCode();
        int time = request.getCacheTime();
        String bodyRecord = "body_" + requestHash;
        String headerRecord = "header_" + requestHash;

        String bodyActualKey = cache.resolveKey(bodyRecord);
        String headerActualKey = cache.resolveKey(headerRecord);
        if (response.body.equals("")) {
            ConsoleLogger.debug("Did not Cache, The Request(" + request.getName() + ") Result is failed");
        }
        else {
            try {
                ApiResponse result = new ApiResponse(response.body);
                if (!result.isSuccess()) {
                    ConsoleLogger.debug("Did not Cache, The Request(" + request.getName() + ") Result is failed");
                    return;
                }
            } catch (JSONException e) {
                ConsoleLogger.debug("Did not Cache, The Request(" + request.getName() + ") Result is failed: " + e);
                return;
            } catch (Exception e) {
                ConsoleLogger.debug("Did not Cache, The Request(" + request.getName() + ") Result is failed: " + e);
                return;
            }

            ConsoleLogger.debug("Set Cache Request(" + request.getName() + ")");
            // Body and header records get the same cache time and mode, so they are meant to
            // expire together.
            cache.put(bodyActualKey, response.body, time, request.getName(), request.getCacheMode());
            JSONObject headerValue = new JSONObject(withStatusHeader(response.headers));
            cache.put(headerActualKey, headerValue.toString(), time, request.getName(), request.getCacheMode());

        }

    }

    /**
     * Copies the headers and moves the entry under the null key to "status" so the map can be
     * turned into a JSONObject; the source map is left unchanged, and with no null key "status"
     * maps to null.
     */
    private Map<String, List<String>> withStatusHeader(Map<String, List<String>> src) {
        Map<String, List<String>> dest = new HashMap<String, List<String>>(src);
        dest.put("status", dest.get(null));
        dest.remove(null);
        return dest;
    }

    /**
     * Skips the cache entirely, so a refresh always reaches the network instead of reading the
     * stale entry again.
     */
    final Response executeRemote() throws ConnectionException {
        return super.execute();
    }

}
