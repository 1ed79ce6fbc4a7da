/*
 * Base class for the DAOs. It holds the helper given at construction and hands out that helper's
 * readable or writable database.
 */
package com.rallano.octopus.sdk.db.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BaseDao {

	protected SQLiteOpenHelper helper;
	
	protected BaseDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
	
	public SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDb() {
		return helper.getReadableDatabase();
	}
	
}
