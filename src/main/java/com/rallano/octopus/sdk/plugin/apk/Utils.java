package com.rallano.octopus.sdk.plugin.apk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;

import com.rallano.octopus.api.IEventListener;
import com.rallano.octopus.sdk.operation.PostDataOperation;
import com.rallano.octopus.sdk.engine.ScriptEngine;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.util.Md5Utils;
import com.rallano.octopus.sdk.util.ScreenshotUtils;
import com.rallano.octopus.sdk.util.SpeedUp;
import com.rallano.octopus.sdk.util.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Script engine 对外开放的工具类
 */
public class Utils {

    /**
     * 关闭closeable，支持 LocalSocket 和 LocalServerSocket
     *
     * @param c
     */
    public static void closeCloseable(Object c) {
        // A null argument does nothing, so callers can pass fields that were never opened.
        if (c == null) {
            return;
        }
        try {
            // Closeable is tested first. The socket branches run only for objects that are not
            // Closeable, and any other type is ignored without notice. Only IOException is
            // swallowed; runtime exceptions still reach the caller.
            if (c instanceof Closeable) {
                ((Closeable) c).close();
            } else if (c instanceof LocalSocket) {
                ((LocalSocket) c).close();
            } else if (c instanceof LocalServerSocket) {
                ((LocalServerSocket) c).close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 拷贝文件
     * @param source
     * @param target
     * @return
     */
    public static boolean copyFile(File source, File target) {
        return FileUtils.copyFile(source, target);
    }

    /**
     * 删除目录下的文件
     * @param dirPath
     */
    public static void deleteFilesInDir(String dirPath) {
        FileUtils.clearDirectory(dirPath);
    }

    /**
     * 删除目录下的文件
     * @param dirPath
     * @param extensions 指定被删除的文件后缀名
     */
    public static void deleteFilesInDirByExt(String dirPath, String[] extensions) {
        FileUtils.clearDirectory(dirPath, extensions);
    }

    /**
     * 删除文件
     * @param filepath
     */
    public static void deleteFile(String filepath) {
        FileUtils.deleteRecursively(filepath);
    }

    /**
     * 用md5加密字符串
     * @param string
     * @return
     */
    public static String encodeByMD5(String string) {
        return Md5Utils.md5(string);
    }

    /**
     * 用md5加密byte数组
     * @param bytes
     * @return
     */
    public static String encodeByMD5(byte[] bytes) {
        return Md5Utils.md5Hex(bytes);
    }

    /**
     * 打印日志
     * @param msg
     */
    public static void log(String msg) {
        ConsoleLogger.debug(msg);
    }

    /**
     * 打印异常日志
     * @param e
     */
    public static void log(Throwable e) {
        ConsoleLogger.error(e);
    }

    /**
     * 弹出Toast
     * @param context
     * @param msg
     * @see Utils#toast(Context, String, int, int, int)
     */
    public static void toast(Context context, String msg) {
        ToastUtils.show(context, msg);
    }

    /**
     * 弹出Toast
     * @param context
     * @param msg
     * @param xOffset
     * @param yOffset
     * @param duration
     */
    public static void toast(Context context, String msg, int xOffset, int yOffset, int duration) {
        ToastUtils.show(context, msg, xOffset, yOffset, duration);
    }

    /**
     * 上报统计数据
     * @param packageName
     * @param event
     * @param label
     * @param extra
     */
    public static void report(String packageName, String event, String label, String extra) {
        StatReporter.addStat(packageName, event, label, extra);
    }

    /**
     * 获取自定义信息
     * @return
     */
    public static Bundle getCustomInfo() {
        return ScriptEngine.getInstance().getCustomInfo();
    }

    /**
     * 截屏
     * @return
     */
    public static Bitmap screenshot() {
        return ScreenshotUtils.capture();
    }

    /**
     * 提交数据并返回结果，失败时返回null
     * @param context
     * @param url
     * @param data
     * @return
     */
    public static String postData(Context context, String url, String data) {
        PostDataOperation postData = new PostDataOperation();
        postData.setUrl(url);
        postData.setPostData(data);
        // No extra arguments are passed to handle. A null result means the post failed, and that
        // is returned as null.
        Bundle bundle = postData.handle(context, null);
        if (bundle != null) {
            // The response is read only from this key. If the bundle lacks it, getString yields
            // null, so callers cannot tell a missing key from a failed post.
            return bundle.getString("bundle_plugin_operation");
        }
        return null;
    }

    /**
     * 获取SDK版本
     * @return
     */
    public static int getSDKVersion() {
        // This is a fixed value, so it does not change with the device or with the engine
        // instance.
        return 500;
    }

    /**
     * 加速
     * @param processName
     * @param duration
     * @return
     */
    public static int addSpeed(String processName, int duration) {
        return SpeedUp.speedUp(processName, duration);
    }

    /**
     * 设置加速模式
     * @param modeID 模式ID
     * @param sharePid
     * @param secondsPerFrame
     * @param interval
     * @return
     */
    public static int setMode(int modeID, String sharePid, int secondsPerFrame, int interval) {
        // The engine's return code is passed back unchanged.
        return ScriptEngine.getInstance().setMode(modeID, sharePid, secondsPerFrame, interval);
    }

    /**
     * 注册一个事件监听器
     * @param listener
     */
    public static void registerEventListener(IEventListener listener) {
        // Each call goes through the engine singleton. Pass the same listener instance to
        // unregisterEventListener to remove it.
        ScriptEngine.getInstance().addEventListener(listener);
    }

    /**
     * 取消注册一个事件监听器
     * @param listener
     * @see Utils#registerEventListener(IEventListener)
     */
    public static void unregisterEventListener(IEventListener listener) {
        ScriptEngine.getInstance().removeEventListener(listener);
    }

    public static void runOnMainThread(Runnable runnable) {
        // A null runnable is dropped here, so nothing is posted to the main thread.
        if (runnable != null) {
            TaskExecutor.postToMainThread(runnable);
        }
    }

    public static void executeTask(Runnable runnable) {
        // A null runnable is dropped here as well, so the executor never receives null.
        if (runnable != null) {
            TaskExecutor.execute(runnable);
        }
    }

}
