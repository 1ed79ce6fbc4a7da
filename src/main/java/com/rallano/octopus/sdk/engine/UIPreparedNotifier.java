package com.rallano.octopus.sdk.engine;

/**
 * Runs on the main thread and reports whether the preparation succeeded.
 */
class UIPreparedNotifier implements Runnable {

    final UIPrepareTask task;

    final boolean success;

    UIPreparedNotifier(UIPrepareTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {

        if (task.listener != null) {
            task.listener.onUIPrepared(success);
        }
    }

}
