package com.rallano.octopus.sdk.engine;

/**
 * Runs on the main thread. It always reports success, because failed preparations return without
 * posting it.
 */
class UIPreparedNotifier implements Runnable {

    final UIPrepareTask task;

    UIPreparedNotifier(UIPrepareTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        if (task.listener != null) {
            task.listener.onUIPrepared(true);
        }
    }

}
