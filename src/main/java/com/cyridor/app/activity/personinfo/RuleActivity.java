/*
 * Shows one of four rule sections, chosen by the int extra "position" from the launching intent,
 * under the fixed title "规则". The four layouts are bound first, then position 0 to 3 makes exactly
 * the matching one visible and hides the other three; the back arrow finishes the activity.
 */
package com.cyridor.app.activity.personinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

//自定义的规则Activity
public class RuleActivity extends BaseAcivity {
	private Button button;
	//第一个项目
	private LinearLayout layoutOne;
	//第二个项目
	private LinearLayout layoutTwo;
	//第三个项目
	private LinearLayout layoutThree;
	//第四个项目
	private LinearLayout layoutFour;
	//头部的返回箭头按钮
	private ImageView backButton;
	//标题内容
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//给Activity单独的主题
		setTheme(R.style.theme_publish_pt);
		// Inflated after setTheme so the layout takes that theme's styles.
		setContentView(R.layout.ac_rule);
		layoutOne = (LinearLayout) findViewById(R.id.ly_one);
		layoutTwo = (LinearLayout) findViewById(R.id.ly_two);
		layoutThree = (LinearLayout) findViewById(R.id.ly_three);
		layoutFour = (LinearLayout) findViewById(R.id.ly_four);
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RuleActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("规则");
		// A missing extra defaults to 0, so the first section shows; any value outside 0 to 3
		// matches no branch and leaves each section with the visibility set in the layout.
		int postion = getIntent().getIntExtra("position", 0);
		if (postion == 0) {
			layoutOne.setVisibility(View.VISIBLE);
			layoutTwo.setVisibility(View.GONE);
			layoutThree.setVisibility(View.GONE);
			layoutFour.setVisibility(View.GONE);
		} else if (postion == 1) {
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);
			layoutThree.setVisibility(View.GONE);
			layoutFour.setVisibility(View.GONE);
		} else if (postion == 2) {
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.GONE);
			layoutThree.setVisibility(View.VISIBLE);
			layoutFour.setVisibility(View.GONE);
		} else if (postion == 3) {
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.GONE);
			layoutThree.setVisibility(View.GONE);
			layoutFour.setVisibility(View.VISIBLE);
		}
	}

}
