/*
 * Runnable that keeps a ScriptEntry and a running-state listener from construction and, when run,
 * asks ScriptEngine to start that plugin and report to that listener.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;

class StartPluginTask implements Runnable {
    final ScriptEntry entry;
    final SdkBridgeImpl bridge;
    final IOnScriptRunningStateListener listener;

    StartPluginTask(SdkBridgeImpl bridge, ScriptEntry entry, IOnScriptRunningStateListener listener) {
        this.bridge = bridge;
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public void run() {
        ScriptEngine.startPlugin(entry, listener);
    }
}
