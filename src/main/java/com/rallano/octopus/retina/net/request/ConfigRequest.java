package com.rallano.octopus.retina.net.request;

import android.content.Context;

import com.rallano.octopus.sdk.lib.datadroid.c.b;

public class ConfigRequest extends b {

    public ConfigRequest(Context context, String url) {
        super(context, url);
    }

}
