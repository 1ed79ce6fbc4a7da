/*
 * Stores string values in the cache table by key and group, reads a value and its expiry back as a
 * StatEvent, and deletes rows by age. Each call opens the database through the shared
 * OctopusDbHelper and reports failure by its return value instead of throwing.
 */
package com.rallano.octopus.sdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallano.octopus.sdk.db.OctopusDbHelper;
import com.rallano.octopus.sdk.stat.model.StatEvent;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.IoUtils;

public class CacheDao extends BaseDao {

	public CacheDao(Context context) {
		super(OctopusDbHelper.getInstance(context));
	}
	
	
	/**
	 * 保存新的缓存项
	 */
	public boolean put(String key, String content, long expireTime, int groupId) {
		try {
			SQLiteDatabase db = getWritableDb();

			// The key is escaped here and again in get, so a lookup matches the stored form.
			key = IoUtils.escapeQuotes(key);

			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", content);
			values.put("expire_time", expireTime);

			values.put("group_id", groupId);

			// replace returns the new row id, or -1 on error, so any positive id counts as saved.
			if (db.replace("cache", null, values) > 0) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 获取缓存项
	 */
	public StatEvent get(String key) {

		Cursor cursor = null;

		try {
			SQLiteDatabase db = getReadableDb();

			key = IoUtils.escapeQuotes(key);

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			sql.append("value").append(", ");
			sql.append("expire_time");

			sql.append(" FROM ").append("cache");

			sql.append(" WHERE ").append("key").append("=?");

			// for debug
			ConsoleLogger.debug(sql.toString());

			// Only the key is matched, so when the key exists in several groups, the first row the
			// cursor returns is used.
			cursor = db.rawQuery(sql.toString(), new String[] { key });

			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				String content = cursor.getString(0);

				// for debug
				ConsoleLogger.debug("Value: " + content);

				long expireTime = cursor.getLong(1);

				return new StatEvent(content, expireTime, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// null means either no matching row or an error.
		return null;
	}

	/**
	 * 删除所有过期项（指定了过期时间频度）
	 */
	public int deleteExpired(int second) {
		int deleteNum = -1;
		try {
			SQLiteDatabase db = getWritableDb();

			// Example: with the clock at 1000000 s and second set to 3600, rows whose expire_time
			// is below 996400 are deleted. The method returns -1 if the delete throws.
			StringBuilder where = new StringBuilder();
			// 删除过期时间>second的数据
			where.append("expire_time").append("<")
					.append(System.currentTimeMillis() / 1000 - second);

			deleteNum = db.delete("cache", where.toString(), null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteNum;
	}

}
