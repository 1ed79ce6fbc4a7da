/*
 * Main-thread task that registers the running-state listener through ScriptEngine, which takes the
 * class lock and so waits for any lifecycle call in progress.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.IOnScriptRunningStateListener;

class SetRunningListenerTask implements Runnable {

    final SdkBridgeImpl owner;
    final IOnScriptRunningStateListener listener;

    SetRunningListenerTask(SdkBridgeImpl impl, IOnScriptRunningStateListener listener) {
        this.owner = impl;
        this.listener = listener;
    }

    @Override
    public void run() {
        ScriptEngine.setScriptRunningStateListener(listener);
    }
}
