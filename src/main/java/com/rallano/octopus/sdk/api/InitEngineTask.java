/*
 * Main-thread task that runs the once-a-day update check first, then initialises the engine with
 * the SDK resource context and the key.
 */
package com.rallano.octopus.sdk.api;

class InitEngineTask implements Runnable {

    final SdkBridgeImpl owner;
    final String key;

    InitEngineTask(SdkBridgeImpl impl, String key) {
        this.owner = impl;
        this.key = key;
    }

    @Override
    public void run() {
        owner.checkUpdate(key);
        ScriptEngine.init(owner.mSdkContext, key);
    }
}
