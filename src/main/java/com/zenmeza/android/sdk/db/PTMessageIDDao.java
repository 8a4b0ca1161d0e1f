/*
 * Stores message IDs as single-column rows in a SQLite table, using the database handle taken from
 * the shared PTDBAdapter. open() must be called before any add, delete or query method, because
 * they use mDB directly and close() sets it to null. addMsgID and deleteMsgID report success as
 * booleans, getAllMsgID returns every stored ID, and hasMsgID checks whether one ID is present.
 * The static helpers convert between a message ID and ContentValues or a cursor row.
 */
package com.zenmeza.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PTMessageIDDao {

    public final static String Tag = "PTMessageIDDao";
    private PTDBAdapter dbAdapter;
    private SQLiteDatabase mDB;

    private Context mContext;

    public PTMessageIDDao(Context context) {
        this.mContext = context;
    }

    /**
     * The adapter is fetched only once and kept, while mDB is refreshed from getDB on every call.
     */
    public void open() {
        if (this.dbAdapter == null) {
            this.dbAdapter = PTDBAdapter.getInstance(this.mContext);
        }
        if (this.dbAdapter != null) {
            this.mDB = this.dbAdapter.getDB();
        }

    }

    /**
     * Only clears both references and calls nothing on the adapter or database, so open() is
     * needed again before further use.
     */
    public void close() {
        if (this.dbAdapter != null) {
            this.mDB = null;
            this.dbAdapter = null;
        }
    }

    public final static String KEY_Message_ID = "msg_id";
    public static final String[] Columns_Names = new String[]{KEY_Message_ID};

    public static final String DATABASE_TABLE_NAME = "message_id";

    /**
     * The table has no key or unique constraint, so the same ID can be stored more than once.
     */
    public static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE_NAME
                    + " ("
                    + KEY_Message_ID + " varchar(200)"
                    + ");";

    public static ContentValues msgIDToContentValues(String msgID, ContentValues cv) {
        cv.put(KEY_Message_ID, msgID);
        return cv;
    }

    public static String cursorToMsgID(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_Message_ID));
    }

    public boolean addMsgID(String msgID) {
        ContentValues values = msgIDToContentValues(msgID, new ContentValues());
        // insert returns -1 on failure, which is mapped to false.
        long r = this.mDB.insert(DATABASE_TABLE_NAME, null, values);
        Log.d(Tag, "addMsgID r=" + (r != -1));

        return r != -1;
    }

    public boolean deleteMsgID(String msgID) {
        // Removes every row holding this ID, so duplicates go in one call, and returns true if at
        // least one row was deleted.
        int rc = this.mDB.delete(DATABASE_TABLE_NAME, KEY_Message_ID + " = ?", new String[]{String.valueOf(msgID)});
        boolean r = rc > 0;
        Log.d(Tag, "deleteMsgID r=" + r);
        return r;
    }

    public List<String> getAllMsgID() {
        // Stays null when the table is empty, so callers get null rather than an empty list.
        ArrayList list = null;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(DATABASE_TABLE_NAME);

        Log.e(Tag, "getAllMsgID sql=" + builder.toString());
        Cursor cursor = this.mDB.rawQuery(builder.toString(), null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList();
                cursor.moveToFirst();

                PTChatMessageDao dao = new PTChatMessageDao(mContext);
                dao.open();

                // Reads exactly count rows, advancing the cursor after each one.
                for (int j = 0; j < count; j++) {
                    list.add(cursorToMsgID(cursor));
                    cursor.moveToNext();
                }

                dao.close();

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return list;
    }

    public boolean hasMsgID(String msgID) {
        Cursor cursor = null;
        try {
            // Distinct query with a bound argument; a SQLException is caught and ends as a false
            // result.
            cursor = mDB.query(true, DATABASE_TABLE_NAME, Columns_Names, KEY_Message_ID + "=?", new String[]{String.valueOf(msgID)}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            cursor = null;
        }

        boolean ret = false;
        if (cursor == null) {
            ret = false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            ret = true;
        } else {
            cursor.close();
            ret = false;
        }

        return ret;
    }
}
