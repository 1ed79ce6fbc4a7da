package com.rallano.octopus.sdk.api;

import android.os.Bundle;

import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.RequestManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

class UpdateCheckListener implements RequestManager.b {

    final SdkBridgeImpl owner;

    UpdateCheckListener(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void a(Request request, Bundle bundle) {
        boolean update = false;
        if (bundle != null) {
            update = bundle.getBoolean("bundle_sdk_update", false);
        }
        ConsoleLogger.debug("checkUpdate: " + update);
    }

    @Override
    public void a(Request request, Bundle bundle, int statusCode, int errorType) {
        ConsoleLogger.debug("checkUpdate error, statusCode:" + statusCode + " errorType:" + errorType);
    }
}
