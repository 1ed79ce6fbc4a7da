/*
 * Runnable that keeps the ScriptEntry given at construction and passes it to
 * ScriptEngine.setScriptConfig when the task is run.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

class SetScriptConfigTask implements Runnable {
    final ScriptEntry entry;
    final SdkBridgeImpl bridge;

    SetScriptConfigTask(SdkBridgeImpl bridge, ScriptEntry entry) {
        this.bridge = bridge;
        this.entry = entry;
    }

    @Override
    public void run() {
        ScriptEngine.setScriptConfig(entry);
    }
}
