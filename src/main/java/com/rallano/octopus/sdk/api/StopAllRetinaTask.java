/*
 * Main-thread task that calls RetinaManager.stopAll, after any Retina tasks posted before it.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class StopAllRetinaTask implements Runnable {
    final SdkBridgeImpl owner;

    StopAllRetinaTask(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void run() {
        RetinaManager.stopAll();
    }
}
