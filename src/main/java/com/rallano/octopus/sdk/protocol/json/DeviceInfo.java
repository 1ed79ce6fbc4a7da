/*
 * JSONObject that holds device fields under fixed keys. The string constructor parses existing
 * JSON, and the other constructor writes the ten given values, one key each. Because
 * JSONObject.put with a null value removes the key, null string arguments are simply left out.
 */
package com.rallano.octopus.sdk.protocol.json;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends JSONObject {

    /**
     * 从json字符串构建
     * @param json json字符串
     */
    public DeviceInfo(String json) throws JSONException {
        super(json);
    }

    /**
     * 设备信息
     *
     * @param os         操作系统
     * @param apiLevel   api版本号
     * @param build      build
     * @param model      型号
     * @param uuid       唯一设备号
     * @param imei       imei
     * @param imsi       imsi
     * @param mac        mac地址
     * @param screen     screen
     * @param sdkVersion sdk版本号
     */
    public DeviceInfo(String os, int apiLevel, String build, String model, String uuid, String imei, String imsi, String mac, String screen, int sdkVersion) throws JSONException {
        this.put("os", os);
        this.put("apiLevel", apiLevel);
        this.put("build", build);
        this.put("model", model);
        this.put("uuid", uuid);
        this.put("imei", imei);
        this.put("imsi", imsi);
        this.put("mac", mac);
        this.put("screen", screen);
        this.put("sdkVersion", sdkVersion);
    }
}
