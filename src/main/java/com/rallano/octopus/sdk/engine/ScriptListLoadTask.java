/*
 * On a worker thread, reads the scripts filtered by the manager's scriptName from the database,
 * then posts the list to a ScriptListNotifier.
 */
package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.ArrayList;

class ScriptListLoadTask implements Runnable {

    final UIManager manager;

    ScriptListLoadTask(UIManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ScriptDao dao = new ScriptDao(manager.context);
        ArrayList<ScriptEntry> scripts = dao.queryAllScripts(manager.scriptName);
        TaskExecutor.post(new ScriptListNotifier(this, scripts));
    }

}
