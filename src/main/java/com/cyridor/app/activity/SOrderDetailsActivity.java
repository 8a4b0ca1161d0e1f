/*
 * Shows the seller's view of one order: an order id arrives in the launching Intent, the order is
 * fetched on a worker thread, and the result is drawn on the main thread through myHandler. The
 * order's integer status selects one init* method, which fills a step-by-step progress list (steps
 * 1, 2, 4 and 5) and shows one bottom action panel. Several init* methods first call a simpler one
 * and then overwrite some of its fields, so the order of those calls matters. Accept, reject and
 * cancel decisions go through a confirmation popup that saves a new status. Any change is reported
 * back to the caller as RESULT_OK.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.OrderFormActivity;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Implements OnClickListener itself for the return, chat and avatar views; the buttons on the
 * action panels get their own anonymous listeners once the order has loaded.
 */
public class SOrderDetailsActivity extends Activity implements OnClickListener{
	public final static String TAG = "SOrderDetailsActivity";
	/**
	 * Intent extra key; when true, the chat button is hidden.
	 */
	public static final String In_ChatActivity = "In_ChatActivity";
	// 请求发起聊天
	public static final int REQUEST_CHAT = 5;
    
	/**
	 * Intent extra key for the order id; RejectOrderActivity is also sent the id under this key.
	 */
	public static final String ORDER_ID = "id";
    /**
     * Intent extra key for the status the caller last knew; on exit it is compared with the loaded
     * order's status.
     */
    public static final String ORDER_STATUS = "status";
    private String orderId;
    /**
     * Request code for RejectOrderActivity; an OK result sets this screen's result and redraws the
     * rejected layout.
     */
    public static final int REQUEST_REJECT = 111;

    /**
     * An OK result from the refund screen sets RESULT_OK and fetches the order again.
     */
    public static final int REQUEST_REFUND_DETAILS = 6;     // 退款详细


	/**
	 * Null until the fetch callback stores the first returned order. It is written on the worker
	 * thread and read on the main thread, and ShowPop changes its status in place before saving.
	 */
	private PTOrders order;    
    /**
     * Defaults to 100 when the caller passed no status; 100 turns off the changed-status check on
     * exit.
     */
    private int chatOrderStatus;
    private boolean in_chatActivity;

	private CircleImageView iv_avator;
	private TextView tv_job_title;
	private TextView tv_price;
	private TextView tv_hour_sum;
	private TextView tv_totalPrice;
	private TextView tv_myself_describe;

	/**
	 * Avatar URL from the "purchaseavator" extra; used only when the order's own avatar is null or
	 * 2 characters or shorter.
	 */
	private String avator;

	private ImageView iv_order_details1;
	private TextView tv_order_details1_time;
	private TextView tv_order_details1_status;
	private TextView tv_details1_a;
	private TextView tv_details1_b;

	private ImageView iv_order_details2;
	private TextView tv_order_details2_time;
	private TextView tv_order_details2_status;
	private TextView tv_details2_a;
	private TextView tv_details2_b;


	private ImageView iv_order_details4;
	private TextView tv_order_details4_time;
	private TextView tv_order_details4_status;
	private TextView tv_details4_a;
	private TextView tv_details4_b;

	private ImageView iv_order_details5;
	private TextView tv_order_details5_time;
	private TextView tv_order_details5_status;
	private TextView tv_details5_a;
	private TextView tv_details5_b;
	private Button btn_chat;
	private RelativeLayout waiting;
	private View root_view;

	/**
	 * Only ShowPop's accept branch reads this field, and it is separate from
	 * OrderFormActivity.isFull, which setOrderDetails reads.
	 */
	boolean isFull = false;

