/*
 * Builds the JSON envelopes the operations post. createRequest wraps a data payload with an id, a
 * signature and fixed caller fields. createDeviceInfo describes the device, and
 * createAppDeviceInfo extends that with app fields. Each kind has a template that is built lazily
 * in a public static field, and every call returns a new object parsed from the template's string
 * form, so later puts never reach the template. All three methods synchronize on the class, which
 * guards that lazy setup.
 */
package com.rallano.octopus.sdk.operation;

import android.content.Context;
import android.os.Build;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.protocol.json.ClientRequest;
import com.rallano.octopus.sdk.protocol.json.DeviceInfo;
import com.rallano.octopus.sdk.util.DeviceUtils;
import com.rallano.octopus.sdk.util.JsonUtils;
import com.rallano.octopus.sdk.util.Md5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
	/**
	 * Built on the first createRequest call. Because the field is public, anything assigned to it
	 * is copied into every later request.
	 */
	public static ClientRequest baseRequest = null;
	public static DeviceInfo baseDeviceInfo = null;

	synchronized public static ClientRequest createRequest(long reqNo, JSONObject data) {
		ClientRequest request = null;
		try {
			if (baseRequest == null) {
				JSONObject json = new JSONObject();
				json.put("caller", "octopus");
				// Android's JSONObject.put with a null value removes the key, so "ex" is absent
				// from the template.
				json.put("ex", null);
				baseRequest = new ClientRequest(json);
			}
			request = new ClientRequest(baseRequest.toString());
			request.put("id", reqNo);
			request.put("data", data);
			// Only the data fields are signed, so changing id or caller does not change the value
			// stored under "sign".
			request.put("sign", sign(JsonUtils.toMap(data)));
			request.put("encrypt", "md5");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	synchronized public static DeviceInfo createDeviceInfo(Context context) {
		DeviceInfo deviceInfo = null;
		try {
			// Device fields are read once per process, and later calls reuse them even if a value
			// such as the screen size has since changed.
			if (baseDeviceInfo == null) {
				String resolution = DeviceUtils.getScreenWidth(context) + "x" + DeviceUtils.getScreenHeight(context);
				baseDeviceInfo = new DeviceInfo(DeviceUtils.getOsVersion(), Build.VERSION.SDK_INT, DeviceUtils.getBuildTime(context),
						Build.MODEL, DeviceUtils.getUuid(context), DeviceUtils.getImei(context), DeviceUtils.getImsi(context),
						DeviceUtils.getMacAddress(context), resolution, 500);
			}
			deviceInfo = new DeviceInfo(baseDeviceInfo.toString());
		} catch (JSONException e) {
			ConsoleLogger.warn(e);
		}
		return deviceInfo;
	}
	
	synchronized public static DeviceInfo createAppDeviceInfo(Context context, String appVersion, int code, String ch) {
		// Calling another synchronized static method here is fine, because Java monitors are
		// reentrant on the same class lock.
		DeviceInfo deviceInfo = createDeviceInfo(context);
		// A null result means the template could not be copied, so null is returned without app
		// fields.
		if (deviceInfo != null) {
			try {
				deviceInfo.put("appVersionName", appVersion);
				deviceInfo.put("appVersionCode", code);
				deviceInfo.put("ch", ch);
			} catch (JSONException e) {
				ConsoleLogger.warn(e);
			}
		}
		return deviceInfo;
	}

    // 按key排序拼接参数，加盐后取md5作为签名
    private static String sign(Map<String, Object> keyValues) {
        List<String> keys = new ArrayList<String>(keyValues.keySet());
        // Sorting makes the signature independent of map order. For data {b:2, a:1}, the hashed
        // text is the leading constant, then "a=1b=2", then the trailing constant.
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        builder.append("octopus");
        for (String key : keys)
            builder.append(key).append("=").append(keyValues.get(key));
        builder.append("SIGN_SECRET_PLACEHOLDER");
        return Md5Utils.md5(builder.toString());
    }
}
