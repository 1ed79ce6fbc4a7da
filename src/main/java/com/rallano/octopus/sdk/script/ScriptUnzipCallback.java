package com.rallano.octopus.sdk.script;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.util.Downloader;
import com.rallano.octopus.sdk.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class ScriptUnzipCallback implements Downloader.DownloadCallback {

	final File unzipDir;
	final ScriptEntry entry;

	ScriptUnzipCallback(File unzipDir, ScriptEntry entry) {
		this.unzipDir = unzipDir;
		this.entry = entry;
	}

	@Override
	public void onProgress(long current, long total) {
		// DO NOTHING
	}

	@Override
	public void onComplete(String path) {
		File f = new File(path);
		try {
			FileUtils.unzip(new FileInputStream(f), unzipDir, true);
			Logger.log("script unzip %s", unzipDir.getAbsolutePath());
			entry.scriptDir = unzipDir.getAbsolutePath();
		} catch (FileNotFoundException e) {
			Logger.log(e);
		}
	}

	@Override
	public void onError(Exception e) {
		Logger.log(e);
	}

}
