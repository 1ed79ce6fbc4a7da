package com.rallano.octopus.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.rallano.octopus.api.pub.listener.OnConfigResetListener;
import com.rallano.octopus.api.pub.listener.OnConfigSaveListener;
import com.rallano.octopus.api.pub.listener.OnFeedbackStateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;

/**
 * What the host calls on the SDK (implemented by SdkBridgeImpl).
 */
public interface ISdkBridge {

    void init(String key);

    boolean isEngineEnable();

    boolean isScriptRunning();

    void start(IOnEngineStartListener listener, ICustomInfoGettable cigtr, boolean showUI);

    void setScriptRunningStateListener(IOnScriptRunningStateListener listener);

    void setScriptConfig(ScriptEntry scriptEntry);

    void runScript();

    void stopScript();

    void destroy();

    void stopListenKeyEvent();

    void startListenKeyEvent();

    void addLogListener(ILogListener l);

    Bitmap screenshot();

    void initRetina();

    void startRetina(String retinaDirectory);

    void stopRetina(String retinaDirectory);

    void stopAllRetina();

    void destroyRetina();

    void prepareScriptViews(String id, int fragmentW, int fragmentH, OnUIPreparedListener l);

    void initUI(Context context);

    void loadScriptList(String category, String keyword, OnScriptRequestListener l);

    View getIntroductionView();

    View getConfigSettingsView();

    View getFeedbackView();

    void commitFeedback(String content, String contact, String imagePaths, OnFeedbackStateListener l);

    void saveConfigs(OnConfigSaveListener listener);

    void resetConfigs(OnConfigResetListener listener);

    boolean hasConfigSettingsView();

    boolean updateScriptEntry(ScriptEntry entry);
}
