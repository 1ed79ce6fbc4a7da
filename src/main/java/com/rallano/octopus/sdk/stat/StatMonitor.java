/*
 * Runs one background thread that asks the shared StatReporter to flush pending stats every 10
 * seconds. stopMonitor clears the static running flag, writes pending stats to the database at
 * once, and drops the instance so that a later start builds a new thread.
 */
package com.rallano.octopus.sdk.stat;

import android.content.Context;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 统计监控线程, 定期将内存中的统计数据持久化到数据库, 并尝试上传.
 */
public class StatMonitor extends Thread {

	private static StatMonitor instance;

	private StatReporter reporter;
	private static volatile boolean running;
	
	private StatMonitor(Context appContext) {
		reporter = StatReporter.getInstance(appContext);
	}
	
	/**
	 * 启动统计拉取线程
	 * @param appContext App上下文环境
	 */
	public static void start(Context appContext) {
		// for debug
		ConsoleLogger.debug("%s startStatMonitor", "stat#");
		
		if (instance == null) {
			instance = new StatMonitor(appContext);
		}
		try {
			// A Thread can be started only once. Calling start again on the same instance throws
			// IllegalThreadStateException, which is swallowed here.
			instance.start();
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭统计监控，并立刻执行一次将统计数据持久化到数据库
	 */
	public static void stopMonitor() {
		// for debug
		ConsoleLogger.debug("%s stopStatMonitor", "stat#");
		
		running = false;
		if (instance != null) {
			instance.flushImmediately();
		}
		instance = null;
	}


	/**
	 * 立刻执行一次将统计数据持久化到数据库。
	 */
	private void flushImmediately() {
		// for debug
		ConsoleLogger.debug("%s flushImmediately", "stat#");
		reporter.flushToDb();
	}

	@Override
	public void run() {
		// for debug
		ConsoleLogger.debug("%s startService >>>>>>run", "stat#");
		
		// running is static, so a second thread started while another is still looping returns at
		// once.
		if (running) {
			return;
		}
		
		running = true;
		while (running) {

			try {
				// After stopMonitor, the loop still finishes its current sleep and one more flush
				// before it exits.
				sleep(10 * 1000);
			} catch (InterruptedException e) {
			}
			reporter.flush();
		}

	}

}
