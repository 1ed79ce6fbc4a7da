/*
 * Runnable that tells ScriptEngine to stop listening for key events when it is run.
 */
package com.rallano.octopus.sdk.api;

class StopListenKeyEventTask implements Runnable {
    final SdkBridgeImpl bridge;

    StopListenKeyEventTask(SdkBridgeImpl bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        ScriptEngine.stopListenKeyEvent();
    }
}
