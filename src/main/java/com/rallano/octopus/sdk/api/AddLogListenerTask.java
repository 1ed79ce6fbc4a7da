/*
 * Runnable that SdkBridgeImpl posts so that a log listener is handed to ScriptEngine on the main
 * thread, in posting order.
 */
package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.ILogListener;

class AddLogListenerTask implements Runnable {
    final SdkBridgeImpl owner;
    final ILogListener listener;

    AddLogListenerTask(SdkBridgeImpl impl, ILogListener l) {
        owner = impl;
        listener = l;
    }

    @Override
    public void run() {
        ScriptEngine.addLogListener(listener);
    }
}
