package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.config.AppStorage;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

final class ScriptSyncTask implements Runnable {

	final ArrayList scripts;
	final Context context;
	final OnScriptRequestListener listener;

	ScriptSyncTask(ArrayList scripts, Context context,
			OnScriptRequestListener listener) {
		this.scripts = scripts;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		ScriptEntry e = (ScriptEntry) scripts.get(0);
		String appName = e.appName;
		ScriptDao dao = new ScriptDao(context);
		ArrayList<ScriptEntry> cacheScripts = dao.queryByApp(appName);

		ArrayList<ScriptEntry> changedScripts = cacheScripts == null
				|| cacheScripts.size() == 0 ? scripts : ScriptManager
				.findChangedScripts(scripts, cacheScripts);

		String scriptsDir = context.getFilesDir().getAbsolutePath() + File.separator + AppStorage.SCRIPT_DIR_NAME;
		if (!FileUtils.exists(scriptsDir)) {
			FileUtils.createDir(scriptsDir, false);
		}
		
		for (ScriptEntry en : changedScripts) {
			if (en.state != 0) {
				ScriptManager.downloadScript(context, en);
			}
		}

		dao.saveScripts(changedScripts);

		ScriptManager.queryScripts(context, appName, listener);
	}

}
