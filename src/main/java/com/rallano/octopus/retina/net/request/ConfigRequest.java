package com.rallano.octopus.retina.net.request;

import android.content.Context;

import com.rallano.octopus.sdk.lib.http.client.BaseRequest;

public class ConfigRequest extends BaseRequest {

    public ConfigRequest(Context context, String url) {
        super(context, url);
    }

}
