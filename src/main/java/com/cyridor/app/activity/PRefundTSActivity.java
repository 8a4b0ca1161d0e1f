/*
 * Shows the refund progress of one order to either its buyer or its seller, and lets them agree
 * to, cancel or reject the refund. The order id, the viewer role (orderType) and the refund status
 * (type) come from the launching Intent. The order is then fetched by id through PTOrders. Its
 * callback stores the first result in orders, copies FragmentMyself.systemTimeOffset and posts a
 * DEMAXIYA message to myHandler, whose handleMessage hides the loading overlay and calls
 * setOrderDetails. That method picks a chain of step builders by role and status; the builders
 * share one set of step views, so whichever runs last decides what stays on screen.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.fx.FragmentMyself;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTRefund;
import com.cyridor.app.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Implements View.OnClickListener itself; init registers this activity as the click listener for
 * every button, and onClick tells them apart by view id.
 */
public class PRefundTSActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "PRefundTSActivity";

	/**
	 * Request code used both when starting the reject screen and when matching the result in
	 * onActivityResult.
	 */
	public static final int REQUESTCODE_START = 6;

	public static final int START_REFUND = 11;
	public static final String KeyOrderId = "orderId";
	public static final String KeyOrderType = "orderType";
	/**
	 * The int under this key is the refund status that setOrderDetails switches on; 0 is used when
	 * the extra is missing, and no case handles 0.
	 */
	public static final String KeyType = "type";	//标签

	/**
	 * Message.what value posted once the order has loaded; MyHandler ignores every other value.
	 */
	protected static final int DEMAXIYA = 257;
	
	/**
	 * Compared with the orderType extra to choose buyer or seller wording and buttons; any other
	 * value leaves setOrderDetails showing nothing.
	 */
	public static final int ORDER_BUYER   = 10011;
	public static final int ORDER_SELLER  = 10012;
	
	/**
	 * Null until the fetch callback fills it; every step builder dereferences it, so none may run
	 * before the DEMAXIYA message arrives.
	 */
	private PTOrders orders;
	private PTRefund refund;
	
	private TextView tv_totalPrice;
	private TextView tv_buyerReason;
	private TextView tv_buyerDescription;
	private ImageView iv_seller_processing;
	private TextView tv_seller_processing1;
	private TextView tv_seller_processing2;
	private TextView tv_seller_processing3;
	private TextView tv_seller_processing4;
	private TextView tv_seller_processing1r;
	private TextView tv_seller_processing2r;
	private TextView tv_seller_processing3r;
	private TextView tv_seller_processing4r;
	private ImageView iv_refund;
	private TextView tv_refund1;
	private TextView tv_refund2;
	private TextView tv_refund3;
	private TextView tv_refund4;
	private TextView tv_refund1r;
	private TextView tv_refund2r;
	private TextView tv_refund3r;
	private TextView tv_refund4r;
	private TextView tv_startyear;		//申请退款的  年月日
	private TextView tv_starttime;		//申请退款的  时分
	/**
	 * Replaced in init by the Intent extra, which may be null; getOrder is only called when it is
	 * longer than 2 characters.
	 */
	private String orderID = "";
	private TextView tv_title;
	private Button   btn_pass;
	private Button   btn_reject;
	private ImageView iv_launch_application;
	
	/**
	 * Overlay shown while a status change is being saved; popRefund shows it and the save
	 * callbacks or the popup's cancel button hide it.
	 */
	private RelativeLayout submit_waiting;
	/**
	 * Loading overlay; init makes it visible and only MyHandler hides it, so a failed or empty
	 * fetch leaves it on screen.
	 */
	private RelativeLayout waiting;
	private FrameLayout root_view;
	private Button btn_cancel_refund;
	private Button btn_force_refund;
	private RelativeLayout rl_cancel_refund;
	private RelativeLayout rl_pass_reject;
	private ImageView iv_service_processing;	//客服处理中  图片
	private TextView tv_service_processing1;
	private TextView tv_service_processing2;
	private TextView tv_service_processing3 ;
	private TextView tv_service_processing4 ;
	private TextView tv_service_processing1Right ;
	private TextView tv_service_processing2Right ;
	private TextView tv_service_processing3Right ;
	private TextView tv_service_processing4Right ;
	private LinearLayout ll_service_processing;
	private TextView tv_seller_processing_title;	//卖家处理进度条  title
	private LinearLayout ll_title_hint;				//入口 申请退款 提醒文字
	/**
	 * Viewer role from the Intent, compared with ORDER_BUYER and ORDER_SELLER in setOrderDetails
	 * and in the serviceAgree/NotAgree builders.
	 */
	private int orderType;
	private RelativeLayout rl_button_title;
	private int type;
