/*
 * Loads every system message from sys_msg into SystemMessageInfo objects, newest first, through a
 * lazily created singleton that uses the shared DbOpenHelper.
 */
package com.cyridor.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 系统消息表 sys_msg 的读取。
 */
public class SysMsgDAO {
    public static final String TABLE_NAME = "sys_msg";
    public static final String COL_ID = "id";
    public static final String COL_TYPE = "type";
    public static final String COL_STATE = "state";
    public static final String COL_TIME = "time";
    public static final String COL_FEE = "fee";
    public static final String COL_IN_OUT = "in_out";
    public static final String COL_PID = "pid";
    public static final String COL_SCORE = "score";

    private static SysMsgDAO instance;
    private final DbOpenHelper dbHelper;

    private SysMsgDAO(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * synchronized so concurrent first calls still create only one instance; the context is used
     * only on that first call.
     */
    public static synchronized SysMsgDAO getInstance(Context context) {
        if (instance == null) {
            instance = new SysMsgDAO(context);
        }
        return instance;
    }

    /** 全部系统消息，新的在前。 */
    public ArrayList<SystemMessageInfo> getAllMessages() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<SystemMessageInfo> infos = new ArrayList<>();
        // No selection reads every row; sorting is by time descending, so times 300, 100, 200 come
        // back as 300, 200, 100.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COL_TIME + " DESC");
        try {
            while (cursor.moveToNext()) {
                SystemMessageInfo info = new SystemMessageInfo();
                // Columns are looked up by name, so their order in the table does not matter; the
                // id column is not copied into the result.
                info.setType(cursor.getInt(cursor.getColumnIndex(COL_TYPE)));
                info.setState(cursor.getString(cursor.getColumnIndex(COL_STATE)));
                info.setTime(cursor.getLong(cursor.getColumnIndex(COL_TIME)));
                info.setFee(cursor.getDouble(cursor.getColumnIndex(COL_FEE)));
                info.setInOut(cursor.getString(cursor.getColumnIndex(COL_IN_OUT)));
                info.setPid(cursor.getString(cursor.getColumnIndex(COL_PID)));
                info.setScore(cursor.getString(cursor.getColumnIndex(COL_SCORE)));
                infos.add(info);
            }
        } finally {
            // Closed in finally so a failed read does not leave the cursor open; a table with no
            // rows gives an empty list.
            cursor.close();
        }
        return infos;
    }
}
