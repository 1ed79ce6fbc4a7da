package com.rallano.octopus.api;

/**
 * Version and file locations shared by the host and the SDK. Paths are relative to
 * context.getFilesDir().
 */
public class ApiConfig {

    public static int getApiVersion() {
        return 1;
    }

    public static String getRootPath() {
        return "octopus";
    }

    public static String getSdkApkPath() {
        return getRootPath() + "/octopus_sdk.apk";
    }

    public static String getSdkUpdateApkPath() {
        return getRootPath() + "/octopus_sdk_update.apk";
    }

    public static String getHostApkUpdateApkPath() {
        return getRootPath() + "/host_update.apk";
    }
}
