/*
 * Shows the user's wallet for one chosen month: the current balance, that month's income and
 * spending totals, and a paged list of receipts. The balance is loaded from PTProfile at creation
 * and after a successful recharge or withdraw screen. It is also updated by chat messages from
 * "$#wallet" that carry a "wallet" attribute, and these also reload the list. selectedTime holds
 * the chosen month. The month picker changes it, and refreshData turns it into the month-start
 * timestamp from, resets paging, and loads page 0 of 12 receipts into the shared data list that
 * WalletAdapter shows. loadMore then appends later pages for the same from, while lastRefreshTime
 * lets refreshData drop replies for a month that is no longer selected.
 */
package com.cyridor.app.ui.wallet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.adapter.RecyclerListAdapter;
import com.cyridor.app.adapter.WalletAdapter;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.LoadMoreListView;
import com.cyridor.app.widget.ScrollBottomScrollView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements LoadMoreListView.OnLoadMore and registers itself through setLoadMoreListen in
 * updateListView, so the list view can call loadMore for the next page.
 */
public class WalletActivity extends SwipeBackActivity implements LoadMoreListView.OnLoadMore {
	
	private static final String Tag = "WalletActivity";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult checks for either one to decide
	 * whether to reload the balance.
	 */
	private static final int Request_Recharge = 51;
	
	private static final int Request_Withdraw = 53;
	
	private LoadMoreListView list_view;
	
	/**
	 * Backing list for WalletAdapter. The adapter is built once with this same instance, so
	 * refreshData clears and refills it and loadMore appends to it; replacing the reference would
	 * detach the adapter.
	 */
	private List<PTReceipt> data = new ArrayList<PTReceipt>();
	
	/**
	 * Sums of absolute fees for receipts of type "1" (totalIn) and "0" (totalOut). They are reset
	 * to zero and recomputed only from the page-0 reply in refreshData; loadMore leaves them
	 * unchanged.
	 */
	private double totalIn;
	
	private double totalOut;
	
	private SwipeRefreshLayout swipe_refresh;
	
	/**
	 * "yyyy/MM" is the month text in time_title; format2 gives "MM/dd HH:mm" times for rows built
	 * in updateList.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
	
	private static final SimpleDateFormat format2 = new SimpleDateFormat("MM/dd HH:mm");
	
	private PTChatManager.OnChatMessageChangeListener msgReceivedListener;
	
	/**
	 * selectedTime of the most recent refreshData call; each reply compares its captured
	 * requestTime against this to skip stale results.
	 */
	private long lastRefreshTime;
	
	/**
	 * Start of the selected month in millis, shared by refreshData and loadMore so that later
	 * pages stay in the same month.
	 */
	private long from;
	
	/**
	 * Zero-based page number: refreshData resets it to 0, and loadMore increments it before its
	 * delayed request.
	 */
	private int pageAllIndex = 0;
	
	/**
	 * Message code sent to myHandler when a loadMore page comes back null or empty.
	 */
	protected static final int PEOPLE_IS_DEMAXIYA = 0x301;
	
	private WalletAdapter mAdapter;
	
	private PTAsyncImageLoader loader = new PTAsyncImageLoader();
	
	/**
	 * Any instant inside the chosen month, not necessarily its start; it begins as the current
	 * time.
	 */
	private long selectedTime;
	private boolean isDemo = true;
	private LinearLayout ll_badyview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		
		this.ll_badyview = ((LinearLayout) findViewById(R.id.ll_badyview));
		
