/*
 * Gives a ConfigSaveTask's result to that task's listener when posted; the listener must not be
 * null.
 */
package com.rallano.octopus.sdk.engine;

class ConfigSavedNotifier implements Runnable {

    final ConfigSaveTask task;

    final boolean success;

    ConfigSavedNotifier(ConfigSaveTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        task.listener.onConfigSaved(success);
    }

}
