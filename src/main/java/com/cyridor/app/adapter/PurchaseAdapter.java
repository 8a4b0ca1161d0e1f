/*
 * Binds a list of PTOrders to the rows of a purchase-order list. The row layout comes from the
 * adapter's list type and, for the all-orders list, from each order's status. getView inflates a
 * fresh row, fills the avatar, title, time and price fields, then wires the buttons that the
 * order's status allows. Many buttons start an activity through the owning FragmentPurchase with a
 * request code. Confirm-style buttons go through popCancelRefund, which changes the order's
 * status, saves it through PTOrders.save and refreshes the list from the save callback. Avatars
 * load with Picasso from the app cache directory when a copy exists there; otherwise they load
 * from the order's URL while a background thread passes the same name and cache path to an OSS
 * download helper.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CancelOrderActivity;
import com.cyridor.app.activity.EvaluateActivity;
import com.cyridor.app.activity.PApplyRefundActivity;
import com.cyridor.app.activity.POrderDetailsActivity;
import com.cyridor.app.activity.PRefundTSActivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.FragmentPurchase;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTOrders.SaveCallback;
import com.cyridor.app.ui.wallet.PaymentActivity;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PurchaseAdapter extends BaseAdapter {

	private static final String TAG = "PurchaseAdapter";
	/**
	 * Used in getView for resources, the cache directory and Picasso, so it must be non-null even
	 * when the inflater came from setLayoutInflater.
	 */
	private Context mContext;

	/**
	 * The caller's list object itself is kept, so orders.remove in popCancelRefund also shrinks
	 * the caller's list, and changes the caller makes show up after notifyDataSetChanged.
	 */
	private List<PTOrders> orders;

	/**
	 * Set only by setLayoutInflater.
	 */
	public Activity mActivity;

	private LayoutInflater inflater;

	/**
	 * Switches statuses 2 and 10, and the evaluate list, between two layout and button variants.
	 * It is false as declared, and nothing in this class assigns it.
	 */
	boolean isFull = false;

	/* 全部 */
	public final static int PURCHASE_ORDER_TYPE_ALL = 1;
	/* 待付 */
	public final static int PURCHASE_ORDER_TYPE_PAY = 2;
	/* 已下单 */
	public final static int PURCHASE_ORDER_TYPE_ORDER = 3;
	/* 评价 */
	public final static int PURCHASE_ORDER_TYPE_EVALUATE = 4;
	/* 退款维权 */
	public final static int PURCHASE_ORDER_TYPE_REFUND = 5;

	/**
	 * Intent extra keys shared with the launched screens: ORDER_ID goes to the refund screens,
	 * PURCHASE_ID to the cancel and evaluate screens.
	 */
	public final static String PURCHASE_AVATOR = "purchaseavator";
	public final static String PURCHASE_JOB = "purchasejob";
	public final static String PURCHASE_NAME = "purchasename";
	public final static String PURCHASE_ID = "purchaseid";
	public final static String ORDER_ID = "orderId";

	/**
	 * Every screen is started through this fragment's startActivityForResult, so results for
	 * request codes 1, 2, 3, 4 and 258 are delivered to the fragment.
	 */
	private FragmentPurchase mFragment;

	/**
	 * Records the status variant chosen for the row that getView bound last; each call overwrites
	 * it.
	 */
	private int types;

	/*
	 * 列表的订单类型
	 */
	int type;

	/**
	 * Only the six-argument constructor sets this; when true, a successful popCancelRefund save to
	 * status 10 removes that row from orders.
	 */
	private boolean isRemove = false;

	/**
	 * Added to each order's update timestamp before formatting; if the sum is zero or less, the
	 * row's date fields keep whatever text the layout supplies.
	 */
	private long mSystemTimeOffset;

	/**
	 * Tolerates a null context by leaving inflater null; setLayoutInflater can then supply one
	 * from an Activity before the list first asks for a row.
	 */
	public PurchaseAdapter(Context context, List<PTOrders> orders,
			int type, FragmentPurchase fragmentPurchase, long systemTimeOffset) {
		super();
		this.mContext = context;
		this.mFragment = fragmentPurchase;
		this.orders = orders;
		this.type = type;
		this.mSystemTimeOffset = systemTimeOffset;
		if (context != null) {
			this.inflater = LayoutInflater.from(context);
		}

	}

	/**
	 * Stores the activity and builds an inflater from it only when none exists yet, so an inflater
	 * already made from the constructor's context is kept.
	 */
	public void setLayoutInflater(Activity activity) {
		this.mActivity = activity;
		if(inflater == null && activity != null) {
			inflater = LayoutInflater.from(activity);
		}
	}
	/**
	 * Unlike the first constructor, this builds the inflater without a null check, so context must
	 * be non-null; the extra flag turns on row removal after a status-10 save.
	 */
	public PurchaseAdapter(Context context, List<PTOrders> orders,
			int type, FragmentPurchase fragmentPurchase,
			long systemTimeOffset, boolean isRemove) {
		super();
		this.mContext = context;
		this.mFragment = fragmentPurchase;
		this.orders = orders;
		this.type = type;
		this.isRemove = isRemove;
		this.mSystemTimeOffset = systemTimeOffset;
		this.inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the list never calls getView or getItem for it.
		return (orders == null) ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {

		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0L;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row below rather than reusing convertView, so no view,
		// listener or text from another order can carry over into this row.
		final PTOrders order = orders.get(position);
		// For the all-orders list the layout follows the status. The pay layout is used for 0, 6,
		// 7 and 9; the order layout for 1, 5 and 12; the refund layout for 8 and 11; and the sold
		// evaluate layout for every negative status and for 3, 4 and 13. Statuses 2 and 10 switch
		// between the order and evaluate layouts on isFull. The status branches further down look
		// up ids such as go_pay, cancel or tv_evaluated, so each layout chosen here must contain
		// the ids its branch uses.
		if (type == PURCHASE_ORDER_TYPE_ALL) {

			if (order.getStatus() == 0) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_pay, null);
				types = 0;
			} else if (order.getStatus() == 1) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_order, null);
				types = 1;
			} else if (order.getStatus() == -1) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -1;
			} else if (order.getStatus() == 2) {
				// With isFull false, status 2 gets the evaluate layout, whose go_evaluate and
				// apply_refund views the later status-2 branch wires.
				if (isFull) {
					convertView = inflater.inflate(
							R.layout.purchase_list_item_order, null);
					types = 2;
				} else {
					convertView = inflater.inflate(
							R.layout.purchase_list_item_evaluate, null);
					types = 2;
				}
			} else if (order.getStatus() == -2) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -2;
			} else if (order.getStatus() == 3) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = 3;
			} else if (order.getStatus() == -3) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -3;
			} else if (order.getStatus() == 4) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = 4;
			} else if (order.getStatus() == 6) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_pay, null);
				types = 6;
			} else if (order.getStatus() == 5) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_order, null);
				types = 5;
			} else if (order.getStatus() == -5) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -5;
			} else if (order.getStatus() == 7) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_pay, null);
				types = 7;
			} else if (order.getStatus() == 8) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_refund, null);
				types = 8;
			} else if (order.getStatus() == -8) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -8;
			} else if (order.getStatus() == 9) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_pay, null);
				types = 9;
			} else if (order.getStatus() == 10) {
				// isFull works the other way round here compared with status 2: false gives the
				// order layout, whose tv_cancel the later status-10 branch turns into an evaluate
				// button.
				if (isFull) {
					convertView = inflater.inflate(
							R.layout.purchase_list_item_evaluate, null);
					types = 10;
				} else {
					convertView = inflater.inflate(
							R.layout.purchase_list_item_order, null);
					types = 10;
				}
			} else if (order.getStatus() == 11) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_refund, null);
				types = 11;
			} else if (order.getStatus() == -11) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = -11;
			} else if (order.getStatus() == 12) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_order, null);
				types = 12;
			} else if (order.getStatus() == 13) {
				convertView = inflater.inflate(
						R.layout.sold_list_item_evaluate, null);
				types = 13;
			}

		} else if (type == PURCHASE_ORDER_TYPE_PAY) {
			convertView = inflater.inflate(
					R.layout.purchase_list_item_pay, null);
			types = 0;
		} else if (type == PURCHASE_ORDER_TYPE_ORDER) {
			convertView = inflater.inflate(
					R.layout.purchase_list_item_order, null);
			types = 1;
		} else if (type == PURCHASE_ORDER_TYPE_EVALUATE) {

			if (isFull) {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_evaluate, null);
				types = 10;
			} else {
				convertView = inflater.inflate(
						R.layout.purchase_list_item_order, null);
				types = 10;
			}
		} else if (type == PURCHASE_ORDER_TYPE_REFUND) {
			convertView = inflater.inflate(
					R.layout.purchase_list_item_refund, null);
			types = 11;
		}

		// These eight views are looked up in every row, so each row layout must define all of
		// them.
		final CircleImageView iv_item_avator = (CircleImageView) convertView
				.findViewById(R.id.iv_item_avator);

		final TextView tv_job_and_name = (TextView) convertView
				.findViewById(R.id.tv_job_and_name);
		TextView tv_type = (TextView) convertView.findViewById(R.id.tv_type);
		final TextView tv_year = (TextView) convertView
				.findViewById(R.id.tv_year);
		final TextView tv_time = (TextView) convertView
				.findViewById(R.id.tv_time);
		TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);
		TextView tv_hour = (TextView) convertView.findViewById(R.id.tv_hour);
		TextView tv_totalPrice = (TextView) convertView
				.findViewById(R.id.tv_totalPrice);
		// An avatar string of three characters or fewer counts as absent and shows the default
		// personal image. The cache file name is the text after the last slash plus .jpg: an
		// avatar ending in /ab12cd maps to the cache directory followed by /ab12cd.jpg.
		if(order.getAvator() != null && order.getAvator().length() > 3) {
			final String photoName = order.getAvator().substring(order.getAvator().lastIndexOf("/") + 1);
			final String cachePath = mContext.getCacheDir() + "/" + photoName + ".jpg";
			Log.i(TAG, "cachePath=" + cachePath + "  ,photoName=" + photoName);
			boolean isExist = isExistsFile(cachePath);
			// On a cache miss, Picasso still loads the URL for this bind; once a file exists at
			// cachePath, later binds of the same avatar take the file branch.
			if(isExist) {
				Log.i(TAG, "从cache文件中加载");
				Picasso.with(mContext).load(new File(cachePath)).placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).into(iv_item_avator);
			} else {
				Log.i(TAG, "从网上中加载");
				Picasso.with(mContext).load(order.getAvator()).placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).into(iv_item_avator);
				//保存本地
				new Thread(new Runnable() {
					@Override
					public void run() {
						saveOOSImage(photoName, cachePath);
					}
				}).start();
			}
		} else {
			Picasso.with(mContext).load(R.drawable.my_personal_img_default).into(iv_item_avator);
		}

		// A tag of one character or fewer is treated as missing and replaced by a fixed greeting
		// string; otherwise the text is the tag followed by the nickname in parentheses.
		if (order.getTag() != null && order.getTag().length() > 1) {
			String JobTitle = order.getTag();
			SpannableString styledText = new SpannableString(
					JobTitle + "(" + order.getNickName() + ")");
			tv_job_and_name.setText(styledText, TextView.BufferType.SPANNABLE);
		} else {
			String hello_everyone_mo = mContext.getResources().getString(
					R.string.personal_data_hello_everyone_mo);
			tv_job_and_name.setText(hello_everyone_mo);
		}
		//订单更新的时间戳
		long updateTimeStamp = order.getUpdateTimeStamp();
		long p = updateTimeStamp + mSystemTimeOffset;
		// Only a positive sum is formatted; the default-locale formatter uses the device's default
		// time zone.
		if(p > 0){
			SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			String startTime = formatter.format(p);

			// Worked example: the pattern yy/MM/dd HH:mm:ss yields 17 characters with a space at
			// index 8, so substring(0, 8) keeps the yy/MM/dd part and substring(9, 14) keeps
			// HH:mm, dropping the seconds.
			String years = startTime.substring(0, 8);
			String timess = startTime.substring(9,14);
			Log.i(TAG, "startTime=     ,years ："+years+"     ,timess ："+timess);
			tv_year.setText(years);
			tv_time.setText(timess);
		}


		// Sets a default label from getStatustoString, which is empty for most statuses. Many
		// branches below overwrite it, so the label shown is whichever setText runs last.
		tv_type.setText(getStatustoString(order.getStatus()));
		tv_price.setText(order.getPrice() + "");
		tv_hour.setText(order.getHours() + "");
		// The int cast drops any fraction, so a total of 12.9 shows as 12, while the payment
		// screen below receives the uncast total.
		tv_totalPrice.setText((int)order.getTotalPrice() + "");
		/* 待付款 */
		if (order.getStatus() == 0) {
			// Status 0 rows open the payment screen with request code 2.
			View go_pay = convertView.findViewById(R.id.go_pay);
			go_pay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, PaymentActivity.class);
					i.putExtra("KeyPayFee",
							order.getTotalPrice());
					i.putExtra("KeyorderID", order.getId());
					// Order type "0" maps to payment type "1" and "1" maps to "2"; any other type
					// sends no payment-type extra. The order id goes out under both KeyorderID and
					// KeyPaymentRID.
					if ("0".equals(order.getType())) {
						i.putExtra("KeyPaymentType", "1");
					} else if ("1".equals(order.getType())) {
						i.putExtra("KeyPaymentType", "2");
					}
					i.putExtra("KeyPaymentRID", order.getId());
					mFragment.startActivityForResult(i,
							2);
				}
			});
		} else if (order.getStatus() == 1) {
			tv_type.setText(R.string.already_under_orders);
			// Cancelling opens CancelOrderActivity for this order under PURCHASE_ID, with request
			// code 1.
			View cancel = convertView.findViewById(R.id.cancel);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent = new Intent(context,
							CancelOrderActivity.class);
					intent.putExtra(PURCHASE_ID, order.getId());
					mFragment.startActivityForResult(intent,
							1);
				}
			});
		} else if (order.getStatus() == -1) {
			tv_type.setText(R.string.already_under_orders);
			// Statuses -1, -2, 3, -3, 4, -5, -8, -11 and 13 only relabel tv_evaluated in the sold
			// evaluate layout; apart from order details, they wire no buttons.
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order.setText(mContext
					.getString(R.string.me_cancel_order));

		} else if (order.getStatus() == 2) {
			if (isFull) {
				tv_type.setText(R.string.already_taking_orders);
				View cancel = convertView.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The status is set to 3 on the shared order before the save. On success
						// the refresh rebinds the row from its new status; on failure only a retry
						// message is shown.
						order.setStatus(3);
						order.save(new SaveCallback() {

							@Override
							public void saveCallback(boolean result) {
								if (result) {
									notifyDataSetChanged();
									ToastUtil
											.showSnackbar(
													mContext.getString(R.string.please_request_current_order),
													v);
								} else {
									ToastUtil
											.showSnackbar(
													mContext.getString(R.string.order_again_operate),
													v);
								}

							}
						});
					}
				});
			} else {
				tv_type.setText(R.string.help_in);
				View go_evaluate = convertView.findViewById(R.id.go_evaluate);
				TextView tv_go_evaluate = (TextView) convertView
						.findViewById(R.id.tv_go_evaluate);
				tv_go_evaluate.setText(mContext.getString(R.string.help_success));

				// convertView is reassigned earlier in getView, so the anonymous listeners need
				// this final copy to capture the row that the popup is anchored to.
				final View finalConvertView = convertView;
				go_evaluate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Confirming asks popCancelRefund to save status 10, passing position so
						// the row can be removed when isRemove is set.
						popCancelRefund(
								finalConvertView,
								mContext.getString(R.string.help_success_what),
								order, 10, position);
					}
				});

				View apply_refund = convertView
						.findViewById(R.id.apply_refund);
				apply_refund.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						Intent intent = new Intent(context,
								PApplyRefundActivity.class);
						intent.putExtra(ORDER_ID, order.getId());
						// The refund screens always receive orderType 10011 from this adapter,
						// with the order id under ORDER_ID; results come back with request code 4.
						intent.putExtra("orderType", 10011);
						mFragment
								.startActivityForResult(
										intent,
										4);
					}
				});

			}
		} else if (order.getStatus() == -2) {
			tv_type.setText(R.string.already_under_orders);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order.setText(mContext
					.getString(R.string.other_refuse_order));
		} else if (order.getStatus() == 3) {
			tv_type.setText(R.string.already_taking_orders);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.await_opposite_already));
		} else if (order.getStatus() == -3) {
			tv_type.setText(R.string.already_taking_orders);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.other_agree_refuse_order));
		} else if (order.getStatus() == 4) {
			tv_type.setText(R.string.already_taking_orders);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.other_agree_refuse_order_continue));
		} else if (order.getStatus() == 6) {
			tv_type.setText(R.string.services_is_begin);
			TextView tv_go_pay = (TextView) convertView
					.findViewById(R.id.tv_go_pay);
			tv_go_pay.setText(mContext.getString(R.string.service_starting));
			View go_pay = convertView.findViewById(R.id.go_pay);
			go_pay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Statuses 6, 5, 7 and 9 all open ChatActivity with the order id, the seller
					// as chat user, the tag and request code 258. The chat intent uses the key
					// ordertype, spelled differently from the orderType key sent to the refund
					// screens, so each key must match what its screen reads.
					Intent intent = new Intent(mContext,
							ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", order.getId());
					intent.putExtra(ChatActivity.EXTRA_USER_ID,
							order.getSellerId());
					intent.putExtra("ordertype", 10011);
					intent.putExtra("orderjob", order.getTag());
					mFragment
							.startActivityForResult(
									intent,
									258);
				}
			});
		} else if (order.getStatus() == 5) {
			// Status 5 is drawn with the order layout, so its chat entry is the cancel view rather
			// than go_pay.
			tv_type.setText(R.string.services_is_begin);
			View cancel = convertView.findViewById(R.id.cancel);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", order.getId());
					intent.putExtra(ChatActivity.EXTRA_USER_ID,
							order.getSellerId());
					intent.putExtra("ordertype", 10011);
					intent.putExtra("orderjob", order.getTag());
					mFragment
							.startActivityForResult(
									intent,
									258);
				}
			});

		} else if (order.getStatus() == -5) {
			tv_type.setText(R.string.order_is_completed);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.other_agree_refuse_order));
		} else if (order.getStatus() == 7) {
			tv_type.setText(R.string.services_is_begin);
			TextView tv_go_pay = (TextView) convertView
					.findViewById(R.id.tv_go_pay);
			tv_go_pay
					.setText(mContext.getString(R.string.other_agree_refuse_order_continue));
			View go_pay = convertView.findViewById(R.id.go_pay);
			go_pay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", order.getId());
					intent.putExtra(ChatActivity.EXTRA_USER_ID,
							order.getSellerId());
					intent.putExtra("ordertype", 10011);
					intent.putExtra("orderjob", order.getTag());
					mFragment
							.startActivityForResult(
									intent,
									258);
				}
			});

		} else if (order.getStatus() == 8) {
			tv_type.setText(R.string.already_under_orders);
			// Status 8 relabels the refund layout's details and cancel buttons as agree and
			// reject; agree saves status -8 and reject saves status 9, both through the
			// confirmation popup.
			TextView tv_agree = (TextView) convertView
					.findViewById(R.id.tv_details);
			tv_agree.setText(mContext.getString(R.string.agree));
			TextView tv_reject = (TextView) convertView
					.findViewById(R.id.tv_cancel);
			tv_reject.setText(mContext.getString(R.string.reject));
			View agree = convertView.findViewById(R.id.go_details);
			final View finalConvertView = convertView;
			agree.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					popCancelRefund(
							finalConvertView,
							mContext.getString(R.string.agree_cancel_current_order_what),
							order, -8, position);
				}
			});
			View reject = convertView.findViewById(R.id.cancel);
			reject.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					popCancelRefund(
							finalConvertView,
							mContext.getString(R.string.reject_cancel_current_order_what),
							order, 9, position);
				}
			});

		} else if (order.getStatus() == -8) {
			tv_type.setText(R.string.order_is_completed);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.agree_cancel_current_order));
		} else if (order.getStatus() == 9) {
			tv_type.setText(R.string.services_is_begin);
			TextView tv_go_pay = (TextView) convertView
					.findViewById(R.id.tv_go_pay);
			tv_go_pay
					.setText(mContext.getString(R.string.other_agree_refuse_order_continue));
			View go_pay = convertView.findViewById(R.id.go_pay);
			go_pay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", order.getId());
					intent.putExtra(ChatActivity.EXTRA_USER_ID,
							order.getSellerId());
					intent.putExtra("ordertype", 10011);
					intent.putExtra("orderjob", order.getTag());
					mFragment
							.startActivityForResult(
									intent,
									258);
				}
			});

		} else if (order.getStatus() == 10) {
			if (isFull) {
				// With isFull true, status 10 uses the evaluate layout: go_evaluate opens
				// EvaluateActivity with request code 3, and apply_refund opens the refund screen
				// with request code 4.
				View go_evaluate = convertView.findViewById(R.id.go_evaluate);
				go_evaluate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						Intent intent = new Intent(context,
								EvaluateActivity.class);
						intent.putExtra(PURCHASE_ID, order.getId());
						intent.putExtra(PURCHASE_AVATOR, order.getAvator());
						intent.putExtra(PURCHASE_JOB, order.getTag());
						intent.putExtra(PURCHASE_NAME, order.getNickName());
						mFragment
								.startActivityForResult(
										intent,
										3);
					}
				});

				View apply_refund = convertView
						.findViewById(R.id.apply_refund);
				apply_refund.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						Intent intent = new Intent(context,
								PApplyRefundActivity.class);

						intent.putExtra(ORDER_ID, order.getId());
						intent.putExtra("orderType", 10011);
						mFragment
								.startActivityForResult(
										intent,
										4);
					}
				});
			} else {
				// With isFull false, the order layout's tv_cancel text becomes the evaluate
				// button; its listener sits on that TextView rather than on the cancel container.
				tv_type.setText(mContext.getString(R.string.help_over));
				TextView tv_cancel = (TextView) convertView
						.findViewById(R.id.tv_cancel);
				tv_cancel
						.setText(mContext.getResources().getString(R.string.go_evaluate));
				tv_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						Intent intent = new Intent(context,
								EvaluateActivity.class);
						intent.putExtra(PURCHASE_ID, order.getId());
						intent.putExtra(PURCHASE_AVATOR, order.getAvator());
						intent.putExtra(PURCHASE_JOB, order.getTag());
						intent.putExtra(PURCHASE_NAME, order.getNickName());
						mFragment
								.startActivityForResult(
										intent,
										3);
					}
				});
			}

		} else if (order.getStatus() == 11) {
			View go_details = convertView.findViewById(R.id.go_details);
			go_details.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent = new Intent(context,
							PRefundTSActivity.class);

					intent.putExtra(ORDER_ID, order.getId());
					intent.putExtra("orderType", 10011);
					// type carries the current status, 11 here and 12 in the status-12 branch, so
					// PRefundTSActivity receives the same order in either refund state.
					intent.putExtra("type", order.getStatus());
					mFragment.startActivityForResult(intent,
							4);
				}
			});
			View cancel = convertView.findViewById(R.id.cancel);
			final View finalConvertView = convertView;
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Cancelling a refund saves status 10; popCancelRefund sees the old status 11
					// and shows the refund-cancelled message instead of the help-success toast.
					popCancelRefund(finalConvertView,
							mContext.getString(R.string.cancel_refund), order,
							10, position);
				}
			});

		} else if (order.getStatus() == -11) {
			tv_type.setText(R.string.order_is_completed);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.other_agree_current_order_refund));
		} else if (order.getStatus() == 12) {
			// Status 12 rows only offer the refund screen, reached through the cancel view with
			// the status passed as type.
			tv_type.setText(R.string.service_processing);
			TextView tv_cancel = (TextView) convertView
					.findViewById(R.id.tv_cancel);
			tv_cancel
					.setText(mContext.getString(R.string.other_reject_current_order_refund));
			View cancel = convertView.findViewById(R.id.cancel);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent = new Intent(context,
							PRefundTSActivity.class);

					intent.putExtra(ORDER_ID, order.getId());
					intent.putExtra("orderType", 10011);
					intent.putExtra("type", order.getStatus());
					mFragment.startActivityForResult(intent,
							4);
				}
			});

		} else if (order.getStatus() == 13) {
			tv_type.setText(R.string.help_is_completed);
			TextView tv_refuse_order = (TextView) convertView
					.findViewById(R.id.tv_evaluated);
			tv_refuse_order
					.setText(mContext.getString(R.string.evaluated));
		}
		// Every layout must contain order_details. Its click opens POrderDetailsActivity with the
		// id under the literal key id, not ORDER_ID, and request code 4.
		View order_details = convertView.findViewById(R.id.order_details);
		order_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent intent = new Intent(context,
						POrderDetailsActivity.class);
				intent.putExtra("id", order.getId());
				intent.putExtra(PURCHASE_AVATOR, order.getAvator());
				intent.putExtra(PURCHASE_JOB, order.getTag());
				intent.putExtra(PURCHASE_NAME, order.getNickName());
				mFragment.startActivityForResult(intent,
						4);
			}
		});
		return convertView;

	}

	/**
	 * Fills a new holder from convertView's eight shared ids and stores it as the view's tag,
	 * where View.getTag would return it.
	 */
	private void setTag(ViewHolder viewholder, View convertView) {

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.iv_item_avator = (CircleImageView) convertView
				.findViewById(R.id.iv_item_avator);
		viewHolder.tv_job_and_name = (TextView) convertView
				.findViewById(R.id.tv_job_and_name);
		viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
		viewHolder.tv_year = (TextView) convertView.findViewById(R.id.tv_year);
		viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		viewHolder.tv_price = (TextView) convertView
				.findViewById(R.id.tv_price);
		viewHolder.tv_hour = (TextView) convertView.findViewById(R.id.tv_hour);
		viewHolder.tv_totalPrice = (TextView) convertView
				.findViewById(R.id.tv_totalPrice);

		convertView.setTag(viewHolder);

	}

	/**
	 * Holds the eight views that every row layout shares, matching the ids getView looks up.
	 */
	class ViewHolder {
		CircleImageView iv_item_avator;
		TextView tv_job_and_name;
		TextView tv_type;
		TextView tv_year;
		TextView tv_time;
		TextView tv_price;
		TextView tv_hour;
		TextView tv_totalPrice;
	}

	/**
	 * Any exception from building or checking the file is swallowed and reported as false; for
	 * example, new File throws NullPointerException for a null path.
	 */
	public boolean isExistsFile(String path) {
		boolean ret = false;
		try {
			File file = new File(path);
			ret = file.exists();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Passes the photo name and target path to Utils.ossAsyncGetObject. Both callbacks only log,
	 * so failures never reach the UI; the next bind tries again whenever no file exists at path.
	 */
	public void saveOOSImage(String photoName,String path) {
		Utils.ossAsyncGetObject(mContext, photoName, path, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
				Log.e(TAG, "oos保存本地  onSuccess________getObjectRequest1=" + getObjectRequest.toString() +"    ,getObjectResult2=" +getObjectResult.toString());
			}

			@Override
			public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException serviceException) {
				Log.e(TAG, "oos保存本地 onFailure________getObjectRequest=" + getObjectRequest.toString() +"    ,e=" + e + "    ,e1="+serviceException);
			}
		});
	}


	/**
	 * 点击 取消退款 按钮改变该item状态
	 * @param convertView 弹窗显示所依附的view
	 */
	private void cancelRefund(final View convertView, final PTOrders order) {
		// Shows the same confirmation popup as popCancelRefund, but keeps the layout's own title
		// and always saves status 10.
		final PopupWindow popQuit = new PopupWindow(mContext);
		View viewQuit = inflater.inflate(
				R.layout.sold_cancel_popupwindows, null);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit
				.findViewById(R.id.ll_popup);
		// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the popup fills the window; with outside
		// touch off, taps outside its content do not dismiss it.
		popQuit.setWidth(-1);
		popQuit.setHeight(-1);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);
		// 动画
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.activity_translate_in));
		popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);

		TextView tv_quit_cancel = (TextView) viewQuit
				.findViewById(R.id.tv_cancel);
		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		TextView tv_quit_determine = (TextView) viewQuit
				.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// The status changes before the save; on failure it stays 10 in memory while the
				// popup closes and a snackbar reports the failure.
				order.setStatus(10);
				order.save(new SaveCallback() {

					@Override
					public void saveCallback(boolean result) {
						if(result) {
							ToastUtil.showSnackbar(mContext.getResources()
												.getString(R.string.order_cancel_refund_success),
										v);
							notifyDataSetChanged();
							popQuit.dismiss();
							time_ll_popup3.clearAnimation();
						}else {
							popQuit.dismiss();
							time_ll_popup3.clearAnimation();
							// The failure snackbar is built directly so that its text view, found
							// through the design library's snackbar_text id, can be recoloured.
							Snackbar snackbar = Snackbar.make(
									v,
									mContext.getResources()
											.getString(
													R.string.order_cancel_refund_fail),
									Snackbar.LENGTH_SHORT);
							((TextView) snackbar.getView().findViewById(
									android.support.design.R.id.snackbar_text))
									.setTextColor(Color
											.parseColor("#FFF7F7F7"));
							snackbar.show();
						}
					}

				});
			}
		});

	}

	/**
	 * 弹出确认框，确认后把订单改为指定状态并保存，成功后提示并刷新列表
	 *
	 * @param convertView  弹窗显示所依附的item view
	 * @param title  弹窗标题
	 * @param order  当前item的订单
	 * @param setStatus  要设置的订单状态
	 * @param position  当前item的位置
	 */
	private void popCancelRefund(final View convertView, String title, final PTOrders order,
								 final int  setStatus, final int position) {
		final PopupWindow popQuit = new PopupWindow(mContext);
		View viewQuit = inflater.inflate(R.layout.sold_cancel_popupwindows, null);
		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		tv_title.setText(title);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit
				.findViewById(R.id.ll_popup);
		// As in cancelRefund, -1 makes the popup match the parent in both directions, and outside
		// taps do not close it.
		popQuit.setWidth(-1);
		popQuit.setHeight(-1);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);
		// 动画
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
		// The popup is centred on the window holding the row.
		popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);

		TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				//直接改变status,上传到订单表(order表)
				final int oldStatus = order.getStatus();
				order.setStatus(setStatus);
				order.save(new PTOrders.SaveCallback() {

					@Override
					public void saveCallback(boolean result) {
						if (result) {
							// Only targets 10, 11, -8 and 9 show a message and refresh; any other
							// target status is saved and the popup closes with no refresh.
							switch (setStatus) {
								case 10:
									// The cast assumes mContext is an Activity. Building the
									// adapter with any other Context makes a successful save to
									// status 10 from any status but 11 throw here.
									if (oldStatus == 11) {
										ToastUtil.showSnackbar(mContext.getResources().getString(R.string.order_cancel_refund_success), convertView);
									} else {
										DemoApplication.showToast((Activity)mContext, mContext.getResources().getString(R.string.you_help_success_what), true);
									}
									// position is the row index captured when getView bound this
									// row; removing it shifts later indexes, and the refresh that
									// follows rebinds every row.
									if(isRemove) {
										orders.remove(position);
									}
									notifyDataSetChanged();
								break;
								case 11:
									ToastUtil.showSnackbar(mContext.getResources().getString(R.string.order_cancel_refund_success), convertView);
									notifyDataSetChanged();
								break;
								case -8:
									ToastUtil.showSnackbar(mContext.getResources().getString(R.string.agree_cancel_current_order), convertView);
									notifyDataSetChanged();
									break;
								case 9:
									ToastUtil.showSnackbar(mContext.getResources().getString(R.string.reject_cancel_current_order), convertView);
									notifyDataSetChanged();
									break;
							}

							popQuit.dismiss();
							time_ll_popup3.clearAnimation();
						} else {
							popQuit.dismiss();
							time_ll_popup3.clearAnimation();
							// Restores the in-memory status after a failed save, so the row keeps
							// its previous state and buttons.
							order.setStatus(oldStatus);
							ToastUtil.showSnackbar(mContext.getResources().getString(R.string.order_again_operate), convertView);
						}

					}

				});
			}
		});
	}

	/**
	 * Returns an empty string for any status other than 0, 1, 10 and 11; the local variable type
	 * shadows the list-type field, which stays unchanged.
	 */
	private String getStatustoString(int status) {
		String type = "";
		switch (status) {
			case 0:
				type = mContext.getString(R.string.already_under_orders);
				break;
			case 1:
				type = mContext.getString(R.string.already_under_orders);
				break;
			case 10:
				type = mContext.getString(R.string.services_is_completed);
				break;
			case 11:
				type = mContext.getString(R.string.apply_refund_title);
				break;
		}
		return type;
	}
}
