/*
 * Collects crash files from a jnicrash directory and uploads them as one text report to the
 * /log.collect endpoint. A CrashReportTask lists the .stacktrace files there, and sendReports
 * sorts them and reads the newest one. It wraps that file with package info, device info and an
 * optional logcat file, and postErrorLog sends the result. deleteFiles then removes or renames
 * every listed file. getCrashDir picks the directory, preferring the external cache, and the
 * helpers draw on the Context held here. File-read and upload errors are logged and turned into
 * report text or a false result.
 */
package com.rallano.octopus.sdk.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.rallano.octopus.sdk.config.AppConfig;
import com.rallano.octopus.sdk.lib.http.client.BaseRequest;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.core.config.ApiUrlConfig;
import com.rallano.octopus.sdk.operation.RequestFactory;
import com.rallano.octopus.sdk.cache.BasicRequest;
import com.rallano.octopus.sdk.util.DeviceUtils;
import com.rallano.octopus.sdk.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class CrashReporter {
    /**
     * Used for system services, package metadata and cache directories; the upload request is
     * built with its application context.
     */
    private Context context;

    public CrashReporter(Context context) {
        this.context = context;
    }

    /**
     * Hands a CrashReportTask to TaskExecutor for running; that task does the list, send and
     * delete steps.
     */
    public void sendCrashReports() {
        TaskExecutor.execute(new CrashReportTask(this));
    }

    @SuppressWarnings("deprecation")
    private long getAvailableRom() {
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast to long comes before the multiply so large partitions don't overflow int:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above the int limit of
        // 2,147,483,647.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();// 可用空间
    }

    @SuppressWarnings("deprecation")
    private long getTotalRom() {
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Same long multiply as getAvailableRom but with the total block count, giving the
        // partition size in bytes.
        return (long) stat.getBlockSize() * stat.getBlockCount();// 总空间
    }

    @SuppressWarnings("deprecation")
    private String buildDeviceInfo(boolean jniCrash) {
        final StringBuilder dInfo = new StringBuilder();

        dInfo.append("==== Device Info ====\n");
        dInfo.append("UUID: ").append(DeviceUtils.getUuid(context)).append('\n');
        dInfo.append("Model: ").append(Build.MODEL).append('\n');
        dInfo.append("OS Version: ").append(Build.VERSION.RELEASE).append('\n');
        dInfo.append("SDK Version: ").append(Build.VERSION.SDK).append('\n');
        dInfo.append("Device Name: ").append(Build.DEVICE).append('\n');
        dInfo.append("Product Name: ").append(Build.PRODUCT).append('\n');
        dInfo.append("Display: ").append(Build.DISPLAY).append('\n');
        dInfo.append("Brand: ").append(Build.BRAND).append('\n');
        dInfo.append("-------------------------------\n");
        // The process line is written only for non-JNI reports; CrashReportTask.run always passes
        // true, so its reports leave it out.
        if (!jniCrash) {
            dInfo.append("Proccess: ").append("fore").append('\n');
        }

        dInfo.append("JNICrash: ").append(jniCrash ? "Yes" : "No").append('\n');
        dInfo.append("Available ROM: ").append(getAvailableRom()).append('\n');

        dInfo.append("Total ROM: ").append(getTotalRom()).append('\n');
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        dInfo.append("Available RAM: ").append(mi.availMem).append('\n');
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dInfo.append("Screen Resolution: ").append(display.getWidth()).append('x').append(display.getHeight()).append('\n');

        return dInfo.toString();
    }

    /**
     * Builds the package section for this app. If the package lookup fails, one fixed error line
     * is returned in place of the section, so the report is still sent.
     */
    private String buildPackageInfo() {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ConsoleLogger.error(e);
        }

        if (packageInfo == null) {
            return "FATEL: PackageInfo is null, can't collect package info.";
        }

        final StringBuilder pInfo = new StringBuilder();
        pInfo.append("==== Package Info ====\n");
        pInfo.append("Time: ").append(new Date()).append('\n');
        pInfo.append("Pkg Name: ").append(packageInfo.packageName).append('\n');
        pInfo.append("Version Name: ").append(packageInfo.versionName).append('\n');
        pInfo.append("Version Code: ").append(packageInfo.versionCode).append('\n');
        pInfo.append("Build: ").append(DeviceUtils.getBuildInfo(context)).append('\n');
        pInfo.append("Channel ID: ").append(AppConfig.appId).append('\n');
        // Special Metadata
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            pInfo.append("First Install Time: ").append(new Date(packageInfo.firstInstallTime)).append('\n');
            pInfo.append("Last Update Time: ").append(new Date(packageInfo.lastUpdateTime)).append('\n');
        } else {
            // Before API 9 PackageInfo has no install or update times, so the APK file's
            // modification time is reported as the last update time.
            final File apk = new File(packageInfo.applicationInfo.sourceDir);
            pInfo.append("Last Update Time: ").append(new Date(apk.lastModified())).append('\n');
        }

        return pInfo.toString();
    }

    /**
     * Sorts crFiles in place by name, descending, so crFiles[0] has the greatest name and only
     * that file's text goes into the report; the count records how many were found. With
     * a.stacktrace and b.stacktrace, b.stacktrace is read and the count is 2. The array must be
     * non-empty. Returns whether the server accepted the post.
     */
    boolean sendReports(final File[] crFiles, boolean jniCrash) {
        Arrays.sort(crFiles, new ReverseNameComparator(this));
        final File crFile = crFiles[0];
        String summary = readFileSummary(crFiles.length, crFile);

        // For JNI crashes the summary is wrapped in order: a dated header, package info, device
        // info, the file summary, then a Logcat section if the helper log file exists.
        if (jniCrash) {
            final StringBuilder report = new StringBuilder();
            report.append("Crash Report (").append(new Date()).append(")\n\n");
            report.append(buildPackageInfo()).append('\n');
            report.append(buildDeviceInfo(true)).append('\n');
            report.append(summary);
            String log = null;
            File logFile = new File(getCrashDir() + "/zHelpfulJavaCrashInfo.logcat");
            if (logFile.exists()) {
                // The log is read once and then removed, so a later pass doesn't attach the same
                // logcat again.
                log = readAndDeleteLog(logFile);
            }
            if (log != null) {
                report.append("==== Logcat ====\n");
                report.append(log);
            }
            summary = report.toString();
        }
        return postErrorLog(summary);
    }

    /**
     * A file that can't be deleted gets a .deleted suffix. Its name then no longer ends in
     * .stacktrace, so StacktraceFilter skips it and it isn't sent on a later pass.
     */
    void deleteFiles(File[] crFiles) {
        for (final File file : crFiles) {
            if (!file.delete()) {
                file.renameTo(new File(file.getAbsoluteFile() + ".deleted"));
            }
        }
    }

    /**
     * File.listFiles returns null when the path isn't a readable directory; CrashReportTask treats
     * null and empty the same way.
     */
    File[] listCrashFiles(final File crashDir) {
        return crashDir.listFiles(new StacktraceFilter(this));
    }

    /**
     * Returns true only when the response JSON has state.code equal to 2000000. A null response, a
     * missing state, any other code or any exception gives false.
     */
    private boolean postErrorLog(String errorLog) {
        boolean ret = false;
        ConsoleLogger.debug("update error log start !");
        try {
            String encodeErrorInfo = "postErrorInfoToRemoteServer UnsupportedEncodingException";
            try {
                // If UTF-8 encoding throws, the message stays the fixed placeholder text above
                // instead of the log.
                encodeErrorInfo = URLEncoder.encode(errorLog, "utf-8");
            } catch (UnsupportedEncodingException e2) {
            }
            final String crashUrl = ApiUrlConfig.getInstance().getUrl("/log.collect");
            final BaseRequest networkConnection = new BasicRequest(context.getApplicationContext(), crashUrl);
            networkConnection.setMethod(BaseRequest.Method.POST);

            // The body is type "3" plus the URL-encoded log, signed by RequestFactory under a
            // freshly generated id.
            JSONObject data = new JSONObject();
            data.put("type", "3");
            data.put("message", encodeErrorInfo);
            JSONObject body = RequestFactory.createRequest(IoUtils.generateId(), data);
            ConsoleLogger.debug("update error log postClient json:" + body.toString());
            networkConnection.setBody(body.toString());
            BaseRequest.Response result = networkConnection.execute();
            ConsoleLogger.debug("NetworkConnection.ConnectionResult:" + result);
            if (result != null) {
                ConsoleLogger.debug("update error log result:" + result.body);
                // The response body must parse as a JSON object; a parse error falls to the outer
                // catch and the method returns false.
                JSONObject json = new JSONObject(result.body);
                if (json != null) {
                    JSONObject stateJson = json.optJSONObject("state");
                    if (stateJson != null) {
                        int code = stateJson.optInt("code");
                        ConsoleLogger.debug("update error log result code :" + code);
                        if (code == 2000000) {
                            ret = true;
                        }
                    } else {
                        ConsoleLogger.warn("optJSONObject error!");
                    }
                } else {
                    ConsoleLogger.warn("new JSONObject error!");
                }
            } else {
                ConsoleLogger.warn("networkConnection.execute() error!");
            }
        } catch (Exception e) {
            ConsoleLogger.error(e);
        }

        return ret;
    }

    /**
     * Writes a File Info header with the path, size in bytes and total file count, then the file's
     * lines, each ending in '\n'. The reader uses the platform default charset. If reading fails,
     * the exception text is appended after any lines already read.
     */
    private String readFileSummary(int count, File file) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            builder.append("==== File Info ====\n");
            builder.append("Name: ").append(file.getAbsolutePath()).append('\n');
            builder.append("Size: ").append(file.length()).append('\n');
            builder.append("File count: ").append(count).append('\n');
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (final Exception e2) {
            builder.append("read file " + file.getAbsolutePath() + " cause exception\n");
            builder.append(e2.toString());
            ConsoleLogger.error(e2);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                ConsoleLogger.error(e);
            }
        }

        return builder.toString();
    }

    /**
     * Reads the file the same way as readFileSummary but with no header, then deletes it. If
     * deletion fails it renames it with .deleted, so the fixed logcat name no longer exists on the
     * next pass.
     */
    private String readAndDeleteLog(File file) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (final Exception e2) {
            builder.append("read  file " + file.getAbsolutePath() + " cause exception\n");
            builder.append(e2.toString());
            ConsoleLogger.error(e2);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                ConsoleLogger.error(e);
            }
        }
        if (!file.delete()) {
            file.renameTo(new File(file.getAbsoluteFile() + ".deleted"));
        }
        return builder.toString();
    }

    /**
     * Returns root/jnicrash and creates it if needed. Root is the external cache directory or,
     * when resolveBaseDir gives null, the internal cache directory.
     */
    public File getCrashDir() {
        File root = resolveBaseDir();
        if (root == null) {
            root = context.getCacheDir();
        }

        final File saveDir = new File(root, "jnicrash");
        saveDir.mkdirs();
        return saveDir;
    }

    /**
     * When the external cache dir is null, tries this package's path under /sdcard and creates it.
     * Null is returned only if the chosen path still doesn't exist, which makes getCrashDir fall
     * back to the internal cache.
     */
    private File resolveBaseDir() {
        File baseDir = context.getExternalCacheDir();
        if (baseDir == null) {
            baseDir = new File("/sdcard/Android/data/" + context.getPackageName() + "/cache/");
            baseDir.mkdirs();
        }
        if (!baseDir.exists()) {
            baseDir = null;
        }
        return baseDir;
    }
}
