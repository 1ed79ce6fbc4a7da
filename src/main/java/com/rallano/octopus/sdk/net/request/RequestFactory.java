/*
 * Builds the Request objects for each server call. The string keys set here are the ones the
 * matching operations read back, so a key renamed on one side must be renamed on the other.
 */
package com.rallano.octopus.sdk.net.request;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;

/**
 * 构建网络请求Request对象
 */
public final class RequestFactory {

	/**
	 * 构造检测SDK客户端更新的请求
	 * @param channelName 渠道号
	 * @return 构造好的请求对象
	 */
	public static Request buildSdkUpdate(String channelName) {
		Request request = new Request(10004);
		request.a("/sdkapk.update");
		request.a("ch", channelName);//渠道号
		request.a("currentApi", ApiConfig.getApiVersion());//当前API版本code
		// The SDK version is fixed at 11 here and sent as currentSdk by SdkUpdateOperation.
		request.a("currentSdk", 11);//当前SDK版本号
		return request;
	}

	/**
	 * ScriptListOperation reads appName, pkgName, appVersionName, appVersionCode, ch, page and
	 * pageSize, and stamps pkgName onto each returned entry.
	 */
	public static Request buildScriptList(String appName, String pkgName, String appVersionName, int appVersionCode,
		String channelName, int page, int pageSize) {
		Request request = new Request(10001);
		request.a("/script.list");
		request.a(true);
		request.b(true);
		request.a(600);
		request.a("appName", appName);
		request.a("pkgName", pkgName);
		request.a("appVersionName", appVersionName);
		request.a("appVersionCode", appVersionCode);
		request.a("ch", channelName);
		request.a("page", page);
		request.a("pageSize", pageSize);

		return request;
	}

	/**
	 * @param appName 游戏名
	 * @param pkgName 游戏包名
	 * @param appVersionName 游戏版本名
	 * @param appVersionCode 游戏版本code
	 * @param scriptVersion 存在脚本的版本
	 * @param ids 脚本id列表
	 * @param channelName 渠道号
	 * @param statData 操作统计数据
	 */
	public static Request buildStatUpload(String appName, String pkgName, String appVersionName, int appVersionCode,
		int scriptVersion, String ids, String channelName, String statData) {
		Request request = new Request(10002);
		request.a("/stat.upload");

		request.a("appName", appName);
		request.a("pkgName", pkgName);
		request.a("appVersionName", appVersionName);
		request.a("appVersionCode", appVersionCode);
		request.a("scriptVersion", scriptVersion);
		request.a("ch", channelName);
		request.a("ids", ids);
		request.a("statData", statData);

		return request;
	}

	/**
	 * appName, content and contact are the fields FeedbackOperation adds to the post body.
	 */
	public static Request buildQuestionUpload(String appName, String content, String contact) {
		Request request = new Request(10003);
		request.a("/question.upload");
		request.a("appName", appName);
		request.a("content", content);
		request.a("contact", contact);
		return request;
	}

	public static Request buildLogCollect() {

		Request request = new Request(10003);
		request.a("/log.collect");
		return request;
	}

}
