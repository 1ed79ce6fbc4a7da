package com.rallano.octopus.sdk.api;

import com.rallano.octopus.api.ICustomInfoGettable;
import com.rallano.octopus.api.IOnEngineStartListener;

/**
 * Runnable that starts ScriptEngine with the listener, the info source and the showUI flag
 * captured at construction.
 */
class StartEngineTask implements Runnable {
    final SdkBridgeImpl bridge;
    final IOnEngineStartListener listener;
    final ICustomInfoGettable gettable;
    final boolean showUI;

    StartEngineTask(SdkBridgeImpl bridge, IOnEngineStartListener listener, ICustomInfoGettable gettable,
                    boolean showUI) {
        this.bridge = bridge;
        this.listener = listener;
        this.gettable = gettable;
        this.showUI = showUI;
    }

    @Override
    public void run() {
        ScriptEngine.start(listener, gettable, showUI);
    }
}
