/*
 * Shows one bid order from the participant's side. The order passed in the intent is fetched again
 * by id. Its status code picks a status label and whether the single action button shows and what
 * it says. The order's log documents are then fetched and drawn as a timeline, where the first
 * record gets the highlighted icon, black text and, when its status is "9", an appeal link. Chat
 * messages whose trimmed subject is "$#taskOrder" or "$#task" trigger the same reload, so the page
 * follows changes while it is open. viewMode switches between the record list (0) and an appeal
 * view (1); back() and the back key undo the appeal view.
 */
package com.cyridor.app.activity.order;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参与人竞单详情页
 * */

public class JoinDetailsActivity extends BaseAcivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;
	private TextView statusText;
	private TextView taskNameText;
	private TextView addressText;
	private MoneyView priceView;
	private LinearLayout recordLayout;          //显示更多日志的地方
	Button doButton;
	RelativeLayout appealLayout;                //申诉人信息区域
	CircleImageView appealLogo;                 //申诉头像
	LinearLayout appealInfoLayout;              //申诉信息展示
	TextView appealDetailsText;                 //申诉详细信息
	TextView appealTagText;                     //申诉标识
	/**
	 * Container that is hidden while the appeal view is shown and made visible again by back().
	 */
	RelativeLayout recordContentLayout;	




	String TAG = "JoinDetailsActivity";
	
	/**
	 * Current order: replaced by each successful loadOrder and edited locally after a successful
	 * cancel; its id drives every fetch and write on this page.
	 */
	PTCampaigner campaigner;
	/**
	 * Set to 1 when the appeal link is tapped; onKeyDown and back() read it to decide between
	 * closing the page and restoring the record list.
	 */
	int viewMode=0;  //正常浏览模式;
	
	
	private PTChatManager chatManager;
	/**
	 * Kept in a field so onDestroy can remove the same listener instance from the chat manager.
	 */
	private PTChatManager.OnChatMessageChangeListener chatListener;
	
	RelativeLayout infoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_join_details);

		// The extras must exist and hold a PTCampaigner under "order"; a missing extras bundle
		// makes this line throw before any view is bound.
		campaigner = (PTCampaigner) this.getIntent().getExtras()
				.getSerializable("order");

		// Views are bound before loadOrder, because its callback writes into them through
		// refreshOrderView.
		bindViews();
		loadOrder();  //加载order对象
		
        // The chat manager is obtained with the application context, not the activity.
        chatManager = PTChatManager
                .getInstance(TimeApplication.getInstance().getApplicationContext());
        
        // 添加一个监听
        chatListener = new PTChatManager.OnChatMessageChangeListener(){
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void OnChatMessageChanged(final PTChatMessage message,boolean login) {
                    if(message!=null&&message.getSubject()!=null)
                    {
                    	// The subject is trimmed before comparing, so surrounding whitespace still
                    	// matches; any other subject is ignored.
                    	if("$#taskOrder".equals(message.getSubject().trim())||
                    			"$#task".equals(message.getSubject().trim()))
                    	{
                    		//查找订单详情
                    		loadOrder();
                    	} 
                    }
                       
                }
                
                
        };
        // Registered for the activity's lifetime and removed in onDestroy.
        chatManager.addChatMessageChangedListener(chatListener);
	}
	
	/**加载oder 根据订单id**/
	final void loadOrder()
	{
		

    	// Only the first element of a non-empty result is used. A null or empty list, or a
    	// failure, leaves the current order and views unchanged.
    	PTCampaigner.getCmpOrderByID(campaigner.getId(), new PTCampaigner.GetCallback() {

			@Override
			public void onSuccess(ArrayList<PTCampaigner> data) {
				Log.i("aaa", "data     listComment     " + data);
				 if (data != null && data.size() > 0) {
					 
					 PTCampaigner c = data.get(0);
					 campaigner=c;
					 refreshOrderView();
				 }
			}

			@Override
			public void onFailure(int errCode) {

			}

		});
	}

	/**
	 * 初始化
	 */
	private void bindViews() {
		// Tapping the info area opens the task details page, see onClick.
		infoLayout=(RelativeLayout) findViewById(R.id.act_join_details_info_rl);
		infoLayout.setOnClickListener(this);
		
		//申诉记录展示
		appealLayout=(RelativeLayout) findViewById(R.id.act_join_details_shensu_pepele_rl);
		appealLogo=(CircleImageView) findViewById(R.id.act_join_details_shensu_pepele_logo);
		appealInfoLayout=(LinearLayout) findViewById(R.id.act_join_details_shensu_info_ll);
		appealDetailsText=(TextView) findViewById(R.id.act_join_details_shensu_info_details_tv);
		appealTagText=(TextView) findViewById(R.id.act_join_details_shensu_info_tag);
		recordContentLayout=(RelativeLayout) findViewById(R.id.act_join_details_record_content_rl);
		
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("竞单详情");
		
		statusText = (TextView) findViewById(R.id.act_join_details_status_tv);
		taskNameText = (TextView) findViewById(R.id.act_join_details_taskname);
		addressText = (TextView) findViewById(R.id.act_join_details_address);
		priceView=(MoneyView) findViewById(R.id.act_join_details_price_1_tv);
		recordLayout = (LinearLayout) findViewById(R.id.act_join_details_record_ll);
		doButton=(Button) findViewById(R.id.act_join_details_do_btn);
		doButton.setOnClickListener(this);
		

	}

	/**
	 * 设置订单的不同状态，用于显示不同按钮
	 */
	final void refreshOrderView() {
		
		if (campaigner != null) {

			 try {
				 // The loading dialog is dismissed in the log-fetch callback below. An exception
				 // while showing it is printed and ignored so the refresh still runs.
				 DialogUtils.showLoading(this, "数据加载中...");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Each status code maps to a label. Only 1 (button text 取消订单) and 3 (button text 提交验收)
			// make the button visible, and the other listed codes hide it. An unlisted code, for
			// example 5, leaves both the label and the button as they were.
			if (campaigner.getOrderStatus() == 1) {
				statusText.setText("新订单");
				doButton.setText("取消订单");
	    		doButton.setVisibility(View.VISIBLE);
			}
			else if (campaigner.getOrderStatus() == -1) {
				statusText.setText("取消竞单");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 2) {
				statusText.setText("竞单成功");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == -2) {
				statusText.setText("被淘汰");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 3) {
				statusText.setText("任务执行中");
				doButton.setText("提交验收");
	    		doButton.setVisibility(View.VISIBLE);
			} else if (campaigner.getOrderStatus() == -4) {
				statusText.setText("任务已取消");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 7) {
				statusText.setText("验收中");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 8) {
				statusText.setText("验收通过");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 9) {
				statusText.setText("申诉中");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == -9) {
				statusText.setText("申诉失败");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 10) {
				statusText.setText("任务过期");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 11) {
				statusText.setText("对方申诉成功，任务已关闭");
				doButton.setVisibility(View.GONE);
			} else if (campaigner.getOrderStatus() == 12) {
				statusText.setText("任务完成");
				doButton.setVisibility(View.GONE);
			}
			
			
			taskNameText.setText(campaigner.getTaskTitle());
			
			
			
		          // A null or empty address shows the fallback text instead.
		          if(campaigner.getTaskAddress()!=null&& !"".equals(campaigner.getTaskAddress()))
                  {
	
			          String strLocations="";
			          strLocations=campaigner.getTaskAddress();
			            addressText.setText(strLocations);
                  }
			          else
			          {
			        	  addressText.setText("没有获取到地址");
			          }
			
		          // The price is concatenated onto an empty string to turn it into text.
		          priceView.setMoneyText(""+campaigner.getTaskPrice());

            //刷新记录
		    HubDocument.fetchAll("order_log/"+campaigner.getId(), new HubHandler<List<HubDocument>>() {
			
				@Override
				public void handle(HubResult<List<HubDocument>> result) {
					
					// Dismissed before the result is checked, so the dialog also closes on a
					// failure or a null result.
					DialogUtils.dismissLoading();
					
					if (null != result) {
						if (result.isSuccess()) {
							
	                         List<HubDocument> list = result.value();
	                         ArrayList<Map<String,String>>	records=new ArrayList<Map<String,String>>();
	
	
	                            if (null != list && list.size() > 0) {
	                              for(int i=0;i<list.size();i++)
	                              {
	                                 
	                                  try {
	                                  
	                                  // Each document is turned into JSON and reduced to three
	                                  // strings: "_author" as uid, "s" and "ts". A document
	                                  // missing any of these throws JSONException before it is
	                                  // added, so it is skipped and the rest still render.
	                                  JSONObject jsObj = new JSONObject(list.get(i).toJson().toString());
	                                  Map<String,String> record = new HashMap<String,String>();
	                                  record.put("uid", jsObj.getString("_author"));
	                                  record.put("s", jsObj.getInt("s")+"");
	                                  record.put("ts", jsObj.getLong("ts")+"");
	                                  records.add(record);
	                                  
	                                  } catch (JSONException e) {
	                                      e.printStackTrace();
	                                  }
	                               
	                              }
	                              // Rendering happens only for a non-empty fetch; an empty one
	                              // leaves the previously drawn rows in place.
	                              renderRecords(records);
	                            }
	                            else
	                            {
	                            	Log.d(TAG, "getRecord list = null");
	                            }
	
							
						} else {
							Log.e(TAG, "getRecord Error", result.error());
						}
					}
				}
			});
		    
		}
		
	}
	




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			
			back();
			break;
		case R.id.act_join_details_do_btn:
 
			// Status 1 cancels. Any status above 2 either opens a chat (9) or submits acceptance.
			// Other statuses of 2 and below do nothing.
			if( campaigner.getOrderStatus()==1 )
			{
				cancel();
			}
			else if(campaigner.getOrderStatus()>2)
			{
				
				//申诉中时联系对方
				 if( campaigner.getOrderStatus()==9 )
				 {
					   //对方的基本信息
					    PTProfile.getUserProfile(campaigner.getUid(),new PTProfile.GetProfileCallback() {
							
							@Override
							public void onProfile(PTProfile profile) {
									Intent i = new Intent();
									i.setClass(JoinDetailsActivity.this, ChatActivity.class);
									i.putExtra("useravator", profile.getAvator());
									i.putExtra("userId", profile.getUsername());
									i.putExtra("username", profile.getNickname());
									i.putExtra("@#$Beloonging@#$", campaigner.getId());
									startActivity(i);
							}
						});
						
					 
				 }
				else
				{
					
				
					//否则直接提交验收
					submitAcceptance();
				}
			}
			break;
			
		case R.id.act_join_details_info_rl:   //进入详情页面
			if(campaigner!=null){
				
				Intent i=new Intent();
				i.setClass(JoinDetailsActivity.this, TaskDetailsPosiActivity.class);
				// "id" carries the order id and "t_id" the campaigner id; flag 3 is passed as is.
				i.putExtra("id", campaigner.getOrderId());
				i.putExtra("t_id", campaigner.getId());
				i.putExtra("flag", 3);
				startActivity(i);
			}
			break;
			
			
		default:
			break;
		}

	}
	private void cancel()
	{

		// The button stays disabled until the popup is answered; both onCancelClick and the save
		// callback enable it again.
		doButton.setClickable(false);
		PopWindowUtil.showCenterPop(addressText,"取消订单", "取消竞单后，将视为自动放弃竞选任务资格",
                "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {

                    @Override
                    public void onOkClick() {

                    	DialogUtils.showLoading(JoinDetailsActivity.this, "数据提交中...");
            			HubDocument cancel = HubDocument.create("task_order",
            					campaigner.getId());
            			// Writes status -1 to the task_order document keyed by the campaigner id.
            			// The long cast selects the long-valued put.
            			cancel.put("s", (long) -1);
            			cancel.save(new HubHandler<HubDocument>() {
            				public void handle(HubResult<HubDocument> result) {

            					DialogUtils.dismissLoading();
            					
            					
            					doButton.setClickable(true);
            					if (result.isSuccess()) {
            						//修改本地
            						campaigner.setOrderStatus(-1);
            						// The local status is already -1 here, so this refresh shows
            						// 取消竞单, hides the button and fetches the log again.
            						refreshOrderView();
            					   ToastUtil.show(
            							   JoinDetailsActivity.this.getApplicationContext(), "订单已被取消");
            				       
            					} else {
            						// On failure the local status is left unchanged.
            						ToastUtil.show(getApplicationContext(),"取消失败");
            					}
            				}
            				
            			});
                    
                    
                    }

					@Override
					public void onCancelClick() {
						doButton.setClickable(true);

					}

					@Override
					public void onOkClickText(String content) {

					}
                });
	}
	private void submitAcceptance()
	{

		// The button is disabled for the duration of the save. The callback enables it again in
		// either case and hides it on success.
		doButton.setClickable(false);
		DialogUtils.showLoading(this, "验收提交中...");
		HubDocument cancel = HubDocument.create("task_order",
        campaigner.getId());
        // 7 is the code that refreshOrderView labels 验收中.
        cancel.put("s", (long) 7);//提交验收
        cancel.save(new HubHandler<HubDocument>() {
           @Override
           public void handle(HubResult<HubDocument> result) {
              DialogUtils.dismissLoading();
              
              doButton.setClickable(true);
              if(result.isSuccess())
              {
         	     
        		 doButton.setVisibility(View.GONE);
        		 ToastUtil.show(
        				 TimeApplication.getInstance().getApplicationContext(),
        				 "已提交验收，请等待对方确认验收");
         		
              }
              else
              {
           	     ToastUtil.show(
         				JoinDetailsActivity.this.getApplicationContext(), "验收失败");
              }
           }
        });
       }


	
	/**渲染记录**/
	final void renderRecords(ArrayList<Map<String,String>> list)
	{
		
		// Old rows are removed before redrawing, so a refresh never duplicates records.
		if(recordLayout!=null)
		recordLayout.removeAllViews();
		
		if (list != null && list.size() > 0) {

			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < list.size(); i++) {
				
				// Each row is inflated with no parent and attached to recordLayout at the end of
				// the loop body.
				View v=inflater.inflate(R.layout.join_details_record_item, null);
				
				ImageView lineImage= (ImageView) v.findViewById(R.id.join_details_record_item_line_cneter);
				
				TextView statusTV = (TextView) v.findViewById(R.id.join_details_record_item_status_tv);
				TextView timeTV=(TextView) v.findViewById(R.id.join_details_record_item_time_tv);

				TextView shensuTV=(TextView)v.findViewById(R.id.join_details_record_item_shensu);
				
				// Row 0 gets icon_yuan01 and every later row gets icon_yuan02.
				if(i==0)
				{
					lineImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_yuan01));
				}
				else
				{
					lineImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_yuan02));
				}

			   // The appeal link starts hidden and is shown only for row 0 when that record's
			   // status is "9".
			   shensuTV.setVisibility(View.GONE);
				if(i==0)
				{
					
					if("9".equals(list.get(i).get("s")))
					{	
					shensuTV.setVisibility(View.VISIBLE);
					shensuTV.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							    // Entering mode 1 makes the back key and back() restore the record
							    // list instead of closing the page.
							    viewMode=1;
							 
							 
							    recordContentLayout.setVisibility(View.GONE);
							    //查询信息 包括 头像 申诉理由 申诉信息
							    appealLayout.setVisibility(View.VISIBLE);
							    appealInfoLayout.setVisibility(View.VISIBLE);
							    
							     
							     // The button is relabeled and shown. A tap goes through onClick,
							     // which opens a chat when the order status is 9.
							     doButton.setText("联系TA");
							     doButton.setVisibility(View.VISIBLE);
							     doButton.setClickable(true);
							    
							     PTProfile.getUserProfile(campaigner.getUid(),new PTProfile.GetProfileCallback() {
										
										@Override
										public void onProfile(PTProfile profile) {
											    // The avatar is loaded only for a non-null profile
											    // with a non-empty avatar value; otherwise
											    // appealLogo keeps its current image.
											    if(profile!=null&&profile.getAvator()!=null&&!"".equals(profile.getAvator()) )
											    {
											    SetImgUtil.setImage(TimeApplication
											  	          .getInstance().getApplicationContext(), profile.getAvator(),
											  	          appealLogo);
											    }
											
										}
									});
							     
							     // The appeal message and reason come from the order's appeal info
							     // as last loaded.
							     appealDetailsText.setText(campaigner.getAppealInfo().getMessage());
							     appealTagText.setText(campaigner.getAppealInfo().getReason());
							     
							     
							     
							     // Tapping the appeal area opens the profile page for
							     // campaigner.getUid().
							     appealLayout.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											    Intent i=new Intent();
											    i.setClass(JoinDetailsActivity.this, MyselfInfoActivity.class);
											    i.putExtra("userId", campaigner.getUid());
											    startActivity(i);
										}
									});
							 
							}
					});
					
					
					}
					else
					{
						shensuTV.setVisibility(View.GONE);
					}
	

				}
				
				
				
				// A status code not listed in describeRecordStatus yields an empty label.
				statusTV.setText(describeRecordStatus(list.get(i).get("s")));
				// "ts" was stored from getLong, so parseLong reads a numeric string. It is
				// formatted with two spaces between date and time, for example "2020-01-02
				// 03:04".
				timeTV.setText(LongToDateUtil.formatDate(Long.parseLong(list.get(i).get("ts")), "yyyy-MM-dd  HH:mm"));
				if(i==0)
				{
					// Row 0 uses black text and every other row uses black_q.
					statusTV.setTextColor(getResources().getColor(R.color.black));
				}
				else
				{
					statusTV.setTextColor(getResources().getColor(R.color.black_q));
				}
				
				recordLayout.addView(v);
				
			}
		}
		
	}

    /**组装记录**/
	private String describeRecordStatus(String ob)
	{
		// Codes are compared as strings using the same numbering as refreshOrderView. A null or
		// unlisted code, for example "5", returns "".
		String res="";
		
		if("1".equals(ob))
		{
			 res="您竞选了任务";
		}
		else if("2".equals(ob))
		{
			 res="您被选中了";
		}
		else if("-1".equals(ob))
		{
			  res="您取消了任务";
		}
		else if("-2".equals(ob))
		{
			  res="您被淘汰了，不要气馁，还有更多精彩任务等着你！";
		}
		else if("3".equals(ob))
		{
			  res="您开始任务了";
		}
		else if("-4".equals(ob))
		{
			res="您的任务被取消了";
		}
		else if("7".equals(ob))
		{
			res="您提交了验收，等待对方确认验收";
		}
		else if("8".equals(ob))
		{
			res="您的验收通过了";
		}
		else if("9".equals(ob))
		{
			res="对方提交了申诉";
		}
		else if("11".equals(ob))
		{
			res="对方申诉成功";
		}
		else if("-9".equals(ob))
		{
			res="对方申诉失败";
		}
		else if("10".equals(ob))
		{
			res="任务已经结束";
		}
		else if("12".equals(ob))
		{
			res="对方评价了您";
		}
		return res;
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the appeal view the back key goes through back() and is consumed, so the record list
        // comes back; otherwise it reaches the base handler, which closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewMode != 0) {

     		back();
     		return true;
       }
        return super.onKeyDown(keyCode, event);
        }
	/**
	 * 返回操作：申诉查看模式下恢复记录视图，否则关闭页面
	 */
	private void back()
	{
		if(viewMode==0)
		{
			JoinDetailsActivity.this.finish();
		}
		else
		{
			

		 recordContentLayout.setVisibility(View.VISIBLE);
		 appealLayout.setVisibility(View.GONE);
         appealInfoLayout.setVisibility(View.GONE);
         
		 // The label is reset even though the button is hidden; refreshOrderView sets its own text
		 // whenever it shows the button.
		 doButton.setText("联系TA");
		 doButton.setVisibility(View.GONE);
		 
		 // Returning to mode 0 makes the next back press close the page.
		 viewMode=0;
		}
	}
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Removing the listener stops later chat messages from reloading the order into a
    	// destroyed activity.
    	chatManager.removeChatMessageChangedListener(chatListener);
    	
    }
}
