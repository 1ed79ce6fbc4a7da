/*
 * Decides whether collected files are due for upload by summing the byte lengths of the regular
 * files directly inside one directory and comparing the total with a threshold in bytes. refresh
 * loads that threshold from RetinaPrefs in kilobytes. Before refresh it is Long.MAX_VALUE, so no
 * total reaches it.
 */
package com.rallano.octopus.retina.trigger;

import android.content.Context;
import android.text.TextUtils;

import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;

/**
 * 文件大小触发器
 */
public class FileSizeTrigger implements UploadTrigger {

    private final String directoryPath;
    private volatile long sizeThreshold = Long.MAX_VALUE;

    public FileSizeTrigger(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    @Override
    public boolean shouldUpload() {
        boolean result = false;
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
            // Accumulated as a long, so totals above the int range do not overflow.
            long size = 0;
            for (File f : files) {
                // Nested directories are not entered, so only files at the top level count toward
                // the total.
                if (f != null && f.isFile() && f.length() > 0) {
                    size += f.length();
                }
            }
            ConsoleLogger.debug("Retina upload trigger, current total size:" + size);
            if (size >= sizeThreshold) {
                result = true;
            }
        } while (false);
        return result;
    }

    @Override
    public void refresh(Context cxt) {
        // The stored value is in kilobytes; multiplying by 1024L makes the product a long, so a
        // setting of 2048 becomes 2097152 bytes with no int overflow.
        sizeThreshold = RetinaPrefs.getInt(cxt, "dataUploadTrigger") * 1024L; // KB
        ConsoleLogger.debug("Retina upload trigger, new data upload:" + sizeThreshold);
    }
}
