/*
 * A background job that reads one app's scripts from the database, then posts a NotifyScriptsTask
 * through TaskExecutor, which hands the list to the listener. The follow-up task reads this
 * object's listener field, so the two classes share it.
 */
package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.ArrayList;

final class LoadScriptsTask implements Runnable {
	final Context context;
	final String appName;
	final OnScriptRequestListener listener; 
    
    LoadScriptsTask(Context context, String appName, OnScriptRequestListener listener) {
		this.context = context;
		this.appName = appName;
		this.listener = listener;
	}

	@Override
	public void run() {
		ScriptDao dao = new ScriptDao(context);
		ArrayList<ScriptEntry> scripts = dao.queryAllScripts(appName);
		// Calling size here requires queryAllScripts to return a list rather than null.
		ConsoleLogger.debug("getScriptsFromDao " + scripts.size());
		TaskExecutor.post(new NotifyScriptsTask(this, scripts));
	}

}
