package com.rallano.octopus.retina.net.common;

import com.rallano.octopus.sdk.core.config.ApiUrlConfig;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.Md5Utils;

/**
 * 接口地址与校验码
 */
public class Urls {

    public static String buildUrl(String url) {
        return ApiUrlConfig.getInstance().getUrl(url);
    }
    
    /**
     * 取加盐MD5的后8位作为校验码
     */
    public static String shortHash(String text) {
        String chk = Md5Utils.md5(text + "SALT_PLACEHOLDER");
        if (chk != null && chk.length() > 8) {
            chk = chk.substring(chk.length() - 8);
        }
        ConsoleLogger.debug("chk:" + chk);
        return chk;
    }
}
