/*
 * Shows one published order, named by the "id" intent extra, and lets its publisher act on it
 * according to its status. onCreate builds the views and calls loadOrder, which fetches the order
 * and passes it to refreshOrderView. That method sets the status label and action buttons, then
 * loads either the campaigner list (status 1 or 5) into the RecyclerView or, for most other
 * statuses, the single active campaigner and its log records into the scroll view. Two app
 * broadcasts and any chat message change call loadOrder again. A third path, a broadcast carrying
 * a password, makes payHandler mark the selected campaigner as chosen and save it. The fields
 * order, campaigner and campaigners are shared by these asynchronous callbacks, and onClick reads
 * order and, in some branches, campaigner as set by earlier loads.
 */
package com.cyridor.app.activity.order;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.pay.PaymentActivity;
import com.cyridor.app.adapter.TaskOrderAdapter;
import com.cyridor.app.manager.FullyLinearLayoutManager;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的发布订单
 */
public class TaskCtrActivity extends BaseAcivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout infoLayout;

	private TextView statusText;
	private TextView taskNameText, timeText, addressText;
	TextView priceZeroText;
	MoneyView priceMoneyView;
	/**
	 * doButton is the single action shown for most statuses. doButton1 and doButton2 form the pair
	 * shown for statuses 2, 3 and 7, where doButton1 cancels or appeals and doButton2 confirms
	 * acceptance.
	 */
	Button doButton;
	TextView doButton1, doButton2;
	LinearLayout doButtonLayout;

	/**
	 * The scroll view and doingMainLayout hold the single-campaigner row built by
	 * addCampaignerItem; doingRecordLayout holds the log rows built by addRecordItems.
	 */
	private ScrollView scrollView;
	private LinearLayout doingMainLayout;
	LinearLayout doingRecordLayout;

	RecyclerView recyclerView;
	LinearLayout blankPageLayout;


	/**
	 * cancel() fills these just before its confirm dialog, and the dialog's OK callback reads
	 * them; cancelStatus becomes -4 when the order status is 2 or higher, otherwise -1.
	 */
	String cancelTargetType,cancelTargetId;
	int cancelStatus = 0;
	private String cancelMessage;

	private String orderId;
	/**
	 * Latest order from loadOrder, null until the first successful fetch; refreshOrderView and
	 * onClick read it.
	 */
	PTReleaseOrder order;
	/**
	 * Set by loadDetailCampaigner to the first campaigner past the bidding stage and only ever
	 * reassigned, never cleared, so it keeps the last match across reloads; describeRecord and the
	 * appeal, acceptance, evaluate and withdraw actions read it.
	 */
	PTCampaigner campaigner;
	TaskOrderAdapter taskOrderAdapter;

	/**
	 * Written when a list item is clicked and read by payHandler to pick the entry from
	 * campaigners; being static, it is shared by every instance of this activity.
	 */
	public static int selectedIndex = 0;

	/**
	 * Emptied at the start of loadCampaignerList and then replaced by the list that getTaskUser
	 * returns.
	 */
	ArrayList<PTCampaigner> campaigners = new ArrayList<>();

	String logTag = "TaskCtrActivity";

	private PTChatManager chatManager;
	private PTChatManager.OnChatMessageChangeListener chatMessageListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_task_ctr);

		// getExtras() must be non-null here, and its "id" string is the order every later fetch
		// uses.
		orderId = getIntent().getExtras().getString("id");

		initViews();
		loadOrder();

		// "TaskCtrActivity_choose" carries a payment password for payHandler, while
		// "TaskCtrActivity_choose2" only asks for a reload; onDestroy unregisters both receivers.
		IntentFilter intentFilter = new IntentFilter("TaskCtrActivity_choose");
		if (chooseReceiver != null && intentFilter != null) {
			AppUtils.registerAppReceiver(this, chooseReceiver, intentFilter);
		}

		intentFilter = new IntentFilter("TaskCtrActivity_choose2");
		if (chooseReceiver2 != null && intentFilter != null) {
			AppUtils.registerAppReceiver(this, chooseReceiver2, intentFilter);
		}

		// Any non-null chat message change reloads the order, so status changes that arrive by
		// chat refresh the screen; onDestroy removes this listener.
		chatManager = PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext());
		chatMessageListener = new PTChatManager.OnChatMessageChangeListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void OnChatMessageChanged(PTChatMessage msg, boolean offline) {
				if(msg != null) {
					loadOrder();
				}
			}
		};
		chatManager.addChatMessageChangedListener(chatMessageListener);
	}

	/**
	 * 加载订单详情
	 */
	final void loadOrder() {
		// Only the first element of a non-empty result is kept; a null or empty list leaves order
		// and the screen unchanged, and an error only shows a "load failed" toast.
		PTReleaseOrder.getCmpOrderByID(orderId, new PTReleaseOrder.GetCallback() {
			@Override
			public void onSuccess(final ArrayList<PTReleaseOrder> data) {
				Log.i("aaa", "data     listComment     " + data);
				if (data!=null&&data.size()>0) {
					PTReleaseOrder task=data.get(0);
					order=task;
					refreshOrderView();
				}
			}
			@Override
			public void onError(final int errorCode) {
				ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "加载失败");
			}
		});
	}

	/**
	 * arg1 = 1 selects the payment branch of payHandler, and obj carries the raw "pwd" extra as a
	 * string.
	 */
	private BroadcastReceiver chooseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.arg1 = 1;
			msg.obj = intent.getExtras().getString("pwd");
			payHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver chooseReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			loadOrder();

		}
	};

	/**
	 * Created during field initialisation with the no-argument constructor, so it binds to the
	 * looper of the thread that constructs the activity. Case 1 is the only branch that does work;
	 * 0 and other values are ignored.
	 */
	Handler payHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 0:
					break;
				case 1:

					// This local shadows the campaigner field. It needs campaigners to hold an
					// entry at selectedIndex, which the list click sets before this message can
					// refer to it.
					PTCampaigner campaigner = campaigners.get(selectedIndex);
					campaigner.setOrderStatus(2);
					// The campaigner is saved with status 2 and the password passed through
					// Pwdmd5Utils.md5, not the raw text.
					campaigner.setPassword(Pwdmd5Utils.md5(msg.obj.toString()));
					campaigner.save(new PTCampaigner.SaveCallback() {
						@Override
						public void onSaved(boolean success) {

							if (success) {
								// On a successful save, the PaymentActivity_finish and
								// TaskCtrActivity_choose3 actions are broadcast for receivers
								// elsewhere, then the order is reloaded to show the new state.
								Intent intent1=new Intent();
								intent1.setAction("PaymentActivity_finish");
								sendBroadcast(intent1);

								Intent intent3=new Intent();
								intent3.setAction("TaskCtrActivity_choose3");
								sendBroadcast(intent3);

								ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "支付成功");
								loadOrder();
							} else {
								ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "支付失败");
							}

						}
					});

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Must run before loadOrder, because refreshOrderView and the loaders write straight to these
	 * view fields.
	 */
	private void initViews() {
		infoLayout = (RelativeLayout) findViewById(R.id.act_task_ctr_info_rl);
		infoLayout.setOnClickListener(this);

		blankPageLayout = (LinearLayout) findViewById(R.id.act_task_ctr_blank_page);

		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("任务详情");

		statusText = (TextView) findViewById(R.id.act_task_ctr_status_tv);
		taskNameText = (TextView) findViewById(R.id.act_task_ctr_taskname);
		timeText = (TextView) findViewById(R.id.act_task_ctr_time);
		addressText = (TextView) findViewById(R.id.act_task_ctr_address);
		priceMoneyView = (MoneyView) findViewById(R.id.act_task_ctr_price_1_tv);
		priceZeroText = (TextView) findViewById(R.id.act_task_ctr_price_0_tv);
		doButton = (Button) findViewById(R.id.act_task_ctr_do_btn);
		doButton1 = (TextView) findViewById(R.id.act_task_ctr_do_1);
		doButton2 = (TextView) findViewById(R.id.act_task_ctr_do_2);
		doButtonLayout = (LinearLayout) findViewById(R.id.act_task_ctr_do_ll);
		doButton.setOnClickListener(this);
		doButton1.setOnClickListener(this);
		doButton2.setOnClickListener(this);

		scrollView = (ScrollView) findViewById(R.id.act_task_ctr_scrollview);
		doingMainLayout = (LinearLayout) findViewById(R.id.act_task_ctr_doing_main_ll);
		doingRecordLayout = (LinearLayout) findViewById(R.id.act_task_ctr_doing_record_ll);

		recyclerView = (RecyclerView) findViewById(R.id.act_task_ctr_recyclerview);
		// FullyLinearLayoutManager lays out the vertical list that loadCampaignerList fills.
		FullyLinearLayoutManager fullyLinearLayoutManager = new FullyLinearLayoutManager(this);
		fullyLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(fullyLinearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

	}

	/**
	 * Redraws every part of the order screen from the order field, then chooses which campaigner
	 * data to load; each successful loadOrder calls it.
	 */
	final void refreshOrderView() {

		// This chain sets the label and buttons for each known status. A status with no branch (4
		// or 6, for example) leaves the label and buttons as the previous refresh set them.
		if (order.getOrderStatus() == 0) {
			statusText.setText("待付款");

			doButton.setText("去支付");
			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 1) {
			statusText.setText("竞选中");

			doButton.setText("取消订单");
			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 2 || order.getOrderStatus() == 3) {
			statusText.setText("执行中");

			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.VISIBLE);
			doButton2.setVisibility(View.VISIBLE);

		} else if (order.getOrderStatus() == 5) {
			statusText.setText("竞选完成");

			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setText("取消订单");
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 8) {
			statusText.setText("已验收");

			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setText("去评价");
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		}else if (order.getOrderStatus() == -1 || order.getOrderStatus() == -4) {
			statusText.setText("已取消");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 9) {
			statusText.setText("申诉中");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == -9) {
			statusText.setText("申诉失败");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 11) {
			statusText.setText("申诉成功");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 7) {
			statusText.setText("待验收");

			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.VISIBLE);
			doButton2.setVisibility(View.VISIBLE);

		} else if (order.getOrderStatus() == -2 || order.getOrderStatus() == 10) {
			statusText.setText("已过期");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		} else if (order.getOrderStatus() == 12) {
			statusText.setText("已评价");

			doButtonLayout.setVisibility(View.GONE);
			doButton.setVisibility(View.GONE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);

		}


		if (taskNameText != null) {
			taskNameText.setText(order.getTaskName());
		}

		if (addressText != null) {
			addressText.setText(order.getAddress());
		}

		// Relative age of the order. Example: 90,000 ms since creation is over 60,000 and under
		// 3,600,000, so 90000 / 60000 = 1 gives "1分钟前". Exactly 1,000, 60,000, 3,600,000 or
		// 86,400,000 ms, and any age up to 1,000 ms, match no branch and leave timeText unchanged.
		long timeCell = System.currentTimeMillis() - order.getCreateTime();
		if (timeCell > 1000 && timeCell < 60 * 1000) {
			long second = timeCell / (1000);
			timeText.setText(second + "秒前");

		} else if (timeCell > 60 * 1000 && timeCell < 3600 * 1000) {
			long minute = timeCell / (60 * 1000);
			timeText.setText(minute + "分钟前");

		} else if (timeCell > 3600 * 1000 && timeCell < 24 * 3600 * 1000) {
			long hour = timeCell / (3600 * 1000);
			timeText.setText(hour + "小时前");

		} else if (timeCell > 24 * 3600 * 1000) {
			long day = timeCell / (24 * 3600 * 1000);
			timeText.setText(day + "天前");

		}

		// A positive fee shows the amount in MoneyView, passed as its string form; zero or less
		// shows the zero-price text instead.
		if (order.getTotal_fee() > 0.00) {
			priceMoneyView.setVisibility(View.VISIBLE);
			priceZeroText.setVisibility(View.GONE);
			priceMoneyView.setMoneyText("" + order.getTotal_fee());

		} else {
			priceMoneyView.setVisibility(View.GONE);
			priceZeroText.setVisibility(View.VISIBLE);
		}

		// These blocks run after the chain and override it. Above status 2, doButton1 reads "申诉"
		// (appeal) at status 7 and "取消订单" (cancel order) otherwise, and above 7 the whole button
		// row is hidden.
		if (order.getOrderStatus() > 2) {
			if (order.getOrderStatus() == 7) {//待验收
				doButton1.setText("申诉");
			} else {
				doButton1.setText("取消订单");
			}
			if (order.getOrderStatus() > 7) {
				doButtonLayout.setVisibility(View.GONE);
			}
		}

		// Statuses 8 and 9 are above 7, so the block before hid the row; these two blocks show it
		// again with a single button. Example: at status 9 the row reappears with "撤诉" (withdraw
		// appeal).
		if (order.getOrderStatus() == 8) {//修改最后的状态
			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setText("去评价");
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);
		}
		if (order.getOrderStatus() == 9) {//修改最后的状态
			doButtonLayout.setVisibility(View.VISIBLE);
			doButton.setText("撤诉");
			doButton.setVisibility(View.VISIBLE);
			doButton1.setVisibility(View.GONE);
			doButton2.setVisibility(View.GONE);
		}

		// Bidding statuses 1 and 5 list every campaigner. Status 0 (awaiting payment) loads
		// nothing. Every other status shows the one active campaigner.
		if (order.getOrderStatus() == 1 || order.getOrderStatus() == 5) {
			loadCampaignerList();
		} else {
			if (order.getOrderStatus() != 0) {

				loadDetailCampaigner();
			}
		}
	}

	/**
	 * A loading dialog covers the fetch, and both callbacks dismiss it. A non-null result, even an
	 * empty one, hides the blank page and binds a new TaskOrderAdapter built from the list, the
	 * order and its fee; a null result shows the blank page instead.
	 */
	private void loadCampaignerList() {
		if (campaigners != null) {
			campaigners.clear();
		}

		DialogUtils.showLoading(TaskCtrActivity.this,"页面加载中...");
		PTCampaigner.getTaskUser(order.getId(), new PTCampaigner.GetCallback() {
			@Override
			public void onSuccess(final ArrayList<PTCampaigner> data) {
				DialogUtils.dismissLoading();
				if (data != null) {
					if (blankPageLayout != null) {
						blankPageLayout.setVisibility(View.GONE);
					}

					campaigners = data;
					taskOrderAdapter = new TaskOrderAdapter(TaskCtrActivity.this, campaigners, order, order.getTotal_fee());
					recyclerView.setAdapter(taskOrderAdapter);

					taskOrderAdapter.setOnItemClickListener(new TaskOrderAdapter.OnRecyclerViewItemClickListener() {
						@Override
						public void onItemClick(View view, int position) {
							// Store the clicked position so payHandler later takes the same entry
							// from campaigners.
							selectedIndex = position;

							Intent intent = new Intent();
							intent.setClass(TaskCtrActivity.this, JoinManDetailsActivity.class);
							intent.putExtra("order", (Serializable) campaigners.get(position));
							// flag is 1 for an order with a positive fee and 2 for a free one;
							// addCampaignerItem uses the same rule.
							if (order.getTotal_fee() > 0) {
								intent.putExtra("flag", 1);
							} else {
								intent.putExtra("flag", 2);
							}
							startActivity(intent);
						}
					});

				} else {
					if (blankPageLayout != null && blankPageLayout != null) {
						blankPageLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onFailure(final int errorCode) {
				DialogUtils.dismissLoading();
			}
		});

	}

	/**
	 * Switches from the list to the scroll view, fetches the task's campaigners, shows the first
	 * one past bidding, and then loads that campaigner's order log. onFailure does nothing, and a
	 * null result hides the record area.
	 */
	private void loadDetailCampaigner() {
		recyclerView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		PTCampaigner.getTaskUser(order.getId(), new PTCampaigner.GetCallback() {
			@Override
			public void onSuccess(final ArrayList<PTCampaigner> data) {

				if (data != null) {
					if (data.size() > 0) {
						for (int i=0; i<data.size(); i++) {
							// A campaigner qualifies with a status above 1, or -9, or 11, unless
							// it is 10. Example: statuses [1, 10, 3] skip 1 (not above 1) and 10,
							// so the loop picks 3 and stops there.
							if (data.get(i).getOrderStatus() > 1 || data.get(i).getOrderStatus() == -9 || data.get(i).getOrderStatus() == 11) {
								if (data.get(i).getOrderStatus() != 10) {
									campaigner = data.get(i);
									addCampaignerItem(data.get(i));
									break;
								}
							}
						}

						// This tests the field, which is non-null once any load has matched. The
						// price shown then comes from the campaigner's task price, not from the
						// order's fee.
						if (campaigner != null) {

							priceMoneyView.setVisibility(View.VISIBLE);
							priceZeroText.setVisibility(View.GONE);

							priceMoneyView.setMoneyText("" + campaigner.getTaskPrice());

							// Log documents are read from the path "order_log/" plus the
							// campaigner id. A null or empty result only logs, and a failed fetch
							// logs the error; in both cases the record area stays as it was.
							String vid = "order_log/" + campaigner.getId();
							HubDocument.fetchAll(
									vid,
									new HubHandler<List<HubDocument>>() {
										@Override
										public void handle(HubResult<List<HubDocument>> hubResult) {
											if (hubResult != null) {
												if (hubResult.isSuccess()) {
													List<HubDocument> docs = hubResult.value();
													ArrayList<Map<String, String>> items = new ArrayList<>();
													if (docs != null && docs.size() > 0) {
														JSONObject data;
														for (int i=0; i<docs.size(); i++) {
															try {
																// Each document goes through its JSON string into an
																// org.json object. getString, getInt and getLong
																// throw JSONException when a key is missing, and
																// that document is then dropped before items.add.
																data = new JSONObject(docs.get(i).toJson().toString());

																Map<String, String> item = new HashMap<>();
																if (data != null) {
																	// Every value is stored as a string: "_author" as
																	// uid, the status "s", and the timestamp "ts" in
																	// milliseconds.
																	item.put("uid", data.getString("_author"));

																	item.put("s", data.getInt("s")+"");
																	item.put("ts", data.getLong("ts")+"");
																}

																items.add(item);

															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

														addRecordItems(items);
													} else {
														Log.d(logTag, "getRecord list = null");
													}
												} else {
													Log.e(logTag, "getRecord Error", hubResult.error());
												}
											}

										}
									});
						}

					}
				} else {
					if (doingRecordLayout != null) {
						doingRecordLayout.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onFailure(final int errorCode) {
			}
		});

	}

	/**
	 * Builds the single row for the chosen campaigner. It clears doingMainLayout first, so
	 * repeated loads show one row, not a growing stack.
	 */
	private void addCampaignerItem(final PTCampaigner campaigner) {
		if (doingMainLayout != null) {
			doingMainLayout.removeAllViews();
		}

		// Status 12 hides the action buttons, because nothing is left to do for this campaigner.
		if (campaigner.getOrderStatus() == 12) {
			doButtonLayout.setVisibility(View.GONE);
		}

		View rootView = LayoutInflater.from(this).inflate(R.layout.task_ctr_item, null);
		CircleImageView campaignerLogo = (CircleImageView) rootView.findViewById(R.id.task_ctr_item_logo);
		TextView nicknameText = (TextView) rootView.findViewById(R.id.task_ctr_item_nickname);
		TextView messageText = (TextView) rootView.findViewById(R.id.task_ctr_item_message);
		TextView dateText = (TextView) rootView.findViewById(R.id.task_ctr_item_date_tv);
		TextView chooseButton = (TextView) rootView.findViewById(R.id.task_ctr_item_choose_btn);
		chooseButton.setVisibility(View.GONE);

		// The logo loads only for a non-empty URL, with my_personal_img_default as the fallback
		// image; otherwise the layout's default image stays.
		if (campaigner.getLogo_url() != null && !"".equals(campaigner.getLogo_url())) {
			SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), campaigner.getLogo_url(), campaignerLogo,
					R.mipmap.my_personal_img_default);
		}

		// When the nickname is null or empty, the user id is shown instead; an empty message
		// becomes "没有提交留言" (no message submitted).
		if (campaigner.getNickname() != null && !"".equals(campaigner.getNickname())) {
			nicknameText.setText(campaigner.getNickname());
		} else {
			nicknameText.setText(campaigner.getUserId());
		}

		if (campaigner.getMessage() != null && !"".equals(campaigner.getMessage())) {
			messageText.setText(campaigner.getMessage());
		} else {
			messageText.setText("没有提交留言");
		}

		// The date shown depends on the status: chosen time for 2, start time for 3, the first
		// accept time for 7 (when that array is non-empty), passed time for 8, end time for 10.
		// Any other status leaves the layout's text.
		if (campaigner.getOrderStatus() == 2) {
			dateText.setText(LongToDateUtil.formatDate(campaigner.getChoosedTime(), "MM-dd"));

		} else if (campaigner.getOrderStatus() == 3) {
			dateText.setText(LongToDateUtil.formatDate(campaigner.getStartTaskTime(), "MM-dd"));

		} else if (campaigner.getOrderStatus() == 7) {
			if (campaigner.getAcceptTime() != null && campaigner.getAcceptTime().length > 0) {
				dateText.setText(LongToDateUtil.formatDate(campaigner.getAcceptTime()[0], "MM-dd"));
			}
		} else if (campaigner.getOrderStatus() == 8) {
			dateText.setText(LongToDateUtil.formatDate(campaigner.getPassedTime(), "MM-dd"));

		} else if (campaigner.getOrderStatus() == 10) {
			dateText.setText(LongToDateUtil.formatDate(campaigner.getEndTime(), "MM-dd"));
		}

		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(TaskCtrActivity.this, JoinManDetailsActivity.class);
				intent.putExtra("order", campaigner);
				if (order.getTotal_fee() > 0) {
					intent.putExtra("flag", 1);
				} else {
					intent.putExtra("flag", 2);
				}
				startActivity(intent);
			}
		});

		if (doingMainLayout != null) {
			doingMainLayout.addView(rootView);
		}
	}

	/**
	 * Rebuilds doingRecordLayout from the log maps, one inflated row per map, in fetch order.
	 */
	private void addRecordItems(final ArrayList<Map<String, String>> recordItems) {
		if (doingRecordLayout != null) {
			doingRecordLayout.removeAllViews();
		}

		if (recordItems != null && recordItems.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View rootView;
			for (int i=0; i<recordItems.size(); i++) {

				rootView = inflater.inflate(R.layout.join_details_record_item, null);
				ImageView statusImage = (ImageView) rootView.findViewById(R.id.join_details_record_item_line_cneter);
				TextView messageText = (TextView) rootView.findViewById(R.id.join_details_record_item_status_tv);
				TextView timeText = (TextView) rootView.findViewById(R.id.join_details_record_item_time_tv);

				// Only the first record gets icon_yuan01 and black text; later records get
				// icon_yuan02 and black_q, so the first entry in fetch order stands out.
				if (i == 0) {
					statusImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_yuan01));
				} else {
					statusImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_yuan02));
				}

				// Each map here has "s" and "ts", because a document whose parsing fails never
				// reaches items; "ts" is parsed as epoch milliseconds.
				String message = describeRecord(recordItems.get(i).get("s"));
				messageText.setText(message);
				timeText.setText(LongToDateUtil.formatDate(Long.parseLong(recordItems.get(i).get("ts")), "yyyy_MM-dd    HH:mm"));

				if (i == 0) {
					messageText.setTextColor(getResources().getColor(R.color.black));
				} else {
					messageText.setTextColor(getResources().getColor(R.color.black_q));
				}

				if (doingRecordLayout != null) {
					doingRecordLayout.addView(rootView);
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the back button, the info area that opens TaskDetailsPosiActivity with flag
		// 2, and the three action buttons.
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.act_task_ctr_info_rl:
				if (order != null) {
					Intent intent = new Intent();
					intent.setClass(TaskCtrActivity.this,TaskDetailsPosiActivity.class);
					intent.putExtra("id", order.getId());
					intent.putExtra("flag", 2);
					startActivity(intent);
				}
				break;

			case R.id.act_task_ctr_do_btn:
				if (doButton != null) {
					// doButton is disabled at once to block repeat taps. It is enabled again by
					// goToPayment right after starting, by cancel on dialog cancel or save result,
					// and by withdrawAppeal on its save result.
					doButton.setClickable(false);
				}
				// The branches are tried in this order: status 0 pays, 1 or 5 cancels, 10 or 8
				// evaluates, and otherwise a campaigner at status 9 withdraws the appeal.
				if (order.getOrderStatus() == 0) {
					goToPayment();
				} else if (order.getOrderStatus() == 1 || order.getOrderStatus() == 5) {
					cancel();
				} else if (order.getOrderStatus() == 10 || order.getOrderStatus() == 8) {
					goToEvaluate();

				} else if (campaigner.getOrderStatus() == 9) {
					withdrawAppeal();
				}
				break;
			case R.id.act_task_ctr_do_1:
				doButton1.setClickable(false);
				// The campaigner's own status decides the action: 7 opens an appeal, anything else
				// cancels.
				if (campaigner.getOrderStatus() == 7) {
					openAppeal();

				} else{
					cancel();
				}
				break;
			case R.id.act_task_ctr_do_2:
				confirmAcceptance();
				break;
		}
	}

	/**
	 * Sets the cancel target and confirm text from the order status, then shows a centred confirm
	 * dialog anchored on addressText.
	 */
	private void cancel() {

		// Example: status 5 is 2 or higher, so the message warns that cancelling during execution
		// costs reputation and the target status is -4; status 1 gets the plain confirm text and
		// -1.
		if (order.getOrderStatus() >= 2) {
			cancelMessage = "执行中取消订单会扣除信誉";
			cancelTargetType = "task";
			if (order != null) {
				cancelTargetId = order.getId();
			}
			cancelStatus = -4;
		} else {
			cancelMessage = "确认要取消该订单吗";
			cancelTargetType = "task";
			if (order != null) {
				cancelTargetId = order.getId();
			}
			cancelStatus= -1;
		}

		PopWindowUtil.showCenterPop(addressText, "取消订单", cancelMessage, "取消", "确认",
				1, new PopWindowUtil.OnCenterClickListener() {
					@Override
					public void onCancelClick() {
						if (doButton1 != null) {
							doButton1.setClickable(true);
						}
						if (doButton != null) {
							doButton.setClickable(true);
						}
					}

					@Override
					public void onOkClick() {
						// Writes the chosen status as "s" to the "task" document for this order.
						// Either result enables both buttons again, and only success reloads the
						// order.
						HubDocument cancel = HubDocument.create(cancelTargetType, cancelTargetId);
						cancel.put("s", cancelStatus);
						// 保存
						cancel.save(new HubHandler<HubDocument>() {
							@Override
							public void handle(HubResult<HubDocument> hubResult) {
								if (doButton1 != null) {
									doButton1.setClickable(true);
								}
								if (doButton != null) {
									doButton.setClickable(true);
								}
								if (hubResult.isSuccess()) {
									ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "取消成功");
									loadOrder();

								} else {
									ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "取消失败");

								}
							}
						});

					}

					@Override
					public void onOkClickText(String str) {

					}
				});
	}

	/**
	 * Opens ShenSuActivity for the current campaigner's id and enables doButton1 again at once,
	 * without waiting for that screen.
	 */
	private void openAppeal() {
		Intent intent = new Intent();
		intent.setClass(TaskCtrActivity.this, ShenSuActivity.class);
		intent.putExtra("id", campaigner.getId());
		startActivity(intent);
		if (doButton1 != null) {
			doButton1.setClickable(true);
		}
	}

	/**
	 * After confirmation, writes the fixed values cr = 4, like = 1 and s = 8 as longs to the
	 * campaigner's "task_order" document. Success hides the button row and reloads the order;
	 * either result enables doButton2 again.
	 */
	private void confirmAcceptance() {
		if (doButton2 != null) {
			doButton2.setClickable(false);
		}

		PopWindowUtil.showCenterPop(addressText, "验收", "确认要验收该订单吗", "取消", "确认",
				1, new PopWindowUtil.OnCenterClickListener() {
					@Override
					public void onCancelClick() {
						if (doButton2 != null) {
							doButton2.setClickable(true);
						}
					}

					@Override
					public void onOkClick() {
						HubDocument cancel = HubDocument.create("task_order", campaigner.getId());
						cancel.put("cr", 4l);
						cancel.put("like", 1l);
						cancel.put("s", 8l);
						// 保存
						cancel.save(new HubHandler<HubDocument>() {
							@Override
							public void handle(HubResult<HubDocument> hubResult) {
								if (doButton2 != null) {
									doButton2.setClickable(true);
								}
								if (hubResult.isSuccess()) {
									if (doButtonLayout != null) {
										doButtonLayout.setVisibility(View.GONE);
									}
									ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务已验收");

									loadOrder();
								} else {
									ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "验收失败");
								}
							}
						});

					}

					@Override
					public void onOkClickText(String str) {

					}
				});
	}

	/**
	 * Starts PaymentActivity with flag as the string "2" plus the order's id, name, fee, address
	 * and creation date formatted as "MM-dd". It then enables doButton again and sets
	 * TimeApplication.unreadCount to 1.
	 */
	private void goToPayment() {
		Intent intent = new Intent();
		intent.setClass(TaskCtrActivity.this, PaymentActivity.class);
		intent.putExtra("flag", "2");
		intent.putExtra("id", order.getId());
		intent.putExtra("taskname", order.getTaskName());
		intent.putExtra("totalfee", order.getTotal_fee());
		intent.putExtra("address", order.getAddress());
		intent.putExtra("createTime", LongToDateUtil.formatDate(order.getCreateTime(),"MM-dd"));
		startActivity(intent);

		if(doButton!=null){
		doButton.setClickable(true);
	}
		TimeApplication.unreadCount = 1;
	}

	/**
	 * Does nothing until loadDetailCampaigner has set campaigner; otherwise opens
	 * JoinEvaluateActivity with the campaigner id.
	 */
	private void goToEvaluate() {
		if (campaigner != null) {
			Intent intent = new Intent();
			intent.setClass(TaskCtrActivity.this, JoinEvaluateActivity.class);
			intent.putExtra("id", campaigner.getId());
			startActivity(intent);
		}
	}

	/**
	 * Runs without a confirm dialog. It writes s = 8 to the campaigner's "task_order" document,
	 * then enables doButton again and shows a toast with the result.
	 */
	private void withdrawAppeal() {
		HubDocument cancel = HubDocument.create("task_order", campaigner.getId());
		cancel.put("s", 8l);
		cancel.save(new HubHandler<HubDocument>() {
			@Override
			public void handle(HubResult<HubDocument> hubResult) {

				if (doButton != null) {
					doButton.setClickable(true);
				}

				if (hubResult.isSuccess()) {
					ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "撤诉成功");
				} else {
					ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "撤诉失败");
				}
			}
		});
	}

	/**
	 * Turns a log status string into a sentence that uses the campaigner's nickname where the text
	 * needs it. Example: "2" gives "您选中了 " plus the nickname.
	 */
	private String describeRecord(final String status) {
		String message = null;
		// It returns null when no campaigner is loaded. A null status or an unknown code yields an
		// empty string, because each comparison starts from the literal.
		if (campaigner == null) {
			return message;
		}

		message = "";
		if ("1".equals(status)) {
			message = campaigner.getNickname()+" 竞选了任务";

		} else if ("2".equals(status)) {
			message = "您选中了 "+campaigner.getNickname();

		} else if ("-1".equals(status)) {
			message = campaigner.getNickname()+" 取消了任务";

		} else if ("-2".equals(status)) {
			message = "您淘汰了 "+campaigner.getNickname();

		} else if ("3".equals(status)) {
			message = campaigner.getNickname()+" 确认开始任务了";

		} else if ("-4".equals(status)) {
			message = "您取消了任务";

		} else if ("7".equals(status)) {
			message = campaigner.getNickname()+" 提交验收";

		} else if ("8".equals(status)) {
			message = "您通过了验收";

		} else if ("9".equals(status)) {
			message = "您提交了申诉";

		} else if ("11".equals(status)) {
			message = "您申诉成功";

		} else if ("-9".equals(status)) {
			message = "您申诉失败";

		} else if ("10".equals(status)) {
			message = "任务已经结束";

		}  else if ("12".equals(status)) {
			message = "您已评价 "+campaigner.getNickname();

		}

		return message;
	}

	/**
	 * Removes the two receivers and the chat listener registered in onCreate, so none of them
	 * calls loadOrder after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (chooseReceiver != null) {
			unregisterReceiver(chooseReceiver);
		}
		if (chooseReceiver2 != null) {
			unregisterReceiver(chooseReceiver2);
		}
		if (chatManager != null) {
			chatManager.removeChatMessageChangedListener(chatMessageListener);
		}
	}

}
