package com.zenmeza.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenmeza.android.sdk.model.PTChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the chat table. Call open() before any query or write, because every method uses
 * mDB and fails while it is null.
 */
public class PTChatDao {
	public static final String Tag = "PTChatDao";

	public static final String DATABASE_TABLE_NAME = "chat";
	public static final String KEY_Chat_ID = "chat_id";
	public static final String KEY_Username = "username";
	public static final String KEY_Opposite = "opposite";
	public static final String KEY_Belonging = "belonging";
	public static final String KEY_Is_Group = "is_group";

	public static final String Columns_Names[] = {
		KEY_Chat_ID, KEY_Username, KEY_Opposite, KEY_Belonging, KEY_Is_Group};

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE_NAME + " ("
		+ KEY_Chat_ID + " varchar(200), "
		+ KEY_Username + " varchar(100), "
		+ KEY_Opposite + " varchar(100), "
		+ KEY_Is_Group + " int, "
		+ KEY_Belonging + " varchar(1000)"
		+ ");";

	private Context mContext;
	private PTDBAdapter dbAdapter;
	private SQLiteDatabase mDB;

	public PTChatDao(Context context) {
		mContext = context;
	}

	public void open() {
		if (dbAdapter == null) {
			dbAdapter = PTDBAdapter.getInstance(mContext);
		}
		if (dbAdapter != null) {
			mDB = dbAdapter.getDB();
		}
	}

	/**
	 * This only drops the references; the database handle from the adapter is not closed here.
	 */
	public void close() {
		if (dbAdapter != null) {
			mDB = null;
			dbAdapter = null;
		}
	}

	public static ContentValues chatToContentValues(Context context, PTChat chat, ContentValues cv) {
		cv.put(KEY_Chat_ID, chat.getChatID());
		cv.put(KEY_Username, chat.getUsername());
		cv.put(KEY_Opposite, chat.getOpposite());
		cv.put(KEY_Belonging, chat.getBelonging());
		cv.put(KEY_Is_Group, chat.isGroup() ? 1 : 0);
		return cv;
	}

	/**
	 * Columns are found by name, so the column order in DATABASE_CREATE need not match
	 * Columns_Names.
	 */
	public static PTChat cursorToChat(Context context, Cursor cursor) {
		PTChat chat = new PTChat(context);

		chat.setUsername(cursor.getString(cursor.getColumnIndex(KEY_Username)));
		chat.setOpposite(cursor.getString(cursor.getColumnIndex(KEY_Opposite)));
		chat.setBelonging(cursor.getString(cursor.getColumnIndex(KEY_Belonging)));
		int isGroupInt = cursor.getInt(cursor.getColumnIndex(KEY_Is_Group));
		// Only a stored 1 reads back as a group chat. Any other value, including null, reads as
		// false.
		chat.setGroup((isGroupInt == 1) ? true : false);

		return chat;
	}

	public boolean addChat(PTChat chat) {
		ContentValues cv = new ContentValues();
		cv = chatToContentValues(mContext, chat, cv);
		long r = mDB.insert(DATABASE_TABLE_NAME, null, cv);

		Log.d(Tag, "addChat r=" + (r == -1 ? false : true));

		// SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
		return r != -1;
	}

	public boolean deleteChat(PTChat chat) {
		String sub_selection = KEY_Chat_ID + " = ?";

		int r = mDB.delete(DATABASE_TABLE_NAME, sub_selection, new String[] {String.valueOf(chat.getChatID())});
		// The schema has no unique key on chat_id, so every row with that id is deleted, and the
		// call succeeds if at least one matched.
		boolean result = r > 0;

		Log.d(Tag, "deleteCard r=" + result);
		return result;
	}

	public boolean updateChat(PTChat chat) {
		ContentValues cv = new ContentValues();
		cv = chatToContentValues(mContext, chat, cv);

		// This updates every row sharing the chat id.
		int r = mDB.update(DATABASE_TABLE_NAME, cv, KEY_Chat_ID + "=?", new String[] {String.valueOf(chat.getChatID())});
		boolean result = r > 0;

		Log.d(Tag, "updateMessage r=" + result);

		return result;
	}

	/**
	 * Returns null, not an empty list, when the user has no chat rows. Callers must check for
	 * null.
	 */
	public List<PTChat> getAllChat(String username) {
		List<PTChat> ret = null;
		Cursor cursor = null;

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(DATABASE_TABLE_NAME);
		sql.append(" where ").append(KEY_Username).append(" = ").append("?").append("  ")
		   ;

		Log.e(Tag, "getAllChat sql=" + sql.toString());

		cursor = mDB.rawQuery(sql.toString(), new String[] {String.valueOf(username)});

		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				ret = new ArrayList<PTChat>();
				cursor.moveToFirst();

				PTChatMessageDao cmDao = new PTChatMessageDao(mContext);
				cmDao.open();

				// Each row runs two more queries through the message DAO, one for recent messages
				// and one for the unread count, so the cost grows with the number of chats.
				for (int i = 0; i < count; i++) {
					PTChat chat = cursorToChat(mContext, cursor);
					chat.addMessages(cmDao.getLastestMessageList(
							chat.getUsername(), chat.getOpposite(), null, chat.getBelonging(),
							0, 20));
					int unreadCount = cmDao.getUnreadMessageCount(chat.getUsername(), chat.getOpposite(), chat.getBelonging());
					chat.setUnreadMsgCount(unreadCount);
					ret.add(chat);

					cursor.moveToNext();
				}
				cmDao.close();
				cursor.close();
			} else {
				// length of cursor is 0
				cursor.close();
			}
		}

		return ret;
	}

	public PTChat getChat(String username, String opposite, String belonging) {
		PTChat chat = null;

		String chatID = PTChat.buildChatID(username, opposite, belonging);

		Cursor cursor = null;
		try {
			// If several rows match, only the first one is read.
			cursor = mDB.query(true, DATABASE_TABLE_NAME, Columns_Names, KEY_Chat_ID + "=?", new String[] {String.valueOf(chatID)}, null, null, null, null);
			if (cursor != null) cursor.moveToFirst();
		} catch (SQLException s) {
			s.printStackTrace();
			cursor = null;
		}

		// A failed query has already been logged, and it is reported as no chat.
		if (cursor == null) return null;

		int count = cursor.getCount();

		if (count > 0) {
			chat = cursorToChat(mContext, cursor);
			cursor.close();
		} else {
			// length of cursor is 0
			cursor.close();
		}

		return chat;
	}

	public PTChat getChatByID(String chatID) {
		PTChat chat = null;

		Cursor cursor = null;
		try {
			cursor = mDB.query(true, DATABASE_TABLE_NAME, Columns_Names, KEY_Chat_ID + "=?", new String[] {String.valueOf(chatID)}, null, null, null, null);
			if (cursor != null) cursor.moveToFirst();
		} catch (SQLException s) {
			s.printStackTrace();
			cursor = null;
		}

		if (cursor == null) return null;

		int count = cursor.getCount();

		if (count > 0) {
			chat = cursorToChat(mContext, cursor);
			cursor.close();
		} else {
			// length of cursor is 0
			cursor.close();
		}

		return chat;
	}
}
