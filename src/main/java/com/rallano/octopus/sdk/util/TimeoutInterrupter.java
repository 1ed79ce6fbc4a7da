/*
 * When it is itself interrupted during the wait, it logs the exception and leaves the target
 * alone, which is how a caller cancels it.
 */
package com.rallano.octopus.sdk.util;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

// Interrupts the given thread after three seconds.
final class TimeoutInterrupter implements Runnable {

    private final Thread thread;

    TimeoutInterrupter(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000);
            thread.interrupt();
        } catch (InterruptedException e) {
            ConsoleLogger.error(e);
        }
    }
}
