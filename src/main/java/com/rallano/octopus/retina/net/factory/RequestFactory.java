package com.rallano.octopus.retina.net.factory;

import com.rallano.octopus.sdk.lib.http.request.HttpRequest;

/**
 * Retina请求的构造
 */
public class RequestFactory {

    // 类型与主请求栈的10001-10005不重叠
    private static final int TYPE_CONFIG = 20001;
    private static final int TYPE_UPLOAD = 20002;
    private static final int TYPE_SCRIPT = 20003;

    /**
     * 获取在线配置
     */
    public static HttpRequest createConfigRequest() {
        HttpRequest request = new HttpRequest(TYPE_CONFIG);
        request.setAction("/retina.config");
        return request;
    }

    /**
     * 上传文件
     */
    public static HttpRequest createUploadRequest(String filePath) {
        HttpRequest request = new HttpRequest(TYPE_UPLOAD);
        request.setAction("/retina.upload");
        request.put("filePath", filePath);
        request.put("vno", "1");
        return request;
    }

    /**
     * 下载脚本
     */
    public static HttpRequest createScriptRequest(String app, String pkg, String scriptDir) {
        HttpRequest request = new HttpRequest(TYPE_SCRIPT);
        request.setAction("/sdkscript");
        request.put("app", app);
        request.put("pkg", pkg);
        request.put("scriptDir", scriptDir);
        return request;
    }
}
