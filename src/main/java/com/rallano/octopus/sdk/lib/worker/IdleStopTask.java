/*
 * Calls the worker's onIdle hook when the worker's delayed idle timer fires.
 */
package com.rallano.octopus.sdk.lib.worker;

class IdleStopTask implements Runnable {

    final IntentWorker worker;
    
    IdleStopTask(final IntentWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.onIdle();
    }
    
}
