/*
 * Run by saveConfig through TaskExecutor.execute, it writes the config view's values to the
 * manager's valuePath and hands the outcome to ConfigSavedNotifier through TaskExecutor.post.
 */
package com.rallano.octopus.sdk.engine;

import com.rallano.octopus.api.pub.listener.OnConfigSaveListener;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

class ConfigSaveTask implements Runnable {

    final UIManager manager;

    final OnConfigSaveListener listener;

    ConfigSaveTask(UIManager manager, OnConfigSaveListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public synchronized void run() {
        boolean success = true;

        try {
            // Any exception is caught and reported as false, including a NullPointerException when
            // no config view has been prepared.
            manager.configView.submit(manager.valuePath);
        } catch (Exception e) {
            ConsoleLogger.error(e);
            success = false;
        }
        TaskExecutor.post(new ConfigSavedNotifier(this, success));
    }

}
