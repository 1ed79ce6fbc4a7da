/*
 * Runnable that tears down RetinaManager first and then ScriptEngine each time it is run.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.retina.RetinaManager;

class DestroyTask implements Runnable {
    final SdkBridgeImpl bridge;

    DestroyTask(SdkBridgeImpl bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        RetinaManager.destroy();
        ScriptEngine.destroy();
    }
}
