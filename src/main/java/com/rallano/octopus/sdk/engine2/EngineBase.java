package com.rallano.octopus.sdk.engine2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.crash.CrashReporter;
import com.rallano.octopus.sdk.crash.JniErrorDirSetter;
import com.rallano.octopus.sdk.lib.pump.MessagePump;
import com.rallano.octopus.sdk.lib.pump.PumpMessage.MessageType;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.storage.ScriptDirectory;
import com.rallano.octopus.sdk.util.FileUtils;

import java.io.File;

/**
 * 作用:引擎基类
 */
public abstract class EngineBase {

    protected final String libDir;              //lua库路径
    protected final String soDir;               //native库路径
    protected final String apkFile;             //sdk的apk路径
    protected final String baseDir;             //基础路径，files目录下
    protected final String scriptDir;           //脚本路径
    protected final String ocrDir;              //ocr库路径
    protected final Context context;            //context
    private InitTask initTask;                  //初始化任务
    private volatile boolean ready;             //initJNI成功后为true

    /**
     * Every other path is built from baseDir, which is created here if missing. Changing
     * ScriptDirectory.rootPath therefore moves all libraries, scripts and the apk together.
     */
    public EngineBase(Context context) {
        ConsoleLogger.debug("Engine: " + this);
        this.context = context;
        baseDir = this.context.getFilesDir().getAbsolutePath() + File.separator + ScriptDirectory.rootPath;
        if (!FileUtils.exists(baseDir)) {
            FileUtils.createDir(baseDir, false);
        }
        libDir = baseDir + File.separator + "lualib";
        soDir = baseDir + File.separator + "solib";
        apkFile = this.baseDir + File.separator + "octopus_sdk.apk";
        scriptDir = baseDir + File.separator + "script";
        ocrDir = baseDir + File.separator + "ocr";
    }

    /**
     * 如果当前有初始化任务,则取消.然后在新的线程中,执行初始化任务,见:InitTask
     */
    public final void start() {
        // cancel(true) only requests an interrupt. setUpEnvironment never checks for cancellation,
        // so an earlier run may keep going while the new one starts.
        if (initTask != null) {
            initTask.cancel(true);
        }
        initTask = new InitTask(this);
        initTask.execute();
    }

    /**
     * 作用:进行脚本执行环境的准备和初始化
     * 时机:在工作线程中执行
     */
    void setUpEnvironment() {
        //如果sdk需要升级,则重新解压各个库
        if (isUpgradeNeeded(context)) {
            // onPrepare runs only on an upgrade, and it runs before any library directory is
            // wiped.
            onPrepare();
            // 解压lua库
            if (!FileUtils.exists(libDir)) {
                FileUtils.createDir(libDir, false);
            } else {
                // The directory is emptied before copying, so files that are no longer in the
                // assets do not remain.
                FileUtils.cleanDir(libDir);
            }
            FileUtils.copyAssets(context, "lualib", libDir);
            // 解压so库
            if (!FileUtils.exists(soDir)) {
                FileUtils.createDir(soDir, false);
            } else {
                FileUtils.cleanDir(soDir);
            }
            FileUtils.copyAssets(context, "solib", soDir);
            // 解压ocr库
            if (!FileUtils.exists(ocrDir)) {
                FileUtils.createDir(ocrDir, false);
            } else {
                FileUtils.cleanDir(ocrDir);
            }
            FileUtils.copyAssets(context, "ocr", ocrDir);

            // Unlike the three library directories, scriptDir is never emptied. Existing script
            // files with no matching asset are kept.
            if (!FileUtils.exists(scriptDir)) {
                FileUtils.createDir(scriptDir, false);
            }
            FileUtils.copyAssets(context, "script", scriptDir);
            // 设置当前的sdk版本号和api版本号
            SharedPreferences.Editor editor = context.getSharedPreferences("pref_octopus_sdk_info", Context.MODE_PRIVATE).edit();
            // The versions are written only after every copy step, so an exception during
            // extraction skips this and the next start extracts again. The 11 here must equal the
            // value checked in isUpgradeNeeded.
            editor.putInt("api_version", ApiConfig.getApiVersion());
            editor.putInt("sdk_version", 11);
            editor.commit();
        }
        // 加载脚本运行so库
        JNIBridge.loadLibrary(soDir + File.separator + "libsdk.so");
        // 发送崩溃信息, 并设置native错误目录
        CrashReporter reporter = new CrashReporter(context);
        reporter.sendCrashReports();
        // The native error directory is set before initOcr and initJNI, so native failures during
        // those calls go to the crash directory.
        JniErrorDirSetter.setErrorDir(reporter.getCrashDir().getAbsolutePath());
        // 初始化ocr
        JNIBridge.initOcr(ocrDir);
        //初始化Daemon状态
        final int status = initDaemonState();
        ConsoleLogger.debug("%s init state: %s", "daemon#", status);
        switch (status) {
            case 0:
                if (JNIBridge.initJNI(libDir)) {
                    ConsoleLogger.debug("%s init success!", "daemon#");
                    ready = true;
                    MessagePump.getInstance().post(MessageType.SCRIPT_ENV_INIT_SUCCESS, null);
                } else {
                    ConsoleLogger.debug("%s init service error!", "daemon#");
                    StatReporter.addStat("start_engine", "-1", "initJNI_failed", null);
                    MessagePump.getInstance().post(MessageType.SCRIPT_ENV_INIT_SERVICE_ERROR, null);
                }
                break;
            case 4:
                ConsoleLogger.debug("%s cannot find local view!", "daemon#");
                MessagePump.getInstance().post(MessageType.SCRIPT_ENV_INIT_SERVICE_ERROR, null);
                break;
            default:
                StatReporter.addStat("script_error", "3", null, null);
                ConsoleLogger.debug("%s init daemon overtime!", "daemon#");
                MessagePump.getInstance().post(MessageType.SCRIPT_ENV_INIT_SERVICE_ERROR, null);
                break;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * 取消初始化任务并清除ready状态
     */
    public void release() {
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
        ready = false;
    }

    /**
     * 作用:sdk是否需要更新
     */
    private static boolean isUpgradeNeeded(Context context) {
        SharedPreferences sp = context.getSharedPreferences("pref_octopus_sdk_info", Context.MODE_PRIVATE);
        int sdkVersion = sp.getInt("sdk_version", 0);
        int apiVersion = sp.getInt("api_version", 0);
        // On a fresh install both stored values are 0, so extraction always happens. A stored
        // version higher than the current one never triggers it.
        return (11 > sdkVersion
                || ApiConfig.getApiVersion() > apiVersion);
    }

    //准备需要进行的操作
    protected abstract void onPrepare();

    //返回daemon的初始化状态
    protected abstract int initDaemonState();





}
