/*
 * Lets the user rate a finished order. It loads the order named by the "purchaseid" extra and
 * shows the other party's avatar, job title and name taken from the intent. It collects two star
 * ratings, a certification checkbox and up to 100 characters of text into fields. The order lookup
 * runs asynchronously and is the only place that creates the review object, so publishing is
 * refused until that callback has filled both orders and review. Publishing copies ids from the
 * order and the collected values into the review and saves it; only after that save succeeds is
 * the order given a new status and saved too.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReview;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class EvaluateActivity extends Activity implements View.OnClickListener{

	public static final String TAG="EvaluateActivity";

	/**
	 * Used as the anchor view for every snackbar this screen shows.
	 */
	private LinearLayout root_view;
	
	//评价是否有诚信认证
	private CheckBox cb_skills_certification;
	//评价积分
	private int creditRating;
	//好评判定:
	private int friendImpression;
	//评论内容
	private String content;
	
	//评论
	private PTReview review;
	//订单
	private PTOrders orders;
	//我
	private PTProfile myProfile;

	private EditText et_description;
	//字数
	private TextView tv_character_num;
	//等待
	private RelativeLayout sip_init_waiting;
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        init();
    }

	private void init() {
		
		Intent intent = getIntent();
		
		String orderID=intent.getStringExtra("purchaseid");
		// Null or empty ids skip the lookup. getOrder also requires more than two characters, so a
		// one- or two-character id likewise leaves orders and review null, and publishing then
		// fails with save_fail.
		if(orderID!=null&&orderID.length()>0){
			getOrder(orderID);
		}
		PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
			
			@Override
			public void getProfileCallback(PTProfile profile) {
				myProfile=profile;
			}
		});
		//上一页面传入的用户信息
		String avator = intent.getStringExtra("purchaseavator");
		String jobTitle =  intent.getStringExtra("purchasejob");
		String name =  intent.getStringExtra("purchasename");
		
		sip_init_waiting = (RelativeLayout) findViewById(R.id.sip_init_waiting);
		
		root_view= (LinearLayout) findViewById(R.id.root_view);
		
		CircleImageView iv_avator = (CircleImageView) findViewById(R.id.iv_avator);
		TextView tv_job_title = (TextView) findViewById(R.id.tv_job_title);
		TextView tv_to_find = (TextView) findViewById(R.id.tv_to_find);
		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		
		Utils.getUriToView(getApplicationContext(), avator, iv_avator);
		tv_job_title.setText(jobTitle);
		tv_name.setText(name);
		
		//返回按钮
		Button btn_return = (Button) findViewById(R.id.btn_return);
		//监听
		btn_return.setOnClickListener(this);
		//发布按钮
		Button btn_publish = (Button) findViewById(R.id.btn_publish);
		//监听
		btn_publish.setOnClickListener(this);
		
	   // 信用评价:
		RatingBar ratingBarCredit = (RatingBar) findViewById(R.id.ratingBar);
		ratingBarCredit.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				Log.i(TAG, "ratingBarCredit" + "   ratingBar :"+ratingBar.toString()+"  rating :"+rating+ "  fromUser :"+fromUser);
				// The float rating is truncated, so 3.5 stars becomes 3; a half star (0.5) becomes
				// 0, which the publish check treats as not rated.
				creditRating=(int)rating;
			
			}
		});

		// 好评判定:
		RatingBar ratingBarFriend = (RatingBar) findViewById(R.id.ratingBar2);
		ratingBarFriend.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				Log.i(TAG, "ratingBarFriend" + "   ratingBar :"+ratingBar.toString()+"  rating :"+rating+ "  fromUser :"+fromUser);
				// Same truncation as the credit rating. The value stays 0 until the user touches
				// this bar, and 0 blocks publishing.
				friendImpression=(int)rating;
				
			}
		});
		
		
		
		cb_skills_certification = (CheckBox) findViewById(R.id.cb_skills_certification);
		cb_skills_certification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				//判断勾选情况
				if(review==null){
					// The review only exists once the order lookup has returned, so toggles before
					// then are ignored here; onClick copies the checkbox state again before
					// saving, so no choice is lost.
					return;
				}
				if(isChecked){
					//添加评价信息
					review.setIsCertificated(true);
					
				}else{
					review.setIsCertificated(false);
					
				}
				
			}
		});
		//评价内容输入框
		et_description = (EditText) findViewById(R.id.et_description);
		//输入字数
		tv_character_num = (TextView) findViewById(R.id.tv_character_num);
		//输入字数限制
        et_description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        // Keeps content and the counter in step with the field; with the 100-character filter
        // above, the counter ranges from 0 to 100.
        et_description.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field rather than s, so content always holds the full current
				// text. If the user never types, content stays null, but the empty-text check in
				// onClick stops publishing in that case.
				content = et_description.getText().toString();
				Log.e(TAG , "S="+s+"  ,start="+start+"  ,before="+before
						+"  ,count="+content.length());
				if(s!=null){
					tv_character_num.setText(""+content.length());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	/**
	 * 通过订单号获取评论 
	 * @param orderID 订单号
	 */
	private void getReview(String orderID) {
		// Only logs the returned list; no field is set from it.
		PTReview.getReviewsByOrderID(orderID, new PTReview.GetCallback() {
			
			@Override
			public void onReviews(List<PTReview> listComment) {
				if(listComment!=null){
					Log.i(TAG, listComment.toString());
				}
				
			}
		});
	}
	/**
	 * 通过ID获取订单在数据库查询 
	 * @param orderID 订单号
	 */
	private void getOrder(String orderID){
		if(orderID!=null&&orderID.length()>2){
			PTOrders.getOrdersByID(orderID, new com.cyridor.app.model.PTOrders.GetCallback() {
				
				

				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					// Only the first order in the list is used; a null or empty list leaves orders
					// and review null, which later makes publish report save_fail.
					if(listPTOrders!=null&&listPTOrders.size()>0){
						Log.i(TAG, listPTOrders.toString());
						orders = listPTOrders.get(0);
						// A fresh review is created on each successful lookup, replacing any
						// earlier one and its certification flag; onClick sets that flag again
						// from the checkbox.
						review = new PTReview();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
			//点击返回按钮
        	case R.id.btn_return:
        		finish();
				break;
				//点击发布按钮
			case R.id.btn_publish:
				// The waiting overlay is shown first, and every early return below hides it again.
				// Checks run in a fixed order, so with credit 4 and impression 0 only the
				// impression message appears.
				sip_init_waiting.setVisibility(View.VISIBLE);
				if(creditRating<=0){
					sip_init_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.credit_rating_not_evaluate),root_view);
					return;
				}
				if(friendImpression<=0){
					sip_init_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.friend_impression_not_evaluate),root_view);
					return;
				}
				if(et_description.getText()!=null&&et_description.getText().length()<=0){
					sip_init_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.service_not_evaluate),root_view);
					return;
				}
				if(review==null||orders==null){
					sip_init_waiting.setVisibility(View.GONE);
					ToastUtil.showSnackbar(getString(R.string.save_fail),root_view);
					return;
				}
				review.setIsCertificated(cb_skills_certification.isChecked());
				//买方id
				review.setBuyer(orders.getBuyerId());
				//销售id
				review.setSeller(orders.getSellerId());
				//服务id
				review.setHelpOrServiceId(orders.getHelpOrServiceId());
				//订单id
				review.setOrderId(orders.getId());
				//描述
				review.setDescription(content);
				//时间戳
				long timeStamp= System.currentTimeMillis();
				review.setTimestamp(timeStamp);
				//添加信用评论积分
				review.setCreditRating(creditRating);
				//好评判定
				review.setImpression(friendImpression);
				
				saveReview(review);
				break;
        	
        default:
				break;
		}
	}
	/**
	 * 保存订单修改信息 
	 */
	private void saveOrder(){
		// Sets the order's status code to 13 before saving; this runs only from the success path
		// of the review save.
		orders.setStatus(13);
		
		orders.save(new PTOrders.SaveCallback() {
			
			@Override
			public void saveCallback(boolean success) {
				// On success the activity finishes and reports RESULT_OK; on failure it stays
				// open, although the review has already been saved by then.
				if (success) {
					finish();
					ToastUtil.showSnackbar(getString(R.string.save_success),root_view);
					setResult(Activity.RESULT_OK);
				}else{
					ToastUtil.showSnackbar(getString(R.string.save_fail),root_view);
				}
				
			}
		});
	}
	/**
	 * 保存评价 
	 * @param review 评价
	 */
	private void saveReview(PTReview review) {
		Log.i(TAG, review.toString());
			// On success the screen closes. On failure it stays open and records RESULT_CANCELED.
			review.save(new PTReview.SaveCallback() {
			
			@Override
			public void onSaved(boolean success) {
				// A successful review save sets RESULT_OK and hands off to saveOrder, whose result
				// decides whether the screen closes.
				if (success) {
					sip_init_waiting.setVisibility(View.GONE);
					setResult(Activity.RESULT_OK);
					saveOrder();
					Log.i(TAG, "saveReview    保存成功");
					ToastUtil.showSnackbar(getString(R.string.save_success),root_view);
					
					
					
				}else{
					setResult(Activity.RESULT_CANCELED);
					sip_init_waiting.setVisibility(View.GONE);
					Log.i(TAG, "saveReview    保存失败");
					ToastUtil.showSnackbar(getString(R.string.save_fail),root_view);
				}
				
				
			}
		});
	}
	
	
}
