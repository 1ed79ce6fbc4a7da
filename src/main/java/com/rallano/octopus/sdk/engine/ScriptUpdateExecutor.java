/*
 * Runs script update tasks on one shared thread pool. getInstance lazily builds the single
 * executor using double-checked locking on a volatile field. submit wraps the request in a
 * ScriptUpdateTask, records it in ScriptUpdateManager.pendingTasks and starts it. shutdown stops
 * the pool and drops the instance, so the next getInstance builds a new pool.
 */
package com.rallano.octopus.sdk.engine;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptUpdateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScriptUpdateExecutor implements RejectedExecutionHandler{
	private static volatile ScriptUpdateExecutor instance = null;
	private ThreadPoolExecutor executor;
	private ScriptUpdateExecutor(){
		// Worked example for tasks that are all still running: tasks 1 to 5 start core threads,
		// tasks 6 to 11 fill the queue of 6, tasks 12 to 22 start extra threads up to 16, and task
		// 23 is rejected. Extra threads end after 3 seconds idle.
		executor = new ThreadPoolExecutor(5, 16, 3, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(6), new ThreadPoolExecutor.CallerRunsPolicy());
		// This replaces the CallerRunsPolicy passed above, so rejected tasks are passed to
		// TaskExecutor.post in a RejectedTaskRunner rather than run on the submitting thread.
		executor.setRejectedExecutionHandler(this);
	}
	
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		TaskExecutor.post(new RejectedTaskRunner(this, r));
	}
	
	public static ScriptUpdateExecutor getInstance() {
		if(instance == null) {
			synchronized(ScriptUpdateExecutor.class) {
				if(instance == null)
					instance = new ScriptUpdateExecutor();
			}
		}
		return instance;
	}
	
	public void submit(Context ctx, ScriptEntry scriptEntry, OnScriptUpdateListener l) {
		ScriptUpdateTask task = new ScriptUpdateTask(this, l, scriptEntry, ctx);
		ScriptUpdateManager.pendingTasks.put(task, scriptEntry);
		executor.execute(task);
	}
	
	public synchronized void shutdown() {
		try{
		// shutdownNow interrupts running tasks and drops queued ones without running them.
		executor.shutdownNow();
		}catch(Exception ex){
			ConsoleLogger.warn(ex);		
		}
		instance = null;
	}
}
