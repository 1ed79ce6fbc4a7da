/*
 * Holds static, shared script-update state: a status record per scriptId, the map of submitted
 * tasks, and one listener. The post methods do no work here; each wraps its arguments in a task
 * object and hands it to TaskExecutor.post. reset tears down the executor and clears both maps.
 */
package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.api.pub.listener.OnScriptUpdateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class ScriptUpdateManager {
	public static Map<Integer,ScriptEntry.ScriptEntryStatus> statusMap =  new HashMap<Integer,ScriptEntry.ScriptEntryStatus>();
	public static Map<Runnable, ScriptEntry> pendingTasks = new HashMap<Runnable, ScriptEntry>();
	
	public static OnScriptUpdateListener listener;

	/**
	 * On the first call for a scriptId a status record is created and stored; later calls update
	 * that same record in place, so a record fetched earlier keeps seeing new states.
	 */
	public static void setScriptEntryStatus(ScriptEntry entry,int status){

		ScriptEntry.ScriptEntryStatus scriptEntryStatus;
		ConsoleLogger.debug("updateScriptEntryStatus = " + entry.scriptName+" state="+status);

		if(statusMap.containsKey(entry.scriptId)){
			scriptEntryStatus = statusMap.get(entry.scriptId);
		}else {
			scriptEntryStatus = new ScriptEntry.ScriptEntryStatus();
			scriptEntryStatus.scriptId = entry.scriptId;
			statusMap.put(entry.scriptId, scriptEntryStatus);
		}
		scriptEntryStatus.state = status;
	}

	public static boolean isScriptEntryDownloading(ScriptEntry entry){
		boolean downloading = false;

		// Only state 3 counts as downloading; a missing record or any other state returns false.
		if(statusMap.containsKey(entry.scriptId) && 3 == statusMap.get(entry.scriptId).state){
			downloading = true;
			ConsoleLogger.debug("checkScriptEntryDownloading = " + entry.scriptName+" state="+downloading);
		}else{
			downloading = false;
			ConsoleLogger.debug("====+++checkScriptEntryDownloading = " + entry.scriptName+" state="+downloading);
		}
		return downloading;
	}
	
	
	
	/**
	 * Only one listener is held, so each call replaces the previous one.
	 */
	public static void setListener(OnScriptUpdateListener l) {
		listener = l;
	}

	public static void reset() {
		// Shutting down first also clears the executor singleton, so a submit after reset runs on
		// a newly built pool.
		ScriptUpdateExecutor.getInstance().shutdown();
		pendingTasks.clear();
		statusMap.clear();

	}
	public static int getScriptEntryState(ScriptEntry entry) {
		ScriptEntry.ScriptEntryStatus status = statusMap.get(entry.scriptId);
		// 5 is returned for a script with no recorded status.
		return status!=null ?  status.state : 5;
	}
	
	public static void postState(final ScriptEntry scriptEntry, final int state) {
		TaskExecutor.post(new PostStateTask(scriptEntry, state));
	}
	
	public static void postResult(final ScriptEntry scriptEntry, final int result) {
		TaskExecutor.post(new PostResultTask(scriptEntry, result));
	}
	
	public static void postStatus(final ScriptEntry scriptEntry, final int status) {
		TaskExecutor.post(new PostStatusTask(scriptEntry, status));
	}
	
	public static void postProgress(final ScriptEntry scriptEntry, final long progress, final long all){
		TaskExecutor.post(new PostProgressTask(scriptEntry, progress, all));
	}

}
