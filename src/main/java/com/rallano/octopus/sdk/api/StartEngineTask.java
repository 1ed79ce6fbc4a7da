package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.ICustomInfoGettable;
import com.rallano.octopus.api.IOnEngineStartListener;

/**
 * Runnable that starts ScriptEngine with the listener, the info source and the keepRunning flag
 * captured at construction.
 */
class StartEngineTask implements Runnable {
    final SdkBridgeImpl bridge;
    final IOnEngineStartListener listener;
    final ICustomInfoGettable gettable;
    final boolean keepRunning;

    StartEngineTask(SdkBridgeImpl bridge, IOnEngineStartListener listener, ICustomInfoGettable gettable,
                    boolean keepRunning) {
        this.bridge = bridge;
        this.listener = listener;
        this.gettable = gettable;
        this.keepRunning = keepRunning;
    }

    @Override
    public void run() {
        ScriptEngine.start(listener, gettable, keepRunning);
    }
}
