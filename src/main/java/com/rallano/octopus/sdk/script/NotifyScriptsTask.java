/*
 * Delivers a loaded script list to the listener of the LoadScriptsTask that created it. It runs
 * after the load, through TaskExecutor.post.
 */
package com.rallano.octopus.sdk.script;

import java.util.ArrayList;

class NotifyScriptsTask implements Runnable {
	final LoadScriptsTask owner;
	final ArrayList scripts;
	
	NotifyScriptsTask(LoadScriptsTask owner, ArrayList scripts) {
		this.owner = owner;
		this.scripts = scripts;
	}

	@Override
	public void run() {
		owner.listener.onRequestFinished(scripts);
	}

}
