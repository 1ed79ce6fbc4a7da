package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.config.AppStorage;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.util.Downloader;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.util.Md5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ScriptManager {

    private static final ArrayList<ScriptEntry> scriptCache = new ArrayList<ScriptEntry>(0);

    public static void scanLocalScripts(Context context, OnScriptRequestListener listener) {
        File scriptRoot = AppStorage.getScriptRoot(context);
        if (scriptRoot == null) {
            return;
        }

        HashMap<String, String> scriptsMap = FileUtils.scanFiles(scriptRoot.listFiles(), new String[]{".lua", ".oct"});
        Logger.log("Get Scripts: %s", scriptsMap.toString());

        scriptCache.clear();
        for (String name : scriptsMap.keySet()) {
            ScriptEntry entry = new ScriptEntry();
            entry.scriptName = name;
            entry.scriptDir = scriptsMap.get(name);
            scriptCache.add(entry);
        }
        listener.onRequestFinished(scriptCache);
    }

    public static void queryScripts(Context context, String appName, OnScriptRequestListener listener) {
        TaskExecutor.execute(new ScriptLoadTask(context, appName, listener));
    }

    public static void syncScripts(Context context, ArrayList<ScriptEntry> entries, OnScriptRequestListener listener) {
        TaskExecutor.execute(new ScriptSyncTask(entries, context, listener));
    }

    static ArrayList<ScriptEntry> findChangedScripts(ArrayList<ScriptEntry> remotes, ArrayList<ScriptEntry> locals) {
        ArrayList<ScriptEntry> changed = new ArrayList<ScriptEntry>(0);
        int size = remotes.size();
        for (int i = 0; i < size; i++) {
            ScriptEntry remote = remotes.get(i);
            // find the local entry with the same scriptId and compare version and state

            boolean flag = false;

            int size2 = locals.size();
            for (int j = 0; j < size2; j++) {
                ScriptEntry local = locals.get(j);
                if (remote.scriptId == local.scriptId && remote.scriptVersion > local.scriptVersion) {
                    Logger.log("updated, set FLAG_UPDATED, id:" + remote.scriptId + " name:" + remote.scriptName +
                            " sdk:" + remote.sdkVersion + " disable:" + ((remote.state == 0) ? "true" : "false"));

                    remote.flags |= 1;
                    changed.add(remote);
                    flag = true;
                    break;
                }

                if (remote.scriptId == local.scriptId
                        && ((remote.state == 0 && local.state != 0) || (remote.state != 0 && local.state == 0))) {
                    Logger.log("disabled changed, id:" + remote.scriptId + " name:" + remote.scriptName +
                            " sdk:" + remote.sdkVersion + " disable:" + ((remote.state == 0) ? "true" : "false"));

                    changed.add(remote);
                    flag = true;
                    break;
                }

                if (remote.scriptId == local.scriptId) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                Logger.log("new add script, set FLAG_UPDATED, id:" + remote.scriptId + " name:" + remote.scriptName +
                        " sdk:" + remote.sdkVersion + " disable:" + ((remote.state == 0) ? "true" : "false"));
                remote.flags |= 1;
                changed.add(remote);
            }
        }
        return changed;
    }

    public static boolean downloadScript(Context context, ScriptEntry script) {
        File scriptRoot = AppStorage.getScriptRoot(context);
        if (scriptRoot == null) {
            return false;
        }

        String appHash = Md5Util.md5(script.appName).substring(0, 15);

        File appDir = new File(scriptRoot.getAbsolutePath() + File.separator + appHash);
        if (!appDir.exists()) {
            if (!appDir.mkdir()) {
                return false;
            }
        }

        String scriptHash = Md5Util.md5(script.scriptName + script.scriptId).substring(0, 15);

        String scriptDirPath = appDir.getAbsolutePath() + File.separator + scriptHash;
        File scriptDir = new File(scriptDirPath);
        if (!scriptDir.exists()) {
            scriptDir.delete();
            scriptDir.mkdir();
        }

        File zip = new File(scriptDirPath + File.separator + scriptHash + ".zip");
        Downloader.download(script.scriptUrl, zip, new ScriptUnzipCallback(scriptDir, script));
        return true;
    }
}
