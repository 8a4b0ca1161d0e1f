/*
 * Maps PTChatMessage objects to rows of the chat_message table and back. It runs inserts, updates,
 * deletes and paged reads on the database handed out by PTDBAdapter. A chat is selected by local
 * user, other party and belonging, and a null belonging is stored and matched as an empty string
 * so both forms meet. Every query method uses mDB directly, so open must have run first. Query
 * cursors pass through readAll, which turns each row into a message and closes the cursor.
 */
package com.zenmeza.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the chat message table. Each row belongs to the local user ("username") and
 * one chat (opposite and belonging, an empty belonging standing for none). Call open() first.
 */
public class PTChatMessageDao {
    public static final String Tag = "PTChatMessageDao";

    public static final String DATABASE_TABLE_NAME = "chat_message";
    public static final String KEY_Message_ID = "msg_id";
    public static final String KEY_Username = "username";
    public static final String KEY_Opposite = "opposite";
    public static final String KEY_Belonging = "belonging";
    public static final String KEY_From = "msg_from";
    public static final String KEY_To = "msg_to";
    public static final String KEY_Subject = "subject";
    public static final String KEY_Body_Type = "body_type";
    public static final String KEY_Body = "body";
    public static final String KEY_Ext = "ext";
    public static final String KEY_Time = "time";
    public static final String KEY_Status = "status";
    public static final String KEY_Is_Received = "is_received";
    public static final String KEY_Is_Read = "is_read";
    public static final String KEY_Is_Group = "is_group";

    /**
     * The message id is the primary key, so a replace with an existing id overwrites that row.
     * Flags are stored as 0 or 1 integers.
     */
    public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE_NAME + " ("
            + KEY_Message_ID + " varchar(200) primary key, "
            + KEY_Username + " varchar(100), "
            + KEY_Opposite + " varchar(100), "
            + KEY_Belonging + " varchar(1000), "
            + KEY_From + " varchar(100), "
            + KEY_To + " varchar(100), "
            + KEY_Subject + " varchar(200), "
            + KEY_Body_Type + " varchar(20), "
            + KEY_Body + " text, "
            + KEY_Ext + " text, "
            + KEY_Time + " integer, "
            + KEY_Status + " varchar(50), "
            + KEY_Is_Received + " int, "
            + KEY_Is_Read + " int, "
            + KEY_Is_Group + " int"
            + ");";

    /**
     * ifnull lets rows holding a NULL belonging match the empty string that chatArgs sends for a
     * null belonging.
     */
    private static final String CHAT_SELECTION = KEY_Username + " = ? AND " + KEY_Opposite + " = ? AND ifnull("
            + KEY_Belonging + ", '') = ?";

    private Context mContext;
    private PTDBAdapter dbAdapter;
    /**
     * Null before open and after close.
     */
    private SQLiteDatabase mDB;

    public PTChatMessageDao(Context context) {
        mContext = context;
    }

    public void open() {
        if (dbAdapter == null) {
            // The shared adapter comes from getInstance, so every DAO opened with the same
            // application context reaches one helper.
            dbAdapter = PTDBAdapter.getInstance(mContext);
        }
        if (dbAdapter != null) {
            // Skipped when getInstance returns null, which happens only for a null context with no
            // instance built yet; mDB then stays null.
            mDB = dbAdapter.getDB();
        }
    }

    /** Drops the references; the adapter keeps the database open. */
    public void close() {
        mDB = null;
        dbAdapter = null;
    }

    private static String[] chatArgs(String username, String opposite, String belonging) {
        // String.valueOf turns a null username or opposite into the literal text null rather than
        // a SQL NULL.
        return new String[] {String.valueOf(username), String.valueOf(opposite), belonging == null ? "" : belonging};
    }

