/*
 * Reads the friend-invitation table through the shared DbOpenHelper and maps each row to an
 * InviteMessage.
 */
package com.cyridor.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyridor.app.domain.InviteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友邀请消息表的读取。
 */
public class InviteMessgeDao {
    public static final String TABLE_NAME = "new_friends_msgs";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_FROM = "username";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_NAME_REASON = "reason";
    public static final String COLUMN_NAME_STATUS = "status";

    private final DbOpenHelper dbHelper;

    public InviteMessgeDao(Context context) {
        // Uses the shared helper, so this DAO and the others read the same database.
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /** 全部邀请消息，新的在前。 */
    public List<InviteMessage> getMessagesList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<InviteMessage> msgs = new ArrayList<>();
        // A null projection selects every column, and each one is then found by name, so the
        // column order in the table does not matter.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME_TIME + " DESC");
        // The finally block closes the cursor even if a column read throws; an empty table yields
        // an empty list, not null.
        try {
            while (cursor.moveToNext()) {
                InviteMessage msg = new InviteMessage();
                msg.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID)));
                msg.setFrom(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FROM)));
                // time is read as a long, the same INTEGER value the query sorts on.
                msg.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME)));
                msg.setReason(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REASON)));
                msg.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATUS)));
                msgs.add(msg);
            }
        } finally {
            cursor.close();
        }
        return msgs;
    }
}
