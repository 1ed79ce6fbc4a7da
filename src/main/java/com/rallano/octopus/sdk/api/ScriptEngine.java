/*
 * Static facade that forwards engine and UI calls to the EngineManager and UIManager singletons,
 * JNIBridge and ScreenCapture. The engine lifecycle calls (init, start, listener setup, run and
 * stop) are synchronized on the ScriptEngine class, so no two of them interleave. Queries, config,
 * destroy, key-event and UI calls take no lock. SdkBridgeImpl reaches the engine methods through
 * tasks posted to the main thread, and reaches the UI methods directly on the caller's thread.
 */
package com.rallano.octopus.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.rallano.octopus.api.ICustomInfoGettable;
import com.rallano.octopus.api.ILogListener;
import com.rallano.octopus.api.IOnEngineStartListener;
import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.listener.OnConfigResetListener;
import com.rallano.octopus.api.pub.listener.OnConfigSaveListener;
import com.rallano.octopus.api.pub.listener.OnFeedbackStateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.config.AppConfig;
import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.screen.ScreenCapture;

/**
 * 提供给第三方脚本执行器的接口类
 */
public class ScriptEngine {
    /**
     * Private, so the class is used only through its static methods.
     */
    private ScriptEngine() {
    }

    /**
     * 在首次调用脚本引擎的所有方法前的时候调用sdk的初始化方法
     *
     * @param key 初始化sdk的key
     */
    public synchronized static void init(Context context, String key) {
        // Holds the ScriptEngine class lock, so it cannot overlap start, runScript, stopScript or
        // listener setup.
        EngineManager.getInstance().init(context, key);
    }

    /**
     * 用于判断引擎是否处于可用状态
     *
     * @return true表示引擎可用，false表示不可用
     */
    public static boolean isEngineEnable() {
        // Not synchronized, so it reads engine state without waiting for a locked lifecycle call
        // to finish.
        return EngineManager.getInstance().isEngineReady();
    }

    /**
     * 脚本是否正在运行
     *
     * @return true表示正在运行，false表示没有运行
     */
    public static boolean isScriptRunning() {
        return EngineManager.getInstance().isScriptRunning();
    }

    /**
     * 启动相关服务
     *
     * @param l      引擎启动的监听器
     * @param cigtr  自定义信息的提供者
     * @param showUI 启动标志
     */
    public synchronized static void start(IOnEngineStartListener l, ICustomInfoGettable cigtr, boolean showUI) {
        EngineManager.getInstance().start(l, cigtr, showUI);
    }

    /**
     * 设置脚本执行的状态监听器
     *
     * @param l 脚本的运行状态监听器的实例
     */
    public synchronized static void setScriptRunningStateListener(IOnScriptRunningStateListener l) {
        EngineManager.getInstance().setRunningStateListener(l);
    }

    /**
     * 从App端设置脚本引擎需要使用的配置
     *
     * @param scriptEntry 配置数据封装的对象
     */
    public static void setScriptConfig(ScriptEntry scriptEntry) {
        // Unlike runScript, this takes no lock, so a config can be set while another thread is
        // inside a locked call.
        EngineManager.getInstance().setScriptConfig(scriptEntry);
    }

    /**
     * 执行脚本
     */
    public synchronized static void runScript() {
        EngineManager.getInstance().runCurrentScript();
    }

    /**
     * 停止脚本
     */
    public synchronized static void stopScript() {
        EngineManager.getInstance().stopCurrentScript();
    }

    /**
     * 销毁资源
     */
    public static void destroy() {
        // Not synchronized, so release can run while another thread is inside a locked lifecycle
        // call.
        EngineManager.getInstance().release();
    }

    /**
     * 停止监听按键事件
     */
    public static void stopListenKeyEvent() {
        // Only clears the key-listening flag kept by JNIBridge.
        JNIBridge.setIsListenKeyEvent(false);
    }

    /**
     * 开始监听按键事件
     */
    public static void startListenKeyEvent() {
        JNIBridge.setIsListenKeyEvent(true);
    }

    /**
     * 添加一个Log输出监听器，并把产生的Log内容返回给调用方
     *
     * @param l 接收Log内容的监听器
     */
    public static void addLogListener(ILogListener l) {
        // Goes to EngineManager.setLogListener; whether that adds a listener or replaces one is
        // decided there.
        EngineManager.getInstance().setLogListener(l);
    }

    /**
     * 截图
     */
    public static Bitmap screenshot() {
        // Runs on the caller's thread; SdkBridgeImpl.screenshot calls it without posting.
        return ScreenCapture.capture();
    }

    // ======================================
    // UI部分
    // ======================================

    /**
     * 初始化UI数据
     *
     * @param cxt 调用方的上下文
     */
    public static void initUI(Context cxt) {
        UIManager.getInstance().setContext(cxt);
    }

    /**
     * 加载脚本列表
     *
     * @param category 脚本所属分类
     * @param keyword  搜索关键字
     * @param l        加载脚本列表的监听器
     */
    public static void loadScriptList(String category, String keyword, OnScriptRequestListener l) {
        // Requests the scripts of the category for AppConfig.appId, passing null as the last
        // argument.
        UIManager.getInstance().requestScripts(category, AppConfig.appId, l, null);
    }

    /**
     * 更新脚本信息
     *
     * @param entry 需要更新的脚本Entry对象
     */
    public static boolean updateScriptEntry(ScriptEntry entry) {
        // Returns whatever UIManager.saveScript reports for the entry.
        return UIManager.getInstance().saveScript(entry);
    }

    /**
     * 准备和一个脚本相关的View
     *
     * @param scriptId 相关脚本的Id
     * @param w        宽度值
     * @param h        高度值
     * @param l        脚本相关View加载的状态监听器
     */
    public static void prepareScriptViews(String scriptId, int w, int h, OnUIPreparedListener l) {
        // Width and height go to UIManager unchanged, and UIManager reports progress through the
        // listener.
        UIManager.getInstance().prepareScriptViews(scriptId, w, h, l);
    }

    /**
     * 获取脚本的介绍内容
     */
    public static View getIntroductionView() {
        // Returns UIManager's intro view as it is; nothing here checks that prepareScriptViews has
        // run.
        return UIManager.getInstance().getIntroView();
    }

    /**
     * 获取脚本的配置内容
     */
    public static View getConfigSettingsView() {
        return UIManager.getInstance().getConfigView();
    }

    /**
     * 获取反馈内容的页面
     */
    public static View getFeedbackView() {
        return UIManager.getInstance().getFeedbackView();
    }

    /**
     * 反馈的内容的提交操作
     */
    public static void commitFeedback(String content, String contact, String imagePathJson, OnFeedbackStateListener l) {
        UIManager.getInstance().commitFeedback(content, contact, imagePathJson, l);
    }

    /**
     * Lets callers ask UIManager whether a config view exists before they call
     * getConfigSettingsView.
     */
    public static boolean hasConfigSettingsView() {
        return UIManager.getInstance().hasConfigSettingsView();
    }

    /**
     * Saves the current config through UIManager, which is given the listener for the result.
     */
    public static void saveConfigs(OnConfigSaveListener l) {
        UIManager.getInstance().saveConfig(l);
    }

    /**
     * Resets the config through UIManager, which is given the listener to notify.
     */
    public static void resetConfigs(OnConfigResetListener l) {
        UIManager.getInstance().resetConfig(l);
    }
}
