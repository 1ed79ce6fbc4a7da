/*
 * Reads and writes script entries in the script_list table. Queries build each ScriptEntry through
 * ScriptEntryFactory and can let the factory refresh each entry's state, dropping those left at 0.
 * Writes use one INSERT OR REPLACE statement keyed on script_id, either for a single entry or for
 * a batch inside one transaction. The context given to the constructor selects the shared
 * OctopusDbHelper and is kept for the state refreshes.
 */
package com.rallano.octopus.sdk.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.api.script.ScriptEntryFactory;
import com.rallano.octopus.sdk.db.OctopusDbHelper;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.IoUtils;

import java.util.ArrayList;

/**
 *  脚本操作类
 *
 */
public class ScriptDao extends BaseDao {

	/**
	 * Passed to ScriptEntryFactory.updateState when results are filtered by state.
	 */
	private Context context;
	
	public ScriptDao(Context context) {
		super(OctopusDbHelper.getInstance(context));
		this.context = context;
	}
	
	/**
	 * 获取全部脚本列表
	 */
	public ArrayList<ScriptEntry> queryScripts(String packageName) {
		// Returns the matching rows with their states exactly as stored.
		return queryScriptsFiltered(packageName, false);
	}
	
	/**
	 * 获取脚本列表，更新各脚本状态，并排除state为0的脚本
	 */
	public ArrayList<ScriptEntry> queryAllScripts(String packageName){
		return queryScriptsFiltered(packageName, true);
	}
	
	/**
	 * 过滤脚本列表，通过script_list表中的state列
	 */
	private ArrayList<ScriptEntry> queryScriptsFiltered(String packageName,
			boolean filterByState) {


		Cursor cursor = null;
		ArrayList<ScriptEntry> scripts = new ArrayList<ScriptEntry>();
		try {
			
			SQLiteDatabase db = getReadableDb();
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT * FROM ").append(
					"script_list");
			String[] selectionArgs = null;
			// An empty or null name drops the WHERE clause and lists every script. Otherwise the
			// name is bound as a parameter and compared with the app_name column.
			if (!TextUtils.isEmpty(packageName)) {
				builder.append(" WHERE ").append("app_name")
						.append(" = ?");
				selectionArgs = new String[] { packageName };
			}
			// The most recently modified scripts come first.
			builder.append(" ORDER BY modifyTime DESC");

			cursor = db.rawQuery(builder.toString(), selectionArgs);

			// Columns are looked up by name, so the table's column order does not matter to this
			// read.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					ScriptEntry entry = ScriptEntryFactory.create(
							cursor.getInt(cursor.getColumnIndex("script_id")),
							cursor.getString(cursor.getColumnIndex("script_name")),
							cursor.getString(cursor.getColumnIndex("app_name")),
							cursor.getString(cursor.getColumnIndex("pkg_name")),
							cursor.getString(cursor.getColumnIndex("script_path")),
							cursor.getString(cursor.getColumnIndex("screen")),
							cursor.getString(cursor.getColumnIndex("app_version")),
							cursor.getInt(cursor.getColumnIndex("script_version")),
							cursor.getString(cursor.getColumnIndex("script_url")),
							cursor.getString(cursor.getColumnIndex("sdk_version")),
							cursor.getLong(cursor.getColumnIndex("createTime")),
							cursor.getLong(cursor.getColumnIndex("modifyTime")),
							cursor.getInt(cursor.getColumnIndex("plugin_type")),
							cursor.getInt(cursor.getColumnIndex("runtime_type")),
							cursor.getString(cursor.getColumnIndex("detail_url")),
							cursor.getInt(cursor.getColumnIndex("state")),
							cursor.getInt(cursor.getColumnIndex("flags")),
							cursor.getString(cursor.getColumnIndex("icon_url")),
							cursor.getString(cursor.getColumnIndex("plugin_class")),
							cursor.getLong(cursor.getColumnIndex("plugin_size"))
					);
					if (filterByState) {
						
						// updateState may change entry.state, so the test below checks the
						// refreshed value rather than the stored one.
						ScriptEntryFactory.updateState(context, entry);
						
						if (entry.state != 0) {
							scripts.add(entry);
						}
					} else {
						scripts.add(entry);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// On any error, the entries built so far are still returned, so callers get a partial
			// or empty list and never null.
			ConsoleLogger.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return scripts;
	}
	
