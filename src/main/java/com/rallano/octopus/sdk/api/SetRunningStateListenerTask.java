/*
 * Runnable that keeps the running-state listener given at construction and, when run, passes it to
 * ScriptEngine as its script running-state listener.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.IOnScriptRunningStateListener;

class SetRunningStateListenerTask implements Runnable {
    final SdkBridgeImpl bridge;
    final IOnScriptRunningStateListener listener;

    SetRunningStateListenerTask(SdkBridgeImpl bridge, IOnScriptRunningStateListener listener) {
        this.bridge = bridge;
        this.listener = listener;
    }

    @Override
    public void run() {
        ScriptEngine.setScriptRunningStateListener(listener);
    }
}
