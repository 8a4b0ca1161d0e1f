/*
 * Creates the app's SQLite file with four tables in onCreate. Each CREATE statement is built from
 * the column constants of its DAO class, so the names used for writing and reading stay in step
 * with the schema. The helper is a process-wide singleton that the DAOs obtain through
 * getInstance, so they all share one open database.
 */
package com.cyridor.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的本地数据库：联系人、关注的人发布的任务、好友邀请和系统消息四张表。全应用共用一个实例。
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * onCreate runs only when the file does not exist yet and onUpgrade below is empty, so raising
     * this number alone adds no table or column to an installed database.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "time.db";
    private static DbOpenHelper instance;

    /**
     * uid is the primary key, so a second plain insert with the same uid fails unless the writer
     * uses replace or other conflict handling.
     */
    private static final String CONTACT_TABLE_CREATE = "CREATE TABLE " + ContacterDao.TABLE_NAME + " ("
            + ContacterDao.COL_UID + " TEXT PRIMARY KEY, "
            + ContacterDao.COL_USERNAME + " TEXT, "
            + ContacterDao.COL_USER_JOB + " TEXT, "
            + ContacterDao.COL_USER_IMG + " TEXT, "
            + ContacterDao.COL_GENDER + " INTEGER, "
            + ContacterDao.COL_USER_RELATION + " INTEGER);";

    // 同一任务只留一行（按 tid 替换）
    private static final String FOLLOW_ORDER_TABLE_CREATE = "CREATE TABLE " + FollowOrderDao.TABLE_NAME + " ("
            + FollowOrderDao.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FollowOrderDao.COL_UID + " TEXT, "
            + FollowOrderDao.COL_TID + " TEXT UNIQUE, "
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
            + FollowOrderDao.COL_ADDR + " TEXT);";

    /**
     * Rows get an autoincrement id; nothing here stops two rows from sharing the same username.
     */
    private static final String INVITE_MESSAGE_TABLE_CREATE = "CREATE TABLE " + InviteMessgeDao.TABLE_NAME + " ("
            + InviteMessgeDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + InviteMessgeDao.COLUMN_NAME_FROM + " TEXT, "
            + InviteMessgeDao.COLUMN_NAME_REASON + " TEXT, "
            + InviteMessgeDao.COLUMN_NAME_STATUS + " INTEGER, "
            + InviteMessgeDao.COLUMN_NAME_TIME + " INTEGER);";

    /**
     * state, in_out, pid and score are TEXT and fee is REAL, matching the String and double fields
     * that SysMsgDAO reads into SystemMessageInfo.
     */
    private static final String SYSTEM_MESSAGE_TABLE_CREATE = "CREATE TABLE " + SysMsgDAO.TABLE_NAME + " ("
            + SysMsgDAO.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SysMsgDAO.COL_TYPE + " INTEGER, "
            + SysMsgDAO.COL_STATE + " TEXT, "
            + SysMsgDAO.COL_TIME + " INTEGER, "
            + SysMsgDAO.COL_FEE + " REAL, "
            + SysMsgDAO.COL_IN_OUT + " TEXT, "
            + SysMsgDAO.COL_PID + " TEXT, "
            + SysMsgDAO.COL_SCORE + " TEXT);";

    private DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads cannot each create a helper; the application context keeps the
     * singleton from holding on to an activity.
     */
    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of these four statements
        // throws, no table is kept and creation is tried again on the next open.
        db.execSQL(CONTACT_TABLE_CREATE);
        db.execSQL(FOLLOW_ORDER_TABLE_CREATE);
        db.execSQL(INVITE_MESSAGE_TABLE_CREATE);
        db.execSQL(SYSTEM_MESSAGE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
