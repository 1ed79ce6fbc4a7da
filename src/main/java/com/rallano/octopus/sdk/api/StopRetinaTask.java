/*
 * Main-thread task that stops RetinaManager for the single directory path captured at posting
 * time.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class StopRetinaTask implements Runnable {
    final SdkBridgeImpl owner;
    final String path;

    StopRetinaTask(SdkBridgeImpl impl, String retinaDirectory) {
        owner = impl;
        path = retinaDirectory;
    }

    @Override
    public void run() {
        RetinaManager.stop(path);
    }
}
