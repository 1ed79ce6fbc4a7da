/*
 * Sleeps three seconds and then interrupts the given thread, bounding a blocking wait;
 * interrupting it during the sleep cancels it without touching the target.
 */
package com.rallano.octopus.sdk.util;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 3 秒后中断指定线程
 */
final class ThreadInterrupter implements Runnable {

	final Thread mainThread;

	ThreadInterrupter(Thread mainThread) {
		this.mainThread = mainThread;
	}

    @Override
	public void run() {
		try {
			Thread.sleep(3000);
			mainThread.interrupt();
		} catch (InterruptedException e) {
			ConsoleLogger.error(e);
		}
	}

}
