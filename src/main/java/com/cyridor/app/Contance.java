/*
 * Holds the database and table names, the create statement for the history table, and a database
 * opened at a fixed path.
 */
package com.cyridor.app;

import android.database.sqlite.SQLiteDatabase;

public class Contance {
	public static final String DB_NAME = "jishijian.db";
	/**
	 * Opened when the class is initialised; only reading SQLITE triggers that, because the String
	 * fields are compile-time constants.
	 */
	public static final SQLiteDatabase SQLITE = SQLiteDatabase.openOrCreateDatabase("data/data/com.example.activity/files/jingdian_db", null);
	//标志
	public static final String TAG_INFO = "import_db";
	//导入静态库名称
	public static final String IMPORT_DB_NAME = "jishijian_db";
	//导入静态库表名
	public static final String IMPORT_DB_TABLENAME = "jishijian";
	//历史记录表创建sql
	public static final String CREAT_HISTORY = "create table history(" +
			"_id integer primary key autoincrement, h_name text not null)";
	//历史记录表名
	public static final String HISTORY_TABLENAME = "history";
}
