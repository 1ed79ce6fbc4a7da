/*
 * Wraps SQLiteOpenHelper's two getters in a polling loop. Each pass opens the database if it is
 * not yet open, then keeps waiting while the current thread reports holding the database lock.
 */
package com.rallano.octopus.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作容错封装
 */
abstract class RetryingDbHelper extends SQLiteOpenHelper {

	public RetryingDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 以下是通过重复尝试,获取到读写锁后,再进行其他数据库底层操作,确保方法实际调用前,数据库锁资源已经可用
	 * <p>
	 * 当锁资源一直不可用时，getReadableDatabase/getWritableDatabase会一直hang住
	 */

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		while (true) {
			try {
				if (db == null) {
					db = super.getReadableDatabase();
				}
				// The handle is opened once and reused. The loop ends only when
				// isDbLockedByCurrentThread is false, checking every 5 ms.
				if (!db.isDbLockedByCurrentThread()) {
					break;
				}
			} catch (Exception e) {
				// A failed open leaves db null, so the next pass tries to open again rather than
				// returning null.
				e.printStackTrace();
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return db;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		while (true) {
			try {
				if (db == null) {
					db = super.getWritableDatabase();
				}
				// Same loop as getReadableDatabase, but the database is opened for writing.
				if (!db.isDbLockedByCurrentThread()) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return db;
	}

}
