/*
 * Main-thread task that hands a ScriptEntry to ScriptEngine.setScriptConfig, keeping the entry
 * reference given at posting time.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

class SetConfigTask implements Runnable {
    final SdkBridgeImpl owner;
    final ScriptEntry entry;

    SetConfigTask(SdkBridgeImpl impl, ScriptEntry scriptEntry) {
        this.owner = impl;
        this.entry = scriptEntry;
    }

    @Override
    public void run() {
        ScriptEngine.setScriptConfig(entry);
    }
}
