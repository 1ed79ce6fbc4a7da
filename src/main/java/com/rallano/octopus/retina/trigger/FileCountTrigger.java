/*
 * Decides whether collected files are due for upload by counting the non-empty regular files
 * directly inside one directory and comparing that count with a threshold that refresh loads from
 * RetinaPrefs. Until refresh runs, the threshold stays at Integer.MAX_VALUE, so in practice no
 * count reaches it and shouldUpload returns false.
 */
package com.rallano.octopus.retina.trigger;

import android.content.Context;
import android.text.TextUtils;

import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;

/**
 * 文件个数触发器
 */
public class FileCountTrigger implements UploadTrigger {

    private final String directoryPath;
    /**
     * volatile, so a value written by refresh is seen by a shouldUpload call made on another
     * thread.
     */
    private volatile int threshold = Integer.MAX_VALUE;

    public FileCountTrigger(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    @Override
    public boolean shouldUpload() {
        boolean result = false;
        // The do/while(false) lets each failed precondition break straight to the single return of
        // false.
        do {
            if (TextUtils.isEmpty(directoryPath)) {
                break;
            }
            File directory = new File(directoryPath);
            if (!directory.exists() || !directory.isDirectory()) {
                break;
            }
            File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                break;
            }
            int count = 0;
            for (File f : files) {
                // Subdirectories and zero-length files are not counted; for example, three files
                // of 10, 0 and 5 bytes give a count of 2.
                if (f != null && f.isFile() && f.length() > 0) {
                    count++;
                }
            }
            ConsoleLogger.debug("Retina upload trigger, current file count:" + count);
            if (count >= threshold) {
                result = true;
            }
        } while (false);
        return result;
    }

    @Override
    public void refresh(Context cxt) {
        // Replaces the threshold with the stored countUploadTrigger value; the trigger can only
        // fire after this has run.
        threshold = RetinaPrefs.getInt(cxt, "countUploadTrigger");
        ConsoleLogger.debug("Retina upload trigger, new count upload:" + threshold);
    }
}
