/*
 * Background job that refetches a stale cached request from the network and rewrites its cache
 * entries.
 */
package com.rallano.octopus.sdk.net.connection;

import com.rallano.octopus.sdk.lib.log.Logger;

/**
 * 异步缓存数据task，在后台重新请求网络并刷新缓存
 */
class AsyncCacheTask implements Runnable {

    final CachedRequest owner;

    AsyncCacheTask(CachedRequest asyncRequest) {
        this.owner = asyncRequest;
    }

    @Override
    public void run() {
        try {
            Logger.debug("Async Execute Task Request(" + owner.request.a() + ")");
            // Goes through executeNetwork rather than owner.a(), so the cache lookup is skipped
            // and a refresh cannot start another refresh.
            com.rallano.octopus.sdk.lib.datadroid.c.b.a httpResult = owner.executeNetwork();
            owner.cacheResult(httpResult);
        } catch (com.rallano.octopus.sdk.lib.datadroid.a.a ex) {
            ex.printStackTrace();
        }
    }
}
