/*
 * Runnable that defers one ScriptEngine.stopScript() call until the task is run.
 */
package com.rallano.octopus.sdk.api;

class StopScriptTask implements Runnable {
    final SdkBridgeImpl bridge;

    StopScriptTask(SdkBridgeImpl bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        ScriptEngine.stopScript();
    }
}
