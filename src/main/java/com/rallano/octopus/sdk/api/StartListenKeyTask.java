/*
 * Main-thread task that turns on JNIBridge key-event listening through ScriptEngine.
 */
package com.rallano.octopus.sdk.api;

class StartListenKeyTask implements Runnable {

    final SdkBridgeImpl owner;

    StartListenKeyTask(SdkBridgeImpl impl) {
        owner = impl;
    }

    @Override
    public void run() {
        ScriptEngine.startListenKeyEvent();
    }
}
