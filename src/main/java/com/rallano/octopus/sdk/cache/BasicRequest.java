/*
 * Exposes the base request's context-and-URL constructor unchanged and adds no caching or other
 * behaviour.
 */
package com.rallano.octopus.sdk.cache;

import android.content.Context;

import com.rallano.octopus.sdk.lib.http.client.BaseRequest;

public class BasicRequest extends BaseRequest {

	public BasicRequest(Context context, String url) {
		super(context, url);
	}

}
