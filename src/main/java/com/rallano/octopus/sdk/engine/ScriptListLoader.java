/*
 * Used as the fallback when the script-list request fails. It reads the stored scripts from
 * ScriptDao, queried with the manager's scriptName, and posts them to ScriptListCallback, which
 * turns an empty result into an error.
 */
package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.ArrayList;

class ScriptListLoader implements Runnable {

    final UIManager manager;

    ScriptListLoader(UIManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {

        ScriptDao dao = new ScriptDao(manager.context);

        ArrayList<ScriptEntry> list = dao.queryAllScripts(manager.scriptName);

        TaskExecutor.post(new ScriptListCallback(this, list));
    }

}
