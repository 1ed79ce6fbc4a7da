/*
 * Download callback for SdkUpdateOperation. When the download completes, it moves the downloaded
 * temp file to the final SDK update path under the app's files directory and replaces any existing
 * file there. Progress callbacks are ignored and errors are only logged.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.DownloadUtils;

import java.io.File;

class ApkDownloadListener implements DownloadUtils.DownloadListener {

	final SdkUpdateOperation owner;
	final Context context;
	
	ApkDownloadListener(SdkUpdateOperation owner, Context context){
		this.owner = owner;
		this.context = context;
	}
	
    @Override
    public void onProgress(long curLen, long totalLen) {

    }

    @Override
    public void onComplete(String savePath) {
        ConsoleLogger.debug("Download onComplete: " + savePath);
        File saveFile = new File(savePath);
        if (saveFile.exists() && saveFile.isFile()) {
            File newSaveFile = new File(context.getFilesDir(), ApiConfig.getSdkUpdateApkPath());
            // The old file is deleted first because File.renameTo can fail when the destination
            // already exists.
            if (newSaveFile.exists()) {
                newSaveFile.delete();
            }

            saveFile.renameTo(newSaveFile);
        }
    }

    @Override
    public void onError(Exception e) {
    	ConsoleLogger.error(e);
    }
    
}
