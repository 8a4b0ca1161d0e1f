/*
 * Models a review record stored in the backend "reviews" collection and converts between its
 * fields and HubDocument keys. parse fills fields from a fetched document. save and saveInternal
 * write every field except the id back and store the id the backend returns, so that later saves
 * update the same document. getReviews and getReviewsByOrderID query the collection, turn each
 * document into a PTReview through parse, and report the results asynchronously through
 * GetCallback. compareTo orders reviews newest first, which matches the descending timestamp order
 * of both queries.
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
import com.cyridor.app.TimeApplication;

import java.util.ArrayList;
import java.util.List;

public class PTReview implements java.io.Serializable, Comparable<PTReview> {

	private static final String Tag = "PTReview";

	/**
	 * Backend collection name shared by the fetch in save, the new document in saveInternal and
	 * both queries.
	 */
	private static final String collection = "reviews";
	/**
	 * KeyID is only read in parse, as a fallback when the document's own id is empty; saveInternal
	 * never writes it.
	 */
	public final static String KeyID = "id";
	public final static String KeyBuyer = "buyer";
	public final static String KeySeller = "seller";
	public final static String KeyDescription = "d";
	public final static String KeyTimestamp = "ts";
	public final static String KeyHelpOrServiceId = "rid";
	public final static String KeyAvator = "avator";
	public final static String KeyOrderId = "oid";
	public final static String KeyCreditRating = "cr";
	public final static String KeyImpression = "im";
	public final static String KeyCertificated = "ct";
	public final static String KeyName = "nickname";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBuyer() {
		return buyer;
	}

	public void setBuyer(String buyer) {
		this.buyer = buyer;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getCreditRating() {
		return creditRating;
	}

	public void setCreditRating(int creditRating) {
		this.creditRating = creditRating;
	}

	public int getImpression() {
		return impression;
	}

	public void setImpression(int impression) {
		this.impression = impression;
	}

	public boolean isCertificated() {
		return isCertificated;
	}

	public void setIsCertificated(boolean isCertificated) {
		this.isCertificated = isCertificated;
	}

	public String getHelpOrServiceId() {
		return helpOrServiceId;
	}

	public void setHelpOrServiceId(String helperId) {
		this.helpOrServiceId = helperId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Receives the parsed reviews, or null when there is no current user, the query fails or it
	 * matches no documents.
	 */
	public static interface GetCallback {
		public void onReviews(List<PTReview> reviews);
	}

	/**
	 * succeeded is true only after the backend save reports success; it is false when no user is
	 * logged in or the save itself fails.
	 */
	public static interface SaveCallback {
		public void onSaved(boolean succeeded);
	}

	@Override
	public String toString() {
		return "PTReview{" +
				"avator='" + avator + '\'' +
				", id='" + id + '\'' +
				", buyer='" + buyer + '\'' +
				", seller='" + seller + '\'' +
				", description='" + description + '\'' +
				", timestamp=" + timestamp +
				", helpOrServiceId='" + helpOrServiceId + '\'' +
				", orderId='" + orderId + '\'' +
				", creditRating=" + creditRating +
				", impression=" + impression +
				", isCertificated=" + isCertificated +
				", name='" + name + '\'' +
				'}';
	}

	/**
	 * Runs on a fresh instance in both query methods; a key that is absent leaves the field
	 * unchanged, so a fresh object keeps null, 0 or false.
	 */
	final void parse(HubDocument doc) {
		if (doc == null) {
			return;
		}

		setId(doc.getId());

		// The backend id from getId() wins; the stored "id" field is consulted only when that is
		// null or empty.
		if (id == null || id.length() == 0) {
			if (doc.contains(KeyID)) {
				setId(doc.getString(KeyID, null));
			}
		}
		if (doc.contains(KeyBuyer)) {
			setBuyer(doc.getString(KeyBuyer, null));
		}
		if (doc.contains(KeySeller)) {
			setSeller(doc.getString(KeySeller, null));
		}
		if (doc.contains(KeyDescription)) {
			setDescription(doc.getString(KeyDescription, null));
		}
		if (doc.contains(KeyTimestamp)) {
			setTimestamp(doc.getLong(KeyTimestamp));
		}
		if (doc.contains(KeyHelpOrServiceId)) {
			setHelpOrServiceId(doc.getString(KeyHelpOrServiceId));
		}
		if (doc.contains(KeyAvator)) {
			setAvator(doc.getString(KeyAvator));
		}
		if (doc.contains(KeyOrderId)) {
			setOrderId(doc.getString(KeyOrderId));
		}
		if (doc.contains(KeyCreditRating)) {
			setCreditRating(doc.getInt(KeyCreditRating, 0));
		}
		if (doc.contains(KeyImpression)) {
			setImpression(doc.getInt(KeyImpression, 0));
		}
		if (doc.contains(KeyCertificated)) {
			setIsCertificated(doc.getBoolean(KeyCertificated));
		}
		if (doc.contains(KeyName)) {
			setName(doc.getString(KeyName));
		}
	}

	/**
	 * Needs a current user. With no id a new document is written; otherwise the stored document is
	 * fetched first so saveInternal updates it in place. If the fetch returns nothing or fails,
	 * saveInternal receives null and writes a new document instead, and its new id then replaces
	 * this object's id.
	 */
	public void save(final SaveCallback callback) {
		if (HubUser.current() == null) {
			Log.e(Tag, "save user is null");
			if (callback != null) {
				callback.onSaved(false);
			}
			return;
		}
		if (getId() == null) {
			saveInternal(null, callback);
		} else {
			HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
				@Override
				public void handle(HubResult<HubDocument> res) {
					if (res.isSuccess()) {
						HubDocument doc = res.value();
						if (doc != null) {
							Log.d(Tag, "save fetch" + doc.toString());
							saveInternal(doc, callback);
						} else {
							Log.d(Tag, "save fetch is null");
							saveInternal(null, callback);
						}
					} else {
						Log.e(Tag, "save fetch Error", res.error());
						// On a failed fetch the save still goes ahead, and only after it has
						// started is the error passed to the application's handler.
						saveInternal(null, callback);
						TimeApplication.handleHubException(res.error());
					}
				}
			});
		}
	}

	/**
	 * Package-private step reached from save; a null doc is replaced by a new document in the
	 * collection. Every field except the id is put unconditionally, so null fields and zero
	 * numbers are written as they stand.
	 */
	final void saveInternal(HubDocument doc, final SaveCallback callback) {
		if (doc == null) {
			doc = new HubDocument(collection);
			Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
		}
		doc.put(KeyBuyer, getBuyer());
		doc.put(KeySeller, getSeller());
		doc.put(KeyDescription, getDescription());
		doc.put(KeyTimestamp, getTimestamp());
		doc.put(KeyHelpOrServiceId, getHelpOrServiceId());
		doc.put(KeyOrderId, getOrderId());
		doc.put(KeyCreditRating, getCreditRating());
		doc.put(KeyImpression, getImpression());
		doc.put(KeyCertificated, isCertificated());
		doc.put(KeyAvator, getAvator());
		doc.put(KeyName, getName());

		// Saves with SaveMode.IGNORE_VERSION and an ACL that grants READ to the "anonymous" role;
		// the outcome arrives in the handler.
		doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
			@Override
			public void handle(HubResult<HubDocument> res) {
				Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
				if (res.isSuccess()) {
					HubDocument doc = res.value();
					// Keeping the returned id makes the next save() take the fetch path and update
					// this document instead of creating another one.
					setId(doc.getId());
					Log.d(Tag, "saveInternal: " + res.value());
					if (callback != null) {
						callback.onSaved(true);
					}
				} else {
					Log.d(Tag, "saveInternal.error=" + res.error());
					TimeApplication.handleHubException(res.error());
					if (callback != null) {
						callback.onSaved(false);
					}
				}
			}
		});
	}

	/**
	 * Needs a current user. The query matches documents whose "rid" equals helperId, passes
	 * pageIndex and pageSize to pagination, and sorts by "ts" descending. An empty result is
	 * reported as null rather than as an empty list.
	 */
	public static void getReviews(String helperId, int pageIndex, int pageSize, final GetCallback callback) {
		if (HubUser.current() == null) {
			Log.d(Tag, "getReviews user is null");
			if (callback != null) {
				callback.onReviews(null);
			}
			return;
		}

		HubQuery.Criteria criteria = HubQuery.builder().pagination(pageIndex, pageSize).orderBy(KeyTimestamp + " desc").where(KeyHelpOrServiceId + " = ?").whereParams(helperId).criteria();
		HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
			@Override
			public void handle(HubResult<List<HubDocument>> res) {
				Log.d(Tag, "getReviews res.isSuccess=" + res.isSuccess());
				if (res.isSuccess()) {
					List<HubDocument> revs = res.value();
					if (revs != null && revs.size() > 0) {
						Log.d(Tag, "getReviews list.size=" + revs.size());
						List<PTReview> reviews = new ArrayList<PTReview>();
						for (HubDocument rev : revs) {
							// Null entries are skipped, so the delivered list can be shorter than
							// the fetched one.
							if (rev != null) {
								Log.d(Tag, "getReviews Doc: " + rev.toString());
								Log.d(Tag, "getReviews Doc.JSON=" + rev.toJson().toString());
								PTReview review = new PTReview();
								review.parse(rev);
								reviews.add(review);
							}
						}
						if (callback != null) {
							callback.onReviews(reviews);
						}
					} else {
						Log.d(Tag, "getReviews list = null");
						if (callback != null) {
							callback.onReviews(null);
						}
					}
				} else {
					Log.e(Tag, "getReviews Error", res.error());
					// The callback is answered before the error is handed to the application-wide
					// handler.
					if (callback != null) {
						callback.onReviews(null);
					}
					TimeApplication.handleHubException(res.error());
				}
			}
		});
	}

	/**
	 * Works like getReviews but matches on "oid" instead of "rid", and the criteria request no
	 * pagination.
	 */
	public static void getReviewsByOrderID(String orderId, final GetCallback callback) {
		if (HubUser.current() == null) {
			Log.d(Tag, "getService user is null");
			if (callback != null) {
				callback.onReviews(null);
			}
			return;
		}

		HubQuery.Criteria criteria = HubQuery.builder().orderBy(KeyTimestamp + " desc").where(KeyOrderId + " = ?").whereParams(orderId).criteria();
		HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
			@Override
			public void handle(HubResult<List<HubDocument>> res) {
				Log.d(Tag, "getService res.isSuccess=" + res.isSuccess());
				if (res.isSuccess()) {
					List<HubDocument> revs = res.value();
					if (revs != null && revs.size() > 0) {
						Log.d(Tag, "getService list.size=" + revs.size());
						List<PTReview> reviews = new ArrayList<PTReview>();
						// The log line below calls rev.toString() before rev is checked for null.
						for (HubDocument rev : revs) {
							Log.d(Tag, "getService Doc: " + rev.toString());
							if (rev != null) {
								Log.d(Tag, "getService Doc.JSON=" + rev.toJson().toString());
								PTReview review = new PTReview();
								review.parse(rev);
								reviews.add(review);
							}
						}
						if (callback != null) {
							callback.onReviews(reviews);
						}
					} else {
						Log.d(Tag, "getService list = null");
						if (callback != null) {
							callback.onReviews(null);
						}
					}
				} else {
					Log.e(Tag, "getService Error", res.error());
					if (callback != null) {
						callback.onReviews(null);
					}
					TimeApplication.handleHubException(res.error());
				}
			}
		});
	}

	/**
	 * Sorts in descending timestamp order: if this is 200 and another is 100, the difference is
	 * 100 > 0, so the result is -1 and this review comes first; equal timestamps give 0.
	 */
	@Override
	public int compareTo(PTReview another) {
		return (getTimestamp() - another.getTimestamp() > 0) ? -1 : ((getTimestamp() - another.getTimestamp() == 0) ? 0 : 1);
	}

	private String id;
	private String buyer;
	private String seller;
	private String avator;
	private String name;
	private String description;
	private String helpOrServiceId;
	private String orderId;
	private long timestamp;
	private int creditRating;
	private int impression;
	private boolean isCertificated;
}
