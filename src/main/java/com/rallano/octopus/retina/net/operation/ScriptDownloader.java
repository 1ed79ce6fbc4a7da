package com.rallano.octopus.retina.net.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.rallano.octopus.retina.net.common.CommonParams;
import com.rallano.octopus.retina.net.common.Urls;
import com.rallano.octopus.retina.net.factory.RequestFactory;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.util.DeviceUtils;
import com.rallano.octopus.sdk.util.DownloadUtils;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.util.IoUtils;
import com.rallano.octopus.sdk.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载脚本
 */
public class ScriptDownloader implements ReceiverIntentWorker.RequestHandler {
    
    /**
     * 本地保存etag所用的key
     */
    private static final String ETAG_KEY = Md5Utils.md5("etag", true);
    
    /**
     * 下载脚本请求
     */
    @Override
    public Bundle handle(Context context, HttpRequest request) {

        String app = request.getString("app");
        StatReporter.addStat("r_spt", "0", app, null);
        
        JSONObject body = new JSONObject();
        try {
            JSONArray cparams = CommonParams.getParams(context, request.getString("app"), request.getString("pkg"));
            ConsoleLogger.debug("download script cparam: " + cparams.toString());
            body.put("cparam", cparams);
            
        } catch (JSONException e) {
            ConsoleLogger.error(e);
        }
        
        // url
        String url = buildDownloadUrl(context, request);
        ConsoleLogger.debug("Retina download url:" + url);
        
        String scriptDir = request.getString("scriptDir");
        
        DownloadUtils.DownloadInfo downloadInfo = new DownloadUtils.DownloadInfo();
        String md5 = Md5Utils.md5(scriptDir);
        SharedPreferences sp = context.getSharedPreferences(md5, Context.MODE_PRIVATE);
        downloadInfo.etag = sp.getString(ETAG_KEY, "");
        ConsoleLogger.debug("Retina local etag:" + downloadInfo.etag);

        // 脚本文件ZIP包
        final File f = new File(scriptDir, "script.zip");
        
        // 确保父目录存在
        File parent = f.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        
        boolean result = DownloadUtils.download(url, f, null, downloadInfo, body.toString());
        if (result) {
            ConsoleLogger.debug("Retina script downloaded, new etag:" + downloadInfo.etag);

            // 脚本文件解压
            FileInputStream is = null;
            try {
                is = new FileInputStream(f);
                boolean unzipped = FileUtils.unzip(is, f.getParentFile(), true);
                if (unzipped) {
                    StatReporter.addStat("r_spt", "1", app, null);
                } else {
                    StatReporter.addStat("r_spt", "-1", app, "unzip_failed");
                }
                
            } catch (FileNotFoundException e) {
                StatReporter.addStat("r_spt", "-1", app, "unzip_failed");
                ConsoleLogger.error(e);
                
            } finally {
                IoUtils.closeQuietly(is);
            }

            // 只要下载成功，不管解压成不成功，都记录etag
            String etag = downloadInfo.etag == null ? "" : downloadInfo.etag;
            // 记录etag
            sp.edit().putString(ETAG_KEY, etag).commit();
        } else {
            StatReporter.addStat("r_spt", "-1", app, "download_failed");
            ConsoleLogger.debug("Retina download failed.");
        }

        return null;
    }
    
    /**
     * 下载脚本
     * 
     * @param context
     * @param app 包名
     * @param pkg 包名:版本号
     * @param scriptPath 脚本文件解压存放路径
     * @return
     */
    public Bundle downloadScript(Context context, String app, String pkg, String scriptPath) {
        HttpRequest request = RequestFactory.createScriptRequest(app, pkg, scriptPath);
        return handle(context, request);
    }
    
    /**
     * 组装下载链接
     */
    private String buildDownloadUrl(Context context, HttpRequest request) {

        String uuid = DeviceUtils.getUuid(context);
        String app = request.getString("app");
        String chk = Urls.shortHash(uuid + app);
        String appEncoded = IoUtils.urlEncode(app);

        StringBuilder builder = new StringBuilder();
        builder.append("uuid=").append(uuid)
                .append("&fr=").append(DeviceUtils.getFrom())
                .append("&ver=").append(11)
                .append("&chk=").append(chk)
                .append("&game=").append(appEncoded);

        String path = "/sdkscript";
        return Urls.buildUrl(path + "?" + builder.toString());
    }

}
