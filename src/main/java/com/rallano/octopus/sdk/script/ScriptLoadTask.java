package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.ArrayList;

final class ScriptLoadTask implements Runnable {

	final Context context;
	final String appName;
	final OnScriptRequestListener listener;
	
	ScriptLoadTask(Context context, String appName, OnScriptRequestListener listener) {
		this.context = context;
		this.appName = appName;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		ScriptDao dao = new ScriptDao(context);
		ArrayList<ScriptEntry> scriptsFromDao = dao.loadByApp(appName);
		Logger.log("getScriptsFromDao " + scriptsFromDao.size());
		
		TaskExecutor.postMain(new ScriptResultTask(this, scriptsFromDao));
	}
	

}