    /** The local user is the receiver of a received message and the sender of a sent one. */
    public static ContentValues messageToContentValues(PTChatMessage msg, ContentValues cv) {
        String local = msg.isReceived() ? msg.getTo() : msg.getFrom();
        // For example, a received message from u1 to u2 is stored with username u2 and opposite
        // u1.
        String opposite = msg.isReceived() ? msg.getFrom() : msg.getTo();
        cv.put(KEY_Message_ID, msg.getMessageID());
        cv.put(KEY_Username, local);
        cv.put(KEY_Opposite, opposite);
        // Written as empty rather than null so CHAT_SELECTION finds it.
        cv.put(KEY_Belonging, msg.getBelonging() == null ? "" : msg.getBelonging());
        cv.put(KEY_From, msg.getFrom());
        cv.put(KEY_To, msg.getTo());
        cv.put(KEY_Subject, msg.getSubject());
        cv.put(KEY_Body_Type, msg.getBodyType() == null ? null : msg.getBodyType().toString());
        cv.put(KEY_Body, msg.getBody() == null ? null : msg.getBody().toString());
        cv.put(KEY_Ext, msg.getExtString());
        cv.put(KEY_Time, msg.getTime());
        // The status is stored by enum name and read back with valueOf, so the stored names must
        // stay valid constants.
        cv.put(KEY_Status, msg.getStatus() == null ? null : msg.getStatus().name());
        cv.put(KEY_Is_Received, msg.isReceived() ? 1 : 0);
        cv.put(KEY_Is_Read, msg.isRead() ? 1 : 0);
        cv.put(KEY_Is_Group, msg.isGroup() ? 1 : 0);
        return cv;
    }

    /**
     * Builds the message through parseMessageFromServer from the stored id, sender, body and time,
     * with the fixed type string chat and an ext only when it parses to a JSON object. The
     * recipient and flags are set afterwards; username, opposite, belonging and body type are not
     * read.
     */
    public static PTChatMessage cursorToMessage(Cursor cursor) {
        PTChatMessage msg = new PTChatMessage();
        Object ext = null;
        String extStr = cursor.getString(cursor.getColumnIndex(KEY_Ext));
        if (extStr != null) {
            try {
                // nextValue may yield a JSONArray or a plain value, and those are discarded below.
                // A parse failure is logged and the message is built without an ext.
                ext = new JSONTokener(extStr).nextValue();
            } catch (JSONException e) {
                Log.e(Tag, "bad ext " + extStr);
            }
        }
        msg.setSubject(cursor.getString(cursor.getColumnIndex(KEY_Subject)));
        msg.parseMessageFromServer(cursor.getString(cursor.getColumnIndex(KEY_Message_ID)),
                cursor.getString(cursor.getColumnIndex(KEY_From)), cursor.getString(cursor.getColumnIndex(KEY_Body)),
                "chat", cursor.getLong(cursor.getColumnIndex(KEY_Time)), ext instanceof JSONObject ? ext : null);
        msg.setTo(cursor.getString(cursor.getColumnIndex(KEY_To)));
        msg.setReceived(cursor.getInt(cursor.getColumnIndex(KEY_Is_Received)) == 1);
        msg.setRead(cursor.getInt(cursor.getColumnIndex(KEY_Is_Read)) == 1);
        msg.setGroup(cursor.getInt(cursor.getColumnIndex(KEY_Is_Group)) == 1);
        String status = cursor.getString(cursor.getColumnIndex(KEY_Status));
        if (status != null) {
            // valueOf throws IllegalArgumentException for a name that matches no current constant.
            msg.setStatus(PTMessage.MessageStatus.valueOf(status));
        }
        return msg;
    }

    private List<PTChatMessage> readAll(Cursor cursor) {
        List<PTChatMessage> list = new ArrayList<PTChatMessage>();
        // A null cursor yields an empty list.
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            list.add(cursorToMessage(cursor));
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return list;
    }

    /** Adds the message, or replaces the stored one with the same id. */
    public boolean addMessage(PTChatMessage msg) {
        // replace inserts the row, or on a conflicting id deletes the old row and inserts the new
        // one. A return of -1 means the write failed.
        long r = mDB.replace(DATABASE_TABLE_NAME, null, messageToContentValues(msg, new ContentValues()));
        Log.d(Tag, "addMessage r=" + (r != -1));
        return r != -1;
    }

    public boolean updateMessage(PTChatMessage msg) {
        // Matches by id only and rewrites every column, including username and opposite derived
        // again from the message's direction. Returns false when no row has that id.
        int r = mDB.update(DATABASE_TABLE_NAME, messageToContentValues(msg, new ContentValues()),
                KEY_Message_ID + " = ?", new String[] {String.valueOf(msg.getMessageID())});
        return r > 0;
    }

