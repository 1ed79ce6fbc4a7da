/*
 * Forwards download progress for one script entry to ScriptUpdateManager.postProgress and logs
 * download errors. Completion triggers nothing here, so any follow-up after a finished download
 * must be started elsewhere.
 */
package com.rallano.octopus.sdk.script;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.engine.ScriptUpdateManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.DownloadUtils;

final class DownloadProgressListener implements DownloadUtils.DownloadListener {
	final ScriptEntry entry;
    
    DownloadProgressListener(ScriptEntry entry) {
		this.entry = entry;
	}

	@Override
    public void onProgress(long current, long total) {
        ScriptUpdateManager.postProgress(entry, current, total);
    }

    @Override
    public void onComplete(String path) {}

    @Override
    public void onError(Exception e) {
        ConsoleLogger.warn(e);
    }

}
