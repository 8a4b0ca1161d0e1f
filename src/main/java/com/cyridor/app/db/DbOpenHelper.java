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

    private static final String CREATE_FOLLOW_ORDER = "CREATE TABLE " + FollowOrderDao.TABLE_NAME + " ("
            + FollowOrderDao.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FollowOrderDao.COL_TID + " TEXT UNIQUE, "
            + FollowOrderDao.COL_UID + " TEXT, "
            + FollowOrderDao.COL_TITLE + " TEXT, "
            + FollowOrderDao.COL_DESC + " TEXT, "
            + FollowOrderDao.COL_STATUS + " INTEGER, "
            + FollowOrderDao.COL_IDS + " TEXT, "
            + FollowOrderDao.COL_AVATOR + " TEXT, "
            + FollowOrderDao.COL_TASK_ONLINE + " INTEGER, "
            + FollowOrderDao.COL_EXP_TS + " INTEGER, "
            + FollowOrderDao.COL_TS + " INTEGER, "
            + FollowOrderDao.COL_FEE + " REAL, "
            + FollowOrderDao.COL_VIDEO_URL + " TEXT, "
            + FollowOrderDao.COL_VOICE_URL + " TEXT, "
            + FollowOrderDao.COL_VOICE_LENGTH + " REAL, "
            + FollowOrderDao.COL_VIDEO_IMG_URL + " TEXT, "
            + FollowOrderDao.COL_ORDER_TYPE + " INTEGER, "
            + FollowOrderDao.COL_NICKNAME + " TEXT, "
            + FollowOrderDao.COL_CAT + " INTEGER, "
            + FollowOrderDao.COL_TGT + " INTEGER, "
            + FollowOrderDao.COL_ADDR + " TEXT)";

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
