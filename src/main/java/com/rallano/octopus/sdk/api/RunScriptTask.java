/*
 * Runnable that defers one ScriptEngine.runScript() call until the task is run.
 */
package com.rallano.octopus.sdk.api;

class RunScriptTask implements Runnable {
    final SdkBridgeImpl bridge;

    RunScriptTask(SdkBridgeImpl bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        ScriptEngine.runScript();
    }
}
