/*
 * Decides, for one script entry, whether to report its state, skip the download or download it,
 * and sends each outcome through ScriptUpdateManager's post methods. The executor runs it on a
 * pool thread. The numeric state and result codes it posts are passed through unchanged.
 */
package com.rallano.octopus.sdk.engine;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptUpdateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.script.ScriptRepository;
import com.rallano.octopus.sdk.util.FileUtils;

class ScriptUpdateTask implements Runnable {
	
	final ScriptUpdateExecutor executor;
	
	final ScriptEntry entry;
	final Context context;
	final OnScriptUpdateListener listener;
	ScriptUpdateTask(ScriptUpdateExecutor executor, OnScriptUpdateListener l, ScriptEntry scriptEntry, Context ctx) {
		this.executor = executor;
		listener = l;
		entry = scriptEntry;
		context = ctx;
	}
	@Override
	public void run() {
		if (listener == null) {
			ConsoleLogger.warn("listener is null...");
			return;
		}

		// When the entry's recorded state is 3, this task stores its listener as the shared one
		// and returns without starting a second download.
		if(ScriptUpdateManager.isScriptEntryDownloading(entry)){
			ConsoleLogger.debug("===+++ checkScriptUpdate script downloading");
			ScriptUpdateManager.setListener(listener);
			return;
		}

		if (entry == null) {
			ConsoleLogger.warn("script entry is null...");
			ScriptUpdateManager.postState(entry, 0);
			return;
		}
		
		if (context == null) {
			ConsoleLogger.warn("mContext is null...");
			ScriptUpdateManager.postState(entry, 0);
			return;
		}

        // An entry whose own state is 0 only gets state 1 posted; no files are checked and nothing
        // is downloaded.
        if(entry.state == 0){
            ScriptUpdateManager.postState(entry, 1);
        }else{
			ConsoleLogger.debug("scriptEntry.flags="+entry.flags);
			ConsoleLogger.debug("scriptEntry.scriptDir="+entry.scriptDir);

		// Bit 0 of flags requests an update. For example, flags 6 gives 6 & 1 = 0, so an existing
		// script file ends the task with result 5, while flags 3 always downloads. A clear bit
		// with no script file present also falls through to the download.
		if ((entry.flags & 1) == 0x0) {
			ConsoleLogger.debug("not need to update...");
			if (FileUtils.hasScriptFile(entry.scriptDir)) {
				ConsoleLogger.debug("not need to download!");
				ScriptUpdateManager.postResult(entry, 5);
				return;// 无需更新且脚本已存在时直接返回
			}
		}

		// A download counts as successful only if it returns true and the script file then exists,
		// which posts result 4; any other outcome posts state 2.
		if (ScriptRepository.downloadScript(context, entry)) {
				if(FileUtils.hasScriptFile(entry.scriptDir) ){
					ScriptUpdateManager.postResult(entry, 4);
				}else{
					ConsoleLogger.warn("doesScriptPathExist not !!!!!");
					ScriptUpdateManager.postState(entry, 2);
				}
			}else{
				ScriptUpdateManager.postState(entry, 2);
			}
	     }
	}
}
