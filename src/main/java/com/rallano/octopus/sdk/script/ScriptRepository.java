package com.rallano.octopus.sdk.script;

import android.content.Context;

import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.app.AppConfig;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.engine.ScriptUpdateManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.util.DownloadUtils;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** 脚本仓库：负责管理脚本 */
public class ScriptRepository {
    // 已安装的脚本
    private static final ArrayList<ScriptEntry> scripts = new ArrayList<ScriptEntry>(0);

    public static void loadScripts(Context context, final OnScriptRequestListener listener) {
        File dir = AppConfig.getScriptsDir(context);
        if (dir == null) {
            return;
        }
        HashMap<String, String> scriptPair = FileUtils.findFilesBySuffix(dir.listFiles(), new String[] {".lua", ".oct"});
        ConsoleLogger.debug("Get Scripts: %s", scriptPair.toString());
        scripts.clear();
        for (String name : scriptPair.keySet()) {
            ScriptEntry e = new ScriptEntry();
            e.scriptName = name;
            e.scriptDir = scriptPair.get(name);
            scripts.add(e);
        }
        listener.onRequestFinished(scripts);
    }

    public static void requestScriptsByApp(Context context, String appName, OnScriptRequestListener listener) {
        TaskExecutor.execute(new LoadScriptsTask(context, appName, listener));
    }
    
    public static void syncScripts(Context context, ArrayList<ScriptEntry> serverScripts, OnScriptRequestListener listener) {
    	TaskExecutor.execute(new MergeScriptsTask(serverScripts, context, listener));
    }
    
    static ArrayList<ScriptEntry> mergeScripts(ArrayList<ScriptEntry> serverScripts, ArrayList<ScriptEntry> localScripts) {
    	ArrayList<ScriptEntry> mergedScripts = new ArrayList<ScriptEntry>();
    	ArrayList<ScriptEntry> addScripts = new ArrayList<ScriptEntry>(serverScripts);
    	for (int i = 0; i < localScripts.size(); i++) {
			boolean exist = false;
			ScriptEntry localEntry = localScripts.get(i);
			for (int j = 0; j < serverScripts.size(); j++) {
				ScriptEntry serverEntry = serverScripts.get(j);
				if (serverEntry.scriptId == localEntry.scriptId) {
					exist = true;
					addScripts.remove(serverEntry);
					boolean changed = (serverEntry.state == 0 && localEntry.state != 0) || (serverEntry.state != 0 && localEntry.state == 0);
					if (serverEntry.scriptVersion > localEntry.scriptVersion) {
						serverEntry.flags |= 0x01;
						changed = true;
					}
					if (changed) {
						mergedScripts.add(serverEntry);
					}
					break;
				}
			}
			if (!exist && localEntry.state != 0) {
				localEntry.state = 0;
				mergedScripts.add(localEntry);
			}
		}
    	mergedScripts.addAll(addScripts);
    	return mergedScripts;
    }

    public static boolean downloadScript(Context context, ScriptEntry e) {
        boolean downloadOk = false;
        ConsoleLogger.debug("start downloadScript...");
        ScriptUpdateManager.postStatus(e, 3);
        File file = AppConfig.getScriptsDir(context);
        if (file == null) {
            ConsoleLogger.warn("file not exist");
        } else {
            String appName = Md5Utils.md5(e.appName);
            appName = appName.substring(0, 15);

            file = new File(file.getAbsolutePath() + File.separator + appName);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    // 创建文件夹失败，退出。
                    return downloadOk;
                }
            }

            String scriptId = Md5Utils.md5(e.scriptName + e.scriptId);
            scriptId = scriptId.substring(0, 15);

            String targetDir = file.getAbsolutePath() + File.separator + scriptId;
            File d = new File(targetDir);
            d.mkdir(); // 创建一个以scriptId命名的文件夹。


            // 下载的zip文件。
            File downloadDir = new File(targetDir + File.separator + scriptId + ".zip");
            downloadDir.delete();//删除旧的zip
            downloadOk = DownloadUtils.downloadFile(e.scriptUrl, downloadDir, new DownloadProgressListener(e));

            ConsoleLogger.debug("after download, to uzip,downloadOk=" + downloadOk);
            // 解压缩脚本到目标文件夹
            if (downloadOk) {//下载成功就解压
                try {
                    FileUtils.clearDirectory(targetDir, new String[] {".oct", ".lua", ".apk", ".xml", ".so"});

                    InputStream in = new FileInputStream(downloadDir);
                    boolean unzipOk = FileUtils.unzip(in, d, true);
                    if (unzipOk) {
                        ConsoleLogger.debug("script unzip %s", d.getAbsolutePath());
                        e.scriptDir = d.getAbsolutePath();
                    } else {
                        ConsoleLogger.warn("uzip download file false");
                        downloadOk = false;
                    }
                } catch (Exception e1) {
                    ConsoleLogger.warn("uzip download file failed..." + e1);
                    downloadOk = false;
                }
            }
            if (!downloadOk) {
                downloadDir.delete();//删除无用的zip包
                e.scriptDir = null;
            }
            ScriptDao dao = new ScriptDao(context);
            dao.save(e);
            ConsoleLogger.debug("download out, to return ,downloadOk=" + downloadOk);
        }
        return downloadOk;
    }
}
