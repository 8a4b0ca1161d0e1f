/*
 * Models a service tag from the backend "tag" collection: a top-level name under "t", plus
 * second-level entries read from the "cats" array into maps with keys "id" and "tag".
 * getSecondservename fetches every tag document without checking for a user and builds a
 * PTServeTag from each through parse. getNearbyTag needs a current user, queries by position and
 * distance, and returns plain maps built from each document's JSON. Both report null through their
 * callback on failure or when there are no documents.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.json.JsonArray;
import com.cyridor.app.TimeApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PTServeTag implements java.io.Serializable {
	private static final String KeyTitle = "t";// 一级服务名称
	private static final String KeyCats = "cats";
	private static final String KeyId = "id";
	/**
	 * Collection queried by both getSecondservename and getNearbyTag.
	 */
	private static String collecttion = "tag";
	static String Tag = "PTServerTag";
	public PTServeTag(){}
	private String id;

	public String getServename() {
		return servename;
	}

	public void setServename(String servename) {
		this.servename = servename;
	}

	private String servename;

	public List<Map<String,String>> getSecondservename() {
		return secondservename;
	}

	public void setSecondservename(List<Map<String,String>> secondservename) {
		this.secondservename = secondservename;
	}

	private List<Map<String,String>> secondservename;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "PTServeTag{" +
				"id='" + id + '\'' +
				", servename='" + servename + '\'' +
				", secondservename=" + secondservename +
				'}';
	}

	/**
	 * The id always comes from doc.getId(), with no fallback field. secondservename is replaced
	 * only when "cats" is present; if "cats" is present but getArray returns null, the field
	 * becomes an empty list.
	 */
	public void parse(HubDocument doc) {
		if (doc == null) {
			return;
		}
		setId(doc.getId());
		if (doc.contains(KeyTitle)) {
			setServename(doc.getString(KeyTitle, null));
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (doc.contains(KeyCats)) {
			JsonArray jArray = doc.getArray(KeyCats);

			if(null != jArray) {
				Map<String, String> map;
				for(int i =0; i < jArray.size(); i++){
					map = new HashMap<String, String>();
					// The element keys "id" and "t" are copied under "id" and "tag", so callers
					// read the name under "tag".
					map.put("id",jArray.getObject(i).getString("id"));
					map.put("tag",jArray.getObject(i).getString("t"));
					list.add(map);
				}
			}
			setSecondservename(list);
		}

	}

	public static void getSecondservename(final GetCallback callback) {
		// fetchAll is called without criteria, so the whole collection is requested.
		HubDocument.fetchAll(collecttion, new HubHandler<List<HubDocument>>() {
			@Override
			public void handle(HubResult<List<HubDocument>> res) {
				Log.d(Tag, "getSecondservename res.isSuccess=" + res.isSuccess());
				if (res.isSuccess()) {
					List<HubDocument> docs = res.value();
					if (docs != null && docs.size() > 0) {
						Log.d(Tag, "getSecondservename list.size=" + docs.size());
						ArrayList<PTServeTag> tags = new ArrayList<PTServeTag>();
						for (HubDocument doc : docs) {
							if (doc != null) {
								Log.d(Tag, "getSecondservename Doc: " + doc.toString());
								Log.d(Tag, "getSecondservename Doc.JSON=" + doc.toJson().toString());
								PTServeTag tag = new PTServeTag();
								tag.parse(doc);
								tags.add(tag);
							}
						}
						if (callback != null) {
							callback.onServeTags(tags);
						}
					} else {
						Log.d(Tag, "getSecondservename list = null");
						if (callback != null) {
							callback.onServeTags(null);
						}
					}
				} else {
					Log.e(Tag, "getSecondservename Error", res.error());
					if (callback != null) {
						callback.onServeTags(null);
					}
					TimeApplication.handleHubException(res.error());
				}
			}
		});
	}

	/**
	 * 筛选附近的标签
	 */
	public static void getNearbyTag(double lng,double lat,double dis,final GetCallback2 callback) {
		// Requires a current user; on success each document becomes a map of "id" (from "tid"),
		// "tag_name" (from "t") and "count" (from "c").
		Log.i(Tag,"dis     "+dis);
		if (HubUser.current() == null) {
			Log.d(Tag, "getNearbyTag user is null");
			if (callback != null) {
				callback.onNearbyTags(null);
			}
			return;
		}
		// lng and lat are bound through whereParams, while dis is concatenated into the clause
		// text; for example, dis 5.0 gives "distance = 5.0".
		HubQuery.Criteria criteria = HubQuery.builder().where("lng = ? and lat = ? and distance = "+dis).whereParams(lng,lat).criteria();
		HubDocument.fetchAll(collecttion,criteria, new HubHandler<List<HubDocument>>() {
			@Override
			public void handle(HubResult<List<HubDocument>> result) {
				Log.d(Tag, "getNearbyTag res.isSuccess=" + result.isSuccess());
				if (result.isSuccess()) {
					List<HubDocument> docs = result.value();
					if (docs != null && docs.size() > 0) {
						Log.d(Tag, "getNearbyTag list.size=" + docs.size());
						ArrayList<Map<String,String>> tags = new ArrayList<Map<String, String>>();
						for (HubDocument doc : docs) {
							if (doc != null) {
								Log.d(Tag, "getNearbyTag Doc: " + doc.toString());
								Log.d(Tag, "getNearbyTag Doc.JSON=" + doc.toJson().toString());
								try {
									// The document JSON is re-parsed with org.json, whose
									// getString throws JSONException when a key is missing. Such a
									// document is skipped after its stack trace is printed, and
									// the loop continues.
									JSONObject jsonObject = new JSONObject(doc.toJson().toString());
									Map<String,String> tag = new HashMap<String, String>();
									tag.put("id",jsonObject.getString("tid"));
									tag.put("tag_name",jsonObject.getString("t"));
									tag.put("count",jsonObject.getString("c"));
									tags.add(tag);
								} catch (JSONException e) {
									e.printStackTrace();
								}


							}
						}
						if (callback != null) {
							// The list can be empty if every document failed to convert; null is
							// sent only when nothing was fetched.
							callback.onNearbyTags(tags);
						}
					} else {
						Log.d(Tag, "getNearbyTag list = null");
						if (callback != null) {
							callback.onNearbyTags(null);
						}
					}
				} else {
					Log.e(Tag, "getNearbyTag Error", result.error());
					if (callback != null) {
						callback.onNearbyTags(null);
					}
					TimeApplication.handleHubException(result.error());
				}
			}
		});
	}

	public static interface GetCallback {
		public void onServeTags(ArrayList<PTServeTag> serveTags);
	}
	public static interface GetCallback2 {
		public void onNearbyTags(ArrayList<Map<String,String>> serveTags);
	}
}
