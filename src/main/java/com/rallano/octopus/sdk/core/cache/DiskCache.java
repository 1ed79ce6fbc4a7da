package com.rallano.octopus.sdk.core.cache;

import android.content.Context;

import com.rallano.octopus.sdk.db.dao.CacheDao;
import com.rallano.octopus.sdk.stat.model.StatEvent;

/**
 * Request cache kept in the database's cache table; keys carry the prefix given here.
 */
public class DiskCache {

	private final CacheDao dao;
	private final String prefix;

	public DiskCache(Context context, String prefix) {
		this.dao = new CacheDao(context);
		this.prefix = prefix;
	}

	public String resolveKey(String key) {
		return prefix + key;
	}

	public StatEvent get(String key, String name) {
		return dao.get(key);
	}

	/**
	 * The entry expires the given number of seconds from now.
	 */
	public void put(String key, String value, int seconds, String name, int mode) {
		dao.put(key, value, System.currentTimeMillis() / 1000L + seconds, 0);
	}
}
