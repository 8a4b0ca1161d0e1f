/*
 * Shows the user's honor page: a total score handed over by the launching screen, plus per-rule
 * counts and deduction totals loaded from the "cpl" collection. onCreate applies the theme and
 * layout, binds every view in initViews and only then starts fetchHonors, whose callback writes
 * straight into those views. The callback turns each returned document into a PTHonor, routes ids
 * 0 to 5 to six count labels while keeping each score as text, then sums the scores into three
 * group totals. The back arrow finishes the activity and the rule icon opens HonorRuleActivity.
 */
package com.cyridor.app.activity.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTHonor;

import java.util.ArrayList;
import java.util.List;

//我的荣耀的Activity
public class MyHonorActivity extends BaseAcivity {
	//标题的文字
	private TextView titleText;
	//分数
	private TextView scoreText;
	//头部的返回箭头按钮
	private ImageView backButton;
	//头部的规则按钮
	private ImageView ruleButton;
	//2分扣的次数
	TextView twoOneText;
	TextView twoTwoText;
	TextView twoThreeText;
	//3分扣的次数
	TextView threeOneText;
	TextView threeTwoText;
	//5分扣的次数
	TextView fiveOneText;
	//扣的总分数
	TextView topOneText;
	TextView topTwoText;
	TextView topThreeText;
	//存放荣耀值的集合
	ArrayList<PTHonor> honors = new ArrayList<PTHonor>();
	/**
	 * Scores as text for honor ids 0 to 5; an empty string means no document with that id arrived,
	 * which the totals below check.
	 */
	String scoreOne = "";
	String scoreTwo = "";
	String scoreThree = "";
	String scoreFour = "";
	String scoreFive = "";
	String scoreSix = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//给Activity单独的主题
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_myhonor);
		// Views must be bound before the fetch, because the callback sets their text and would hit
		// null fields otherwise.
		initViews();
		//获取荣耀值
		fetchHonors();
	}
	
	//从接口获取到荣耀值
	private void fetchHonors(){
		HubDocument.fetchAll("cpl", new HubHandler<List<HubDocument>>(){

			@Override
			public void handle(HubResult<List<HubDocument>> result) {
				// On failure nothing changes, so every label keeps the text from the layout.
				if(result.isSuccess()) {
					List<HubDocument> hubDocs = result.value();
					if(hubDocs!=null && hubDocs.size()>0){
						for(int i=0; i<hubDocs.size(); i++){
							PTHonor honor = new PTHonor();
							// A setter is skipped when its key is absent, so that field keeps
							// whatever a new PTHonor starts with.
							if(hubDocs.get(i).contains(PTHonor.KeyID))
								honor.setId(hubDocs.get(i).getInt(PTHonor.KeyID,0));
							if(hubDocs.get(i).contains(PTHonor.KeyCount))
								honor.setCount(hubDocs.get(i).getInt(PTHonor.KeyCount, 0));
							if(hubDocs.get(i).contains(PTHonor.KeyScore))
								honor.setScore(hubDocs.get(i).getInt(PTHonor.KeyScore, 0));
							honors.add(honor);
						}
					}
					for(int i=0; i<honors.size(); i++){
						// Ids outside 0 to 5 stay in honors but match no branch, so they show
						// nowhere; a repeated id overwrites the earlier label and score.
						if(honors.get(i).getId()==0){
							twoOneText.setText(honors.get(i).getCount()+"次");
							scoreOne = String.valueOf(honors.get(i).getScore());
						}else if(honors.get(i).getId()==1){
							twoTwoText.setText(honors.get(i).getCount()+"次");
							scoreTwo = String.valueOf(honors.get(i).getScore());
						}else if(honors.get(i).getId()==2){
							twoThreeText.setText(honors.get(i).getCount()+"次");
							scoreThree = String.valueOf(honors.get(i).getScore());
						}else if(honors.get(i).getId()==3){
							threeOneText.setText(honors.get(i).getCount()+"次");
							scoreFour = String.valueOf(honors.get(i).getScore());
						}else if(honors.get(i).getId()==4){
							threeTwoText.setText(honors.get(i).getCount()+"次");
							scoreFive = String.valueOf(honors.get(i).getScore());
						}else if(honors.get(i).getId()==5){
							fiveOneText.setText(honors.get(i).getCount()+"次");
							scoreSix = String.valueOf(honors.get(i).getScore());
						}
					}
					// A group total is shown when at least one of its ids arrived, and absent ones
					// count as 0 through scoreValue: scores 2 for id 0 and 3 for id 2, with id 1
					// missing, give "-5分".
					if(!"".equals(scoreOne) || !"".equals(scoreTwo) || !"".equals(scoreThree)){
						topOneText.setText("-"+(scoreValue(scoreOne)+scoreValue(scoreTwo)+scoreValue(scoreThree))+"分");
					}
					if(!"".equals(scoreFour) || !"".equals(scoreFive)){
						topTwoText.setText("-"+(scoreValue(scoreFour)+scoreValue(scoreFive))+"分");
					}
					if(!"".equals(scoreSix)){
						topThreeText.setText("-"+scoreSix+"分");
					}
				}
			}
			
		});
	}
	
	//把分数字符串转换为数字，未收到的分数按0计
	private static int scoreValue(String score) {
		// The text always comes from String.valueOf of an int, so parseInt reads it back, e.g. "4"
		// gives 4.
		return "".equals(score) ? 0 : Integer.parseInt(score);
	}

	//初始化控件
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.myhonor2));
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyHonorActivity.this.finish();
			}
		});
		
		ruleButton = (ImageView) findViewById(R.id.publish_title_bar_right_img);
		ruleButton.setImageResource(R.mipmap.btn_guize);
		ruleButton.setVisibility(View.VISIBLE);
		scoreText = (TextView) findViewById(R.id.tv_act_myhonor_fen);
		// The extra is read under MyselfInfoActivity.HONOR_KEY and shows 0 when absent.
		scoreText.setText(""+getIntent().getIntExtra(MyselfInfoActivity.HONOR_KEY, 0));
		
		twoOneText = (TextView) findViewById(R.id.tv_myhonor_two_1);
		twoTwoText = (TextView) findViewById(R.id.tv_myhonor_two_2);
		twoThreeText = (TextView) findViewById(R.id.tv_myhonor_two_3);
		threeOneText = (TextView) findViewById(R.id.tv_myhonor_three_1);
		threeTwoText = (TextView) findViewById(R.id.tv_myhonor_three_2);
		fiveOneText = (TextView) findViewById(R.id.tv_myhonor_five_1);
		topOneText = (TextView) findViewById(R.id.tv_honor_top_1);
		topTwoText = (TextView) findViewById(R.id.tv_honor_top_2);
		topThreeText = (TextView) findViewById(R.id.tv_honor_top_3);
		
		ruleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyHonorActivity.this,
						HonorRuleActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
