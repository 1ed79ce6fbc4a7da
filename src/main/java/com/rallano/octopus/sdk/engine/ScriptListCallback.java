/*
 * Reports a locally loaded script list to the manager's stored scriptRequestListener. An empty
 * list becomes onRequestError, and any other list goes to onRequestFinished.
 */
package com.rallano.octopus.sdk.engine;

import java.util.ArrayList;

class ScriptListCallback implements Runnable {

    final ScriptListLoader task;

    final ArrayList scripts;

    ScriptListCallback(ScriptListLoader task, ArrayList list) {
        this.task = task;
        this.scripts = list;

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
