/*
 * Opens one shared SQLite database for the SDK, creating the cache, script list and script stat
 * tables on first open and migrating the script list on upgrade. getInstance builds the helper
 * once, and the DAOs take their database handles from it. onCreate and onUpgrade are called from
 * inside the lock-retrying getters inherited from RetryingDbHelper.
 */
package com.rallano.octopus.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 主要用于创建数据库，及数据库升级
 */
public class OctopusDbHelper extends RetryingDbHelper {

	private Context context;

	private static OctopusDbHelper mInstance;

	/**
	 * Synchronized so that two threads cannot each build a helper. The first caller's context is
	 * kept, and contexts passed later are ignored.
	 */
	public static synchronized OctopusDbHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new OctopusDbHelper(context);
		}
		return mInstance;
	}

	private OctopusDbHelper(Context context) {
		// Raising 5 makes SQLiteOpenHelper call onUpgrade with the stored version on the next
		// open, so each raise needs a matching step there.
		super(context, "octopus.db", null, 5);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// 创建一些需要的数据库表
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Databases older than 4 lose their script_list rows, because the table is rebuilt with
		// the full current schema. oldVersion is then set to 4 so the next block also runs. DROP
		// and create share one try, so if DROP throws, for example when the table is missing, the
		// create is skipped and only the error is logged.
		if (oldVersion <4) {
			// 重建script_list表
			try {
				db.execSQL("DROP TABLE script_list");	
				createScriptListTable(db);
			} catch (Exception e) {
				ConsoleLogger.error(e);
			}
			oldVersion = 4;
		}

		// Adds the five plugin columns for the step from 4 to 5. The ALTERs share one try, so the
		// first one that fails logs the error and the rest are skipped.
		if (oldVersion ==4) {
			// 为script_list表添加插件相关的列
			try {
				db.execSQL("alter table script_list add plugin_type integer");
				db.execSQL("alter table script_list add runtime_type integer");
				db.execSQL("alter table script_list add icon_url text");
				db.execSQL("alter table script_list add plugin_class text");
				db.execSQL("alter table script_list add plugin_size integer");
			} catch (Exception e) {
				ConsoleLogger.error(e);
			}
		}
	}

	/**
	 * 创建所有数据表
	 */
	private void createTables(SQLiteDatabase db) {
		// 首先保证缓存表存在
		createCacheTable(db);

		createScriptListTable(db);

		createScriptStatTable(db);
	}

	/**
	 * 创建缓存表
	 */
	private void createCacheTable(SQLiteDatabase db) {

		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("cache");
		sql.append(" (");
		sql.append("key").append(" text, ");
		sql.append("value").append(" text, ");
		// When no value is given, the default is local time as datetime text. CacheDao.put always
		// supplies a number instead.
		sql.append("expire_time")
				.append(" DATETIME DEFAULT (datetime('now', 'localtime')), ");
		// 默认组ID为0
		sql.append("group_id").append(" integer DEFAULT 0, ");
		// Because the key is composite, one key can exist once per group_id. CacheDao.put's
		// replace overwrites the row with the same key and group.
		sql.append("primary key (key, group_id)");

		sql.append(")");

		db.execSQL(sql.toString());
	}

	/**
	 * 创建脚本存储表
	 */
	private void createScriptListTable(SQLiteDatabase db) {

		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("script_list").append(" (");
		// ScriptDao's INSERT OR REPLACE relies on this primary key to overwrite an existing
		// script.
		sql.append("script_id").append(" integer PRIMARY KEY, ");
		sql.append("app_name").append(" text, ");
		sql.append("pkg_name").append(" text, ");
		sql.append("script_name").append(" text, ");
		sql.append("script_path").append(" text, ");
		sql.append("screen").append(" text, ");
		sql.append("app_version").append(" text, ");
		sql.append("script_version").append(" text, ");
		sql.append("script_url").append(" text, ");
		sql.append("sdk_version").append(" text, ");
		sql.append("state").append(" integer,");
		sql.append("createTime")
				.append(" DATETIME DEFAULT (datetime('now', 'localtime')), ");
		sql.append("modifyTime")
				.append(" DATETIME DEFAULT (datetime('now', 'localtime')), ");
		sql.append("flags").append(" integer, ");
		sql.append("detail_url").append(" text, ");
		sql.append("plugin_type").append(" integer, ");
		sql.append("runtime_type").append(" integer, ");
		sql.append("icon_url").append(" text, "); 
		sql.append("plugin_class").append(" text, "); 
		sql.append("plugin_size").append(" integer)");

		db.execSQL(sql.toString());
	}

	/**
	 * 创建脚本统计表
	 */
	private void createScriptStatTable(SQLiteDatabase db) {

		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("script_stat").append(" (");
		sql.append("_id").append(" integer primary key AUTOINCREMENT,");
		sql.append("data").append(" text,");
		sql.append("insert_time").append(" DATETIME DEFAULT (datetime('now', 'localtime')))");

		db.execSQL(sql.toString());
	}
}
