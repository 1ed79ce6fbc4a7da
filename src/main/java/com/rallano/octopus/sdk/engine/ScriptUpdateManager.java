package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.api.pub.listener.OnScriptUpdateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Static state shared by all script updates; reset() returns it to empty.
 */
public class ScriptUpdateManager {
	/**
	 * One status object per scriptId, created on first set and then updated in place.
	 */
	public static Map<Integer,ScriptEntry.ScriptEntryStatus> statusMap =  new HashMap<Integer,ScriptEntry.ScriptEntryStatus>();
	public static Map<Runnable, ScriptEntry> pendingTasks = new HashMap<Runnable, ScriptEntry>();
	
	public static OnScriptUpdateListener listener;

	public static void setScriptEntryStatus(ScriptEntry traceEntry,int status){

		ScriptEntry.ScriptEntryStatus scriptEntryStatus;
		ConsoleLogger.debug("updateScriptEntryStatus = " + traceEntry.scriptName+" state="+status);

		if(statusMap.containsKey(traceEntry.scriptId)){
			scriptEntryStatus = statusMap.get(traceEntry.scriptId);
		}else {
			scriptEntryStatus = new ScriptEntry.ScriptEntryStatus();
			scriptEntryStatus.scriptId = traceEntry.scriptId;
			statusMap.put(traceEntry.scriptId, scriptEntryStatus);
		}
		scriptEntryStatus.state = status;
	}

	public static boolean isScriptEntryDownloading(ScriptEntry traceEntry){
		boolean scriptEntryStatus = false;

		// Only a recorded state of 3 counts as downloading; an unknown scriptId gives false.
		if(statusMap.containsKey(traceEntry.scriptId) && 3 == statusMap.get(traceEntry.scriptId).state){
			scriptEntryStatus = true;
			ConsoleLogger.debug("checkScriptEntryDownloading = " + traceEntry.scriptName+" state="+scriptEntryStatus);
		}else{
			scriptEntryStatus = false;
			ConsoleLogger.debug("====+++checkScriptEntryDownloading = " + traceEntry.scriptName+" state="+scriptEntryStatus);
		}
		return scriptEntryStatus;
	}
	
	
	
	public static void setListener(OnScriptUpdateListener l) {
		listener = l;
	}

	/**
	 * Shutting down also drops the executor singleton, so the next getInstance starts a new pool.
	 */
	public static void reset() {
		ScriptUpdateExecutor.getInstance().shutdown();
		pendingTasks.clear();
		statusMap.clear();

	}
	public static int getScriptEntryState(ScriptEntry maintainScript) {
		ScriptEntry.ScriptEntryStatus traceScriptEntryStatus = statusMap.get(maintainScript.scriptId);
		// 5 is returned when no status was ever recorded for the scriptId.
		return traceScriptEntryStatus!=null ?  traceScriptEntryStatus.state : 5;
	}
	
	/**
	 * The post methods hand the callback to TaskExecutor instead of running it on the calling
	 * worker thread.
	 */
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
