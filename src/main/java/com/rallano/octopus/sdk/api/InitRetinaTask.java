/*
 * Main-thread task that initialises RetinaManager with the SDK resource context, which may be the
 * plain app context.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class InitRetinaTask implements Runnable {
    final SdkBridgeImpl owner;

    InitRetinaTask(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void run() {
        RetinaManager.init(owner.mSdkContext);
    }
}
