/*
 * Stores contacts in the SQLite "contact" table through the shared DbOpenHelper. It can insert or
 * replace a contact, list contacts by relation, look up one contact's relation or gender, change a
 * relation, and delete one contact or all of them. Every method opens its own database handle and
 * closes it in a finally block, so no handle is kept between calls. Most methods wrap their work
 * in a transaction that is marked successful only after the statement returns, so an exception
 * skips that mark and the work is rolled back.
 */
package com.cyridor.app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyridor.app.bean.Contacter;

import java.util.ArrayList;
import java.util.List;

public class ContacterDao {
	public static final String TABLE_NAME = "contact";
	public static final String COL_UID = "uid";
	public static final String COL_USERNAME = "username";
	public static final String COL_USER_JOB = "user_job";
	public static final String COL_USER_IMG = "user_img";
	public static final String COL_GENDER = "gender";
	public static final String COL_USER_RELATION = "user_relation";
	
	private DbOpenHelper dbHelper;
	private static ContacterDao instance = null;
	
	/**
	 * Creates one shared instance lazily on the first call; contexts passed on later calls are
	 * ignored. The constructor is also public, so constructing directly gives separate instances
	 * that still share DbOpenHelper.getInstance.
	 */
	public static ContacterDao getInstance(Context context){
		if (instance == null) {
			instance = new ContacterDao(context);
		}
		return instance;
	}

	public ContacterDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}
	
	/**
	 * Returns true when the table has at least one row; the cursor only steps to the first row.
	 */
	public boolean hasContacts(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from "+TABLE_NAME, null);
			return cursor.moveToNext();
		} finally {
			if(cursor != null){
				cursor.close();
			}
			db.close();
		}
	}

	public void save(Contacter contacter) {
		// replace is SQLite INSERT OR REPLACE: a row that conflicts on a unique key is deleted and
		// the new row inserted. So columns skipped below because the value is null take their
		// defaults instead of keeping their old values. Relation and gender are always written.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			if (contacter.getUserId() != null) {
				values.put(COL_UID, contacter.getUserId());
			}

			if (contacter.getUserName() != null) {
				values.put(COL_USERNAME, contacter.getUserName());
			}

			if (contacter.getUserJob() != null) {
				values.put(COL_USER_JOB, contacter.getUserJob());
			}
			
			if(contacter.getUserImg() != null){
				values.put(COL_USER_IMG, contacter.getUserImg());
			}

			values.put(COL_USER_RELATION,contacter.getRelation());
			values.put(COL_GENDER,contacter.getGender());
			db.replace(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * listByRelation:根据好友关系查询好友
	 * 
	 * @param relation
	 * @return List<Contacter>
	 */
	@SuppressLint("DefaultLocale")
	public List<Contacter> listByRelation(int relation) {
		// The int relation is bound as its string form, and each matching row becomes a new
		// Contacter. When nothing matches, an empty list is returned, never null.
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		List<Contacter> contacters = new ArrayList<Contacter>();
		String sql_runing = "select * from " + TABLE_NAME
				+ " where user_relation = ?";
		Cursor cursor = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery(sql_runing,
					new String[] { String.valueOf(relation) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String userId = cursor.getString(cursor.getColumnIndex(COL_UID));
					String userName = cursor.getString(cursor.getColumnIndex(COL_USERNAME));
					String userJob = cursor.getString(cursor.getColumnIndex(COL_USER_JOB));
					String userImg = cursor.getString(cursor.getColumnIndex(COL_USER_IMG));
					int gender = cursor.getInt(cursor.getColumnIndex(COL_GENDER));
					int userRelation = cursor.getInt(cursor.getColumnIndex(COL_USER_RELATION));
					Contacter contacter = new Contacter();
					contacter.setUserId(userId);
					contacter.setUserName(userName);
					contacter.setUserJob(userJob);
					contacter.setUserImg(userImg);
					contacter.setRelation(userRelation);
					contacter.setGender(gender);
					contacters.add(contacter);
				}

			}
			db.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return contacters;
	}

	public void deleteByUid(String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// If the handle is not open, the delete is skipped but the transaction is still marked
			// successful, so the call returns without an error.
			if(db.isOpen()){
				db.delete(TABLE_NAME, COL_UID+" = ?", new String[]{userId});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public int getRelation(String userId){
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		// -1 is returned when no row has this uid; if several rows match, only the first is read.
		int relation = -1;
		String sql_runing = "select "+COL_USER_RELATION+" from " + TABLE_NAME
				+ " where "+COL_UID+" = ?";
		Cursor cursor = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery(sql_runing,
					new String[]{ userId });
			if (cursor != null && cursor.moveToFirst()) {
				relation = cursor.getInt(cursor.getColumnIndex(COL_USER_RELATION));
			}
			db.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return relation;
	}
	
	public int getGender(String userId){
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		// 0 is returned when no row has this uid; if several rows match, only the first is read.
		int gender = 0;
		String sql_runing = "select "+COL_GENDER+" from " + TABLE_NAME
				+ " where "+COL_UID+" = ?";
		Cursor cursor = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery(sql_runing,
					new String[]{ userId });
			if (cursor != null && cursor.moveToFirst()) {
				gender = cursor.getInt(cursor.getColumnIndex(COL_GENDER));
			}
			db.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return gender;
	}
	
	public void updateRelation(String uid,int relation){
		// On Android this normally returns the same writable handle, which the update below needs.
		// A uid with no row updates nothing.
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(COL_USER_RELATION, relation);
		db.beginTransaction();
		try {
			db.update(TABLE_NAME, values, COL_UID+" = ?", new String[]{uid});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public void clearAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Removes every row in one statement without an explicit transaction; the table itself
			// stays.
			db.execSQL("delete from " + TABLE_NAME);
		} finally {
			db.close();
		}

	}

}
