/*
 * Through RequestManager, onSuccess gets the result bundle, and onFailure gets it with a status
 * code (-1 when absent) and an error type.
 */
package com.rallano.octopus.sdk.lib.http.callback;

import android.os.Bundle;

import com.rallano.octopus.sdk.lib.http.request.HttpRequest;

/**
 * Called on the main thread with the outcome of a request sent through RequestManager.
 */
public interface RequestListener {

	/**
	 * data is never null when called through RequestManager, which substitutes an empty Bundle.
	 */
	public void onSuccess(HttpRequest request, Bundle data);

	/**
	 * errorType: 1 connection, 2 data, 3 custom.
	 */
	public void onFailure(HttpRequest request, Bundle data, int statusCode, int errorType);
}
