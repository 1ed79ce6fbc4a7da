/*
 * Two static entry points: execute hands work to a shared cached thread pool, and post queues it
 * on the main looper.
 */
package com.rallano.octopus.sdk.lib.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * execute runs a task on a pool of background threads; post runs it on the main thread.
 */
public class TaskExecutor {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones. Daemon threads do
     * not keep the JVM alive.
     */
    private static final ExecutorService sPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "octopus-task");
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable task) {
        sPool.execute(task);
    }

    public static void post(Runnable task) {
        // A new Handler each call, but all post onto the one main looper, so tasks run in posting
        // order.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
