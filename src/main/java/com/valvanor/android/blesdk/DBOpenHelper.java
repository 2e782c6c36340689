/*
 * Opens njal_logs.db at schema version 1. SQLiteOpenHelper calls onCreate only when the file is
 * first created, and onCreate makes the one table, storing isSuccess as an integer.
 */
package com.valvanor.android.blesdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 开锁日志数据库，log_dao 读写其中的表 entity_logs
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context) {
		super(context, "njal_logs.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table entity_logs(actionDate text, lockId text, userId text, isSuccess integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