		Button btnBack = (Button) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnSettings = (Button) this.findViewById(R.id.btn_setting);
		// isDemo is always true in this class, so both settings views are hidden.
		if(isDemo){//demo 隐藏
			View btn_setting_icon = findViewById(R.id.btn_setting_icon);
			btn_setting_icon.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);
		}
		btnSettings.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(WalletActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
                 startActivity(i);
			}
		});
		
		View btn_charge = this.findViewById(R.id.btn_charge);
		btn_charge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WalletActivity.this, RechargeActivity.class);
				i.putExtra("KeyPaymentType", "0");
				startActivityForResult(i, Request_Recharge);
			}
		});
		
		View btn_withdraw = this.findViewById(R.id.btn_withdraw);
		btn_withdraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WalletActivity.this, WithdrawActivity.class);
				startActivityForResult(i, Request_Withdraw);
			}
		});

		swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		// Puts the spinner's end position 100dp from the top, converted to pixels for this
		// screen's density.
		swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100));
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}
		});
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
		
		// The balance comes from a separate call and does not depend on the receipt list or the
		// selected month.
		refreshAccountBalance();
		
		// Ignores null messages, messages from any other sender, and messages without a "wallet"
		// attribute. Because the view update goes through runOnUiThread, the TextView is touched
		// on the main thread whatever thread delivers the message.
		msgReceivedListener = new PTChatManager.OnChatMessageChangeListener() {
			@Override
			public void OnChatMessageChanged(final PTChatMessage chatMessage, boolean isReceived) {
				if (chatMessage != null) {
					if ("$#wallet".equals(chatMessage.getFrom())) {
						if (chatMessage.hasExtendAttribute("wallet")) {
							final double wallet = chatMessage.getExtendDoubleAttribute("wallet");
							runOnUiThread(new Runnable(){
								public void run() {
									TextView account_balance = (TextView) findViewById(R.id.account_balance);
									// No grouping separator and always two decimals: 5 becomes
									// "￥5.00" and 1234.5 becomes "￥1234.50".
									account_balance.setText(new DecimalFormat("￥#0.00").format(wallet));
									refreshData();
								}
							});
						}
					}
				}
			}
		};
		// The listener is registered with the application-wide manager, so onDestroy must remove
		// it; otherwise the manager would keep a reference to this finished activity.
		PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
		chatManager.addChatMessageChangedListener(msgReceivedListener);
		
		// selectedTime must be set before updateTime and refreshData, because both of them read
		// it.
		selectedTime = System.currentTimeMillis();
		updateTime();
		refreshData();

		//监听月份
		TextView time_title = (TextView) findViewById(R.id.time_title);
		time_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonPicker();
			}
		});
		View time_icon = findViewById(R.id.time_icon);
		time_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonPicker();
			}
		});

	}
/**
 * Writes the month of selectedTime into the title, for example as year/month with two-digit month.
 */
