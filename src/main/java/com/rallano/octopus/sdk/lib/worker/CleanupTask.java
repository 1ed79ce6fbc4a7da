/*
 * Keeps its IntentWorker so each posted instance prunes that worker's futures when the handler
 * reaches it.
 */
package com.rallano.octopus.sdk.lib.worker;

/**
 * Posted by IntentWorker after each intent; prunes the finished futures on the handler thread.
 */
class CleanupTask implements Runnable {

    final IntentWorker worker;

    CleanupTask(final IntentWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.removeFinishedFutures();
    }

}