	/**
	 * Returns false if opening the database or the insert throws.
	 */
	public boolean save(ScriptEntry scriptEntry){
		
		try {
			
			SQLiteDatabase db = getWritableDb();			
			insertScript(db, scriptEntry);
			
		} catch (Exception e) {
			ConsoleLogger.error(e);
			return false;
		} 
		
		return true;
	}
	
	/**
	 * 批量将新的脚本项保存到数据库
	 */
	public boolean saveAll(ArrayList<ScriptEntry> scriptEntries) {
		if (scriptEntries == null || scriptEntries.size() == 0) {
			return false;
		}
		
		SQLiteDatabase db = getWritableDb();
		if (db == null) {
			return false;
		}
		
		boolean success = false;
		try {
			// All inserts share one transaction. If any entry is null or any insert throws,
			// setTransactionSuccessful is never reached and endTransaction rolls back the whole
			// batch, so no entry from the list is kept.
			db.beginTransaction();
			
			for (ScriptEntry scriptEntry : scriptEntries) {
				insertScript(db, scriptEntry);
			}
			
			db.setTransactionSuccessful();
			success = true;
		} catch(Exception e) {
			ConsoleLogger.error(e);
		} finally {
			// 捕获并记录结束事务时可能抛出的错误
			try {
				// Runs on both paths, and commits only when setTransactionSuccessful was reached.
				db.endTransaction();
			} catch (Exception e) {
				ConsoleLogger.warn(e);
			}
		}
		return success;
	}

	/**
	 * 将一个脚本缓存项插入到数据库
	 */
	private void insertScript(SQLiteDatabase db, ScriptEntry scriptEntry)
			throws Exception {
		if (scriptEntry == null)
			throw new Exception("ScriptEntry is null!");

		// The builder is shared through IoUtils, so it is cleared before use and again afterwards,
		// leaving it empty for the next caller.
		StringBuilder builder = IoUtils.getSharedBuilder();
		builder.delete(0, builder.length());

		// Saving an entry whose script_id already exists replaces the whole row. Every column is
		// listed, so the DEFAULT timestamps never apply, and createTime and modifyTime come from
		// the entry.
		builder.append("INSERT OR REPLACE INTO ")
				.append("script_list").append(" (")
				.append("script_id").append(", ")
				.append("app_name").append(", ")
				.append("pkg_name").append(", ")
				.append("script_name").append(", ")
				.append("script_path").append(", ")
				.append("screen").append(", ")
				.append("app_version").append(", ")
				.append("script_version").append(", ")
				.append("script_url").append(", ")
				.append("sdk_version").append(", ")
				.append("state").append(", ")
				.append("createTime").append(", ")
				.append("modifyTime").append(", ")
				.append("flags").append(", ")
				.append("detail_url").append(", ")
				.append("plugin_type").append(", ")
				.append("runtime_type").append(", ")
				.append("icon_url").append(", ")
				.append("plugin_class").append(", ")
				.append("plugin_size").append(")")
				.append(" VALUES ");

		// Twenty placeholders, one per listed column. bindArgs below must keep the same count and
		// order.
		builder.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

		// scriptDir fills the script_path column.
		Object[] bindArgs = new Object[] {
				scriptEntry.scriptId,
				scriptEntry.appName,
				scriptEntry.pkgName,
				scriptEntry.scriptName,
				scriptEntry.scriptDir,
				scriptEntry.screen,
				scriptEntry.appVersion,
				scriptEntry.scriptVersion,
				scriptEntry.scriptUrl,
				scriptEntry.sdkVersion,
				scriptEntry.state,
				scriptEntry.createTime,
				scriptEntry.modifyTime,
				scriptEntry.flags,
				scriptEntry.detailUrl,
				scriptEntry.pluginType,
				scriptEntry.runtimeType,
				scriptEntry.iconUrl,
				scriptEntry.pluginClass,
				scriptEntry.pluginSize
		};

		db.execSQL(builder.toString(), bindArgs);

		builder.delete(0, builder.length());
	}
	
}
