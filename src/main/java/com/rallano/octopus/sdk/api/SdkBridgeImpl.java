/*
 * Implements the ISdkBridge API for the host app. It builds a Context whose resources come from
 * the SDK APK in the app's files directory, then routes each call either to a Runnable posted on
 * the main thread or straight to ScriptEngine. Engine, key-event, log and Retina calls are posted,
 * so they return at once and later run on the main looper in the order they were made. screenshot
 * and the UI calls run on the caller's thread. The posted tasks read mSdkContext and call
 * checkUpdate through their owner reference.
 */
package com.rallano.octopus.sdk.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.api.ICustomInfoGettable;
import com.rallano.octopus.api.ILogListener;
import com.rallano.octopus.api.IOnEngineStartListener;
import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.ISdkBridge;
import com.rallano.octopus.api.pub.listener.OnConfigResetListener;
import com.rallano.octopus.api.pub.listener.OnConfigSaveListener;
import com.rallano.octopus.api.pub.listener.OnFeedbackStateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.core.net.RequestFactory;
import com.rallano.octopus.sdk.core.net.RequestManager;

import java.io.File;
import java.lang.reflect.Method;

public class SdkBridgeImpl implements ISdkBridge {
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86400000, the minimum gap between update checks.
     */
    private static final long UPDATE_DURATION = 24 * 3600 * 1000L; // 24 hours

    private Handler mMainHandler;
    private Context mContext;
    /**
     * Package-private so the posted tasks can read it; it is the app context itself when the SDK
     * resources fail to load.
     */
    Context mSdkContext; // context for sdk

    public SdkBridgeImpl(Context cxt) {
        ConsoleLogger.debug("we are now in sdk, api:" + ApiConfig.getApiVersion() + " sdk:11");

        mContext = cxt;
        // Tasks go to the main looper whatever thread the caller is on.
        mMainHandler = new Handler(Looper.getMainLooper());
        // Runs last, so mContext is already set when initSdkContext reads it.
        initSdkContext();
    }

    private static Method sMethodAssetManagerAddAssetPath;

