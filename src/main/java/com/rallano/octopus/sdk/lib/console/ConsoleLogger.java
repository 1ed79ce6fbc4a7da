/*
 * Writes formatted log lines, tagged with the caller's class, method and line, to two sinks: the
 * Android system log, gated by LogSwitch.isEnabled, and LogDispatcher, gated by
 * LogSwitch.shouldLog. Levels are single-bit flags: 2 for debug, 8 for warn and 16 for error. The
 * format-string methods check both sinks first and format only when at least one of them wants the
 * line.
 */
package com.rallano.octopus.sdk.lib.console;

import android.annotation.TargetApi;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.rallano.octopus.sdk.engine.LogDispatcher;

/**
 * 输出带调用位置标签的日志。
 */
@TargetApi(8)
public class ConsoleLogger {

	private static final int LEVEL_DEBUG = ConsoleMessage.MessageLevel.DEBUG
			.ordinal();
	private static final int LEVEL_LOG = ConsoleMessage.MessageLevel.LOG
			.ordinal();
	private static final int LEVEL_TIP = ConsoleMessage.MessageLevel.TIP
			.ordinal();
	private static final int LEVEL_WARNING = ConsoleMessage.MessageLevel.WARNING
			.ordinal();
	private static final int LEVEL_ERROR = ConsoleMessage.MessageLevel.ERROR
			.ordinal();

	/**
	 * 输出调试信息。
	 */
	public static void debug(String format, Object... args) {
		boolean sysEnabled = LogSwitch.isEnabled(2);
		boolean consoleEnabled = LogSwitch.shouldLog(2);
		if (!sysEnabled && !consoleEnabled) {
			return;
		}
		String output = format(format, args);
		if (sysEnabled) {
			Log.d(callerTag(), output);
		}
		if (consoleEnabled) {
			logToConsole(2, callerTag(), output);
		}
	}

	/**
	 * 输出警告信息。
	 */
	public static void warn(String format, Object... args) {
		boolean sysEnabled = LogSwitch.isEnabled(8);
		boolean consoleEnabled = LogSwitch.shouldLog(8);
		if (!sysEnabled && !consoleEnabled) {
			return;
		}
		String output = format(format, args);
		if (sysEnabled) {
			Log.w(callerTag(), output);
		}
		if (consoleEnabled) {
			logToConsole(8, callerTag(), output);
		}
	}

	public static void warn(Throwable e) {
		if (LogSwitch.isEnabled(8)) {
			// The system sink gets the full stack trace, while the console sink gets only
			// e.toString(), so e must not be null.
			e.printStackTrace();
		}
		if (LogSwitch.shouldLog(8)) {
			logToConsole(8, callerTag(), e.toString());
		}
	}

	public static void error(String format, Object... args) {
		boolean sysEnabled = LogSwitch.isEnabled(16);
		boolean consoleEnabled = LogSwitch.shouldLog(16);
		if (!sysEnabled && !consoleEnabled) {
			return;
		}
		String output = format(format, args);
		if (sysEnabled) {
			Log.e(callerTag(), output);
		}
		if (consoleEnabled) {
			logToConsole(16, callerTag(), output);
		}
	}

	public static void error(Throwable e) {
		if (LogSwitch.isEnabled(16)) {
			e.printStackTrace();
		}
		if (LogSwitch.shouldLog(16)) {
			logToConsole(16, callerTag(), e.toString());
		}
	}

	/**
	 * A null format gives "" and no args leaves the format untouched, so a lone "%" is never
	 * parsed; e.g. ("%d of %d", 3, 5) gives "3 of 5", and if String.format throws, the raw format
	 * is returned.
	 */
	private static String format(String format, Object... args) {
		if (format == null) {
			format = "";
		} else if (args != null && args.length > 0) {
			try {
				format = String.format(format, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return format;
	}

	private static void logToConsole(int level, String tag, String output) {
		// Only warn (8) and error (16) lines get here (see LogSwitch.shouldLog).
		LogDispatcher.getInstance().dispatch(level, tag, output);
	}

	public static boolean isEnabled() {
		return LogSwitch.isAllEnabled();
	}

	// Tag built from the class, method and line of the logging call site.
	private static String callerTag() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// Index 4 depends on the exact call depth, so callerTag must be called directly by a
		// public logging method or the tag will name a different frame.
		StackTraceElement el = elements[4];
		String cls = el.getClassName();
		StringBuffer sb = new StringBuffer();
		sb.append("octopus#");
		sb.append(cls.substring(cls.lastIndexOf('.') + 1));
		sb.append(".").append(el.getMethodName());
		sb.append("#").append(el.getLineNumber());
		return sb.toString();
	}

}
