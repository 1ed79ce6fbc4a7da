/*
 * Gives this module a request type that passes a context and a target URL to BaseRequest.
 */
package com.rallano.octopus.retina.request;

import android.content.Context;

import com.rallano.octopus.sdk.lib.net.client.BaseRequest;

public class RetinaRequest extends BaseRequest {
	
	public RetinaRequest(final Context context, final String host) {
		super(context, host);
	}
}