	// 与服务器的时间差，加到各时间戳上
	private long mySystemTimeOffset ;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_sold);
		init();
	}

	/**
	 * Reads the extras, starts the fetch and binds the views. The fetch can start before the views
	 * are bound because its results reach the UI only through myHandler, and those messages cannot
	 * run on the main thread until onCreate returns.
	 */
	private void init() {
		waiting = (RelativeLayout) findViewById(R.id.waiting);
		// The overlay stays up until the fetch either succeeds (message 257) or fails (the posted
		// Runnable).
		waiting.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		orderId = intent.getStringExtra(ORDER_ID);
		chatOrderStatus = intent.getIntExtra(ORDER_STATUS,100);
		in_chatActivity = intent.getBooleanExtra(In_ChatActivity,false);

		// The id must be longer than 2 characters. Otherwise nothing is fetched, order stays null
		// and the waiting overlay is never hidden.
		if(orderId != null && orderId.length()>2){
			getOrder(orderId);
		}

		avator = intent.getStringExtra("purchaseavator");
		intent.getStringExtra("purchasejob");
		root_view = findViewById(R.id.root_view);
		iv_avator = (CircleImageView) findViewById(R.id.iv_avator);
		tv_job_title= (TextView) findViewById(R.id.tv_job_title);
		tv_price= (TextView) findViewById(R.id.tv_price);
		tv_hour_sum= (TextView) findViewById(R.id.tv_hour_sum);
		tv_totalPrice= (TextView) findViewById(R.id.tv_totalPrice);
		tv_myself_describe= (TextView) findViewById(R.id.tv_myself_describe);

		iv_order_details1  = (ImageView) findViewById(R.id.iv_order_details1);
		tv_order_details1_time  = (TextView) findViewById(R.id.tv_order_details1_time);
		tv_order_details1_status  = (TextView) findViewById(R.id.tv_order_details1_status);
		tv_details1_a  = (TextView) findViewById(R.id.tv_details1_a);
		tv_details1_b  = (TextView) findViewById(R.id.tv_details1_b);


		iv_order_details2  = (ImageView) findViewById(R.id.iv_order_details2);
		tv_order_details2_time  = (TextView) findViewById(R.id.tv_order_details2_time);
		tv_order_details2_status  = (TextView) findViewById(R.id.tv_order_details2_status);
		tv_details2_a  = (TextView) findViewById(R.id.tv_details2_a);
		tv_details2_b  = (TextView) findViewById(R.id.tv_details2_b);


		iv_order_details4  = (ImageView) findViewById(R.id.iv_order_details4);
		tv_order_details4_time  = (TextView) findViewById(R.id.tv_order_details4_time);
		tv_order_details4_status  = (TextView) findViewById(R.id.tv_order_details4_status);
		tv_details4_a  = (TextView) findViewById(R.id.tv_details4_a);
		tv_details4_b  = (TextView) findViewById(R.id.tv_details4_b);



		iv_order_details5  = (ImageView) findViewById(R.id.iv_order_details5);
		tv_order_details5_time  = (TextView) findViewById(R.id.tv_order_details5_time);
		tv_order_details5_status  = (TextView) findViewById(R.id.tv_order_details5_status);
		tv_details5_a  = (TextView) findViewById(R.id.tv_details5_a);
		tv_details5_b  = (TextView) findViewById(R.id.tv_details5_b);

		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);

		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_chat.setOnClickListener(this);
		// When opened from the chat screen, the chat button is hidden here. Message 257 also hides
		// it for any status of 10 or more.
		if(in_chatActivity){
			btn_chat.setVisibility(View.GONE);
		}

	}

	@Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_return:
				// 订单状态有改变时，返回并通知刷新列表
				if(chatOrderStatus != 100){
					if(order != null){
						if(chatOrderStatus != order.getStatus()){
							setResult(Activity.RESULT_OK);
						}
					}
				}
		    	finish();
                break;
			case R.id.btn_chat:
				// Until the order has loaded there is no order to chat about.
				if(order == null){
					break;
				}
				// Starts ChatActivity with the order id, the buyer as the other user, order type
				// 10012 and the order tag. Its result under REQUEST_CHAT is not handled in
				// onActivityResult.
				Intent intent = new Intent(getApplicationContext(),ChatActivity.class);
				String orderID = order.getId();
				intent.putExtra("@#$Beloonging@#$",orderID);
				intent.putExtra(ChatActivity.EXTRA_USER_ID,order.getBuyerId());
				intent.putExtra("ordertype",10012);
				intent.putExtra("orderjob",order.getTag());
				startActivityForResult(intent,REQUEST_CHAT);
                break;
            case R.id.iv_avator:
				// 查看
				Intent chatIntent = new Intent(this,UserInfoDetails2Activity.class);
				chatIntent.putExtra("user_name",order.getBuyerId());
				chatIntent.putExtra("nick_name","");
				// 接受方的关系，
				chatIntent.putExtra("relation",PTContactManager.getInstance().RelationThisPerson(order.getBuyerId()));
				startActivity(chatIntent);
				break;
			default:
				break;
		}
	}

	/**
	 * 按ID获取订单
	 */
	private void getOrder(String orderID) {
			// The lookup runs off the main thread. Both outcomes return to the main thread through
			// myHandler before any view is touched.
			new Thread(new Runnable() {
			@Override
			public void run() {
				PTOrders.getOrdersByID(orderID,new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						// Only the first order in the list is used. A null or empty result leaves
						// order as it was, so a refetch after an earlier success still redraws the
						// old order.
						if(listPTOrders != null && listPTOrders.size()>0 ){
							order = listPTOrders.get(0);
							Log.i(TAG,"listPTOrders="+listPTOrders.toString());
						}
						// Message 257 must match the case in myHandler. While order is still null,
						// the waiting overlay is hidden and a retry hint shown instead.
						if(order != null){
							//查找完毕，开始初始化UI
							Message message = new Message();
							message.what = 257;
							myHandler.sendMessage(message);
						}else{
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									waiting.setVisibility(View.GONE);
									ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), root_view);
								}
							});
						}
					}
				});
			}
		}).start();
	}


	/**
	 * Created as a field while the activity is constructed on the main thread, so it handles
	 * messages on the main looper. Message 257 fills the header and then the status-specific
	 * layout.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 257://更新主界面订单信息
					waiting.setVisibility(View.GONE);
					Log.i(TAG,"myHandler    order="+order.toString());
					tv_job_title.setText(order.getTag());
					// Avatar priority: the order's own avatar if it has more than 2 characters,
					// else the Intent's avator under the same rule, else the view is left as it
					// is.
					if(order.getAvator() != null && order.getAvator().length()>2){
						Utils.getUriToView(getApplicationContext(),order.getAvator(),iv_avator);
					}else if(avator != null && avator.length()>2){
						Utils.getUriToView(getApplicationContext(),avator,iv_avator);
					}
					// Statuses of 10 or more (evaluated and refund states) hide the chat button.
					if(order.getStatus()>=10){
						btn_chat.setVisibility(View.GONE);
					}
					tv_myself_describe.setText(order.getDescription());
					// The int cast drops any fractional part, for example 12.9 is shown as 12.
					// Hours are shown as they are.
					tv_price.setText(""+(int)order.getPrice());
					tv_totalPrice.setText(""+(int)order.getTotalPrice());
					tv_hour_sum.setText(""+order.getHours());

					int mStatus = order.getStatus();
					setOrderDetails(mStatus);

					break;
			}
			super.handleMessage(msg);

		}
	};

	// 订单状态信息设定
	private void setOrderDetails(int mStatus) {
		// The status codes mean different things depending on the static OrderFormActivity.isFull.
		// In that mode only 1, -2 and 3 are handled. Otherwise 10 and 13 share the finished
		// layout. Any code not listed leaves the progress list and panels untouched.
		if(OrderFormActivity.isFull){
			if(mStatus == 1){
				initNotPay();
			}else  if(mStatus == -2){
				initRejectOrder();
			}else if(mStatus == 3 ){
				initBuyerCancel();
			}
		}else{
			if(mStatus == 0){
				initNotPay();
			}else if(mStatus == 1){
				initTakingAndRefuse();
			}else if(mStatus == 2){
				initSimplifyStartHelp();
			}else if(mStatus ==  -2){
				// 拒绝了订单
				initRejectOrder();
			}else if(mStatus ==  10){
				initSimplifyEvaluationed();
			}else if(mStatus == 11){
				initSimplifyApplyRefund();
			}else if(mStatus == -11){
				initSimplifyApplyRefundSellerAgree();
			}else if(mStatus == 12){
				initSimplifyApplyRefundSellerNotAgree();
			}else if(mStatus == -12){
				initSimplifyApplyRefundServiceAgree();
			}else if(mStatus == -13){
				initSimplifyApplyRefundServiceNotAgree();
			}else if(mStatus == 13){
				initSimplifyEvaluationed();
			}
		}

	}


@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	// Both handled cases set RESULT_OK first, so the list screen refreshes even if the user backs
	// out right away.
	switch (requestCode){
		case REQUEST_REFUND_DETAILS:
			//退款的话，需要刷新状态，初始化界面
			if(resultCode == Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				// Uses the same length rule as init. The refetch goes through message 257 again,
				// which redraws the layout for the new status.
				if(orderId != null && orderId.length()>2){
					// 重新获取订单信息
					getOrder(orderId);
				}
			}

			break;
		case REQUEST_REJECT:
		//拒绝接单之后，刷新状态
			if(resultCode == Activity.RESULT_OK){
					setResult(Activity.RESULT_OK);
				// Redraws from the order already in memory; the order is not fetched again after a
				// rejection.
				initRejectOrder();
			}
			break;

	}
	}


	//按下返回键时关闭界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Ignores auto-repeated key events and uses the same changed-status rule as the return
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount()== 0){
			Log.i(TAG,"onKeyDown  点了返回键");
			// 订单状态有改变时，返回并通知刷新列表
			if(chatOrderStatus != 100){
				if(order != null){
					if(chatOrderStatus != order.getStatus()){
						setResult(Activity.RESULT_OK);
					}
				}
			}
			finish();
		}
		// super also runs after finish(), so the default back handling still gets the event.
		return super.onKeyDown(keyCode, event);
	}


	// 等待付款
	private void initNotPay(){
		// Waiting for payment: step 1 is marked as reached and only its first detail line is
		// shown. Unlike the other init methods, this one checks order for null before reading
		// timestamps.
		iv_order_details1.setImageResource(R.drawable.process_start_enable);
		tv_order_details1_time.setVisibility(View.VISIBLE);
		tv_order_details1_status.setVisibility(View.VISIBLE);
		tv_details1_a.setVisibility(View.VISIBLE);
		tv_details1_b.setVisibility(View.INVISIBLE);

		if (order!= null){
			long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
			// The offset-adjusted time is formatted as "yy/MM/dd HH:mm:ss". Every field is
			// zero-padded, so the text is always 17 characters. substring(0, 8) is the date part,
			// and substring(9, 14) is HH:mm, so only hour and minute are shown. The same slicing
			// is used throughout.
			if(updateTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
				String startTime = formatter.format(updateTimeStamp);
				String years = startTime.substring(0, 8);
				String timess = startTime.substring(9, 14);
				Log.i(TAG,"startTime="+startTime+"     ,years ："+years+"     ,timess ："+timess);
				tv_order_details1_time.setText(timess);
			}
		}

		tv_details1_a.setText(getResources().getString(R.string.order_is_not_pay));

		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		RelativeLayout rl_not_pay = (RelativeLayout) findViewById(R.id.rl_not_pay);

		rl_bottom_title.setVisibility(View.VISIBLE);

		rl_not_pay.setVisibility(View.VISIBLE);
	}

	// 已拒绝订单
	private void initRejectOrder(){
		// Rejected order: step 1 shows the pay time, detail line a shows the update time with the
		// rejection text, and line b shows the wallet-return text. Every action panel is hidden
		// and the not-pay panel is shown with the rejection message. Reads order without a null
		// check.
		Log.i(TAG,"initRejectOrder");
		iv_order_details1.setImageResource(R.drawable.process_start_enable);
		long payTimeStamp = order.getOrderPayTimeStamp() + mySystemTimeOffset;
		if(payTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String payTime = formatter.format(payTimeStamp);
			String years = payTime.substring(0, 8);
			String timess = payTime.substring(9, 14);
			Log.i(TAG," initRejectOrder   payTime="+payTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details1_time.setText(timess);
		}
		// The two detail lines become visible only when the adjusted update time is positive;
		// otherwise they keep their previous visibility and text.
		long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String startTime = formatter.format(updateTimeStamp);
			String years = startTime.substring(0, 8);
			String timess = startTime.substring(9, 14);
			Log.i(TAG,"initRejectOrder   updateTime="+startTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_details1_a.setVisibility(View.VISIBLE);
			tv_details1_b.setVisibility(View.VISIBLE);
			tv_details1_a.setText(timess+"      "+getString(R.string.you_reject_order3));
			tv_details1_b.setText(getString(R.string.order_wallet_go_back));
		}
		tv_order_details1_time.setVisibility(View.VISIBLE);
		tv_order_details1_status.setVisibility(View.VISIBLE);

		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		RelativeLayout rl_not_pay = (RelativeLayout) findViewById(R.id.rl_not_pay);
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_taking_refuse);
		RelativeLayout rl_pause_cancel = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		RelativeLayout rl_agree_reject = (RelativeLayout) findViewById(R.id.rl_agree_reject);
		rl_pause_cancel.setVisibility(View.GONE);
		rl_atart_help.setVisibility(View.GONE);
		rl_agree_reject.setVisibility(View.GONE);
		rl_taking_refuse.setVisibility(View.GONE);
		TextView tv_wait_taking = (TextView) findViewById(R.id.tv_wait_taking);
		rl_bottom_title.setVisibility(View.VISIBLE);
		rl_not_pay.setVisibility(View.VISIBLE);
		tv_wait_taking.setText(getResources().getString(R.string.you_reject_order));

	}


	//等待接单或拒绝
	private void initTakingAndRefuse(){
		// Awaiting the seller's decision: shows the pay time in step 1 and the accept/refuse
		// panel, and hides the other three panels.
		long payTimeStamp = order.getOrderPayTimeStamp() + mySystemTimeOffset;
		// This check uses the raw pay timestamp, while the formatted value is the offset-adjusted
		// one.
		if(order.getOrderPayTimeStamp()>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String startTime = formatter.format(payTimeStamp);
			String years = startTime.substring(0, 8);
			String timess = startTime.substring(9, 14);
			Log.i(TAG,"startTime="+startTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details1_time.setText(timess);
		}
		tv_order_details1_status.setVisibility(View.VISIBLE);
		tv_details1_a.setVisibility(View.VISIBLE);
		tv_details1_b.setVisibility(View.INVISIBLE);

		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_taking_refuse);
		RelativeLayout rl_pause_cancel = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		RelativeLayout rl_agree_reject = (RelativeLayout) findViewById(R.id.rl_agree_reject);
		rl_bottom_title.setVisibility(View.VISIBLE);
		rl_taking_refuse.setVisibility(View.VISIBLE);
		rl_pause_cancel.setVisibility(View.GONE);
		rl_atart_help.setVisibility(View.GONE);
		rl_agree_reject.setVisibility(View.GONE);

		// Accepting goes through ShowPop with target status 2. On a successful save, ShowPop
		// redraws the started layout.
		Button btn_taking_order = (Button) findViewById(R.id.btn_taking_order);
		btn_taking_order.setOnClickListener(new OnClickListener() {//弹框确定接单
			@Override
			public void onClick(View v) {
				ShowPop(root_view,getString(R.string.ordertaking_start),order,2);
			}
		});

		//拒绝接单
		Button btn_refuse_order = (Button) findViewById(R.id.btn_refuse_order);
		// Refusing is handled in RejectOrderActivity; its OK result comes back under
		// REQUEST_REJECT.
		btn_refuse_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent intent = new Intent(context,RejectOrderActivity.class);
				intent.putExtra(ORDER_ID,order.getId());
				startActivityForResult(intent, REQUEST_REJECT);
			}
		});

	}


//简化之后 ， 开始帮助
	private void initSimplifyStartHelp(){
		// Looks up the step-4 views again; they were already bound in init.
		iv_order_details4  = (ImageView) findViewById(R.id.iv_order_details4);
		tv_order_details4_time  = (TextView) findViewById(R.id.tv_order_details4_time);
		tv_order_details4_status  = (TextView) findViewById(R.id.tv_order_details4_status);
		tv_details4_a  = (TextView) findViewById(R.id.tv_details4_a);
		tv_details4_b  = (TextView) findViewById(R.id.tv_details4_b);
		iv_order_details1.setImageResource(R.drawable.process_start_enable);
		iv_order_details4.setImageResource(R.drawable.process_start_enable);


		// One formatter is shared by both timestamps below; step 1 gets the pay time and step 4
		// gets the start time.
		long payTimeStamp = order.getOrderPayTimeStamp() + mySystemTimeOffset;
		long startTimeStamp = order.getStartTimeStamp() + mySystemTimeOffset;
		SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
		if(payTimeStamp>0){
			String payTime = formatter.format(payTimeStamp);
			String years = payTime.substring(0, 8);
			String timess = payTime.substring(9, 14);
			Log.i(TAG,"startTime="+payTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details1_time.setText(timess);
		}

		if(startTimeStamp>0){
			String startTime = formatter.format(startTimeStamp);
			String years = startTime.substring(0, 8);
			String timess = startTime.substring(9, 14);
			Log.i(TAG,"startTime="+startTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details4_time.setText(timess);
		}else{
			String startTime = formatter.format(order.getUpdateTimeStamp() + mySystemTimeOffset);
			String years = startTime.substring(0, 8);
			String timess = startTime.substring(9, 14);
			Log.i(TAG,"startTime="+startTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details4_time.setText(timess);
		}

		tv_order_details1_status.setVisibility(View.VISIBLE);
		// Both step-1 detail lines are hidden. Step 4 gets the "service started" title and two
		// detail lines.
		tv_details1_a.setVisibility(View.INVISIBLE);
		tv_details1_b.setVisibility(View.INVISIBLE);
		tv_order_details4_status.setText(getString(R.string.services_is_begin));
		tv_details4_a.setText(getString(R.string.wait_help_success_what));
		tv_details4_b.setText(getString(R.string.not_handle));


		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_taking_refuse);
		RelativeLayout rl_pause_cancel = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		RelativeLayout rl_agree_reject = (RelativeLayout) findViewById(R.id.rl_agree_reject);
		RelativeLayout rl_not_pay = (RelativeLayout) findViewById(R.id.rl_not_pay);

		rl_bottom_title.setVisibility(View.VISIBLE);
		rl_taking_refuse.setVisibility(View.GONE);
		rl_pause_cancel.setVisibility(View.GONE);
		rl_atart_help.setVisibility(View.GONE);
		rl_agree_reject.setVisibility(View.GONE);


		// The not-pay panel is reused as an info panel, showing the text that also appears in step
		// 4's first detail line.
		rl_bottom_title.setVisibility(View.VISIBLE);
		rl_not_pay.setVisibility(View.VISIBLE);
		TextView tv_wait_taking = (TextView) findViewById(R.id.tv_wait_taking);
		tv_wait_taking.setText(getString(R.string.wait_help_success_what));
	}


	/**********************  退款中订单详情   ****************************/


	// 雇主申请退款
	private void initSimplifyApplyRefund(){
		// Buyer asked for a refund. It builds on the started layout, then hides step 4's details
		// and fills step 5. The four refund-result methods call this first and then overwrite step
		// 5's time and status.
		initSimplifyStartHelp();

		tv_details4_a.setVisibility(View.INVISIBLE);
		tv_details4_b.setVisibility(View.INVISIBLE);

		iv_order_details5.setImageResource(R.drawable.process_start_enable);

		TextView tv_order_details5_title = (TextView) findViewById(R.id.tv_order_details5_title);
		tv_order_details5_title.setText(getResources().getString(R.string.order_status_half_way_apply_for_refund));
		// Step 5's time and status appear only when the buyer's timestamp, after the offset, is
		// positive.
		long ARTimeStamp = order.getBuyerTimeStamp() + mySystemTimeOffset;

		if(ARTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String endTime = formatter.format(ARTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"endTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
			tv_order_details5_status.setText(getString(R.string.refund_submit_other));
		}

		tv_details5_a.setText(getString(R.string.refund_submit_other_dispose));

		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		rl_bottom_title.setVisibility(View.VISIBLE);

		RelativeLayout rl_not_pay = (RelativeLayout) findViewById(R.id.rl_not_pay);
		// Swaps the not-pay panel for the start-help panel, whose button is relabelled to open the
		// refund details.
		rl_not_pay.setVisibility(View.GONE);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		rl_atart_help.setVisibility(View.VISIBLE);
		Button btn_atart_help = (Button) findViewById(R.id.btn_atart_help);
		btn_atart_help.setText(getString(R.string.refund_details));// 查看退款详情

		btn_atart_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();

				// Sends the order id, type 10012 and the current status. An OK result comes back
				// under REQUEST_REFUND_DETAILS and triggers a refetch.
				Intent intent = new Intent(context,PRefundTSActivity.class);
				intent.putExtra("orderId",order.getId());
				intent.putExtra("orderType",10012);
				intent.putExtra("type",order.getStatus());
				startActivityForResult(intent,REQUEST_REFUND_DETAILS);
			}
		});

}

	// 已同意退款
	private void initSimplifyApplyRefundSellerAgree(){
		// Seller agreed to the refund: step 5 shows the update time and the agreed text. This must
		// run after initSimplifyApplyRefund so these values replace the ones it set.
		initSimplifyApplyRefund();

		long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String endTime = formatter.format(updateTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"endTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
		}
		tv_order_details5_status.setText(getResources().getString(R.string.you_already_agree_refund));
	}

	// 已拒绝退款
	private void initSimplifyApplyRefundSellerNotAgree(){
		// Seller refused the refund; same pattern, with the refused text.
		initSimplifyApplyRefund();
		long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String endTime = formatter.format(updateTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"endTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
		}
		tv_order_details5_status.setText(getResources().getString(R.string.you_already_reject_refund));
	}


	// 退款申请失败
	private void initSimplifyApplyRefundServiceNotAgree(){
		// Refund failed at the service level; same pattern, with the failure text.
		initSimplifyApplyRefund();
		long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String endTime = formatter.format(updateTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"endTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
		}
		tv_order_details5_status.setText(getResources().getString(R.string.apply_refund_fail));
	}


	// 退款通过---
	private void initSimplifyApplyRefundServiceAgree(){
		// Refund approved; same pattern, with the success text.
		initSimplifyApplyRefund();
		long updateTimeStamp = order.getUpdateTimeStamp() + mySystemTimeOffset;
		// As in initTakingAndRefuse, the check uses the raw update timestamp but formats the
		// offset-adjusted one.
		if(order.getUpdateTimeStamp()>0){
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			String endTime = formatter.format(updateTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"endTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
		}
		tv_order_details5_status.setText(getResources().getString(R.string.apply_refund_success));
	}


	//简化之后 ， 结束帮助
	private void initSimplifyEndHelp(){
		// Finished help: the started layout with both bottom panels hidden. Step 5 is marked and,
		// if the adjusted end time is positive, shows that time and the success text.
		initSimplifyStartHelp();

		RelativeLayout rl_not_pay = (RelativeLayout) findViewById(R.id.rl_not_pay);
		rl_not_pay.setVisibility(View.GONE);
		RelativeLayout rl_bottom_title = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		rl_bottom_title.setVisibility(View.GONE);



		// Looks up the step-5 views again; they were already bound in init.
		iv_order_details5  = (ImageView) findViewById(R.id.iv_order_details5);
		tv_order_details5_time  = (TextView) findViewById(R.id.tv_order_details5_time);
		tv_order_details5_status  = (TextView) findViewById(R.id.tv_order_details5_status);
		tv_details5_a  = (TextView) findViewById(R.id.tv_details5_a);
		tv_details5_b  = (TextView) findViewById(R.id.tv_details5_b);
		iv_order_details5.setImageResource(R.drawable.process_start_enable);

		long endTimeStamp = order.getEndTimeStamp() + mySystemTimeOffset;
		SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
		if(endTimeStamp>0){
			String endTime = formatter.format(endTimeStamp);
			String years = endTime.substring(0, 8);
			String timess = endTime.substring(9, 14);
			Log.i(TAG,"startTime="+endTime+"     ,years ："+years+"     ,timess ："+timess);
			tv_order_details5_time.setText(timess);
			tv_order_details5_status.setText(getString(R.string.order_help_success));
		}

	}


	// 已完成 / 已评价
	private void initSimplifyEvaluationed() {
		// Used for statuses 10 and 13: the finished layout with step 4's detail lines hidden as
		// well.
		initSimplifyEndHelp();
		tv_details4_a.setVisibility(View.INVISIBLE);
		tv_details4_b.setVisibility(View.INVISIBLE);
	}


	private void initStartHelp(){
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_taking_refuse);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		Button btn_atart_help = (Button) findViewById(R.id.btn_atart_help);
	}


	private void initPauseCancel(){
		RelativeLayout rl_pause_cancel = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		Button btn_pause_order = (Button) findViewById(R.id.btn_pause_order);
		Button btn_cancel_order = (Button) findViewById(R.id.btn_cancel_order);
	}

	// 买家申请取消订单：同意或拒绝
	private void initBuyerCancel(){
		// Buyer asked to cancel: steps 1 and 2 are marked, and the agree/reject panel is the only
		// panel shown. Each choice goes through ShowPop.
		iv_order_details1.setImageResource(R.drawable.process_start_enable);
		iv_order_details2.setImageResource(R.drawable.process_start_enable);
		tv_order_details2_time.setText("14:23");
		tv_order_details2_status.setText(getString(R.string.seller_taking_order_ok));
		tv_details2_a.setText(getResources().getString(R.string.buyer_apply_cancel_order));
		tv_details2_b.setVisibility(View.INVISIBLE);
		RelativeLayout rl_taking_refuse = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_atart_help = (RelativeLayout) findViewById(R.id.rl_atart_help);
		RelativeLayout rl_pause_cancel = (RelativeLayout) findViewById(R.id.rl_pause_cancel);
		RelativeLayout rl_agree_reject = (RelativeLayout) findViewById(R.id.rl_agree_reject);
		rl_agree_reject.setVisibility(View.VISIBLE);
		rl_pause_cancel.setVisibility(View.GONE);
		rl_atart_help.setVisibility(View.GONE);
		rl_taking_refuse.setVisibility(View.GONE);

		Button btn_reject_order = (Button) findViewById(R.id.btn_reject_order);
		// Rejecting the cancellation saves status 4.
		btn_reject_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ShowPop(root_view,getString(R.string.buyer_apply_cancel_order_what_reject),order,4);

			}
		});
		Button btn_agree_order = (Button) findViewById(R.id.btn_agree_order);
		// Agreeing to the cancellation saves status -3.
		btn_agree_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPop(root_view,getString(R.string.buyer_apply_cancel_order_what_agree),order,-3);
			}
		});
	}


	private void ShowPop(View convertView,
						 String title,final PTOrders order,
						 final int setStatus){

		// Builds a full-screen, focusable confirmation popup. Confirming sets order's status to
		// setStatus, saves it, and then updates the UI for that status. The order parameter hides
		// the field of the same name, but every caller passes that field.
		final PopupWindow popQuit = new PopupWindow(getApplicationContext());
		View viewQuit = getLayoutInflater().inflate(R.layout.time_quit_popupwindows, null);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		tv_title.setText(title);
		popQuit.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popQuit.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		// Focusable with outside touches turned off, so the popup closes only through its own
		// cancel or confirm views.
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);

		//显示PopupWindow
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_translate_in));
		popQuit.showAtLocation(convertView, Gravity.CENTER,0,0);

		TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status changes on the in-memory order before the save result is known. If
				// the save fails, the changed status stays on order.
				order.setStatus(setStatus);
				order.save(new PTOrders.SaveCallback() {
					@Override
					public void saveCallback(boolean result) {
						// On success the caller is told to refresh. For status 2 (accepted), the
						// order is fetched again and the started layout is drawn right away if
						// this activity's isFull is false. For statuses 4 and -3, step 2's second
						// line and a snackbar report the outcome.
						if (result){
							setResult(Activity.RESULT_OK);
							switch(setStatus){
								case 2://接单成功
									popQuit.dismiss();
									time_ll_popup3.clearAnimation();
									if(!isFull){
										getOrder(orderId);
										initSimplifyStartHelp();
									}
									break;

								case 4://拒绝买家取消订单
									popQuit.dismiss();
									time_ll_popup3.clearAnimation();
									tv_details2_b.setText(getResources().getString(R.string.reject_cancel_current_order));
									ToastUtil.showSnackbar(getResources().getString(R.string.reject_cancel_current_order), convertView);
									break;

								case -3://同意买家取消订单
									popQuit.dismiss();
									time_ll_popup3.clearAnimation();
									tv_details2_b.setText(getResources().getString(R.string.agree_cancel_current_order));
									ToastUtil.showSnackbar(getResources().getString(R.string.agree_cancel_current_order), convertView);
									break;
								default:
									break;
							}
						}else {//保存失败
							// On failure the popup closes and the retry message is shown.
							popQuit.dismiss();
							time_ll_popup3.clearAnimation();
							ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), convertView);
						}
					}


				});

			}
		});
	}
}
