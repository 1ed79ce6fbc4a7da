/*
 * Stores stat strings as rows of the script_stat table through the shared OctopusDbHelper
 * instance, and reads them back as StatRecord objects with their row ids. insert and delete each
 * run inside one transaction, and every public method holds this instance's lock, so calls through
 * the same StatStore never interleave. The ids that queryAll returns are what delete expects,
 * joined by commas.
 */
package com.rallano.octopus.sdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallano.octopus.sdk.db.OctopusDbHelper;
import com.rallano.octopus.sdk.stat.model.StatRecord;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.util.ArrayList;
import java.util.List;

public class StatStore extends BaseDao{

	/**
	 * Per-instance lock: only calls on the same StatStore object are serialized.
	 */
	private final Object lock = new Object();

	public StatStore(Context context) {
		super(OctopusDbHelper.getInstance(context));
	}

	/**
	 * write the data to DB as persist.
	 * 
	 * @param contentList
	 * @return true/false
	 */
	public boolean insert(List<String> contentList) {
		synchronized (lock) {
			ConsoleLogger.debug("%s start insert !!", "stat#");
			long st = System.currentTimeMillis();
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return false;
			}
			try {
				// One transaction covers the whole list. If an insert throws, the success mark is
				// skipped and endTransaction rolls back every row. SQLiteDatabase.insert reports
				// an SQLException by returning -1 instead of throwing, so that row is simply left
				// out.
				db.beginTransaction();
				for (String content : contentList) {
					// the insert record
					ContentValues values = new ContentValues();
					// the record content.
					values.put("data", content);
					db.insert("script_stat", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				ConsoleLogger.error(e);
				// The finally block still runs, so the transaction is ended before false is
				// returned.
				return false;
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e) {
					ConsoleLogger.warn(e);
				}
			}
			ConsoleLogger.debug("%s insert [%d items] takes %d ms", "stat#", contentList.size(), (System.currentTimeMillis() - st ));
		}

		return true;
	}

	public boolean delete(String ids) {
		synchronized (lock) {
			ConsoleLogger.debug("%s start delete !!", "stat#");
			long st = System.currentTimeMillis();
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return false;
			}
			try {
				db.beginTransaction();
				String[] idArray = null;
				// For example, "3,7" gives two deletes and "5" gives one. A null ids throws here,
				// is caught, and returns false.
				if (ids.contains(",")) {
					idArray = ids.split(",");
				} else {
					idArray = new String[1];
					idArray[0] = ids;
				}

				for (String id : idArray) {
					db.delete("script_stat", "_id=?", new String[] { id });
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				ConsoleLogger.error(e);
				return false;
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e) {
					ConsoleLogger.warn(e);
				}
			}
			ConsoleLogger.debug("%s delete [%s] takes %d ms", "stat#", ids, (System.currentTimeMillis() - st ));
		}
		return true;
	}

	public List<StatRecord> queryAll() {
		synchronized (lock) {
			ConsoleLogger.debug("%s  queryAllStatDatas", "stat#");
			Cursor cursor = null;
			List<StatRecord> records = new ArrayList<StatRecord>();
			try {
				// A null database or any read error is only logged, so the caller gets the rows
				// read so far and never null.
				SQLiteDatabase db = getReadableDb();
				cursor = db.rawQuery("SELECT _id, data FROM script_stat", null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						StatRecord record = new StatRecord();
						record.id = cursor.getInt(0);
						record.data = cursor.getString(1);
						records.add(record);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				ConsoleLogger.error(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return records;
		}
	}
}
