/*
 * Hands the loaded script list to the manager's request listener. An empty list is reported as a
 * request error, not as an empty success.
 */
package com.rallano.octopus.sdk.engine;

import java.util.ArrayList;

class ScriptListNotifier implements Runnable {

    final ScriptListLoadTask task;
    final ArrayList scripts;

    ScriptListNotifier(ScriptListLoadTask task, ArrayList scripts) {
        this.task = task;
        this.scripts = scripts;
    }

    @Override
    public void run() {
        if (scripts.size() == 0) {
            task.manager.scriptRequestListener.onRequestError();
        } else {
            task.manager.scriptRequestListener.onRequestFinished(scripts);
        }
    }

}
