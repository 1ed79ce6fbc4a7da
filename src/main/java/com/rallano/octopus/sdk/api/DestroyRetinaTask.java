/*
 * Runnable that SdkBridgeImpl posts to run RetinaManager.destroy on the main thread, after any
 * tasks posted earlier.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class DestroyRetinaTask implements Runnable {
    final SdkBridgeImpl owner;

    DestroyRetinaTask(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void run() {
        RetinaManager.destroy();
    }
}
