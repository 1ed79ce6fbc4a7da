package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;

/**
 * The script runner thread.
 */
class ScriptRunThread extends Thread{
	final ScriptRunner runner;
	final String scriptPath;
	final int rotation;

	ScriptRunThread(ScriptRunner runner, String scriptPath,
			int rotation) {
		this.runner = runner;
		this.scriptPath = scriptPath;
		this.rotation = rotation;
	}

	public void run() {
		// Binds the runner to this thread for ScriptRunner.getCurrent().
		ScriptRunner.currentRunnerHolder.set(this.runner);
		runner.postState(0);

		// Stays -1 if an exception occurs, which is reported as state 2.
		int result = -1;

		try {
			String mmapDir = runner.entry.scriptDir;
			
			ConsoleLogger.debug("runScript, mmapDir=%s", mmapDir);
			
			// sc_map is deleted and recreated so each run starts with an empty file in the script
			// directory.
			File mmapFile = new File(mmapDir, "sc_map");
			mmapFile.delete();
			mmapFile.createNewFile();
			
			result = JNIBridge.runScript(this.runner.context,
					this.runner.entry.scriptDir, scriptPath,
					mmapDir, ScriptRunner.isRotationSupported(this.runner.entry, rotation));
		} catch (Exception e) {
			ConsoleLogger.error(e);
		}
		
		ConsoleLogger.debug("runScript, result=%d", result);

		if (result == 0) {
			runner.postState(1);
		} else if (result == -2) {
			runner.postState(3);
		} else {
			runner.postState(2);
		}
	}
}
