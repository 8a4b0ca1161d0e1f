/*
 * PTRefund holds one refund record with buyer and seller sides, and mirrors it to a backend
 * document in the "refund" collection under the short keys declared below. Reading goes through
 * parse, which copies only the keys a document contains into the object's fields. Writing starts
 * at save, which needs a signed-in user and first fetches the stored document when an id is known;
 * saveInternal then writes every field back and stores the new id. The static query methods match
 * on the oid field, parse each hit into a fresh PTRefund, and hand results back only through
 * GetCallback, as save does through SaveCallback.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonArray;
import com.cyridor.app.TimeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class PTRefund implements Serializable {

	private final static String TAG = "PTRefund";
	/**
	 * These key strings are the field names in stored documents, so renaming one leaves existing
	 * records unreadable under the new name.
	 */
	public final static String KeyID = "id";
	public final static String KeyOrderId = "oid";
	public final static String KeyTotalFee = "t";

	public final static String KeyBuyerReason = "buyer_r";
	public final static String KeyBuyerDescription = "buyer_desc";
	public final static String KeyBuyerImage = "buyer_img";
	public final static String KeyBuyerTimeStamp = "buyer_ts";
	public final static String KeySellerReason = "seller_r";
	public final static String KeySellerDescription = "seller_desc";
	public final static String KeySellerImage = "seller_img";
	public final static String KeySellerTimeStamp = "seller_ts";
	// 数据表名
	private static final String collection = "refund";

	public String getId() {
		return id;
	}

	public void setId(String userId) {
		this.id = userId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public double getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}

	public String getBuyerReason() {
		return buyerReason;
	}

	public void setBuyerReason(String buyerReason) {
		this.buyerReason = buyerReason;
	}

	public String getBuyerDescription() {
		return buyerDescription;
	}

	public void setBuyerDescription(String buyerDescription) {
		this.buyerDescription = buyerDescription;
	}

	public List<String> getBuyerImage() {
		return buyerImage;
	}

	public void setBuyerImage(List<String> buyerImage) {
		this.buyerImage = buyerImage;
	}

	public long getBuyerTimeStamp() {
		return buyerTimeStamp;
	}

	public void setBuyerTimeStamp(long buyerTimeStamp) {
		this.buyerTimeStamp = buyerTimeStamp;
	}

	public String getSellerReason() {
		return sellerReason;
	}

	public void setSellerReason(String sellerReason) {
		this.sellerReason = sellerReason;
	}

	public String getSellerDescription() {
		return sellerDescription;
	}

	public void setSellerDescription(String sellerDescription) {
		this.sellerDescription = sellerDescription;
	}

	public List<String> getSellerImage() {
		return sellerImage;
	}

	public void setSellerImage(List<String> sellerImage) {
		this.sellerImage = sellerImage;
	}

	public long getSellerTimeStamp() {
		return sellerTimeStamp;
	}

	public void setSellerTimeStamp(long sellerTimeStamp) {
		this.sellerTimeStamp = sellerTimeStamp;
	}

	@Override
	public String toString() {
		return "PTRefund{" +
				"id='" + id + '\'' +
				", orderId='" + orderId + '\'' +
				", totalFee='" + totalFee + '\'' +
				", buyerReason='" + buyerReason + '\'' +
				", buyerDescription='" + buyerDescription + '\'' +
				", buyerImage=" + buyerImage +
				", buyerTimeStamp=" + buyerTimeStamp +
				", sellerReason='" + sellerReason + '\'' +
				", sellerDescription='" + sellerDescription + '\'' +
				", sellerImage=" + sellerImage +
				", sellerTimeStamp=" + sellerTimeStamp +
				'}';
	}

	/**
	 * The id is taken from the document's own id first, and the "id" field is read only when that
	 * id is null or empty. Every other field is set only if its key is present, so on a reused
	 * object absent keys keep their old values; on a new object they stay null or 0.
	 */
	final void parse(HubDocument doc) {
		if(doc == null) return;
		setId(doc.getId());
		if (id == null || id.length() == 0) {
			if(doc.contains(KeyID)) {
				setId(doc.getString(KeyID, null));
			}
		}
		if(doc.contains(KeyOrderId)) {
			setOrderId(doc.getString(KeyOrderId, null));
		}
		if (doc.contains(KeyTotalFee)){
			// A stored value that cannot be read as a double falls back to 0 here.
			setTotalFee(doc.getDouble(KeyTotalFee, 0));
			Log.i(TAG, "   doc.getTotalFee()=" + getTotalFee());
		}
		if(doc.contains(KeyBuyerReason)){
			setBuyerReason(doc.getString(KeyBuyerReason, null));
		}
		if(doc.contains(KeyBuyerDescription)){
			setBuyerDescription(doc.getString(KeyBuyerDescription, null));
		}
		// A fresh list is built and null entries are skipped; it is assigned only when the key
		// exists, so a key holding no array still yields an empty list rather than null.
		List<String>                    buyerImages          = new ArrayList<>();
		if (doc.contains(KeyBuyerImage)) {
			JsonArray array = doc.getArray(KeyBuyerImage);
			if (array != null) {
				for (int i = 0; i < array.size(); i++) {
					String urlStr = array.getString(i);
					if (urlStr != null) {
						buyerImages.add(urlStr);
					}
				}
			}
			setBuyerImage(buyerImages);
		}
		if(doc.contains(KeyBuyerTimeStamp)){
			setBuyerTimeStamp(doc.getLong(KeyBuyerTimeStamp));
		}
		if(doc.contains(KeySellerReason)){
			setSellerReason(doc.getString(KeySellerReason, null));
		}
		if(doc.contains(KeySellerDescription)){
			setSellerDescription(doc.getString(KeySellerDescription, null));
		}
		List<String>                    sellerImages          = new ArrayList<>();
		if (doc.contains(KeySellerImage)) {
			JsonArray array = doc.getArray(KeySellerImage);
			if (array != null) {
				for (int i = 0; i < array.size(); i++) {
					String urlStr = array.getString(i);
					if (urlStr != null) {
						sellerImages.add(urlStr);
					}
				}
			}
			setSellerImage(sellerImages);
		}
		if(doc.contains(KeySellerTimeStamp)){
			setSellerTimeStamp(doc.getLong(KeySellerTimeStamp));
		}
	}

	/**
	 * Without a current user nothing is written and the callback gets false at once. With no id a
	 * new document is created; with an id the stored document is fetched first so the write
	 * updates it rather than adding a second record.
	 */
	public void save(final SaveCallback callback) {

		if (HubUser.current() == null) {
			Log.e(TAG, "save user is null");
			if (callback != null) {
				callback.onSaveResult(false);
			}
			return;
		}
		if (getId() == null) {
			saveInternal(null, callback);
			return;
		}

		HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {

			@Override
			public void handle(HubResult<HubDocument> res) {
				if (res.isSuccess()) {
					HubDocument doc = res.value();
					if (doc != null) {
						Log.d(TAG, "save fetch" + doc);
						saveInternal(doc, callback);
					} else {
						Log.d(TAG, "save fetch is null");
						// A successful fetch that returns no document falls back to creating a new
						// one, which then gets a new id.
						saveInternal(null, callback);
					}
				} else {
					Log.e(TAG, "save fetch Error", res.error());
					// A failed fetch writes nothing, and the callback gets false.
					if (callback != null) {
						callback.onSaveResult(false);
					}
					TimeApplication.handleHubException(res.error());
				}
			}

		});

	}

	/**
	 * Every field is written, including null strings, a 0 fee and 0 timestamps, so stored values
	 * are overwritten even when this object never set them.
	 */
	final void saveInternal(HubDocument doc, final SaveCallback callback) {
		if (doc == null) {
			doc = new HubDocument(collection);
		}

		doc.put(KeyOrderId, getOrderId());
		doc.put(KeyTotalFee, getTotalFee());
		doc.put(KeyBuyerReason, getBuyerReason());
		doc.put(KeyBuyerDescription, getBuyerDescription());
		JsonArray buyerImageUrlArray = new JsonArray();
		Log.d(TAG, "save userIcon=" + buyerImage);
		// A null list becomes an empty array, and null or empty URLs are dropped: for example
		// ["a", "", null] is stored as ["a"].
		if (buyerImage != null) {
			for (final String urln : buyerImage) {
				Log.d(TAG, "urln=" + urln);
				if (urln != null && urln.length() > 0) {
					buyerImageUrlArray.add(urln);
				}
			}
		}
		doc.put(KeyBuyerImage, buyerImageUrlArray);
		doc.put(KeyBuyerTimeStamp, getBuyerTimeStamp());
		doc.put(KeySellerReason, getSellerReason());
		doc.put(KeySellerDescription, getSellerDescription());
		JsonArray sellerImageUrlArray = new JsonArray();
		Log.d(TAG, "save userIcon=" + sellerImage);
		if (sellerImage != null) {
			for (final String urln : sellerImage) {
				Log.d(TAG, "urln=" + urln);
				if (urln != null && urln.length() > 0) {
					sellerImageUrlArray.add(urln);
				}
			}
		}
		doc.put(KeySellerImage, sellerImageUrlArray);
		doc.put(KeySellerTimeStamp, getSellerTimeStamp());
		// The save ignores the document version and grants read access to the "anonymous" role. On
		// success the id of the saved document is kept, so a later save() on this object fetches
		// and updates the same record.
		doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
			@Override
			public void handle(HubResult<HubDocument> res) {
				Log.d(TAG, "saveInternal.isSuccess=" + res.isSuccess());
				if (res.isSuccess()) {
					HubDocument doc = res.value();
					setId(doc.getId());
					Log.d(TAG, "saveInternal: " + res.value());
					if (callback != null) {
						callback.onSaveResult(true);
					}
				} else {
					Log.d(TAG, "saveInternal.error=" + res.error());
					if (callback != null) {
						callback.onSaveResult(false);
					}
					TimeApplication.handleHubException(res.error());
				}
			}
		});
	}


	/**
	 * Receives null, never an empty list, when nothing matches or the query fails.
	 */
	public interface GetCallback {

		void onRefundsLoaded(List<PTRefund> refunds);
	}

	public static void getRefundByOrderID(String orderId, final GetCallback callback) {
		// Matches the oid field, as getRefunds does, and returns at most one refund: the first found.
		HubDocument.fetchAll(collection, HubQuery.builder().where("oid = ?").whereParams(orderId).criteria(), new HubHandler<List<HubDocument>>() {

			@Override
			public void handle(HubResult<List<HubDocument>> res) {
				if (res.isSuccess()) {
					// A null or empty result list is handled like no match, and the callback gets
					// null instead of an empty list.
					HubDocument doc = res.value() == null || res.value().isEmpty() ? null : res.value().get(0);
					// This list holds exactly one refund when it is passed on.
					List<PTRefund>                  result = new ArrayList<PTRefund>();
					if (doc != null) {
						Log.d(TAG, "getOrdersByID Doc: " + doc.toJson().toString());
						PTRefund obj = new PTRefund();
						obj.parse(doc);
						result.add(obj);
						if (callback != null) {
							callback.onRefundsLoaded(result);
						}
					} else {
						Log.d(TAG, "getOrdersByID doc = null");
						if (callback != null) {
							callback.onRefundsLoaded(null);
						}
					}
				} else {
					// On a failed query the callback hears first, and only then is the error
					// passed to the application's shared handler.
					Log.e(TAG, "getOrdersByID Error", res.error());
					if (callback != null) {
						callback.onRefundsLoaded(null);
					}
					TimeApplication.handleHubException(res.error());
				}
			}
		});
	}

	// 获取某个订单的全部退款记录
	public static void getRefunds(String orderId, final GetCallback callback) {

		// Unlike getRefundByOrderID, this query is refused without a signed-in user, and the
		// callback gets null without any request being made.
		if (HubUser.current() == null) {
			Log.d(TAG, "getService user is null");
			if (callback != null) {
				callback.onRefundsLoaded(null);
			}
			return;
		}
		HubDocument.fetchAll(collection,
				HubQuery.builder().where("oid = ?").whereParams(orderId).criteria(),
				new HubHandler<List<HubDocument>>() {

					@Override
					public void handle(HubResult<List<HubDocument>> res) {
						Log.d(TAG, "getService res.isSuccess=" + res.isSuccess());
						if (res.isSuccess()) {
							List<HubDocument> list = res.value();
							// An empty result list is reported as null, the same as a failure, so
							// callers cannot tell "no refunds" from an error by the argument
							// alone.
							if (list != null && list.size() > 0) {
								Log.d(TAG, "getService list.size=" + list.size());
								List<PTRefund> result = new ArrayList<PTRefund>();
								// Null documents are skipped, so the result can be shorter than
								// the list returned by the query.
								for (HubDocument doc : list) {
									if (doc != null) {
										Log.d(TAG, "getService Doc: " + doc.toString());
										Log.d(TAG, "getService Doc.JSON=" + doc.toJson().toString());
										PTRefund obj = new PTRefund();
										obj.parse(doc);
										result.add(obj);
									}
								}
								if (callback != null) {
									callback.onRefundsLoaded(result);
								}
							} else {
								Log.d(TAG, "getService list = null");
								if (callback != null) {
									callback.onRefundsLoaded(null);
								}
							}
						} else {
							Log.e(TAG, "getService Error", res.error());
							if (callback != null) {
								callback.onRefundsLoaded(null);
							}
							TimeApplication.handleHubException(res.error());
						}
					}
				});
	}


	/**
	 * Gets true only after the backend save succeeds; a missing user, a failed fetch or a failed
	 * save all give false.
	 */
	public interface SaveCallback {

		void onSaveResult(final boolean isOK);
	}

	// 数据表的id字段
	private String id;
	private String orderId;
	/**
	 * Defaults to 0 and is written by saveInternal even if never set.
	 */
	private double totalFee;
	private String              buyerReason;
	private String              buyerDescription;
	private List<String> buyerImage;
	/**
	 * A timestamp left at 0 here is saved as 0.
	 */
	private long                sellerTimeStamp;
	private String              sellerReason;
	private String              sellerDescription;
	private List<String> sellerImage;
	private long                buyerTimeStamp;

}
