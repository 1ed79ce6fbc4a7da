/*
 * Runs each submitted Intent through the abstract onHandleIntent on a fixed thread pool sized by
 * getMaxThreads, and keeps the Future of each. When a task ends, it posts cleanupTask to a Handler
 * bound to the constructing thread's Looper. removeFinishedFutures drops finished futures and,
 * once none remain, schedules onIdle 30 seconds later; a new execute cancels that.
 */
package com.rallano.octopus.sdk.lib.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.rallano.octopus.sdk.lib.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Runs intents on a fixed thread pool and keeps track of their futures.
public abstract class IntentWorker {

	private static final String LOG_TAG = IntentWorker.class.getSimpleName();

	private static final long IDLE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30L);
	private final Runnable idleStopper = new IdleStopTask(this);
	private final Runnable cleanupTask = new CleanupTask(this);
	private Handler handler;

	private Context context;
	private ExecutorService executor;

	private ArrayList<Future<?>> futures;

	public IntentWorker(final Context context) {
		// getMaxThreads runs in the constructor, before a subclass's own fields are set, so
		// overrides must not depend on them; a result of 0 or less throws.
		int maxThreads = getMaxThreads();
		if (maxThreads <= 0) {
			throw new IllegalArgumentException(
					"Maximum number of threads must be strictly positive");
		}
		this.context = context;
		executor = Executors.newFixedThreadPool(maxThreads);
		handler = new Handler();
		futures = new ArrayList<Future<?>>();
	}

	protected Context getContext() {
		if (context == null) {
			throw new IllegalStateException("This context must be initial!");
		}
		return context;
	}

	public void execute(final Intent intent) {
		handler.removeCallbacks(idleStopper);
		try {
			futures.add(executor.submit(new IntentRunnable(intent)));
		} catch (OutOfMemoryError e) {
			removeFinishedFutures();
			e.printStackTrace();
		}
		Logger.debug(LOG_TAG, "FutureList Size: " + futures.size());
	}

	public void onIdle() {

	}

	protected int getMaxThreads() {
		return 1;
	}

	final void removeFinishedFutures() {
        for (int i = 0; i < futures.size(); i++) {
            Future<?> future = futures.get(i);
            if (future.isDone()) {
            	Logger.debug(LOG_TAG, "FutureList remove: " + futures.get(i));
                futures.remove(i);
                // Adjust index to avoid missing the next element
                i--;
            }
        }
        if (futures.isEmpty()) {
            handler.postDelayed(idleStopper, IDLE_TIMEOUT_MS);
        }
    }

	protected abstract void onHandleIntent(Intent intent);

	private class IntentRunnable implements Runnable {

		private final Intent intent;

		public IntentRunnable(final Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			onHandleIntent(intent);
			// Removing first keeps at most one cleanup pending even when several tasks end close
			// together.
			handler.removeCallbacks(cleanupTask);
			handler.post(cleanupTask);
		}
	}

}
