/*
 * Static helpers reading display metrics, build data, the package's update time and device
 * identifiers. Identifier getters catch every exception, such as a SecurityException without
 * permission, and return null. getUuid keeps one random id in memory and in SharedPreferences, so
 * it is stable across launches until app data is cleared. setKeepScreen changes the window flag on
 * the UI thread.
 */
package com.rallano.octopus.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.rallano.octopus.sdk.config.AppConfig;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.util.UUID;

/**
 * Screen and device facts sent with requests and crash reports.
 */
public class DeviceUtils {

    private static String uuid;

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        // Display metrics follow the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** One of the Surface.ROTATION_* values. */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Time the host package was last installed or updated (ms), or null. */
    public static String getBuildTime(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Milliseconds since the epoch; it equals the first install time when the package was
            // never updated.
            return String.valueOf(info.lastUpdateTime);
        } catch (Exception e) {
            ConsoleLogger.warn(e);
            return null;
        }
    }

    public static String getBuildInfo(Context context) {
        // When getBuildTime fails, the text ends in "null", e.g. "<fingerprint> null".
        return Build.FINGERPRINT + " " + getBuildTime(context);
    }

    /** A random id made on first use and kept in the SharedPreferences "octopus_device". */
    public static synchronized String getUuid(Context context) {
        if (uuid == null) {
            SharedPreferences prefs = context.getSharedPreferences("octopus_device", Context.MODE_PRIVATE);
            uuid = prefs.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                prefs.edit().putString("uuid", uuid).commit();
            }
        }
        return uuid;
    }

    /** null when not allowed. */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone permission the SecurityException is caught and null returned;
            // getDeviceId may also return null on its own.
            return tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** null when not allowed. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** null when not allowed. */
    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        try {
            // The application context is used for the Wi-Fi service rather than the caller's
            // context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The init key. */
    public static String getFrom() {
        // Reads the static field at call time, so it returns whatever AppConfig holds at that
        // moment.
        return AppConfig.appId;
    }

    /**
     * on 1 keeps the screen on, anything else lets it go; works when the context is an Activity.
     */
    public static void setKeepScreen(Context context, final int on) {
        // Any non-Activity context does nothing. runOnUiThread runs at once when already on the UI
        // thread; otherwise it posts.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only exactly 1 sets the flag; 0, 2 or -1 all clear it.
                    if (on == 1) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    }
}
