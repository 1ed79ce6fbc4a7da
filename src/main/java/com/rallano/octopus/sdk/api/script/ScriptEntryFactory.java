/*
 * Builds ScriptEntry objects and decides whether each one can run on this device. create takes
 * every field directly and may then read a supported rotation from a manifest.xml in the script
 * directory, while fromJson fills an entry from a server-style JSON object and sets state 0 for
 * deleted entries or 1 for the rest. updateState then runs the checks in a fixed order, SDK
 * version, required fields, screen size, then installed app version, and the first check that
 * fails picks the state code. Every method is static and works only on the entry passed in, so the
 * class holds no state between calls.
 */
package com.rallano.octopus.sdk.api.script;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.DeviceUtils;
import com.rallano.octopus.sdk.util.IoUtils;
import com.rallano.octopus.sdk.util.PackageUtils;

import java.io.File;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScriptEntryFactory {
    /**
     * 通用创建实体类方法
     *
     * @return ScriptEntry对象
     */
    public static ScriptEntry create(int scriptId, String scriptName, String appName, String pkgName, String scriptDir, String screen,
                                     String appVersion, int scriptVersion, String scriptUrl, String sdkVersion, long createTime,
                                     long modifyTime, int pluginType, int runtimeType, String detailUrl, int state, int flags,
                                     String iconUrl, String pluginClass, long pluginSize) {
        // The manifest can only add to the entry after it is built; a null or empty scriptDir
        // skips the lookup and returns the entry unchanged.
        ScriptEntry entry = new ScriptEntry(
                scriptId, scriptName, appName, pkgName, scriptDir, screen, appVersion, scriptVersion, scriptUrl,
                sdkVersion, createTime, modifyTime, pluginType, runtimeType, detailUrl, state, flags, iconUrl, pluginClass,
                pluginSize);
        // 解析manifest获取相关额外信息
        if (!TextUtils.isEmpty(scriptDir)) {
            // If the file is missing, or manifest.xml is a directory, it is skipped without a log,
            // so supportedRotation keeps whatever the constructor set.
            File file = new File(scriptDir, "manifest.xml");
            if (file.exists() && file.isFile()) {
                parseManifest(entry, file);
            }
        }
        return entry;
    }

    /**
     * 解析manifest文件 获取支持的屏幕方向
     *
     * @param entry 脚本实体类
     * @param file  manifest文件
     */
    private static void parseManifest(ScriptEntry entry, File file) {
        // The loop walks the whole document, and every rotation start tag overwrites
        // supportedRotation with its text, so the last rotation element in the file wins.
        XmlPullParser xmlPullParser;
        FileReader reader = null;
        try {
            xmlPullParser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            reader = new FileReader(file);
            xmlPullParser.setInput(reader);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String nodeName = xmlPullParser.getName();
                        if ("rotation".equals(nodeName)) {
                            // nextText throws when the element holds child tags; the catch below
                            // logs that and keeps any rotation value already stored.
                            entry.supportedRotation = xmlPullParser.nextText();
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            ConsoleLogger.error(e);
        } finally {
            // reader stays null when the parser factory fails before the file is opened, which is
            // why it is checked before closing.
            if (reader != null) {
                IoUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Returns null for a null or JSONObject.NULL argument; otherwise a missing key falls back to a
     * default value and does not throw.
     */
    public static ScriptEntry fromJson(JSONObject jsonObject) throws JSONException {
        ScriptEntry entry = null;
        if (jsonObject != null && jsonObject != JSONObject.NULL) {
            entry = new ScriptEntry();
            entry.scriptId = jsonObject.optInt("scriptId", 0);
            // isNull is true for both a missing key and an explicit JSON null, so either case
            // gives a Java null before optString is consulted.
            entry.scriptName = jsonObject.isNull("scriptName") ? null : jsonObject.optString(
                    "scriptName", null);
            entry.appName = jsonObject.isNull("appName") ? null : jsonObject.optString("appName",
                    null);
            entry.pkgName = jsonObject.isNull("pkgName") ? null : jsonObject.optString("pkgName", null);
            entry.screen = jsonObject.isNull("screen") ? null : jsonObject.optString("screen", null);
            entry.appVersion = jsonObject.isNull("appVersion") ? null : jsonObject.optString("appVersion",
                    null);
            entry.scriptVersion = jsonObject.optInt("scriptVersion", 0);
            entry.scriptUrl = jsonObject.isNull("scriptUrl") ? null : jsonObject.optString("scriptUrl",
                    null);
            entry.sdkVersion = jsonObject.isNull("sdkVersion") ? null : jsonObject.optString("sdkVersion",
                    null);
            // The time fields use the same isNull test, so a missing or null time becomes 0.
            entry.createTime = jsonObject.isNull("createTime") ? 0 : jsonObject.optLong("createTime", 0);
            entry.modifyTime = jsonObject.isNull("modifyTime") ? 0 : jsonObject.optLong("modifyTime", 0);
            entry.detailUrl = jsonObject.isNull("detailUrl") ? null : jsonObject.optString("detailUrl",
                    null);
            entry.pluginType = jsonObject.optInt("pluginType", 0);
            entry.runtimeType = jsonObject.optInt("runtimeType", 0);
            entry.iconUrl = jsonObject.isNull("iconUrl") ? null : jsonObject.optString("iconUrl", null);
            entry.pluginClass = jsonObject.isNull("pluginClass") ? null : jsonObject.optString(
                    "pluginClass", null);
            entry.pluginSize = jsonObject.optLong("pluginSize", 0);
            // An isRoot value of exactly 1 sets the bit worth 4 in flags; any other value,
            // including a missing key, leaves flags as it was.
            entry.flags |= jsonObject.optInt("isRoot", 0) == 1 ? 4 : 0;
            // A deleted value of 1 gives state 0, which updateState leaves as it is; any other
            // value starts the entry at 1.
            if (jsonObject.optInt("deleted", 0) == 1) {
                entry.state = 0;
            } else {
                entry.state = 1;
            }
        }
        return entry;
    }

    /**
     * 更新可用状态
     */
    public static void updateState(Context context, ScriptEntry entry) {
        if (entry.state == 0) {
            return;
        }
        // The checks run in priority order and the first failure wins, so an entry whose
        // sdkVersion is "600" and whose screen is empty gets 2, not 5.
        if (!matchSdkVersion(entry)) {
            entry.state = 2;
        }
        // 空参数
        else if (TextUtils.isEmpty(entry.screen) || TextUtils.isEmpty(entry.appVersion) || TextUtils.isEmpty(entry.pkgName)) {
            // Setting 5 here also protects the later checks, which call methods on screen,
            // appVersion and pkgName and would throw on a null value.
            entry.state = 5;
        }
        // 分辨率不匹配
        else if (!matchScreen(context, entry)) {
            entry.state = 3;
        }
        // 应用版本号不匹配
        else if (!matchAppVersion(context, entry)) {
            entry.state = 4;
        }
        else {
            // Reached only when all four checks pass, so an entry that failed on an earlier call
            // goes back to 1 once it matches.
            entry.state = 1;
        }
    }

    /**
     * 判断分辨率是否匹配
     */
    private static boolean matchScreen(Context context, ScriptEntry entry) {
        // 全部
        if ("0".equals(entry.screen)) {
            return true;
        }
        // The key does not depend on orientation because the shorter side comes first: a 1080x2340
        // portrait screen and a 2340x1080 landscape screen both give "1080x2340".
        String myScreen = Math.min(DeviceUtils.getScreenWidth(context), DeviceUtils.getScreenHeight(context))
                + "x" + Math.max(DeviceUtils.getScreenWidth(context), DeviceUtils.getScreenHeight(context));
        ConsoleLogger.debug("screen:" + entry.screen);
        ConsoleLogger.debug("myScreen:" + myScreen);
        // This is a substring test, so screen can list several sizes in one string, and
        // "720x1280,1080x2340" matches either device.
        if (entry.screen.contains(myScreen)) {
            return true;
        }
        return false;
    }

    /**
     * 判断sdk版本是否匹配
     */
    private static boolean matchSdkVersion(ScriptEntry entry) {
        ConsoleLogger.debug("checkScriptEnable matchSdkVersion %s", entry.sdkVersion);
        // 全部
        if ("0".equals(entry.sdkVersion) || TextUtils.isEmpty(entry.sdkVersion)) {
            return true;
        }
        try {
            // versionRange; 500 is this SDK's own version code
            if (entry.sdkVersion.contains("-")) {
                // The range bounds are inclusive: "300-600" gives 300 and 600 and accepts 500,
                // while "600-900" rejects it.
                String[] sdkVersionRange = entry.sdkVersion.split("-");
                int sdkIntBegin = Integer.valueOf(sdkVersionRange[0]);
                int sdkIntEnd = Integer.valueOf(sdkVersionRange[1]);
                if (500 >= sdkIntBegin && 500 <= sdkIntEnd) {
                    return true;
                } else {
                    return false;
                }
                // single version
            } else {
                // A single value acts as a minimum, so "400" passes and "600" fails against 500.
                if (500 >= Integer.valueOf(entry.sdkVersion)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // A non-numeric part, or a range missing its end such as "300-" (split then gives one
            // element), throws and is treated as a mismatch.
            ConsoleLogger.error(e);
            return false;
        }
    }

    /**
     * 判断应用版本是否匹配
     */
    private static boolean matchAppVersion(Context context, ScriptEntry entry) {
        // 全部
        if (entry.appVersion.equals("0") || TextUtils.isEmpty(entry.appVersion)) {
            // This relies on updateState having already rejected a null or empty appVersion,
            // because equals is called on it before the emptiness test.
            return true;
        }
        // packageInfo is null
        PackageInfo packageInfo = PackageUtils.getPackageInfo(context, entry.pkgName);
        // A null result from PackageUtils fails the match, so every appVersion other than "0"
        // needs the pkgName app's version code.
        if (packageInfo == null) {
            ConsoleLogger.debug("checkScriptEnable packageInfo is null!");
            return false;
        }
        // 全部
        if (entry.appVersion.equals("0")) {
            return true;
        }
        // comma-separated list
        if (entry.appVersion.contains(",")) {
            // Each comma item is tried as a range, so "100-199,300-399" with versionCode 350
            // matches on the second item.
            String[] appVersionList = entry.appVersion.split(",");
            for (String appVersion : appVersionList) {
                if (matchAppVersionRange(appVersion, packageInfo.versionCode)) {
                    return true;
                }
            }
        }
        // versionRange
        if (matchAppVersionRange(entry.appVersion, packageInfo.versionCode)) {
            return true;
        }
        return false;
    }

    /**
     * 判断应用版本范围是否匹配
     */
    private static boolean matchAppVersionRange(String appVersionRange, int myAppCode) {
        ConsoleLogger.debug("checkScriptEnable matchAppVersion %s,%d", appVersionRange, myAppCode);
        // versionRange
        if (appVersionRange.contains("-")) {
            try {
                String[] appVersionRangeList = appVersionRange.split("-");
                int appVersionCodeBegin = Integer.valueOf(appVersionRangeList[0]);
                int appVersionCodeEnd = Integer.valueOf(appVersionRangeList[1]);
                // Both bounds are inclusive, so "100-200" accepts versionCode 100 and versionCode
                // 200.
                if (myAppCode >= appVersionCodeBegin && myAppCode <= appVersionCodeEnd) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                ConsoleLogger.error(e);
                return false;
            }
        }
        // A string with no dash never matches, even when it equals myAppCode.
        return false;
    }

}
