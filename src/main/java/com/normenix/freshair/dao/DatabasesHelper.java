/*
 * Opens the app's SQLite database through one shared helper that creates a forecast table and a
 * security table on first open. getInstance builds the helper on its first call and returns the
 * same object afterwards, keeping the Context from that first call. When the schema version rises,
 * onUpgrade rebuilds only the security table.
 */
package com.normenix.freshair.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.util.Logger;

public class DatabasesHelper extends SQLiteOpenHelper {

	private static DatabasesHelper databasesHelper;
	private Context context = null;

	private DatabasesHelper(Context context) {
		super(context, AppConfig.DBNAME, null, AppConfig.DB_VERSION);
		this.context = context;
	}

	public static DatabasesHelper getInstance(Context context) {
		if (databasesHelper == null) {
			databasesHelper = new DatabasesHelper(context);
		}
		return databasesHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建本地数据库
		db.execSQL("create table  if not exists forecast"
				+ " ( _id integer(16) NOT NULL primary key, secName char(32), "
				+ "secSymbol char(10) NOT NULL, quantity char(32), status TINYINT(1) NOT NULL DEFAULT (1) )");

		db.execSQL("create table  if not exists security"
				+ " ( _id integer(16) NOT NULL primary key, name char(32), "
				+ "symbol char(10) NOT NULL, keys char(32), status TINYINT(1) NOT NULL DEFAULT (1) )");

		initData(db);
		Logger.w("DatabasesHelper", "执行初始化数据库....");

	}

	private void initData(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// forecast is not dropped, and its create statement uses if not exists, so its rows and
		// old columns survive an upgrade unchanged.
		db.execSQL("DROP TABLE IF EXISTS security");
		onCreate(db);
	}

}
