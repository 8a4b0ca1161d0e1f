/*
 * Keeps one SQLiteOpenHelper per application context behind a synchronized singleton. When the
 * database file is first created, it runs the create statements of three DAO tables, and getDB
 * hands out the writable database.
 */
package com.zenmeza.android.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database (chats, chat messages, received message ids), opened once per application.
 */
public class PTDBAdapter {

    public static final String DATABASE_NAME = "zenmeza_sdk.db";
    /**
     * Raising this calls onUpgrade, which changes no tables.
     */
    public static final int DATABASE_VERSION = 1;

    private static PTDBAdapter instance;

    private final Context appContext;
    private final SQLiteOpenHelper helper;

    private PTDBAdapter(Context context) {
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        helper = new SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created.
                db.execSQL(PTChatDao.DATABASE_CREATE);
                db.execSQL(PTChatMessageDao.DATABASE_CREATE);
                db.execSQL(PTMessageIDDao.DATABASE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized PTDBAdapter getInstance(Context context) {
        if (context == null) {
            // A null context returns the current instance, which is null if none has been built.
            return instance;
        }
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // A different application context replaces the instance with a new helper.
        if (instance == null || instance.appContext != app) {
            instance = new PTDBAdapter(app);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDB() {
        // getWritableDatabase opens or creates the file on the first call and returns the same
        // open handle afterwards.
        return helper.getWritableDatabase();
    }
}
