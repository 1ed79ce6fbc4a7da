/*
 * Tracks scripts in two ways. loadScripts scans the script directory and fills an in-memory list.
 * requestScriptsByApp and syncScripts run database work on TaskExecutor and report through an
 * OnScriptRequestListener. syncScripts uses mergeScripts to choose which server and local rows to
 * save, then reloads the rows for that app.
 */
package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.storage.ScriptDirectory;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** 脚本仓库：负责管理脚本 */
public class ScriptRepository {
    // 已安装的脚本
    private static final ArrayList<ScriptEntry> scripts = new ArrayList<ScriptEntry>(0);

    public static void loadScripts(Context context, final OnScriptRequestListener listener) {
        File dir = ScriptDirectory.getScriptDirectory(context);
        // A null directory ends the call without invoking the listener, so a caller waiting on it
        // gets no result.
        if (dir == null) {
            return;
        }
        // Only .lua and .oct files count. Keys become script names, and values are stored as
        // scriptDir.
        HashMap<String, String> scriptPair = FileUtils.findFilesBySuffix(dir.listFiles(), new String[] {".lua", ".oct"});
        ConsoleLogger.debug("Get Scripts: %s", scriptPair.toString());
        // The shared list is cleared and refilled on every call, and that same list object is
        // passed to the listener, so a later reload changes what an earlier listener holds.
        scripts.clear();
        for (String name : scriptPair.keySet()) {
            ScriptEntry e = new ScriptEntry();
            e.scriptName = name;
            e.scriptDir = scriptPair.get(name);
            scripts.add(e);
        }
        // The listener runs on the calling thread, unlike in the other two public methods.
        listener.onRequestFinished(scripts);
    }

    public static void requestScriptsByApp(Context context, String appName, OnScriptRequestListener listener) {
        TaskExecutor.execute(new LoadScriptsTask(context, appName, listener));
    }
    
    public static void syncScripts(Context context, ArrayList<ScriptEntry> serverScripts, OnScriptRequestListener listener) {
    	TaskExecutor.execute(new MergeScriptsTask(serverScripts, context, listener));
    }
    
    /**
     * Returns only the rows that need saving. These are matched server entries whose state
     * switched between zero and non-zero or whose version rose, local entries missing from the
     * server (forced to state 0), and server entries with no local match. For example, local {id 1
     * v2 state 1, id 2 state 1} and server {id 1 v3 state 1, id 3} give id 1 with flag 0x01, then
     * id 2 at state 0, then id 3.
     */
    static ArrayList<ScriptEntry> mergeScripts(ArrayList<ScriptEntry> serverScripts, ArrayList<ScriptEntry> localScripts) {
    	ArrayList<ScriptEntry> mergedScripts = new ArrayList<ScriptEntry>();
    	ArrayList<ScriptEntry> addScripts = new ArrayList<ScriptEntry>(serverScripts);
    	for (int i = 0; i < localScripts.size(); i++) {
			boolean exist = false;
			ScriptEntry localEntry = localScripts.get(i);
			for (int j = 0; j < serverScripts.size(); j++) {
				ScriptEntry serverEntry = serverScripts.get(j);
				if (serverEntry.scriptId == localEntry.scriptId) {
					exist = true;
					// Removing each matched entry leaves addScripts holding only the server
					// scripts with no local match, which are appended at the end.
					addScripts.remove(serverEntry);
					boolean changed = (serverEntry.state == 0 && localEntry.state != 0) || (serverEntry.state != 0 && localEntry.state == 0);
					if (serverEntry.scriptVersion > localEntry.scriptVersion) {
						// The bit is set on the server entry object itself, so the caller's list
						// sees the change too.
						serverEntry.flags |= 0x01;
						changed = true;
					}
					if (changed) {
						mergedScripts.add(serverEntry);
					}
					break;
				}
			}
			// A local entry that is already at state 0 and gone from the server is left out, so it
			// is not saved again.
			if (!exist && localEntry.state != 0) {
				localEntry.state = 0;
				mergedScripts.add(localEntry);
			}
		}
    	mergedScripts.addAll(addScripts);
    	return mergedScripts;
    }
}
