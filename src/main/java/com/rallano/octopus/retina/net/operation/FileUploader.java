package com.rallano.octopus.retina.net.operation;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.retina.net.common.Urls;
import com.rallano.octopus.retina.net.factory.RequestFactory;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.util.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class FileUploader implements ReceiverIntentWorker.RequestHandler {

    @Override
    public Bundle handle(Context context, HttpRequest request) {
        
        Bundle bundle = null;
        String filePath = request.getString("filePath");
        File f = new File(filePath);
        if (!f.exists() || !f.isFile()) {
            ConsoleLogger.error("file does not exist, path: " + filePath);
            return bundle;
        }
        
        HttpURLConnection conn = null;
        BufferedInputStream dis = null;
        BufferedOutputStream dos = null;
        
        String url = buildUploadUrl(context, request, request.getString("vno"));
        ConsoleLogger.debug("UploadFile url: " + url);

        try {
            bundle = new Bundle();
            
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setReadTimeout(3 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            byte[] buffer = new byte[1024 * 4];
            int length = -1;
            
            dis = new BufferedInputStream(new FileInputStream(filePath));
            dos = new BufferedOutputStream(conn.getOutputStream());

            while ((length = dis.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
            }

            dos.flush();
            dos.close();
            String response = readStream(conn.getInputStream());
            
            ConsoleLogger.debug("UploadFile response: " + response);
            
            // 处理响应数据
            try {
                ApiResponse apiResponse = new ApiResponse(response);
                StateResult state = StateResult.parse(apiResponse.getState());
                if (state != null && state.isSuccess()) {
                    bundle.putBoolean("result", true);
                    ConsoleLogger.debug("UploadFile ok!");
                }
                
            } catch (JSONException e) {
                ConsoleLogger.warn(e);
            }
        } catch (FileNotFoundException e) {
            ConsoleLogger.warn(e);
        } catch (IOException e) {
            ConsoleLogger.warn(e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    // 关闭失败可忽略
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    // 关闭失败可忽略
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bundle;
    }
    
    public Bundle uploadFile(Context context, String filePath) {
        HttpRequest request = RequestFactory.createUploadRequest(filePath);
        return handle(context, request);
    }
    
    /**
     * 组装上传链接
     */
    private String buildUploadUrl(Context context, HttpRequest request, String vno) {

        String uuid = DeviceUtils.getUuid(context);
        String chk = Urls.shortHash(uuid + vno);
        
        StringBuilder builder = new StringBuilder();
        builder.append("uuid=").append(uuid)
                .append("&fr=").append(DeviceUtils.getFrom())
                .append("&vno=").append(vno)
                .append("&ver=").append(11)
                .append("&chk=").append(chk)
                .append("&enc=").append("m9&zip=gzip");

        String path = request.getAction();
        return Urls.buildUrl(path + "?" + builder.toString());
    }
    
    private static String readStream(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("Ths InputStream is null");
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (br != null) {
                br.close();
            }
            is.close();
        }
    }

}
