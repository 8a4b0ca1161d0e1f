/*
 * Shows a read-only list of projects for the user named by the "uid" intent extra. A loading
 * overlay is visible from initView until the project request calls back, and it is hidden whether
 * the result is a list or null. Each returned project becomes an inflated row with its name, a
 * year-month time range, its description and an image loaded asynchronously, and rows are
 * separated by one-pixel dividers.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTProjects;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.CircleProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProjectHistoryActivity extends Activity{
	
	private String uid;
	private LinearLayout layout_back;
	private LinearLayout layout_project_list;
	private RelativeLayout layout_loading;
	private CircleProgressBar circleProgressBar;
	private PTAsyncImageLoader loader = new PTAsyncImageLoader();
	private TextView textView_title;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.project_history);
		
		// The launching intent must carry extras, since getExtras() returns null otherwise.
		uid = getIntent().getExtras().getString("uid");
		
		initView();
		
	}


	private void initView() {
		layout_loading = (RelativeLayout)findViewById(R.id.sip_init_waiting);
		circleProgressBar = (CircleProgressBar)findViewById(R.id.userinfo_details1_process);
		circleProgressBar.setColorSchemeResources(android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		circleProgressBar.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.VISIBLE);
		layout_back = (LinearLayout)findViewById(R.id.project_history_back_layout);
		textView_title = (TextView)findViewById(R.id.project_history_title);
		layout_project_list = (LinearLayout)findViewById(R.id.project_history_list);
		
		layout_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProjectHistoryActivity.this.finish();
			}
		});
		
		initProjectView();
	}
	
	private void initProjectView(){
		// Clears earlier rows so that a repeated call does not append duplicates.
		if (layout_project_list.getChildCount() > 0){
			layout_project_list.removeAllViews();
		}
		// Requests projects for uid with the arguments 0 and 10; the callback builds every row and
		// then hides the overlay.
		PTProjects.getProjects(uid, 0, 10, new PTProjects.GetCallback() {
			
			@Override
			public void onProjectsLoaded(ArrayList<PTProjects> listComment) {
				LayoutInflater factory = LayoutInflater.from(getApplicationContext());
				if (listComment != null){
					
					for (int i=0;i<listComment.size();i++){
						
						View view = factory.inflate(R.layout.project_history_list_item, null);
						TextView textView_name = (TextView)view.findViewById(R.id.project_history_list_item_name);
						TextView textView_time = (TextView)view.findViewById(R.id.project_history_list_item_time);
						TextView textView_introduce = (TextView)view.findViewById(R.id.project_history_list_item_introduce);
						// Declared final so each async image callback writes into its own row's
						// ImageView.
						final ImageView imageView = (ImageView)view.findViewById(R.id.project_history_list_item_image);
						
						
						
						textView_name.setText(listComment.get(i).getPrjectName());
						textView_time.setText(formatTime(listComment.get(i).getStartTime()) + " - " + formatTime(listComment.get(i).getEndTime()));
						textView_introduce.setText(listComment.get(i).getProjectContent());
						
						if (listComment.get(i).getProjectUrl() != null){
							
							loader.loadBitmap(listComment.get(i).getProjectUrl(), new PTAsyncImageLoader.ImageCallback() {
								
								@Override
								public void imageLoaded(Bitmap imageDrawable, String imageUrl,
										String imageTag) {
									// A failed load leaves the row's ImageView unchanged.
									if (imageDrawable != null){
										imageView.setImageBitmap(imageDrawable);
									}
								}
							}, null);
						} else{
							
							// With no URL the image view is removed from the row's layout.
							imageView.setVisibility(View.GONE);
						}
						
						// Every row is added, but only rows before the last get a divider after
						// them, so n projects give n - 1 dividers; for example, 3 rows get 2
						// dividers.
						if (i == listComment.size() - 1){
							
							layout_project_list.addView(view);
						} else{
							
							// a one-pixel divider between list items
							layout_project_list.addView(view);
							View view1 = new View(getApplicationContext());
							view1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
							view1.setBackgroundColor(getResources().getColor(R.color.hui));
							layout_project_list.addView(view1);
						}
					}
					
					layout_loading.setVisibility(View.GONE);
					
				} else {
					
					
					// A null result still hides the overlay and leaves the list empty.
					layout_loading.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	
	/**
	 * Formats an epoch-millisecond value as year and month only, so a start and end in the same
	 * month render the same text. A new formatter is built on each call.
	 */
	private String formatTime(long time){
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		return formatter.format(time); 
	}
	
	
}
