package com.rallano.octopus.sdk.api;

import com.rallano.octopus.sdk.engine.EngineManager;

/**
 * Runnable that asks EngineManager to stop every running script.
 */
class StopAllTask implements Runnable {
    final SdkBridgeImpl bridge;

    StopAllTask(SdkBridgeImpl bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        EngineManager.getInstance().stopAllScripts();
    }
}
