package com.rallano.octopus.sdk.engine;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.io.File;

/**
 * Runs one script directory on its own ScriptRunThread and reports state changes to the listener
 * given to run().
 */
public class ScriptRunner {
	/**
	 * Set by the worker thread, so getCurrent() is non-null only on a script thread.
	 */
	static ThreadLocal<ScriptRunner> currentRunnerHolder = new ThreadLocal<ScriptRunner>();

	final Context context;
	final ScriptEntry entry;
	IOnScriptRunningStateListener listener;
	/**
	 * Written by run() and stop() on caller threads and read from others.
	 */
	volatile boolean running;
	int stopId;
	int runId;
	long timestamp;

	public void setRunId(int id){
		this.runId = id;
	}

	public void setStopId(int id){
		this.stopId = id;
	}
	
	public ScriptRunner(Context context, ScriptEntry entry) {
		this.context = context;
		this.entry = entry;
	}

	public ScriptEntry getEntry() {
		return entry;
	}

	public boolean isRunning() {
		return running;
	}

	private void notifyError(ScriptEntry entry,
			IOnScriptRunningStateListener listener, String message) {
		if (listener != null) {
			try {
				listener.onScriptError(entry, message);
			} catch (RemoteException e) {
				ConsoleLogger.error(e);
			}
		}
	}

	public void run(IOnScriptRunningStateListener listener, int rotation) {
		if(entry == null || TextUtils.isEmpty(entry.scriptDir)){
			notifyError(entry, listener, "脚本不存在。");
			ConsoleLogger.error("脚本不存在。");
			return;
		}
		if (running) {
			notifyError(entry, listener, "此脚本已经在运行。");
			ConsoleLogger.debug("此脚本已经在运行。");
			return;
		}

		// Kept for notifyWindowMoved and the state notifications of this run.
		this.listener = listener;

		String path = findScriptFile(entry.scriptDir);

		ConsoleLogger.debug("runScript, path=%s", path);

		if (TextUtils.isEmpty(path)) {
			notifyError(entry, listener, "脚本文件不存在。");
			ConsoleLogger.debug("脚本文件不存在。");
			return;
		}

		// Set before the thread starts, so a second run() call is rejected at once.
		running = true;
		worker = new ScriptRunThread(this, path, rotation);
		worker.start();
	}

	public void stop() {
		if(entry == null || TextUtils.isEmpty(entry.scriptDir)){
			ConsoleLogger.error("script entry/dir is null.");
			return;
		}

		if (stopId == 0) {
			// 8 is the stop id used when no STOP_SCRIPT event has set one.
			stopId = 8;
		}

		// Errors are caught too, so native link failures don't escape and running is still
		// cleared.
		try {
			JNIBridge.forceLuaExit(entry.scriptDir);
		} catch (Exception e) {
			ConsoleLogger.error(e);
		} catch (Error e) {
			ConsoleLogger.error(e);
		}
		
		// Cleared without waiting for the worker thread to finish.
		running = false;
		worker = null;
	}
	
	public void notifyWindowMoved(int x,int y) {
		if (listener != null) {
			try {
				listener.onWindowMoved(x,y);
			} catch (RemoteException e) {
				ConsoleLogger.error(e);
			}
		}
	}
	

	/**
	 * States posted by ScriptRunThread: 0 when it starts, 1 when the result is 0, 3 when it is -2,
	 * 2 otherwise.
	 */
	final synchronized void postState(int state) {
		TaskExecutor.post(new ScriptEventNotifier(this, state));
	}
	
	// Returns the first .lua or .oct file found in the script directory.
	private static String findScriptFile(String scriptDir) {
		// listFiles() order is unspecified, so with several script files the choice isn't fixed.
		// Returns null when the directory can't be listed.
		if (TextUtils.isEmpty(scriptDir)) {
			ConsoleLogger.error("script dir is empty.");
			return null;
		} else {
			File dir = new File(scriptDir);
			File[] subFiles = dir.listFiles();
			
			if(subFiles != null) {
				for (File file : subFiles) {
					if(file != null) {
						String path = file.getAbsolutePath();
						
						if(!TextUtils.isEmpty(path) && ( path.endsWith(".lua") || path.endsWith(".oct"))) {
							return path;
						}
					}
				}
			}
		}
		
		return null;
	}

	private Thread worker;

	/**
	 * Returns 1 only when rotation is 3 or 4 and that digit occurs anywhere in supportedRotation,
	 * for example "34" matches both. Otherwise it returns 0.
	 */
	static int isRotationSupported(ScriptEntry entry, int rotation) {
		if (TextUtils.isEmpty(entry.supportedRotation)) {
			return 0;
		}

		switch (rotation) {
		case 3:
			if (entry.supportedRotation.contains(String.valueOf(3))) {
				return 1;
			}

			return 0;
		case 4:
			if (entry.supportedRotation.contains(String.valueOf(4))) {
				return 1;
			}

			return 0;
		}

		return 0;
	}
	
	public static ScriptRunner getCurrent(){
		return currentRunnerHolder.get();
	}
	
	public static ScriptEntry getCurrentEntry() {
		ScriptRunner current = getCurrent();
		return current != null ? current.getEntry() : null;
	}
}
