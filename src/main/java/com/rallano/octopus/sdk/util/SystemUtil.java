/*
 * Wraps Android system services behind static calls: launching an activity, signalling a process,
 * reading the display size and vibrating. Launch and vibrate catch every exception and log it, so
 * a failure returns false or does nothing instead of propagating to the caller.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.WindowManager;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * Actions scripts ask for: start an app, kill a process, screen size, vibrate.
 */
public class SystemUtil {

    /**
     * Starts the given activity of pkg, or the package's launcher activity when activity is empty.
     */
    public static boolean launchApp(Context context, String pkg, String activity) {
        try {
            Intent intent;
            if (TextUtils.isEmpty(activity)) {
                // getLaunchIntentForPackage returns null when pkg is not installed or has no
                // launcher activity, and the null check below turns that into false.
                intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            } else {
                intent = new Intent(Intent.ACTION_MAIN);
                // This is an explicit component, so activity must be the class name as declared
                // inside pkg.
                intent.setClassName(pkg, activity);
            }
            if (intent == null) {
                return false;
            }
            // NEW_TASK lets a non-Activity context start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            ConsoleLogger.error(e);
            return false;
        }
    }

    /**
     * force: SIGKILL; otherwise SIGTERM.
     */
    public static void killProcess(Context context, int pid, boolean force) {
        if (force) {
            // Process.killProcess sends SIGKILL, which the target cannot catch.
            Process.killProcess(pid);
        } else {
            // Signal 15 is SIGTERM, which the target process can handle or ignore, unlike SIGKILL.
            Process.sendSignal(pid, 15);
        }
    }

    /** Full size of the default display in its current rotation, in pixels. */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize includes system decorations such as the navigation bar, unlike getSize.
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, int ms) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The int ms widens to the long duration that vibrate takes.
            vibrator.vibrate(ms);
        } catch (Exception e) {
            ConsoleLogger.error(e);
        }
    }
}
