/*
 * Runnable that keeps the ScriptEntry given at construction and asks ScriptEngine to stop that
 * plugin when the task is run.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

class StopPluginTask implements Runnable {
    final ScriptEntry entry;
    final SdkBridgeImpl bridge;

    StopPluginTask(SdkBridgeImpl bridge, ScriptEntry entry) {
        this.bridge = bridge;
        this.entry = entry;
    }

    @Override
    public void run() {
        ScriptEngine.stopPlugin(entry);
    }
}
