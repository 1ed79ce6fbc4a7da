/*
 * Runnable that refreshes one CachedRequest's cache entry off the calling thread: it forces a
 * network call through executeRemote, then stores the result with cacheResult.
 */
package com.rallano.octopus.sdk.cache;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.client.BaseRequest;
import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;

class RefreshTask implements Runnable {

	final CachedRequest owner;
	
	RefreshTask(CachedRequest owner){
		this.owner = owner;
	}
	
    @Override
    public void run() {
        try{
            ConsoleLogger.debug("Async Execute Task Request(" + owner.request.getName() + ")");
            BaseRequest.Response response = owner.executeRemote();
            owner.cacheResult(response);
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }
    
}
