/*
 * Lists four honor levels as tappable rows. A tap maps the row's id to a level number from 1 to 4
 * and starts ExplainHonorActivity with that number under explainKey. The activity itself is the
 * shared click listener for all four rows; the back arrow has its own listener that just finishes.
 */
package com.cyridor.app.activity.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

public class HonorRuleActivity extends BaseAcivity implements OnClickListener{

	private TextView titleText;
	private ImageView backButton;
	
	private RelativeLayout honor1Layout;
	private RelativeLayout honor2Layout;
	private RelativeLayout honor3Layout;
	private RelativeLayout honor4Layout;
	private int level;
	
	/**
	 * ExplainHonorActivity reads the level under this same key, so both sides must keep the name
	 * in step.
	 */
	public static String explainKey = "explainho";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_honorrule);
		initViews();
		
	}
	
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.myhonorule));
		backButton = (ImageView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		honor1Layout = (RelativeLayout)findViewById(R.id.ry_act_honor_1);
		honor2Layout = (RelativeLayout)findViewById(R.id.ry_act_honor_2);
		honor3Layout = (RelativeLayout)findViewById(R.id.ry_act_honor_3);
		honor4Layout = (RelativeLayout)findViewById(R.id.ry_act_honor_4);
		
		honor1Layout.setOnClickListener(this);
		honor2Layout.setOnClickListener(this);
		honor3Layout.setOnClickListener(this);
		honor4Layout.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// A view id other than the four rows falls through the switch with no action.
		switch(v.getId()){
		case R.id.ry_act_honor_1:
			startExplain(1);
			
			break;
		case R.id.ry_act_honor_2:
			startExplain(2);
			break;
		case R.id.ry_act_honor_3:
			startExplain(3);
			break;
		case R.id.ry_act_honor_4:
			startExplain(4);
			break;
		}
	}
	
	/**
	 * Sends the level as an int extra. The receiving screen shows nothing for values outside 1 to
	 * 4.
	 */
	private void startExplain(int level){
		Intent intent = new Intent(HonorRuleActivity.this,ExplainHonorActivity.class);
		intent.putExtra(explainKey, level);
		startActivity(intent);
	}
	
}
