/*
 * Caches followed task orders in the SQLite "follow_order" table through the shared DbOpenHelper.
 * save flattens a FollowOrder into one row, joins its image list with "&", and turns a deadline
 * that is a duration into an absolute time. loadAll reads every row back into new FollowOrder
 * objects and splits the image string again, and deleteByTid removes rows by task id. Unlike
 * ContacterDao, these methods use no transactions and never close the handle. Each one checks
 * isOpen first: save and deleteByTid then do nothing, and loadAll returns an empty list.
 */
package com.cyridor.app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyridor.app.bean.FollowOrder;

import java.util.ArrayList;
import java.util.List;

public class FollowOrderDao {
	
	public static final String TABLE_NAME = "follow_order";
	public static final String COL_ID = "id";
	public static final String COL_UID = "uid";
	public static final String COL_TID = "tid";
	public static final String COL_TITLE = "t";
	public static final String COL_DESC = "d";
	public static final String COL_STATUS = "s";
	public static final String COL_IDS = "i";
	public static final String COL_AVATOR = "avator";
	public static final String COL_TASK_ONLINE = "task_online";
	public static final String COL_EXP_TS = "exp_ts";
	public static final String COL_TS = "ts";
	public static final String COL_FEE = "fee";
	public static final String COL_VIDEO_URL = "video_url";
	public static final String COL_VOICE_URL = "voice_url";
	public static final String COL_VOICE_LENGTH = "voice_length";
	public static final String COL_VIDEO_IMG_URL = "video_img_url";
	public static final String COL_ORDER_TYPE = "order_type";
	public static final String COL_NICKNAME = "nickname";
	public static final String COL_CAT = "cat";
	public static final String COL_TGT = "tgt";
	public static final String COL_ADDR = "addr";

	/**
	 * Obtained from DbOpenHelper.getInstance, so this DAO and ContacterDao work on the same
	 * helper.
	 */
	private DbOpenHelper dbHelper;
	
	public FollowOrderDao(Context context){
		dbHelper = DbOpenHelper.getInstance(context);
	}

