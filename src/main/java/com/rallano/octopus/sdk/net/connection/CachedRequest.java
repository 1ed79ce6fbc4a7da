/*
 * Wraps an HTTP request with a read-through cache. When caching is on for the Request, a() looks
 * up body and header entries keyed by the Request's hash code and returns them if both are
 * present. Otherwise it fetches over the network and passes the outcome to cacheResult. An entry
 * with refresh mode 1 that is past its fresh time is still returned at once, while AsyncCacheTask
 * refetches it in the background through executeNetwork. Only replies whose body parses as a
 * successful ResponseWrapper are stored.
 */
package com.rallano.octopus.sdk.net.connection;

import android.content.Context;
import android.text.TextUtils;

import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.net.cache.CacheStore;
import com.rallano.octopus.sdk.net.model.common.ResponseWrapper;
import com.rallano.octopus.sdk.net.request.SdkRequestManager;
import com.rallano.octopus.sdk.storage.cache.CacheEntry;
import com.rallano.octopus.sdk.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步缓存数据task，在发送network请求前，首先取出缓存中的数据
 */
public class CachedRequest extends com.rallano.octopus.sdk.lib.datadroid.c.b {

     Request request = null;
    private CacheStore cacheStore = null;

    public CachedRequest(Context context, String url, Request request) {
        super(context, url);
        this.request = request;
        this.cacheStore = SdkRequestManager.getInstance(context).getCacheStore(context);
    }

    @Override
    public com.rallano.octopus.sdk.lib.datadroid.c.b.a a() throws com.rallano.octopus.sdk.lib.datadroid.a.a {
        // Keys come from hashCode, so requests with equal hash codes read and write the same cache
        // entries.
        int requestHash = request.hashCode();
        com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult = null;

        Logger.debug(" Execute Request");

        // When request.d() is false, the cache is neither read nor written.
        if (!request.d()) {
            Logger.debug("The Request(" + request.a() + ") Unenabled Cache");
            httpResult = super.a();
        } else {
            String bodyKey = cacheStore.buildKey("body_" + requestHash);
            String headerKey = cacheStore.buildKey("header_" + requestHash);
            CacheEntry bodyResult = cacheStore.get(bodyKey, request.a());
            CacheEntry headerResult = cacheStore.get(headerKey, request.a());

            // Both body and header must be present and non-empty; a half-written pair is treated
            // as a miss and fetched again.
            if (bodyResult != null && headerResult != null && !TextUtils.isEmpty(bodyResult.value) && !TextUtils.isEmpty(headerResult.value)) {
                Logger.debug("Hit Cache Request(" + request.a() + ") Key: " + bodyKey);
                // freshUntil is in seconds. With freshUntil 1000 and a clock of 1001000 ms, 1001 >
                // 1000, so a refresh starts, yet the stale body is still returned below.
                if (bodyResult.refreshMode == 1 && bodyResult.freshUntil < System.currentTimeMillis() / 1000) {
                    // 如果缓存超过了保鲜时间，则调用异步Task去获取网络最新的数据
                    refreshCacheAsync();
                }
                try {
                    // Headers were stored as JSON text by cacheResult and are rebuilt into a map
                    // here.
                    HashMap headers = (HashMap) JsonUtils.toMap(new JSONObject(headerResult.value));
                    httpResult = new com.rallano.octopus.sdk.lib.datadroid.c.b.a(headers, bodyResult.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Logger.debug("Execute Task Request(" + request.a() + ")");
                httpResult = super.a();
                // A network result is offered to the cache on a miss; cacheResult decides whether
                // it qualifies.
                cacheResult(httpResult);
            }
        }

        return httpResult;
    }

    private void refreshCacheAsync() throws com.rallano.octopus.sdk.lib.datadroid.a.a {
        TaskExecutor.execute(new AsyncCacheTask(this));
    }

    /**
     * Stores body and normalized headers under the same keys a() reads, both with the expiration
     * from request.b(). It runs on the caller's thread after a miss and on the executor thread
     * from AsyncCacheTask.
     */
    void cacheResult(com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult) {
        int requestHash = request.hashCode();
        int expiration = request.b();

        String bodyKey = cacheStore.buildKey("body_" + requestHash);
        String headerKey = cacheStore.buildKey("header_" + requestHash);

        // An empty body is never cached.
        if (httpResult.b.equals("")) {
            Logger.debug("Did not Cache, The Request(" + request.a() + ") Result is failed");
        } else {
            try {
                ResponseWrapper responseWrapper = new ResponseWrapper(httpResult.b);
                // Bodies that parse but report failure are skipped, so an error reply never
                // replaces a cached good one.
                if (!responseWrapper.isSuccess()) {
                    Logger.debug("Did not Cache, The Request(" + request.a() + ") Result is failed");
                    return;
                }
            } catch (JSONException ex) {
                Logger.debug("Did not Cache, The Request(" + request.a() + ") Result is failed: " + ex);
                return;
            } catch (Exception ex) {
                Logger.debug("Did not Cache, The Request(" + request.a() + ") Result is failed: " + ex);
                return;
            }
            Logger.debug("Set Cache Request(" + request.a() + ")");
            cacheStore.put(bodyKey, httpResult.b, expiration, request.a(), request.e());
            cacheStore.put(headerKey, new JSONObject(normalizeHeaders(httpResult.a)).toString(), expiration, request.a(), request.e());

        }
    }

    /**
     * Copies the map and moves the entry under the null key to "status", because a null key cannot
     * be written as a JSON object name. For example, {null:[x], "Date":[y]} becomes {"status":[x],
     * "Date":[y]}. With no null key, "status" maps to null. The caller's map is left unchanged.
     */
    private Map<String, List<String>> normalizeHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> nheaders;
        nheaders = new HashMap<String, List<String>>(headers);
        nheaders.put("status", nheaders.get(null));
        nheaders.remove(null);

        return nheaders;
    }

    /**
     * Plain network call that bypasses the cache lookup in a(); AsyncCacheTask uses it so a
     * refresh does not read back the stale entry.
     */
    final com.rallano.octopus.sdk.lib.datadroid.c.b.a executeNetwork() throws com.rallano.octopus.sdk.lib.datadroid.a.a {
        return super.a();
    }
}
