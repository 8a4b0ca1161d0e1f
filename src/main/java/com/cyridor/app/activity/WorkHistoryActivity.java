/*
 * Shows a user's work history as a vertical stack of inflated item views. onCreate reads the uid
 * extra and calls initView. initView binds the views, shows a loading overlay and starts the
 * fetch. The fetch callback fills the list container and hides the overlay whether or not a list
 * arrived.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTWorks;
import com.cyridor.app.widget.CircleProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WorkHistoryActivity extends Activity{
	
	private RelativeLayout layout_loading;
	private CircleProgressBar circleProgressBar;
	private LinearLayout layout_back;
	private TextView textView_title;
	private LinearLayout layout_work_list;
	private String uid;
	/**
	 * Index + 1 of the item followed by a spacer instead of a divider: with 4, the item at index 3
	 * gets it.
	 */
	private int length=4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.work_history);
		
		// The launching intent must carry extras holding "uid", or getExtras returns null and this
		// throws.
		uid = this.getIntent().getExtras().getString("uid");
		initView();
	}
	
	
	private void initView() {
		layout_loading=(RelativeLayout)this.findViewById(R.id.sip_init_waiting);
		circleProgressBar=(CircleProgressBar)this.findViewById(R.id.userinfo_details1_process);
		circleProgressBar.setColorSchemeResources(android.R.color.holo_green_light,android.R.color.holo_orange_light,android.R.color.holo_red_light);
		circleProgressBar.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.VISIBLE);
		
		layout_back=(LinearLayout)this.findViewById(R.id.work_history_back_layout);
		textView_title=(TextView)this.findViewById(R.id.work_history_title);
		layout_work_list=(LinearLayout)this.findViewById(R.id.work_history_list);
		layout_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WorkHistoryActivity.this.finish();
			}
		});
		 
		initWorkList();
	}
	
	@SuppressWarnings("deprecation")
	private void initWorkList() {
		// Clearing first stops a repeat load from appending a second copy of the items.
		if(layout_work_list.getChildCount()>0) {
			layout_work_list.removeAllViews();
		}
		 
		// The works for uid are requested with the arguments 0 and 10. Rows are built only inside
		// the callback.
		PTWorks.getWorks(uid, 0, 10, new PTWorks.GetCallback() {
			
			@Override
			public void onWorksLoaded(ArrayList<PTWorks> listComment) {
				LayoutInflater layoutInflater=LayoutInflater.from(WorkHistoryActivity.this.getApplicationContext());
                if(listComment!=null) {
                	for(int i=0;i<listComment.size();i++) {
                		View view=layoutInflater.inflate(R.layout.work_history_list_item, null);
                		TextView textView_company=(TextView)view.findViewById(R.id.work_history_list_item_company);
                		TextView textView_position=(TextView)view.findViewById(R.id.work_history_list_item_position);
                		TextView textView_time=(TextView)view.findViewById(R.id.work_history_list_item_time);
                		TextView textView_introduce=(TextView)view.findViewById(R.id.work_history_list_item_introduce);
                		textView_company.setText(listComment.get(i).getCompanyName());
                		textView_position.setText(listComment.get(i).getCompanyJob());
                		textView_time.setText(formatTime(listComment.get(i).getStarttime())+" - "+formatTime(listComment.get(i).getEndtime()));
                		textView_introduce.setText(listComment.get(i).getJobcontent());
                		
                		// After each item a 1-pixel divider in the "hui" color is added. The item
                		// at index length - 1 gets a 30-pixel transparent spacer instead. With 6
                		// items, index 3 has the spacer and indexes 0 to 2, 4 and 5 have dividers.
                		if(i==length-1){
                			layout_work_list.addView(view);
                			View view1 = new View(WorkHistoryActivity.this.getApplicationContext());
                			view1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
                			view1.setBackgroundColor(0x00000000);
                			layout_work_list.addView(view1);
    					}else {
    						layout_work_list.addView(view);
    						View view1 = new View(WorkHistoryActivity.this.getApplicationContext());
                			view1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                			view1.setBackgroundColor(getResources().getColor(R.color.hui));
                			layout_work_list.addView(view1);
    					}
                	}
                	layout_loading.setVisibility(View.GONE);
                }else {
                	// The overlay is also hidden when no list comes back, leaving the container
                	// empty.
                	layout_loading.setVisibility(View.GONE);
                }
				
			}
		});
	}
	
	/**
	 * A new formatter is built on each call. The long is read as epoch milliseconds and shown as
	 * year and month, such as "2020-03".
	 */
	private String formatTime(long pTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		return formatter.format(pTime); 
	}
	
	
}