//退款状态 refundStatus = -11 退款成功, 
//退款状态 refundStatus = -12, 客服 退款成功
//退款状态 refundStatus = -13, 客服 退款失败
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before init, because init looks up every view by id in it.
		setContentView(R.layout.purchase_refund_time_stamp);
		init();
	}

	private void init(){
		
		submit_waiting = (RelativeLayout) findViewById(R.id.submit_waiting);
		waiting = (RelativeLayout) findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);
		rl_cancel_refund = (RelativeLayout) findViewById(R.id.rl_cancel_refund);
		rl_pass_reject = (RelativeLayout) findViewById(R.id.rl_pass_reject);
		root_view = (FrameLayout) findViewById(R.id.root_view);
		tv_title = (TextView) findViewById(R.id.tv_title);
		ll_title_hint = (LinearLayout) findViewById(R.id.ll_title_hint);
		rl_button_title = (RelativeLayout) findViewById(R.id.rl_button_title);
		iv_launch_application = (ImageView) findViewById(R.id.iv_launch_application);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_buyerReason = (TextView) findViewById(R.id.tv_buyerReason);
		tv_buyerDescription = (TextView) findViewById(R.id.tv_buyerDescription);
		tv_startyear = (TextView) findViewById(R.id.tv_startyear);
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		iv_seller_processing = (ImageView) findViewById(R.id.iv_seller_processing);
		tv_seller_processing_title = (TextView) findViewById(R.id.tv_seller_processing_title);
		tv_seller_processing1 = (TextView) findViewById(R.id.tv_seller_processing1);
		tv_seller_processing1r = (TextView) findViewById(R.id.tv_seller_processing1r);
		tv_seller_processing2 = (TextView) findViewById(R.id.tv_seller_processing2);
		tv_seller_processing2r = (TextView) findViewById(R.id.tv_seller_processing2r);
		tv_seller_processing3 = (TextView) findViewById(R.id.tv_seller_processing3);
		tv_seller_processing3r = (TextView) findViewById(R.id.tv_seller_processing3r);
		tv_seller_processing4 = (TextView) findViewById(R.id.tv_seller_processing4);
		tv_seller_processing4r = (TextView) findViewById(R.id.tv_seller_processing4r);
		ll_service_processing = (LinearLayout) findViewById(R.id.ll_service_processing);
		iv_service_processing = (ImageView) findViewById(R.id.iv_service_processing);
		tv_service_processing1 = (TextView) findViewById(R.id.tv_service_processing1);
		tv_service_processing1Right = (TextView) findViewById(R.id.tv_service_processing1Right);
		tv_service_processing2 = (TextView) findViewById(R.id.tv_service_processing2);
		tv_service_processing2Right = (TextView) findViewById(R.id.tv_service_processing2Right);
		tv_service_processing3 = (TextView) findViewById(R.id.tv_service_processing3);
		tv_service_processing3Right = (TextView) findViewById(R.id.tv_service_processing3Right);
		tv_service_processing4 = (TextView) findViewById(R.id.tv_service_processing4);
		tv_service_processing4Right = (TextView) findViewById(R.id.tv_service_processing4Right);
		iv_refund = (ImageView) findViewById(R.id.iv_refund);
		tv_refund1 = (TextView) findViewById(R.id.tv_refund1);
		tv_refund1r = (TextView) findViewById(R.id.tv_refund1r);
		tv_refund2 = (TextView) findViewById(R.id.tv_refund2);
		tv_refund2r = (TextView) findViewById(R.id.tv_refund2r);
		tv_refund3 = (TextView) findViewById(R.id.tv_refund3);
		tv_refund3r = (TextView) findViewById(R.id.tv_refund3r);
		tv_refund4 = (TextView) findViewById(R.id.tv_refund4);
		tv_refund4r = (TextView) findViewById(R.id.tv_refund4r);
		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		
		btn_pass = (Button) findViewById(R.id.btn_pass);
		btn_pass.setOnClickListener(this);
		btn_reject = (Button) findViewById(R.id.btn_reject);
		btn_reject.setOnClickListener(this);
		btn_cancel_refund = (Button) findViewById(R.id.btn_cancel_refund);
		btn_cancel_refund.setOnClickListener(this);
		btn_force_refund = (Button) findViewById(R.id.btn_force_refund);	//强制退款
		btn_force_refund.setOnClickListener(this);
		
		Intent intent  = getIntent();
		// orderID, orderType and type are the only extras that affect later behaviour; the fee,
		// reason and description extras read below are not used, and the screen takes those values
		// from the fetched order instead.
		orderID = intent.getStringExtra(KeyOrderId);
		double totalFee = intent.getDoubleExtra("totalFee", 0);
		String buyerReason = intent.getStringExtra("buyerReason");
		String buyerDescription = intent.getStringExtra("buyerDescription");
		orderType = intent.getIntExtra(KeyOrderType, 0);	//买家或卖家
		type = intent.getIntExtra(KeyType, 0);				//退款状态
		if (type != 0) {
			if (orderType == ORDER_BUYER) {
				Log.i(TAG, "买家 进入 ");
			} else if (orderType == ORDER_SELLER) {
				Log.i(TAG, "卖家 进入 ");
			}
		}
		if (orderID == null || orderID.length() <= 1) {
			orderID = intent.getStringExtra(KeyOrderId);
		}
		// An id of 2 characters or fewer, or a missing id, means no fetch is started and the
		// loading overlay stays visible.
		if (orderID != null && orderID.length() > 2) {
			getOrder(orderID);
		}
	}
	
	private void setOrderDetails(){
		if (orders != null) {   //防止null后线程NPE崩了
			// The shown state depends on both role and status; a pair not handled below leaves the
			// screen with only the price filled in by the handler.
			if (orderType == ORDER_BUYER) {
				switch (type) {
				case -13: //退款失败
					tv_title.setText(getString(R.string.buyer_refund_failed));
					
					serviceNotAgreeRefund();
					break;

				case -12:
					//客服代理 卖家退款成功
					tv_title.setText(getString(R.string.buyer_refund_success));
					serviceAgreeRefund();
					
					break;
					
				// For the buyer, the seller-step and refund-step texts both address the buyer, and
				// the button row is hidden because nothing is left to do.
				case -11: //卖家 已经 同意 退款    
					tv_title.setText(getString(R.string.refund_success));
					rl_button_title.setVisibility(View.GONE);
					initRefundSellerAgrees();
					
					break;
					
				// Status 11 gives the buyer a cancel button, through initLaunchApplication, while
				// the seller below gets pass and reject buttons instead.
				case 11: //  买家申请退款
					tv_title.setText(getString(R.string.refund_application_success));
					ll_title_hint.setVisibility(View.VISIBLE); 
					initLaunchApplication();
					
					break;
					
				// refundServiceDispose ends by hiding rl_button_title after initLaunchApplication
				// has shown it again, so the final visibility of the button row comes from that
				// method, not from these lines.
				case 12:   //客服处理中   
					tv_title.setText(getString(R.string.customer_service_processing));
					rl_button_title.setVisibility(View.VISIBLE);
					rl_cancel_refund.setVisibility(View.VISIBLE);
					rl_pass_reject.setVisibility(View.GONE);
					refundServiceDispose();
					
					break;
	
				default:
					break;
				}
			} else if (orderType == ORDER_SELLER) {
				switch (type) {
				case -13: //退款失败
					tv_title.setText(getString(R.string.refund_failed));
					serviceNotAgreeRefund();
					break;

				case -12:
					//客服代理 卖家退款成功
					tv_title.setText(getString(R.string.refund_success));
					serviceAgreeRefund();
					break;
					
				// Status -11 is also the value passRefund saves, and on success passRefund redraws
				// with the same refundAgrees builder.
				case -11: //卖家 已经 同意 退款    
					tv_title.setText(getString(R.string.you_have_agreed_refund));
					rl_button_title.setVisibility(View.GONE);
					ll_title_hint.setVisibility(View.INVISIBLE); 
					refundAgrees();
					break;
					
				case 11: //  买家申请退款
					tv_title.setText(getString(R.string.buyer_refund_application));
					tv_seller_processing_title.setText(getResources().getString(R.string.wait_for_processing));
					ll_title_hint.setVisibility(View.VISIBLE); 
					initLaunchApplicationSeller();
					
					break;
					
				// For the seller, refundNotAgrees fills the launch, seller-rejection and
				// customer-service steps in one chain.
				case 12:   //客服处理中   
					tv_title.setText(getString(R.string.customer_service_processing));
					rl_button_title.setVisibility(View.GONE);
					ll_title_hint.setVisibility(View.INVISIBLE); 
					refundNotAgrees();
	
					break;
					
				default:
					break;
				}
			}
		}
	}

	/**
	 * Copied from FragmentMyself.systemTimeOffset when the order arrives, then added to every
	 * stored timestamp before it is formatted.
	 */
	private long mySystemTimeOffset;
	
	private void getOrder(String orderID){
		if (orderID != null && orderID.length() > 2) {
			// The result arrives through a callback, so the views are not touched here; the work
			// is handed to myHandler instead.
			PTOrders.getOrdersByID(orderID, new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> list) {
					// A null or empty list is ignored, and with it the loading overlay stays
					// visible; only the first element is used when several come back.
					if (list != null && list.size() > 0) {
						Log.i("PRefundTSActivity",  list.toString());
						orders = list.get(0);
						Log.i("PRefundTSActivity", "orders:" + orders.toString());
						if(orders != null){
							// The offset is read at this moment, so a later change to
							// FragmentMyself.systemTimeOffset affects only the next fetch.
							mySystemTimeOffset = FragmentMyself.systemTimeOffset;
							Log.i("PRefundTSActivity", " mySystemTimeOffset: " + mySystemTimeOffset);
							Message message = new Message();
							message.what = DEMAXIYA;
							// Both orders and mySystemTimeOffset are set before the message is
							// sent, because handleMessage and the builders read both of them.
							myHandler.sendMessage(message);
						}
					}
				}
			});
		}
	}

	/**
	 * Fills the launch step (price, buyer reason, description, request date and time) and shows
	 * the buyer's cancel row; most other builders call it first and then change the button row.
	 */
	private void initLaunchApplication(){
		Log.i("PRefundTSActivity", "initLaunchApplication");
		rl_button_title.setVisibility(View.VISIBLE);
		rl_cancel_refund.setVisibility(View.VISIBLE);
		rl_pass_reject.setVisibility(View.GONE);
		iv_launch_application = (ImageView) findViewById(R.id.iv_launch_application);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_buyerReason = (TextView) findViewById(R.id.tv_buyerReason);
		tv_buyerDescription = (TextView) findViewById(R.id.tv_buyerDescription);
		tv_startyear = (TextView) findViewById(R.id.tv_startyear);
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		iv_launch_application.setImageResource(R.drawable.process_start_enable);
		// The block runs only for a reason of at least 2 characters; a null or one-character
		// reason leaves the reason, description and date views as they are.
		if (orders.getBuyerReason() != null && orders.getBuyerReason().length() > 1) {
			tv_totalPrice.setText(""+orders.getTotalPrice());
			tv_buyerReason.setText(""+orders.getBuyerReason());
			tv_buyerDescription.setText(orders.getBuyerDescription());
			
			// The stored stamp is shifted by the offset; if the sum is 0 or below, for example a
			// stamp of 1000 with an offset of -2000, no date is shown.
			long buyerTimeStamp = orders.getBuyerTimeStamp() + mySystemTimeOffset;
			if (buyerTimeStamp > 0) {
				
				// The boxed long is formatted as epoch milliseconds in the device's default time
				// zone and locale.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String startTime =  formatter.format(buyerTimeStamp);
					// In a string of the form yyyy-MM-dd HH:mm:ss, characters 0–9 hold the date,
					// index 10 is the space and 11–15 hold HH:mm, so the seconds are dropped.
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
				tv_startyear.setText(years);
				tv_starttime.setText(times);
			}
			
			
		}
	}
	
	/**
	 * Same launch step as initLaunchApplication, but it shows the seller's pass/reject row instead
	 * of the buyer's cancel row.
	 */
	private void initLaunchApplicationSeller(){
		rl_button_title.setVisibility(View.VISIBLE);
		rl_cancel_refund.setVisibility(View.GONE);
		rl_pass_reject.setVisibility(View.VISIBLE);
		iv_launch_application = (ImageView) findViewById(R.id.iv_launch_application);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_buyerReason = (TextView) findViewById(R.id.tv_buyerReason);
		tv_buyerDescription = (TextView) findViewById(R.id.tv_buyerDescription);
		tv_startyear = (TextView) findViewById(R.id.tv_startyear);
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		iv_launch_application.setImageResource(R.drawable.process_start_enable);
		if (orders.getBuyerReason() != null && orders.getBuyerReason().length() > 1) {
			tv_totalPrice.setText(""+orders.getTotalPrice());
			tv_buyerReason.setText(""+orders.getBuyerReason());
			tv_buyerDescription.setText(orders.getBuyerDescription());
			long buyerTimeStamp = orders.getBuyerTimeStamp() + mySystemTimeOffset;
			if (buyerTimeStamp > 0) {
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String startTime = formatter.format(buyerTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					 Log.i("PRefundTSActivity","startTime="+startTime+"     ,years ："+years+"     ,timess ："+times);
				tv_startyear.setText(years);
				tv_starttime.setText(times);
			}
			
			
			
		}
	}
	
	/**
	 * The buyer-side view after the seller agreed: the seller step and refund step are both marked
	 * done, and both get the order's update time.
	 */
	private void initRefundSellerAgrees(){
		initLaunchApplication();
		iv_seller_processing.setImageResource(R.drawable.process_start_enable);
		tv_seller_processing_title.setText(getResources().getString(R.string.seller_processing));
		tv_seller_processing1.setText(getResources().getString(R.string.seller_already_agree_refund));
		tv_seller_processing2.setVisibility(View.GONE);
		tv_seller_processing2r.setVisibility(View.GONE);
		tv_seller_processing3.setVisibility(View.GONE);
		tv_seller_processing3r.setVisibility(View.GONE);
		iv_refund.setImageResource(R.drawable.process_start_enable);
		tv_refund1.setText(getResources().getString(R.string.refund_is_success_isok_you));
		tv_refund2.setVisibility(View.GONE);
		tv_refund2r.setVisibility(View.GONE);
		tv_refund3.setVisibility(View.GONE);
		tv_refund3r.setVisibility(View.GONE);
		
		// The update timestamp stands for both the seller's agreement time and the refund time
		// here, so the two steps always show the same date.
		long updateTimeStamp = orders.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(updateTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_seller_processing4.setText(years);
			tv_seller_processing4r.setText(times);
									
			tv_refund4.setText(years);
			tv_refund4r.setText(times);
		}
		// This must come after initLaunchApplication, which made the button row visible at the
		// start of this method.
		rl_button_title.setVisibility(View.GONE);
		
	}
	
	/**
	 * Fills only the seller step with the rejection, reason, explanation and seller time; unlike
	 * most builders, it does not call initLaunchApplication, so callers have to draw the launch
	 * step themselves.
	 */
	private void refundSellerNotAgrees(){
		tv_seller_processing_title.setText(getResources().getString(R.string.seller_processing));
		iv_seller_processing.setImageResource(R.drawable.process_start_enable);
		tv_seller_processing1.setText(getResources().getString(R.string.seller_you_already_reject_refund));
		tv_seller_processing2.setText(getResources().getString(R.string.reason));
		// getSellerReason and getSellerDescription are put into the views as returned, with no
		// check for null or length.
		tv_seller_processing2r.setText(orders.getSellerReason());
		tv_seller_processing3.setText(getResources().getString(R.string.explain));
		tv_seller_processing3r.setText(orders.getSellerDescription());
		long sellerTimeStamp = orders.getSellerTimeStamp() + mySystemTimeOffset;
		if(sellerTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(sellerTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_seller_processing4.setText(years);
			tv_seller_processing4r.setText(times);
		}
	}

	/**
	 * The seller-side view after agreeing; it is used for status -11 and after a successful
	 * passRefund.
	 */
	private void refundAgrees(){
		initLaunchApplication();
		iv_seller_processing.setImageResource(R.drawable.process_start_enable);
		tv_seller_processing_title.setText(getResources().getString(R.string.seller_processing));
		tv_seller_processing1.setText(getResources().getString(R.string.you_already_agree_refund));
		tv_seller_processing2.setVisibility(View.GONE);
		tv_seller_processing2r.setVisibility(View.GONE);
		tv_seller_processing3.setVisibility(View.GONE);
		tv_seller_processing3r.setVisibility(View.GONE);
		rl_button_title.setVisibility(View.GONE);
		iv_refund.setImageResource(R.drawable.process_start_enable);
		tv_refund1.setText(getResources().getString(R.string.refund_is_success_isok));
		// The right-hand refund text is hidden here but left visible in initRefundSellerAgrees, so
		// the two -11 layouts differ in that view.
		tv_refund1r.setVisibility(View.GONE);
		tv_refund2.setVisibility(View.GONE);
		tv_refund2r.setVisibility(View.GONE);
		tv_refund3.setVisibility(View.GONE);
		tv_refund3r.setVisibility(View.GONE);
		long updateTimeStamp = orders.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(updateTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_seller_processing4.setText(years);
			tv_seller_processing4r.setText(times);
									
			tv_refund4.setText(years);
			tv_refund4r.setText(times);
		}
	}
	
	/**
	 * The seller-side view while customer service is handling a rejected refund.
	 */
	private void refundNotAgrees(){
		initLaunchApplication();
		tv_seller_processing_title.setText(getResources().getString(R.string.seller_processing));
		iv_seller_processing.setImageResource(R.drawable.process_start_enable);
		tv_seller_processing1.setText(getResources().getString(R.string.you_already_reject_refund));
		tv_seller_processing2.setText(getResources().getString(R.string.reason));
		tv_seller_processing2r.setText(orders.getSellerReason());
		tv_seller_processing3.setText(getResources().getString(R.string.explain));
		tv_seller_processing3r.setText(orders.getSellerDescription());
		
		long sellerTimeStamp = orders.getSellerTimeStamp() + mySystemTimeOffset;
		if(sellerTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(sellerTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_seller_processing4.setText(years);
			tv_seller_processing4r.setText(times);
		}
		// refundServiceDispose calls refundSellerNotAgrees, so tv_seller_processing1 ends up with
		// that method's wording, not the text set above.
		refundServiceDispose();
	}
	
	/**
	 * Draws the launch step, the seller-rejection step and an in-progress customer-service step,
	 * then hides the buttons.
	 */
	private void refundServiceDispose(){
		// Runs before initLaunchApplication, so the launch step is redrawn after the seller step;
		// neither touches the other's views.
		refundSellerNotAgrees();
		initLaunchApplication();
		ll_service_processing.setVisibility(View.VISIBLE);
		iv_service_processing.setImageResource(R.drawable.process_start_enable);
		tv_service_processing1.setText(getResources().getString(R.string.service_disposeing));
		tv_service_processing1Right.setVisibility(View.GONE);
		tv_service_processing2.setVisibility(View.GONE);
		tv_service_processing2Right.setVisibility(View.GONE);
		tv_service_processing3.setVisibility(View.GONE);
		tv_service_processing3Right.setVisibility(View.GONE);
		
		long updateTimeStamp = orders.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(updateTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_service_processing4.setText(years);
			tv_service_processing4Right.setText(times);
		}
		// Hidden last, because initLaunchApplication, called above, made it visible.
		rl_button_title.setVisibility(View.GONE);
		
	}
	/**
	 * 客服处理完成
	 */
	private void refundServiceOver(){
		// Reuses the customer-service views filled by refundServiceDispose and sets them to the
		// finished state; it reads orders.getStatus(), not the type extra.
		ll_service_processing.setVisibility(View.VISIBLE);
		iv_service_processing.setImageResource(R.drawable.process_start_enable);
		tv_service_processing1.setText(getResources().getString(R.string.service_disposeing_isover));
		tv_service_processing1Right.setVisibility(View.GONE);
		
//		    refundStatus = -12, 客服 退款成功
//    		refundStatus = -13, 客服 退款失败
		
		if (orders.getStatus() == -12) {
			// Only the stored status -12 or -13 picks new wording; any other value leaves this
			// view's earlier text.
			tv_service_processing2.setText(getString(R.string.service_disposeing_agree));
		} else if(orders.getStatus() == -13){
			tv_service_processing2.setText(getString(R.string.service_disposeing_notagree));
		}
		tv_service_processing2.setVisibility(View.GONE);
		tv_service_processing3.setVisibility(View.INVISIBLE);
		tv_service_processing3Right.setVisibility(View.INVISIBLE);
		tv_service_processing4.setVisibility(View.INVISIBLE);
		tv_service_processing4Right.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Customer service agreed to the refund. Whatever runs later rewrites the shared views. Here
	 * refundServiceOver runs after the seller-side step, so its finished text replaces the
	 * in-progress text that refundNotAgrees leaves, and the refund step is filled last.
	 */
	private void serviceAgreeRefund(){
		// When orderType matches neither constant, neither seller branch below runs, and only the
		// launch, service and refund steps are filled.
		initLaunchApplication();
		if (orderType == ORDER_BUYER) {
			//买家
			refundSellerNotAgrees();
		} else if (orderType == ORDER_SELLER) {
			//卖家
			refundNotAgrees();
		}
		// It must follow the seller-side call, because for the seller that call has already set
		// the service views to the in-progress state.
		refundServiceOver();
		iv_refund.setImageResource(R.drawable.process_start_enable);
		
		// The buyer and the seller get different success wording on the refund step.
		if (orderType == ORDER_BUYER) {
			//买家
			tv_refund1.setText(getResources().getString(R.string.refund_is_success_isok_you));
		} else if (orderType == ORDER_SELLER) {
			//卖家
			tv_refund1.setText(getResources().getString(R.string.refund_is_success_isok));
		}
		
		tv_refund2.setVisibility(View.GONE);
		tv_refund2r.setVisibility(View.GONE);
		tv_refund3.setVisibility(View.GONE);
		tv_refund3r.setVisibility(View.GONE);
		// The refund step's time is the order's update time plus the offset; a sum of 0 or below
		// leaves it blank.
		long updateTimeStamp = orders.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(updateTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_refund4.setText(years);		
			tv_refund4r.setText(times);
		}
		rl_button_title.setVisibility(View.GONE);
	}

	/**
	 * Same sequence as serviceAgreeRefund but with failure wording on the refund step; it is used
	 * for status -13.
	 */
	private void serviceNotAgreeRefund(){
		initLaunchApplication();
		if (orderType == ORDER_BUYER) {
			//买家
			refundSellerNotAgrees();
		} else if (orderType == ORDER_SELLER) {
			//卖家
			refundNotAgrees();
		}
		refundServiceOver();
		iv_refund.setImageResource(R.drawable.process_start_enable);
		if (orderType == ORDER_BUYER) {
			//买家
			tv_refund1.setText(getResources().getString(R.string.refund_is_fail_isok_you));
		} else if (orderType == ORDER_SELLER) {
			//卖家
			tv_refund1.setText(getResources().getString(R.string.refund_is_fail_isok_you));
		}
		tv_refund2.setVisibility(View.GONE);
		tv_refund2r.setVisibility(View.GONE);
		tv_refund3.setVisibility(View.GONE);
		tv_refund3r.setVisibility(View.GONE);
		long updateTimeStamp = orders.getUpdateTimeStamp() + mySystemTimeOffset;
		if(updateTimeStamp > 0){
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime =  formatter.format(updateTimeStamp);
					String  years = startTime.substring(0, 10);//年月日
					String  times = startTime.substring(11, 16); //时分
					Log.i("PRefundTSActivity","startTime="+"     ,years ："+years+"     ,timess ："+times);
			tv_refund4.setText(years);	
			tv_refund4r.setText(times);
		}
		rl_button_title.setVisibility(View.GONE);
	}
	
	/**
	 * Runs setOrderDetails on the thread the handler belongs to, so the fetch callback never
	 * updates views directly.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEMAXIYA:
				// The price is set here as well, so it shows even when initLaunchApplication's
				// reason check skips its own price line.
				tv_totalPrice.setText("" + orders.getTotalPrice());
				// This is the only place the loading overlay is hidden.
				waiting.setVisibility(View.GONE);
				Log.i(TAG, "myHandler    order=" + orders.toString());
				setOrderDetails();
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Created as this activity is built, so the handler is bound to the looper of the thread that
	 * creates the activity.
	 */
	Handler myHandler = new MyHandler();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the reject screen refetches the order, which runs the whole handler
		// path again and redraws the steps.
		switch (requestCode) {
		case REQUESTCODE_START:
			if (resultCode == RESULT_OK) {
				if (orderID != null && orderID.length() > 2) {
					getOrder(orderID);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;

		case R.id.btn_reject:	//拒绝退款
			// Opens the reject form for this order as the seller; orders must already be loaded,
			// since its id is read here.
			Intent intent = new Intent(getApplicationContext(),PApplyRefundActivity.class);
			intent.putExtra(KeyOrderId, orders.getId());
			intent.putExtra(KeyOrderType, ORDER_SELLER);
			startActivityForResult(intent, REQUESTCODE_START);
			// The result is set before finish, so the screen that opened this one receives
			// RESULT_OK.
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.btn_pass :	//同意退款
			// -11 makes the confirm button call passRefund.
			popRefund(root_view, getResources().getString(R.string.buyer_apply_refund_what), -11);
			break;
		case R.id.btn_cancel_refund:	//撤销退款
			// 10 makes the confirm button call cancelRefund, which saves status 10.
			popRefund(root_view, getResources().getString(R.string.buyer_cancel_apply_refund_what), 10);
			break;

		default:
			break;
		}
	}

	/**
	 * 同意退款    type: -11, 同意后状态进入同意退款
	 */
	private void passRefund(){
		// The status is changed on the local object first; save then sends the whole object.
		orders.setStatus(-11);
		orders.save(new PTOrders.SaveCallback() {
			
			@Override
			public void saveCallback(boolean result) {
				// On success, the opener is told through RESULT_OK and the seller's agreed view is
				// drawn in place, without a refetch.
				if (result) {
					PRefundTSActivity.this.setResult(RESULT_OK);
					PRefundTSActivity.this.submit_waiting.setVisibility(View.GONE);
					
					refundAgrees();
				}else{
					PRefundTSActivity.this.submit_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.order_again_operate), root_view);
				}
			}
		});
	}
	
	/**
	 * 买家撤销退款申请
	 */
	private void cancelRefund(){
		// The buyer's cancel writes status 10 and, on success, closes the screen.
		orders.setStatus(10);
		orders.save(new PTOrders.SaveCallback() {
			
			@Override
			public void saveCallback(boolean result) {
				if (result) {
					PRefundTSActivity.this.setResult(RESULT_OK);
					PRefundTSActivity.this.submit_waiting.setVisibility(View.GONE);
					
					PRefundTSActivity.this.finish();
				}else{
					// RESULT_OK is also set on failure, so the opener gets the same result whether
					// or not the save worked.
					PRefundTSActivity.this.setResult(RESULT_OK);
					PRefundTSActivity.this.submit_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.order_again_operate), root_view);
				}
			}
		});
	}
	
	
	
	/**退款确认弹出框
	 * @param convertView
	 * @param title		这个是 提示标题 ，根据不同的地方有不同的提示语
	 * @param setStatus 确定后要设置的订单状态：-11 同意退款，10 撤销退款申请
	 */
	private void popRefund(View convertView,String title,final int setStatus) {
		// Builds a full-screen confirmation popup; setStatus picks the action run by the confirm
		// button.
		final PopupWindow popQuit = new PopupWindow(this);
		View viewQuit = LayoutInflater.from(this).inflate(R.layout.sold_cancel_popupwindows, null);
		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		tv_title.setText(title);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);

		popQuit.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popQuit.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Being focusable lets the popup receive key events such as back, and with outside touches
		// off it is dismissed only by its own buttons.
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);
		// The animation starts on the inner panel before the popup is shown, and each button
		// clears it after dismissing.
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
		popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);

		// 取消 按钮响应监听
		TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
		tv_quit_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the saving overlay in case it is showing; nothing is saved on this path.
				submit_waiting.setVisibility(View.GONE);
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		// 确定 按钮响应监听
		TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (setStatus) {
				case -11:	//同意退款
					// The overlay is shown before the save starts and stays until the save
					// callback hides it.
					submit_waiting.setVisibility(View.VISIBLE);
					passRefund();
					popQuit.dismiss();
					time_ll_popup3.clearAnimation();
					break;
					
				case 10:	//撤销申请退款
					submit_waiting.setVisibility(View.VISIBLE);
					cancelRefund();
					popQuit.dismiss();
					time_ll_popup3.clearAnimation();
					break;
					

				// Any other setStatus does nothing, and the popup stays open.
				default:
					break;
				}
			}
		});
	}
}
