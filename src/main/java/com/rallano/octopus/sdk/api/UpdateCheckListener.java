/*
 * Receives the result of the daily update request sent by SdkBridgeImpl.checkUpdate and only logs
 * it: the bundle_sdk_update flag on success, or the status code and error type on failure.
 */
package com.rallano.octopus.sdk.api;

import android.os.Bundle;

import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

class UpdateCheckListener implements RequestListener {

    final SdkBridgeImpl owner;

    UpdateCheckListener(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void onSuccess(HttpRequest request, Bundle bundle) {
        boolean update = false;
        // A null bundle is read as no update rather than causing an error.
        if (bundle != null) {
            update = bundle.getBoolean("bundle_sdk_update", false);
        }
        ConsoleLogger.debug("checkUpdate: " + update);
    }

    @Override
    public void onFailure(HttpRequest request, Bundle bundle, int statusCode, int errorType) {
        ConsoleLogger.debug("checkUpdate error, statusCode:" + statusCode + " errorType:" + errorType);
    }
}