    static {
        // Resolved once when the class loads. If the method cannot be found, the RuntimeException
        // makes class initialisation fail, so no SdkBridgeImpl can be built.
        try {
            if (sMethodAssetManagerAddAssetPath == null) {
                sMethodAssetManagerAddAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                // addAssetPath is not public, so access checks are turned off before it is
                // invoked.
                sMethodAssetManagerAddAssetPath.setAccessible(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initSdkContext() {
        Resources sdkResources = null;
        final Resources appResources = mContext.getResources();

        AssetManager asset = null;
        try {
            // A fresh AssetManager holding only the SDK APK, separate from the app's own assets.
            asset = AssetManager.class.newInstance();
            File file = new File(mContext.getFilesDir(), ApiConfig.getSdkApkPath());
            // addAssetPath returns a cookie, and a value above 0 is taken as success. The new
            // Resources reuse the app's display metrics and configuration, so density and locale
            // match the app.
            int cid = (Integer) sMethodAssetManagerAddAssetPath.invoke(asset, file.getAbsolutePath());
            if (cid > 0) {
                sdkResources = new Resources(asset, appResources.getDisplayMetrics(), appResources.getConfiguration());
            } else {
                sdkResources = null;
            }
            ConsoleLogger.debug("initSdkContext : " + cid);

        } catch (Exception e) {
            // Any reflection or file error is logged and leaves sdkResources null, which selects
            // the fallback below.
            ConsoleLogger.error(e);
        }

        // Fallback: with no SDK resources the app context is used, so mSdkContext is always
        // assigned and later calls still get a context, only without the SDK's resources.
        if (sdkResources == null) {
            ConsoleLogger.error("cannot create sdk Context");
            mSdkContext = mContext;
        } else {
            mSdkContext = new ResourceContext(mContext, sdkResources);
        }
    }

    /**
     * Wraps the app context but answers resource and asset lookups from the SDK APK; every other
     * call goes to the base context.
     */
    private class ResourceContext extends ContextWrapper {

        private final Resources sdkResources;

        public ResourceContext(Context base, Resources res) {
            super(base);
            this.sdkResources = res;
        }

        @Override
        public AssetManager getAssets() {
            return sdkResources.getAssets();
        }

        @Override
        public Resources getResources() {
            return sdkResources;
        }
    }

    /**
     * 每天检测一次更新
     */
    final void checkUpdate(String key) {
        // The last check time lives in the app's private prefs, so it survives restarts. A missing
        // value reads as 0, which makes the first call always check.
        SharedPreferences prefs = mContext.getSharedPreferences("pref_octopus_sdk_info", Context.MODE_PRIVATE);
        long updateTime = prefs.getLong("sdk_update_time", 0);
        long now = System.currentTimeMillis();

        ConsoleLogger.debug("update time:" + updateTime + " now:" + now);
        // Example: a last check at 1000 and now at 50000000 give a gap of 49999000, below
        // 86400000, so nothing is sent. A clock set backwards gives a negative gap, which also
        // skips.
        if (now - updateTime < UPDATE_DURATION) {
            ConsoleLogger.debug("not update");
            // Not time to check yet
            return;
        }

        // The time is stored before sending, so a failed request still waits a full day; commit
        // writes synchronously.
        prefs.edit().putLong("sdk_update_time", now).commit(); // anyway
        ConsoleLogger.debug("start update...");

        HttpRequest request = RequestFactory.createUpdateRequest(key);
        // The request goes out through the SDK context. The result only reaches
        // UpdateCheckListener, and this method returns without waiting for it.
        RequestManager.getInstance(mSdkContext).sendRequest(request, new UpdateCheckListener(this));
    }

    @Override
    public void init(final String key) {
        // Returns at once; the update check and engine init run later on the main thread, ahead of
        // any task posted after this one.
        mMainHandler.post(new InitEngineTask(this, key));
    }

    @Override
    public boolean isEngineEnable() {
        return ScriptEngine.isEngineEnable();
    }

    @Override
    public boolean isScriptRunning() {
        return ScriptEngine.isScriptRunning();
    }

    @Override
    public void start(IOnEngineStartListener listener, ICustomInfoGettable cigtr, boolean showUI) {
        mMainHandler.post(new StartEngineTask(this, listener, cigtr, showUI));
    }

    @Override
    public void setScriptRunningStateListener(IOnScriptRunningStateListener listener) {
        mMainHandler.post(new SetRunningListenerTask(this, listener));
    }

    @Override
    public void setScriptConfig(ScriptEntry scriptEntry) {
        mMainHandler.post(new SetConfigTask(this, scriptEntry));
    }

    @Override
    public void runScript() {
        mMainHandler.post(new RunScriptTask(this));
    }

    @Override
    public void stopScript() {
        mMainHandler.post(new StopScriptTask(this));
    }

    @Override
    public void destroy() {
        // Posted like the other tasks, so a destroy made after runScript runs after it.
        mMainHandler.post(new DestroyTask(this));
    }

    @Override
    public void stopListenKeyEvent() {
        mMainHandler.post(new StopListenKeyTask(this));
    }

    @Override
    public void startListenKeyEvent() {
        mMainHandler.post(new StartListenKeyTask(this));
    }

    @Override
    public void addLogListener(ILogListener l) {
        mMainHandler.post(new AddLogListenerTask(this, l));
    }

    @Override
    public Bitmap screenshot() {
        // 在调用线程中直接截图，不投递到主线程
        return ScriptEngine.screenshot();
    }

    @Override
    public void initRetina() {
        mMainHandler.post(new InitRetinaTask(this));
    }

    @Override
    public void startRetina(String retinaDirectory) {
        mMainHandler.post(new StartRetinaTask(this, retinaDirectory));
    }

    @Override
    public void stopRetina(String retinaDirectory) {
        mMainHandler.post(new StopRetinaTask(this, retinaDirectory));
    }

    @Override
    public void stopAllRetina() {
        mMainHandler.post(new StopAllRetinaTask(this));
    }

    @Override
    public void destroyRetina() {
        mMainHandler.post(new DestroyRetinaTask(this));
    }

    // ==============================================
    // UI相关的调用直接转交给ScriptEngine
    // ==============================================

    @Override
    public void prepareScriptViews(String id, int fragmentW, int fragmentH, final OnUIPreparedListener l) {
        // Unlike the engine calls above, the UI calls run directly on the caller's thread, so any
        // thread requirement of UIManager falls on the caller.
        ScriptEngine.prepareScriptViews(id, fragmentW, fragmentH, l);
    }

    @Override
    public void initUI(Context context) {
        ScriptEngine.initUI(context);
    }

    @Override
    public void loadScriptList(String category, String keyword, final OnScriptRequestListener l) {
        ScriptEngine.loadScriptList(category, keyword, l);
    }

    @Override
    public View getIntroductionView() {
        return ScriptEngine.getIntroductionView();
    }

    @Override
    public View getConfigSettingsView() {
        return ScriptEngine.getConfigSettingsView();
    }

    @Override
    public View getFeedbackView() {
        return ScriptEngine.getFeedbackView();
    }

    @Override
    public void commitFeedback(String content, String contact, String imagePaths, OnFeedbackStateListener l) {
        ScriptEngine.commitFeedback(content, contact, imagePaths, l);
    }

    @Override
    public void saveConfigs(OnConfigSaveListener listener) {
        ScriptEngine.saveConfigs(listener);
    }

    @Override
    public void resetConfigs(OnConfigResetListener listener) {
        ScriptEngine.resetConfigs(listener);
    }

    @Override
    public boolean hasConfigSettingsView() {
        return ScriptEngine.hasConfigSettingsView();
    }

    @Override
    public boolean updateScriptEntry(ScriptEntry entry) {
        return ScriptEngine.updateScriptEntry(entry);
    }
}
