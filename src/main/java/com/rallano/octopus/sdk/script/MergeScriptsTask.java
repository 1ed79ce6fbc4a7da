/*
 * Applies a server script list to local storage. It loads the stored scripts of the same app,
 * merges the two lists through ScriptRepository.mergeScripts, saves the result, and then starts a
 * reload that ends by calling the listener.
 */
package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.storage.ScriptDirectory;
import com.rallano.octopus.sdk.db.dao.ScriptDao;

import java.util.ArrayList;

final class MergeScriptsTask implements Runnable {
	final ArrayList scripts;
	final Context context;
	final OnScriptRequestListener listener;
	
	MergeScriptsTask(ArrayList scripts, Context context, OnScriptRequestListener listener) {
		this.scripts = scripts;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The app name is taken from the first entry, so the list must be non-empty (get(0) throws
		// otherwise), and every entry is treated as belonging to that app.
		String appName = ((ScriptEntry) scripts.get(0)).appName;
		ScriptDao dao = new ScriptDao(context);
		ArrayList<ScriptEntry> localScripts = dao.queryScripts(appName);
		ArrayList<ScriptEntry> updateScripts = scripts;
		// With no stored rows there is nothing to compare against, so the server list is saved as
		// it is.
		if (localScripts != null && localScripts.size() != 0) {
			updateScripts = ScriptRepository.mergeScripts(scripts, localScripts);
		}
		ScriptDirectory.getScriptDirectory(context);
		dao.saveAll(updateScripts);
		// Reloading after the save means the listener receives the stored rows, not the raw server
		// list.
		ScriptRepository.requestScriptsByApp(context, appName, listener);
	}

}
