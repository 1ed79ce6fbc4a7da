/*
 * Sends a body by POST to a URL, both set beforehand, and returns the reply body in a Bundle under
 * "bundle_plugin_operation". Call setUrl and setPostData before handle. The HttpRequest argument
 * is not read.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.sdk.cache.BasicRequest;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.BaseRequest;
import com.rallano.octopus.sdk.lib.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker.RequestHandler;

public class PostDataOperation implements RequestHandler {
	private String url;
	private String postData;
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setPostData(String postData) {
		this.postData = postData;
	}
	
	@Override
	public Bundle handle(Context context, HttpRequest request) {
		Bundle bundle = null;
		// If either setter was skipped, handle returns null rather than an empty Bundle, so a
		// missing setup can be told apart from a failed send.
		if (url == null || postData == null) {
			return null;
		}
		BaseRequest req = new BasicRequest(context, url);
		ConsoleLogger.debug("postData:" + postData);
		req.setPostData(postData);
		req.setMethod(BaseRequest.Method.POST);
		bundle = new Bundle();
		// A failure while sending is only logged. The caller then gets an empty Bundle with no
		// reply key, the same as when execute returns null.
		try {
			BaseRequest.Response response = req.execute();
			if (response != null) {
				bundle.putString("bundle_plugin_operation", response.body);
			}
		} catch (Exception e) {
			ConsoleLogger.warn(e);
		}
		return bundle;
	}

}
