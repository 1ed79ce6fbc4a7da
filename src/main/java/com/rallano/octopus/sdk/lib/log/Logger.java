package com.rallano.octopus.sdk.lib.log;

import android.util.Log;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * Wraps android.util.Log, and every level is gated by the same console switch.
 */
public final class Logger {
    /**
     * These priority constants are passed to isLoggable, which ignores them.
     */
    private static final int ERROR = Log.ERROR;
    /**
     * Priority constant for the println method; use Log.d.
     */
    private static final int DEBUG = Log.DEBUG;

    /**
     * Priority constant for the println method; use Log.w.
     */
    private static final int WARN = Log.WARN;

    /**
     * Checks whether logging is enabled; the level is not taken into account.
     */
    public static boolean isLoggable(int level) {
        // The level is not used. This is true only when the console switch mask equals 255, and
        // then every level is logged.
        return ConsoleLogger.isEnabled();
    }

    /**
     * Sends a {@link Log#DEBUG} log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void debug(String tag, String msg) {
        if (isLoggable(DEBUG)) {
            Log.d(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#WARN} log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void warn(String tag, String msg) {
        if (isLoggable(WARN)) {
            Log.w(tag, msg);
        }
    }

    /**
     * Sends an {@link Log#ERROR} log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void error(String tag, String msg) {
        if (isLoggable(ERROR)) {
            Log.e(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#ERROR} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void error(String tag, String msg, Throwable tr) {
        if (isLoggable(ERROR)) {
            Log.e(tag, msg, tr);
        }
    }
}
