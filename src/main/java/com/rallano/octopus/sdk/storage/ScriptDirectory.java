/*
 * Builds the path filesDir/rootPath/script for the app and creates the folders when they are
 * missing.
 */
package com.rallano.octopus.sdk.storage;

import android.content.Context;

import com.rallano.octopus.api.ApiConfig;

import java.io.File;

/**
 * 脚本存放的父目录
 */
public class ScriptDirectory {

    public static String folderName = "octopus";// 基础数据目录名称

    /**
     * Read once from ApiConfig when the class loads.
     */
    public static final String rootPath = ApiConfig.getRootPath();

    /**
     * 存放脚本相关数据的目录，不存在时创建
     */
    public static File getScriptDirectory(Context context) {
        File scriptDir = null;
        // Returns null when the context or its files directory is null.
        if (context != null && context.getFilesDir() != null) {
            StringBuilder builder =
                    new StringBuilder(context.getFilesDir().getAbsolutePath()).append(File.separator)
                            .append(rootPath).append(File.separator)
                            .append("script").append(File.separator);

            scriptDir = new File(builder.toString());
            // The File is returned whether or not mkdirs succeeded.
            if (!scriptDir.exists()) {
                scriptDir.mkdirs();
            }
        }
        return scriptDir;
    }
}
