/*
 * Builds the intro, config and feedback views for one script folder and stores them in the
 * manager, together with the folder's file paths and the size. The manager is reset first, and the
 * folder is then checked, scanned, saved to preferences and inflated, in that order.
 * UIPreparedNotifier reports the result through TaskExecutor.post.
 */
package com.rallano.octopus.sdk.engine;

import android.os.Looper;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.ui.layout.LayoutInflater2;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.ui.util.UiUtils;
import com.rallano.octopus.sdk.widget.FeedbackView;

import java.io.File;

class UIPrepareTask implements Runnable {

    final UIManager manager;

    final String scriptDir;

    final int width;

    final int height;

    final OnUIPreparedListener listener;

    UIPrepareTask(UIManager manager, String scriptDir, int width, int height, OnUIPreparedListener listener) {
        this.manager = manager;
        this.scriptDir = scriptDir;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    @Override
    public synchronized void run() {

        // Runs before validation, so a rejected directory still leaves the manager cleared, and
        // the listener is told false.
        manager.reset();

        // A separator is required, so "scripts" is rejected while "/data/s1" passes.
        if (TextUtils.isEmpty(scriptDir) || !scriptDir.contains(File.separator)) {
            ConsoleLogger.debug("%s error script dir", "octui#");
            TaskExecutor.post(new UIPreparedNotifier(this, false));
            return;
        }

        UiUtils.initDensity(manager.context);

        StyleManager.getInstance().init(manager.context);

        // Set before saveSettings so the saved size is the new one.
        manager.width = width;
        manager.height = height;

        // The views built below need a Looper on this worker thread; it may already have one
        try {
            // A second call on the same thread throws; that is only logged.
            Looper.prepare();
        } catch (Exception e) {
            ConsoleLogger.error(e);
        }

        manager.scanScriptDir(scriptDir);
        manager.saveSettings(manager.context);

        manager.introView = new LayoutInflater2().inflate(manager.context, manager.introPath, null);
        // The config layout is filled from valuePath, which scanScriptDir found or derived just
        // above.
        manager.configView = new LayoutInflater2().inflate(manager.context, manager.configPath, manager.valuePath);

        // An empty config layout shows placeholder text and is marked hidden for
        // hasConfigSettingsView.
        if (manager.configView.isEmpty()) {
            ConsoleLogger.debug("UIManager ContentNull ,hasConfigSettingsView = false");
            manager.configView.showText("暂无设置");
            manager.configSettingsViewVisible = false;
        }

        manager.feedbackView = new FeedbackView(manager.context, StyleManager.getInstance().getStyles().feedbackStyle);

        TaskExecutor.post(new UIPreparedNotifier(this, true));
    }

}