private void updateTime(){
	TextView time_title = (TextView) findViewById(R.id.time_title);
	time_title.setText(format.format(new Date(selectedTime)));
}
	@Override
	protected void onDestroy() {
		PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
		// Removal uses the same listener instance that onCreate added.
		chatManager.removeChatMessageChangedListener(msgReceivedListener);
		msgReceivedListener = null;
		
		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only an OK result from the recharge or withdraw screens reloads the balance; a cancel
        // keeps the old text, and the receipt list is not reloaded here.
        if ((requestCode == Request_Recharge || requestCode == Request_Withdraw) && resultCode == RESULT_OK) {
        	refreshAccountBalance();
        }
    }
    
    private void refreshAccountBalance() {
    	// onBalance overwrites the balance text; onUnavailable only shows a toast and leaves the
    	// previous text in place.
    	PTProfile.getAccountBalance(new PTProfile.GetAccountBalanceCallback(){
			@Override
			public void onBalance(double value) {
				TextView account_balance = (TextView) findViewById(R.id.account_balance);
				account_balance.setText(new DecimalFormat("￥#0.00").format(value));
			}
			@Override
			public void onUnavailable() {
				DemoApplication.showToast(WalletActivity.this, R.string.failed_to_get_account_balance, true);
			}
    	});
    }

	public void showMonPicker() {
		// The dialog listener captures this calendar, so the picked year and month are written
		// onto the same instance that seeded the dialog.
		final Calendar localCalendar = Calendar.getInstance();
		localCalendar.setTime(new Date(selectedTime));
		MonPickerDialog localntPickerDialog = new MonPickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
			@Override
					public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
						Log.e(Tag, "OnDateSetListener");
						// Calendar field 1 is YEAR and 2 is MONTH. The day is set to 1 first so a
						// shorter month does not roll over; the time stays as it was, and
						// refreshData truncates to the month start anyway.
						localCalendar.set(Calendar.DAY_OF_MONTH, 1);
						localCalendar.set(1, year);
						localCalendar.set(2, monthOfYear);
						selectedTime = localCalendar.getTimeInMillis();
						updateTime();
						refreshData();
					}
				},
				localCalendar.get(1),
				localCalendar.get(Calendar.MONTH),
				localCalendar
						.get(Calendar.DAY_OF_MONTH));
		localntPickerDialog.show();
	}
	
	/**
	 * Starts a fresh load of page 0 for the selected month and replaces both the totals and the
	 * list when the reply arrives.
	 */
	private void refreshData() {
		lastRefreshTime = selectedTime;
		final long requestTime = selectedTime;
		// Posting queues the spinner start on the view's message queue instead of calling it at
		// once, which also covers calls from onCreate.
		swipe_refresh.post(new Runnable() {
			@Override
			public void run() {
				swipe_refresh.setRefreshing(true);
			}
		});
		// Truncates to the first millisecond of the month in the default time zone; a time on the
		// 17th at 15:42 becomes the 1st at 00:00:00.000.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(selectedTime);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		from = cal.getTimeInMillis();
		pageAllIndex = 0;
		// Requests page 0 with a page size of 12, starting at from.
		PTReceipt.getReceiptInRange(from, pageAllIndex,12,new PTReceipt.GetCallback() {
			
			@Override
			public void onReceiptsLoaded(final List<PTReceipt> list) {
				Log.i(Tag, "list: " + list);
				// If month A is requested and month B is chosen before A's reply arrives, A's
				// reply sees requestTime != lastRefreshTime and returns without touching the
				// totals or list. Two refreshes of the same month both pass this check.
				if (requestTime != lastRefreshTime) {
					return;
				}
				HubUser currentUser = HubUser.current();
				if (currentUser != null) {
					currentUser.getName();
				}
				
				totalIn = 0.0;
				totalOut = 0.0;
				if (list != null) {
					// Types other than "1" and "0", and null types, add to neither total. Math.abs
					// makes the sign irrelevant: type "0" fees of -3 and 2 give totalOut 5.
					for (PTReceipt receipt : list) {
						String type = receipt.getType();
						if (type != null) {
							if (type.equals("1")) {
								totalIn += Math.abs(receipt.getFee());
							} else if (type.equals("0")) {
								totalOut += Math.abs(receipt.getFee());
							}
						}
					}
				}
				
				// Clears in place so the adapter, which holds this same list, sees the new
				// contents after updateListView notifies it.
				data.clear();
				if (list != null) {
					data.addAll(list);
				}
				
				updateListView();
				
				// Hides the spinner one second after the new list is shown.
				swipe_refresh.postDelayed(new Runnable() {  
		            public void run() {  
		            	swipe_refresh.setRefreshing(false);  
		            }  
		        }, 1000);
			}
		});
	}

	/**
	 * Ends any paging state with a 1.5 s delay through myHandler. A non-empty page is appended and
	 * the list is told that loading is complete. A null or empty page sends the "no data" message
	 * instead, and pageAllIndex stays incremented.
	 */
	@Override
	public void loadMore() {
		//执行上拉加载更多
		pageAllIndex = pageAllIndex+1;
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PTReceipt.getReceiptInRange(from, pageAllIndex,12,new PTReceipt.GetCallback() {
					@Override
					public void onReceiptsLoaded(final List<PTReceipt> list) {
						if(list!=null&&list.size()>0){
						data.addAll(list);
							mAdapter.notifyDataSetChanged();
						list_view.onLoadComplete();
						}else {
							myHandler.sendEmptyMessage(PEOPLE_IS_DEMAXIYA);
						}
					}
				});
			}
		}, 1500);
	}

	/**
	 * Handles the empty-page message: it ends the list's loading state and shows the not_data
	 * toast.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PEOPLE_IS_DEMAXIYA:
					list_view.onLoadComplete();
					DemoApplication.showToast(WalletActivity.this, getString(R.string.not_data), true);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Shows the totals, scrolls the page to the top, and wires the list to the scroll view, so
     * that reaching the scroll view's bottom calls list_view.setScrollBottom. The listeners are
     * set again on every call.
     */
    private void updateListView() {
    	
    	TextView incoming_value = (TextView) findViewById(R.id.incoming_value);
    	incoming_value.setText(new DecimalFormat("￥#0.00").format(totalIn));
    	
    	TextView expenditure_value = (TextView) findViewById(R.id.expenditure_value);
    	expenditure_value.setText(new DecimalFormat("￥#0.00").format(totalOut));

    	final ScrollBottomScrollView scroll_wallet = (ScrollBottomScrollView) findViewById(R.id.scroll_wallet);
		scroll_wallet.smoothScrollTo(0, 0);

    	//开始加载listview
		list_view = (LoadMoreListView) findViewById(R.id.list_layout);
		list_view.setLoadMoreListen(this);
		scroll_wallet.setScrollBottomListener(new ScrollBottomScrollView.ScrollBottomListener() {
			@Override
			public void scrollBottom() {
				list_view.setScrollBottom();
			}
		});

		// The first call wraps WalletAdapter in RecyclerListAdapter. Later calls only notify,
		// because mAdapter already shares data.
		if(mAdapter==null){
			mAdapter = new WalletAdapter(WalletActivity.this,data);
			list_view.setAdapter(new RecyclerListAdapter(mAdapter));
		}else{
			mAdapter.notifyDataSetChanged();
		}
    }


    /**
     * Rebuilds list_layout as a LinearLayout with one inflated row per receipt in data. Each row
     * gets a partner profile from the local cache, or from an asynchronous fetch whose result
     * fills the row later, plus a label built from detail and type and a signed, colored fee.
     */
    private void updateList() {
    	
    	TextView incoming_value = (TextView) findViewById(R.id.incoming_value);
    	incoming_value.setText(new DecimalFormat("￥#0.00").format(totalIn));
    	
    	TextView expenditure_value = (TextView) findViewById(R.id.expenditure_value);
    	expenditure_value.setText(new DecimalFormat("￥#0.00").format(totalOut));

    	LinearLayout list_layout = (LinearLayout) findViewById(R.id.list_layout);
    	list_layout.removeAllViews();
    	for (PTReceipt receipt : data) {
    		final PTProfile profile = PTProfile.getProfileFromLocalCache(receipt.getPartnerID());
    		
    		final View view = View.inflate(this, R.layout.receipt_list_item, null);
    		list_layout.addView(view);
    		
    		final String detail = receipt.getDetail();

    		if (profile == null) {
    			PTProfile.getUserProfile(receipt.getPartnerID(), new PTProfile.GetProfileCallback() {
        			@Override
        			public void getProfileCallback(final PTProfile profile) {
        				if (profile != null) {
        					WalletActivity.this.updateItem(view, profile, detail);
        				}
        			}
        		});
    		} else {
    			updateItem(view, profile, detail);
    		}
    		
    		String type = receipt.getType();
    		
    		StringBuilder sb = new StringBuilder();
    		// detail chooses the base text. For call, chat and fee, type "1" or "0" adds an income
    		// or expenditure suffix. For service, type chooses between two texts. An unknown
    		// detail leaves only the time. Example: detail "chat" with type "0" gives the chat
    		// text, the expenditure text, a space, then the time.
    		if ("call".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_call));
    			if ("1".equals(type)) {
    				sb.append(getString(R.string.incoming_2));
    			} else if ("0".equals(type)) {
    				sb.append(getString(R.string.expenditure));
    			}
    		} else if ("chat".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_chat));
    			if ("1".equals(type)) {
    				sb.append(getString(R.string.incoming_2));
    			} else if ("0".equals(type)) {
    				sb.append(getString(R.string.expenditure));
    			}
    		} else if ("chatBack".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_chat));
    		} else if ("fee".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_fee));
    			if ("1".equals(type)) {
    				sb.append(getString(R.string.incoming_2));
    			} else if ("0".equals(type)) {
    				sb.append(getString(R.string.expenditure));
    			}
    		} else if ("feeBack".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_fee_back));
        	} else if ("service".equals(detail)) {
        		if ("1".equals(type)) {
    				sb.append(getString(R.string.receipt_type_service_in));
    			} else if ("0".equals(type)) {
    				sb.append(getString(R.string.receipt_type_service_out));
    			}
    		} else if ("help".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_help));
    		} else if ("in".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_in));
    		} else if ("out".equals(detail) || "out.start".equals(detail) || "out.end".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_out));
    		} else if ("bonus".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_bonuss));
    		} else if("reg_bonus".equals(detail)){
    			sb.append(getString(R.string.receipt_type_bonuss));
			} else if ("serviceBack".equals(detail)) {
    			sb.append(getString(R.string.receipt_type_service_back));
    		}
    		
    		sb.append(" ");
    		sb.append(format2.format(new Date(receipt.getTimestamp())));
    		
    		TextView detailView = (TextView) view.findViewById(R.id.detail);
    		detailView.setText(sb.toString());
    		
    		TextView feeView = (TextView) view.findViewById(R.id.fee);
    		// Type "1" shows a "+" prefix in red and type "0" shows a "-" prefix in dark gray. Any
    		// other type leaves the fee view as inflated.
    		if ("1".equals(type)) {
    			feeView.setTextColor(getResources().getColor(R.color.main_text_red_color));
    			feeView.setText(new DecimalFormat("+￥#0.00").format(receipt.getFee()));
    		} else if ("0".equals(type)) {
    			feeView.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
    			feeView.setText(new DecimalFormat("-￥#0.00").format(receipt.getFee()));
    		}

    	}
    }
    
    /**
     * Fills the avatar and nickname of one row; nothing happens if the view or the profile is
     * null, even for bonus rows. bonus and reg_bonus rows use a fixed drawable and fixed text
     * instead of the profile data.
     */
    private void updateItem(final View view, PTProfile profile, String detail) {
    	if (view == null || profile == null) {
    		return;
    	}
    	if ("bonus".equals(detail)) {
    		CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
    		TextView nickname = (TextView) view.findViewById(R.id.nickname);
    		nickname.setText(getResources().getString(R.string.receipt_type_bonus));
    		avatar.setImageResource(R.drawable.bonus);
    	}else if("reg_bonus".equals(detail)){
			CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
			TextView nickname = (TextView) view.findViewById(R.id.nickname);
			nickname.setText(getResources().getString(R.string.receipt_type_reg_bonus));
			avatar.setImageResource(R.drawable.bonus);
		} else {
    	    String avatarURl = profile.getAvator();
    	    // The image is fetched only for a non-empty URL. The callback finds the avatar again
    	    // through the captured row view and skips a null bitmap.
    	    if (avatarURl != null && avatarURl.length() > 0) {
    	        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, final String imageUrl, String info) {
                            if(bitmap != null) {
                                CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
                                if(avatar != null) {
                                    avatar.setImageBitmap(bitmap);
                                }
                            }
                    }
                }, null);
    	    }
    		TextView nickname = (TextView) view.findViewById(R.id.nickname);
    		nickname.setText(profile.getNickname());
    	}
    }

	/**
	 * DatePickerDialog whose title shows the year and the 1-based month, for example month index 0
	 * shown as month 1. onDateChanged keeps the title current while the user scrolls the picker.
	 */
	public class MonPickerDialog extends DatePickerDialog {
		public MonPickerDialog(Context context,
							   OnDateSetListener callBack,
							   int year,
							   int monthOfYear,
							   int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			setTitle(year + "年" + (monthOfYear + 1) + "月");
			// hide the day column so that only year and month can be picked
			try {
				((ViewGroup) ((ViewGroup) getDatePicker().getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(Tag, e.toString());
			}
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);
			setTitle(year + "年" + (month+1) + "月");
		}
	}
}