    public boolean deleteMessage(PTChatMessage msg) {
        return mDB.delete(DATABASE_TABLE_NAME, KEY_Message_ID + " = ?",
                new String[] {String.valueOf(msg.getMessageID())}) > 0;
    }

    public boolean deleteMessages(String username, String opposite, String belonging) {
        // Removes every message of one chat, returning false when there were none.
        return mDB.delete(DATABASE_TABLE_NAME, CHAT_SELECTION, chatArgs(username, opposite, belonging)) > 0;
    }

    public void setMessageRead(String username, String opposite, String belonging) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_Is_Read, 1);
        // Marks all messages of the chat read, sent and received alike.
        mDB.update(DATABASE_TABLE_NAME, cv, CHAT_SELECTION, chatArgs(username, opposite, belonging));
    }

    public PTChatMessage getMessageById(String messageID) {
        List<PTChatMessage> list = readAll(mDB.query(DATABASE_TABLE_NAME, null, KEY_Message_ID + " = ?",
                new String[] {String.valueOf(messageID)}, null, null, null));
        // The id is the primary key, so at most one row matches; null when absent.
        return list.isEmpty() ? null : list.get(0);
    }

    public int getUnreadMessageCount(String username, String opposite, String belonging) {
        // Counts only received messages still marked unread.
        Cursor cursor = mDB.rawQuery("SELECT count(*) FROM " + DATABASE_TABLE_NAME + " WHERE " + CHAT_SELECTION
                + " AND " + KEY_Is_Received + " = 1 AND " + KEY_Is_Read + " = 0", chatArgs(username, opposite, belonging));
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * The newest messages of a chat after skipping start of them, at most limit, oldest first.
     * A subject, when given, keeps only messages with that subject.
     */
    public List<PTChatMessage> getLastestMessageList(String username, String opposite, String subject,
                                                     String belonging, int start, int limit) {
        // Long.MAX_VALUE lets every stored time pass the strict time filter.
        return latest(username, opposite, subject, belonging, Long.MAX_VALUE, start, limit);
    }

    /** Like getLastestMessageList, for the messages older than time. */
    public List<PTChatMessage> getLastestMessageListBeforeTime(String username, String opposite, String subject,
                                                               String belonging, long time, int limit) {
        // The time bound is strict, so a message at exactly time is left out; the skip count is
        // fixed at 0.
        return latest(username, opposite, subject, belonging, time, 0, limit);
    }

    private List<PTChatMessage> latest(String username, String opposite, String subject, String belonging,
                                       long before, int start, int limit) {
        List<String> args = new ArrayList<String>();
        Collections.addAll(args, chatArgs(username, opposite, belonging));
        // The time bound is always applied, while the subject clause is added only for a non-null
        // subject.
        String where = CHAT_SELECTION + " AND " + KEY_Time + " < ?";
        args.add(String.valueOf(before));
        if (subject != null) {
            where += " AND " + KEY_Subject + " = ?";
            args.add(subject);
        }
        List<PTChatMessage> list = readAll(mDB.query(DATABASE_TABLE_NAME, null, where, args.toArray(new String[0]),
                null, null, KEY_Time + " DESC", start + "," + limit));
        // Reversed after the query so callers receive the messages oldest first.
        Collections.reverse(list);
        return list;
    }

    /**
     * The user's messages with a body type, with one opposite when given, newest first when
     * descending.
     */
    public List<PTChatMessage> getMessageListByBodyType(String username, PTChatMessage.BodyType bodyType,
                                                        String opposite, int start, int limit, boolean descending) {
        List<String> args = new ArrayList<String>();
        String where = KEY_Username + " = ? AND " + KEY_Body_Type + " = ?";
        args.add(String.valueOf(username));
        // bodyType must not be null, since toString is called on it.
        args.add(bodyType.toString());
        // Without an opposite, the query covers every chat of the user.
        if (opposite != null) {
            where += " AND " + KEY_Opposite + " = ?";
            args.add(opposite);
        }
        // There is no belonging filter here, so rows of any belonging are included.
        return readAll(mDB.query(DATABASE_TABLE_NAME, null, where, args.toArray(new String[0]), null, null,
                KEY_Time + (descending ? " DESC" : " ASC"), start + "," + limit));
    }
}
