/*
 * Main-thread task that turns off JNIBridge key-event listening through ScriptEngine.
 */
package com.rallano.octopus.sdk.api;

class StopListenKeyTask implements Runnable {

    final SdkBridgeImpl owner;

    StopListenKeyTask(SdkBridgeImpl impl) {
        this.owner = impl;
    }

    @Override
    public void run() {
        ScriptEngine.stopListenKeyEvent();
    }
}
