/*
 * Process-wide holder for the request manager and the shared CacheStore, both created lazily with
 * double-checked locking on the class.
 */
package com.rallano.octopus.sdk.net.request;

import android.content.Context;

import com.rallano.octopus.sdk.lib.datadroid.requestmanager.RequestManager;
import com.rallano.octopus.sdk.net.cache.CacheStore;
import com.rallano.octopus.sdk.net.config.NetConfig;

/**
 * 为网络请求(HTTP)获取请求管理和缓存管理的实例
 * Provides an instantiatable RequestManager subclass
 */
public final class SdkRequestManager extends RequestManager {

	private static volatile SdkRequestManager instance;
	private static volatile CacheStore cacheStore;

	/**
	 * 获取SdkRequestManager的实例，懒加载
	 * @return SdkRequestManager的实例
	 */
	public static SdkRequestManager getInstance(Context context) {
		// The Context of the first call is kept; later calls return the same instance and ignore
		// their Context.
		if (SdkRequestManager.instance == null) {
			synchronized (SdkRequestManager.class) {
				if (SdkRequestManager.instance == null) {
					SdkRequestManager.instance = new SdkRequestManager(context);
				}
			}
		}

		return SdkRequestManager.instance;
	}

	/**
	 *  构造函数
	 */
	private SdkRequestManager(Context context) {
		super(context,NetConfig.getServiceClass(context));
	}

	/**
	 * 获取缓存处理器的实例
	 */
	public CacheStore getCacheStore(Context context) {
		// The CacheStore is static, so every CachedRequest shares one store; the Context is used
		// only when the store is first created.
		if (SdkRequestManager.cacheStore == null) {
			synchronized (SdkRequestManager.class) {
				if (SdkRequestManager.cacheStore == null) {
					// Published only once it is set up, so no thread sees it half built.
					CacheStore store = new CacheStore(context, 204800);
					store.init();
					store.setKeyPrefix("request_");
					SdkRequestManager.cacheStore = store;
				}
			}
		}
		return SdkRequestManager.cacheStore;
	}

}
