package com.rallano.octopus.sdk.engine.api;

import android.text.TextUtils;

import com.rallano.octopus.sdk.engine.ActivityListener;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 作用:引擎内部实例, 包装RenderHookListener, 提供截图, 显示信息以及生命周期的转发.
 */
public class CommandCallback implements ActivityListener.ActivityStateListener {

    private final RenderHookListener engine;
    private String displayInfo;

    public CommandCallback(RenderHookListener engine) {
        this.engine = engine;
    }


    /**
     * 格式: result width height 32 1
     */
    public String getDisplayInfo() {

        // Width and height are read on every call but used only the first time. The string is
        // cached, so later size changes are not reflected, and a first call made while the size is
        // 0 caches "result 0 0 32 1". For 1280x720 the result is "result 1280 720 32 1".
        int width = engine.getScreenWidth();
        int height = engine.getScreenHeight();
        if (TextUtils.isEmpty(displayInfo)) {
            StringBuilder builder = new StringBuilder();
            builder.append("result").append(" ");
            builder.append(width).append(" ");
            builder.append(height).append(" ");
            builder.append(32).append(" ");
            builder.append(1);
            displayInfo = builder.toString();
        }
        ConsoleLogger.debug("getDisplayInfo: " + displayInfo);
        return displayInfo;
    }

    /**
     * 作用:调用RenderHookListener的tryCapture(),进行截屏操作
     */
    public String capture(int id, String file, String func, String params, int color) {
        // color is passed through as uiFlag. The return value is "result 0" whether or not the
        // capture succeeds.
        engine.tryCapture(id, file, func, params, color);
        return "result 0";
    }

    /**
     * 作用:关闭脚本, 调用 RenderHookListener实例的closeScript()
     */
    public void closeScript(String file) {
        engine.closeScript(file);
    }

    @Override
    public void onStarted() {
        engine.onStarted();
    }

    @Override
    public void onResumed() {
        engine.onResumed();
    }

    @Override
    public void onPaused() {
        engine.onPaused();
    }

    @Override
    public void onStopped() {
        engine.onStopped();
    }

    @Override
    public void onDestroyed() {
        engine.onDestroyed();
    }
}
