/*
 * Shows the explanation for one honor level chosen in HonorRuleActivity. It reads the level number
 * passed under HonorRuleActivity.explainKey, makes the matching rule panel visible and hides the
 * other three.
 */
package com.cyridor.app.activity.personinfo;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

public class ExplainHonorActivity extends BaseAcivity{

	private TextView titleText;
	private ImageView backButton;
	
	/**
	 * The four rule panels, picked by the level values 1 to 4.
	 */
	private LinearLayout rule1Layout;
	private LinearLayout rule2Layout;
	private LinearLayout rule3Layout;
	private LinearLayout rule4Layout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_explainhonor);
		initViews();
	}
	
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.whathonorule));
		backButton = (ImageView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		rule1Layout = (LinearLayout)findViewById(R.id.act_explainhon_1);
		rule2Layout = (LinearLayout)findViewById(R.id.act_explainhon_2);
		rule3Layout = (LinearLayout)findViewById(R.id.act_explainhon_3);
		rule4Layout = (LinearLayout)findViewById(R.id.act_explainhon_4);
		
		// The level defaults to 0 when the extra is absent. A value of 0, or any value outside 1
		// to 4, matches no branch, so every panel keeps the visibility set in the layout file.
		int level = getIntent().getIntExtra(HonorRuleActivity.explainKey, 0);
		// Each branch shows exactly one panel. For example, level 3 shows act_explainhon_3 and
		// sets the other three to GONE.
		if(level==1){
			rule1Layout.setVisibility(View.VISIBLE);
			rule2Layout.setVisibility(View.GONE);
			rule3Layout.setVisibility(View.GONE);
			rule4Layout.setVisibility(View.GONE);
		}else if(level==2){
			rule1Layout.setVisibility(View.GONE);
			rule2Layout.setVisibility(View.VISIBLE);
			rule3Layout.setVisibility(View.GONE);
			rule4Layout.setVisibility(View.GONE);
		}else if(level==3){
			rule1Layout.setVisibility(View.GONE);
			rule2Layout.setVisibility(View.GONE);
			rule3Layout.setVisibility(View.VISIBLE);
			rule4Layout.setVisibility(View.GONE);
		}else if(level==4){
			rule1Layout.setVisibility(View.GONE);
			rule2Layout.setVisibility(View.GONE);
			rule3Layout.setVisibility(View.GONE);
			rule4Layout.setVisibility(View.VISIBLE);
		}
	}
}
