/*
 * Rebuilds the UIManager's interface state for one script directory on a worker thread. It resets
 * the manager and checks the directory, then initializes ResourceLoader and SdkCore and stores the
 * screen size. Next it scans the directory and saves state, then builds the intro and config views
 * and a ContentView. Finally it posts a UIPreparedNotifier to the UI thread.
 */
package com.rallano.octopus.sdk.engine;

import android.os.Looper;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.ui.builder.OctViewBuilder;
import com.rallano.octopus.sdk.ui.core.SdkCore;
import com.rallano.octopus.sdk.ui.resource.ResourceLoader;
import com.rallano.octopus.sdk.ui.view.ContentView;

import java.io.File;

class UIInitTask implements Runnable {

    final UIManager manager;
    final String scriptDir;
    final int width;
    final int height;
    final OnUIPreparedListener listener;

    UIInitTask(UIManager manager, String scriptDir, int width, int height, OnUIPreparedListener listener) {

        this.manager = manager;
        this.scriptDir = scriptDir;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs before the directory check, so a rejected directory still leaves the manager reset.
        manager.reset();

        // The directory must be non-empty and contain a path separator, so "demo" is rejected. In
        // that case nothing is posted, and the listener is never called.
        if (TextUtils.isEmpty(scriptDir) || !scriptDir.contains(File.separator)) {
            Logger.debug("%s error script dir", "octui#");
            return;
        }

        ResourceLoader.init(manager.context);
        SdkCore.getInstance().init(manager.context);

        manager.screenWidth = width;
        manager.screenHeight = height;

        try {
            // Looper.prepare throws if this thread already has a Looper. That exception is logged
            // and the setup goes on.
            Looper.prepare();
        } catch (Exception e) {
            Logger.error(e);
        }

        manager.scanScriptDir(scriptDir);
        manager.saveState(manager.context);

        manager.introUi = new OctViewBuilder().build(manager.context, manager.introPath, null);
        manager.configUi = new OctViewBuilder().build(manager.context, manager.configPath, manager.valuePath);
        // An empty config view gets a placeholder text, and hasConfigSettingsView is set to false.
        if (manager.configUi.isEmpty()) {
            Logger.debug("UIManager ContentNull ,hasConfigSettingsView = false");
            manager.configUi.showEmptyText("暂无设置");
            manager.hasConfigSettingsView = false;
        }
        manager.contentView = new ContentView(manager.context, SdkCore.getInstance().getEnvironment().contentConfig);
        // The last step: the prepared notification runs on the UI thread, only after every view
        // above is built.
        TaskExecutor.runOnUiThread(new UIPreparedNotifier(this));

    }

}
