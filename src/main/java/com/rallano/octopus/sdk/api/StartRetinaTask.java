/*
 * Main-thread task that starts RetinaManager on the directory path that was given when the task
 * was posted.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class StartRetinaTask implements Runnable {
    final SdkBridgeImpl owner;
    final String path;

    StartRetinaTask(SdkBridgeImpl impl, String retinaDirectory) {
        owner = impl;
        path = retinaDirectory;
    }

    @Override
    public void run() {
        RetinaManager.start(path);
    }
}
