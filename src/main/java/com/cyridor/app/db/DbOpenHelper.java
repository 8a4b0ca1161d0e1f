package com.cyridor.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：联系人表和关注任务表
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "time.db";
    private static final int DB_VERSION = 1;
    private static DbOpenHelper instance;

    private static final String CREATE_CONTACT = "CREATE TABLE " + ContacterDao.TABLE_NAME + " ("
            + ContacterDao.COL_UID + " TEXT PRIMARY KEY, "
            + ContacterDao.COL_USERNAME + " TEXT, "
            + ContacterDao.COL_USER_JOB + " TEXT, "
            + ContacterDao.COL_USER_IMG + " TEXT, "
            + ContacterDao.COL_GENDER + " INTEGER, "
            + ContacterDao.COL_USER_RELATION + " INTEGER)";

    // 列与 FollowOrderDao 一致
    private static final String CREATE_FOLLOW_ORDER = "CREATE TABLE follow_order (id INTEGER PRIMARY KEY AUTOINCREMENT, tid TEXT UNIQUE, uid TEXT, t TEXT, d TEXT, s INTEGER, i TEXT, avator TEXT, task_online INTEGER, exp_ts INTEGER, ts INTEGER, fee REAL, video_url TEXT, voice_url TEXT, voice_length REAL, video_img_url TEXT, order_type INTEGER, nickname TEXT, cat INTEGER, tgt INTEGER, addr TEXT)";

    private DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT);
        db.execSQL(CREATE_FOLLOW_ORDER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
