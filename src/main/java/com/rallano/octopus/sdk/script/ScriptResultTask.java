package com.rallano.octopus.sdk.script;

import java.util.ArrayList;

class ScriptResultTask implements Runnable {

	final ScriptLoadTask task;
	final ArrayList scripts;
	
	ScriptResultTask(ScriptLoadTask task, ArrayList scripts) {
		this.task = task;
		this.scripts = scripts;
	}
	
	@Override
	public void run() {
		task.listener.onRequestFinished(scripts);
	}

}