	public void save(FollowOrder order) {
		// replace is SQLite INSERT OR REPLACE: a row conflicting on a unique key is deleted first.
		// Columns skipped here because the value is null therefore take their defaults rather than
		// their old values.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db.isOpen()){
			ContentValues values = new ContentValues();
			if (order.getUserName() != null) {
				values.put(COL_UID, order.getUserName());
			}
			if (order.getTid() != null) {
				values.put(COL_TID, order.getTid());
			}
			if (order.getTaskName() != null) {
				values.put(COL_TITLE, order.getTaskName());
			}
			if (order.getDetail() != null) {
				values.put(COL_DESC, order.getDetail());
			}
			// A null address is stored as fixed placeholder text, so rows written here never have
			// a null address.
			if(order.getAddress() == null){
				values.put(COL_ADDR, "未获取到地址");
			} else {
				values.put(COL_ADDR, order.getAddress());
			}
			List<String> imgList = order.getImgList();
			// Only a non-empty list is joined, because joinIds needs at least one element. A null
			// or empty list leaves the column unset.
			if (imgList != null && imgList.size() > 0) {
				values.put(COL_IDS, joinIds(imgList));
			}
			if (order.getLogoUrl() != null) {
				values.put(COL_AVATOR, order.getLogoUrl());
			}
			if(order.getVideoUrl() != null){
				values.put(COL_VIDEO_URL, order.getVideoUrl());
			}
			if (order.getVoiceUrl() != null) {
				values.put(COL_VOICE_URL, order.getVoiceUrl());
			}
			if (order.getVideoImgUrl() != null) {
				values.put(COL_VIDEO_IMG_URL, order.getVideoImgUrl());
			}
			if(order.getUid() != null){
				values.put(COL_NICKNAME, order.getUid());
			}

			values.put(COL_TASK_ONLINE, order.getOnline());
			values.put(COL_TS, order.getOrderCreateTime());
			// a deadline smaller than the creation time is treated as a duration
			if (order.getOrderDeadLine() < order.getOrderCreateTime()) {
				// Example: created at 1000 with a deadline of 300 stores 1300, while a deadline of
				// 2000 is stored as 2000. A deadline equal to the creation time counts as
				// absolute.
				values.put(COL_EXP_TS, (order.getOrderDeadLine() + order
						.getOrderCreateTime()));
			} else {
				values.put(COL_EXP_TS, order.getOrderDeadLine());
			}

			values.put(COL_FEE, order.getSumDmoney());
			values.put(COL_VOICE_LENGTH, order.getVoiceLength());
			values.put(COL_ORDER_TYPE, order.getOrderType());
			values.put(COL_STATUS, order.getStatus());
			values.put(COL_CAT, order.getTaskType());
			values.put(COL_TGT, order.getTagType());
			db.replace(TABLE_NAME, null, values);
		}
	}

	
	@SuppressLint("DefaultLocale")
	public List<FollowOrder> loadAll(){
		// Reads every row with no filter or ordering.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<FollowOrder> list = new ArrayList<FollowOrder>();
		if (db.isOpen()) {
			String sql = "select * from " + TABLE_NAME;
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String tid = cursor.getString(cursor.getColumnIndex(COL_TID));
				String uid = cursor.getString(cursor.getColumnIndex(COL_UID));
				String t = cursor.getString(cursor.getColumnIndex(COL_TITLE));
				String d = cursor.getString(cursor.getColumnIndex(COL_DESC));
				String ids = cursor.getString(cursor.getColumnIndex(COL_IDS));
				String avator = cursor.getString(cursor.getColumnIndex(COL_AVATOR));
				String videoUrl = cursor.getString(cursor.getColumnIndex(COL_VIDEO_URL));
				String voiceUrl = cursor.getString(cursor.getColumnIndex(COL_VOICE_URL));
				double voiceLength = cursor.getDouble(cursor.getColumnIndex(COL_VOICE_LENGTH));
				String videoImgUrl = cursor.getString(cursor.getColumnIndex(COL_VIDEO_IMG_URL));
				int s = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
				int taskOnline = cursor.getInt(cursor.getColumnIndex(COL_TASK_ONLINE));
				int orderType = cursor.getInt(cursor.getColumnIndex(COL_ORDER_TYPE));
				long ts = cursor.getLong(cursor.getColumnIndex(COL_TS));
				long exp = cursor.getLong(cursor.getColumnIndex(COL_EXP_TS));
				double fee = cursor.getDouble(cursor.getColumnIndex(COL_FEE));
				int cat = cursor.getInt(cursor.getColumnIndex(COL_CAT));
				int tgt = cursor.getInt(cursor.getColumnIndex(COL_TGT));
				String addr = cursor.getString(cursor.getColumnIndex(COL_ADDR));
				String nickname = cursor.getString(cursor.getColumnIndex(COL_NICKNAME));

				FollowOrder newOrder = new FollowOrder();
				newOrder.setTid(tid);
				newOrder.setUid(uid);
				newOrder.setTaskName(t);
				newOrder.setDetail(d);
				newOrder.setLogoUrl(avator);
				newOrder.setVideoUrl(videoUrl);
				newOrder.setVideoImgUrl(videoImgUrl);
				newOrder.setVoiceUrl(voiceUrl);
				newOrder.setVoiceLength(voiceLength);
				newOrder.setStatus(s);
				newOrder.setOnline(taskOnline);
				newOrder.setOrderType(orderType);
				newOrder.setOrderCreateTime(ts);
				newOrder.setOrderDeadLine(exp);
				newOrder.setSumDmoney(fee);
				// A null ids column gives a null image list, not an empty one.
				List<String> idsList = splitIds(ids);
				newOrder.setImgList(idsList);
				newOrder.setTaskType(cat);
				newOrder.setTagType(tgt);
				newOrder.setAddress(addr);
				newOrder.setUserName(nickname);

				list.add(newOrder);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Deletes every row with this task id; an unknown id deletes nothing.
	 */
	public void deleteByTid(String taskId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COL_TID + " = ?",
					new String[] { taskId });
		}
	}
	
	/**
	 * Splits on "&": "a&b" gives [a, b], an empty string gives a list with one empty element, and
	 * null gives null.
	 */
	private List<String> splitIds(String ids) {
		String[] array = null;
		List<String> idsList = new ArrayList<String>();
		if (ids != null) {
			array = ids.split("&");
			for (String url : array) {
				idsList.add(url);
			}
		} else {
			idsList = null;
		}
		return idsList;
	}

	/**
	 * Appends "&" after each id and then drops the last character, so ["a", "b"] becomes "a&b&"
	 * and then "a&b". An empty list would make the replace range start at -1 and throw, which is
	 * why save only calls this with a non-empty list.
	 */
	private String joinIds(List<String> images) {
		StringBuilder sb = new StringBuilder();
		for (String id : images) {
			sb.append(id).append("&");
		}
		sb.replace(sb.length() - 1, sb.length(), "");

		return sb.toString();
	}

}
