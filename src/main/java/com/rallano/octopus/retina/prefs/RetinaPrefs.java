package com.rallano.octopus.retina.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Retina的本地配置(服务器下发的阈值、restag、sparam及上次上传时间)
 */
public class RetinaPrefs {

    private static final String PREFS_NAME = "octopus_retina";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * @return 不存在或不是整数时返回0
     */
    public static int getInt(Context context, String key) {
        Object value = getPrefs(context).getAll().get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void setLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }
}
