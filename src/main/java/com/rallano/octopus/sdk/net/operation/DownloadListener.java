/*
 * Download callback for the SDK update. On completion it moves the downloaded file into the app's
 * files directory at ApiConfig.getSdkUpdateApkPath(), replacing any earlier copy. Progress is
 * ignored and errors are only logged.
 */
package com.rallano.octopus.sdk.net.operation;

import android.content.Context;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.util.Downloader;

import java.io.File;

class DownloadListener implements Downloader.DownloadCallback {

	final SdkUpdateOperation operation;
	final Context context;

	DownloadListener(SdkUpdateOperation operation, Context context) {
		this.operation = operation;
		this.context = context;
	}

	@Override
	public void onProgress(long cur, long total) {
	}

	@Override
	public void onComplete(String filePath) {
		Logger.debug("Download onComplete: " + filePath);
		File downFile = new File(filePath);
		if (downFile.exists() && downFile.isFile()) {
			File outputFile = new File(context.getFilesDir(), ApiConfig.getSdkUpdateApkPath());
			// The old file is removed first so the rename does not depend on overwriting it.
			if (outputFile.exists()) {
				boolean delete = outputFile.delete();
			}
			boolean rename = downFile.renameTo(outputFile);
		}
	}

	@Override
	public void onError(Exception exception) {
		Logger.logError(exception);
	}

}
