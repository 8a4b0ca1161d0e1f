/*
 * Opens its own database file, separate from DbOpenHelper's, with one photos table whose columns
 * use PhotosInfo's key names.
 */
package com.cyridor.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyridor.app.domain.PhotosInfo;

/**
 * 照片列表的本地数据库（photos 表，列与 PhotosInfo 的键相同）。
 */
public class PhotoDataHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "photos.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "photos";

    /**
     * Not a singleton: each construction makes a new helper for the same file.
     */
    public PhotoDataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY column is SQLite's rowid, so an insert without an id gets one
        // assigned.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + PhotosInfo.PHOTOID + " INTEGER PRIMARY KEY, "
                + PhotosInfo.PHOTOPATH + " TEXT, "
                + PhotosInfo.WIDTH + " INTEGER, "
                + PhotosInfo.HEIGHT + " INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
