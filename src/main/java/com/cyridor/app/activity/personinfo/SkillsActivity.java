/*
 * Runs a skill picker that returns up to four chosen skill names to the screen that started it.
 * Each name comes from a preset tag in one of five category flow layouts, from the text box, or
 * from the popup behind the grid's last cell. The skills passed in through the intent are copied
 * into selectedSkills, which the grid adapter shares by reference. Every add path runs the same
 * checks (empty input, first item, the limit of four, duplicates) and then refreshes the grid and
 * the counter. On leaving, the list is joined with "/" and set as the result, or the user is asked
 * whether to save when it differs from the list passed in.
 */
package com.cyridor.app.activity.personinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.StringTools;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.PopWindowUtil.OnCenterClickListener;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 编辑个人信息 -》 技能列表
 */
public class SkillsActivity extends Activity {

	private TextView titleText;
	private ImageView backButton;
	private EditText skillEditText;
	private TextView addButton;
	/**
	 * Shows the chosen skills followed by one extra cell used to add a custom tag; it is made
	 * visible when the handler first builds its adapter.
	 */
	GridView selectedGridView;
	TextView tipText;
	private TextView titleBarRightText;
	
	/**
	 * One flow layout per preset category, each filled by its addXxxViews method with one tag view
	 * per entry of the matching items array.
	 */
	private XCFlowLayout technologyLayout;
	private XCFlowLayout productLayout;
	private XCFlowLayout designLayout;
	private XCFlowLayout operatingLayout;
	private XCFlowLayout marketLayout;
	
	/**
	 * Working list of chosen names, in the order they were picked; that order is the grid order
	 * and the order in the result string.
	 */
	ArrayList<String> selectedSkills = new ArrayList<String>();
	/**
	 * Skills passed in by the caller, kept unchanged and compared against selectedSkills in
	 * confirmExit; may be null when the extra is absent.
	 */
	private ArrayList<String> originalSkills;
	/**
	 * Accumulates the "/"-joined result in returnResult.
	 */
	private String resultString = "";
	
	/**
	 * Preset tag names per category; index j of each array matches index j of its views list and
	 * the "j" tag set on that view.
	 */
	String[] technologyItems;
	String[] productItems;
	String[] designItems;
	String[] operatingItems;
	String[] marketItems;
	
	/**
	 * Window setup then data then views, in that order: initViews reads the five item arrays, so
	 * they must be assigned first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.skill);
		
		technologyItems = new StringTools().techSkills;
		productItems = new StringTools().productSkills;
		designItems = new StringTools().designSkills;
		operatingItems=new StringTools().operationSkills;
		marketItems=new StringTools().marketingSkills;
		initViews();
	}

	/**
	 * Binds the title bar, input box and grid, seeds selectedSkills from the intent, and then
	 * builds the five preset tag layouts, so tags that were already chosen start highlighted.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("选择技能页");
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				confirmExit();
			}
		});
		skillEditText = (EditText) findViewById(R.id.skill_edittext);
		addButton = (TextView) findViewById(R.id.skill_add_btn);
		selectedGridView = (GridView) findViewById(R.id.skill_gridview_my);
		tipText = (TextView) findViewById(R.id.skill_tip);

		titleBarRightText=(TextView) findViewById(R.id.publish_title_bar_right_text);
		titleBarRightText.setVisibility(View.VISIBLE);
		titleBarRightText.setText(getResources().getString(R.string.act_paysuc_title));
		// The right title text submits the current selection without the save prompt.
		titleBarRightText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				returnResult();
			}
		});

		productLayout = (XCFlowLayout) findViewById(R.id.skill_product);
		technologyLayout = (XCFlowLayout) findViewById(R.id.skill_technology);
		designLayout = (XCFlowLayout) findViewById(R.id.skill_design);
		operatingLayout= (XCFlowLayout) findViewById(R.id.skill_operating);
		marketLayout= (XCFlowLayout) findViewById(R.id.skill_market);
		
		originalSkills = getIntent().getStringArrayListExtra(MyselfInfoEditActivity.workKey);
		// Copies the elements instead of keeping the caller's list, so edits never touch
		// originalSkills and confirmExit can detect a change.
		if(originalSkills!=null && originalSkills.size()>0){
			selectedSkills.clear();
			selectedSkills.addAll(originalSkills);
		}
		
		// The message is queued on the main thread, so the adapter is only created after initViews
		// returns; until then adapter stays null.
		Message message = new Message();
		message.arg1 = 1;
		updateHandler.sendMessage(message);
		// The counter shows the current count against the fixed limit of four.
		tipText.setText(String.format(getString(R.string.text_num),
				selectedSkills.size(), 4));
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Input is trimmed before each check and before it is stored, so "  Java " is kept
				// as "Java" and whitespace-only input is rejected.
				if(skillEditText.getText().toString().trim().isEmpty()){
					Toast.makeText(getApplicationContext(), "添加项不能为空", Toast.LENGTH_SHORT).show();
				}else if(selectedSkills.size() == 0){
					selectedSkills.add(skillEditText.getText().toString().trim());
					Message message = new Message();
					message.arg1 = 1;
					updateHandler.sendMessage(message);
				}else if(selectedSkills.size()==4){
				    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
				}else{
					// The shared flag is reset first so that an earlier duplicate does not block
					// this add; an exact string match clears it.
					isNotDuplicateInput=true;
					for(int i=0;i<selectedSkills.size();i++){
						if(skillEditText.getText().toString().trim().equals(selectedSkills.get(i))){
							isNotDuplicateInput=false;
						}
					}
					if(isNotDuplicateInput){
						selectedSkills.add(skillEditText.getText().toString().trim());
					}
					if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
					tipText.setText(String.format(getString(R.string.text_num),
							selectedSkills.size(), 4));
				}
			}
		});
		// Runs after the seeding above so each preset tag can check selectedSkills for its initial
		// highlight.
		addProductViews();
		addTechnologyViews();
		addDesignViews();
		addOperatingViews();
		addMarketViews();

	}
	
	/**
	 * Made fresh in every getView call and never stored as a view tag, so it only groups the
	 * lookups.
	 */
	private class ViewHolder{
		TextView textView;
		ImageView deleteImage;
	}
	
	/**
	 * Null until the handler processes its first arg1 == 1 message; every refresh call checks for
	 * this.
	 */
	SkillAdapter adapter;
	
	/**
	 * Lists the chosen skills plus one trailing add cell, and handles both taps on a skill (remove
	 * it) and taps on the add cell (popup input).
	 */
	class SkillAdapter extends BaseAdapter{

		ArrayList<String> items = new ArrayList<String>();
		
		/**
		 * Stores the given list itself, so changes made to selectedSkills show up after
		 * notifyDataSetInvalidated.
		 */
		public SkillAdapter(ArrayList<String> items){
			this.items=items;
		}
		
		@Override
		public int getCount() {
			// One extra cell for adding: three skills give four cells, positions 0 to 2 are skills
			// and position 3 is the add cell.
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			// Inflates a new view on every call and ignores the recycled view argument.
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.skill_gridview_item, null);
			ViewHolder holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.skill_gridview_item_text);
			holder.deleteImage = (ImageView) view.findViewById(R.id.skill_gridview_item_del);
			// The add cell keeps the layout's own text and hides its delete icon.
			if(position == items.size()){
				holder.deleteImage.setVisibility(View.GONE);
			}else{		
				holder.textView.setText(items.get(position));
				// The position is stored as a string and parsed back on click to find which skill
				// to remove.
				holder.textView.setTag(""+position);
			}
			holder.textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position is the value captured at bind time; compared to the current list
					// size it picks the add cell.
					if(position == items.size()){
						// 最后一格：弹出输入框添加自定义标签
						PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "标签名", "输入标签名称(6个子以内)", "取消", "确定", 2, new OnCenterClickListener() {

							@Override
							public void onOkClickText(String text) {
								// Unlike the text box path, the popup text is not trimmed, so only
								// an exactly empty string is rejected here.
								if(text.isEmpty()){
									Toast.makeText(getApplicationContext(), "添加项不能为空", Toast.LENGTH_SHORT).show();
								}else if(selectedSkills.size() == 0){
									selectedSkills.add(text);
									Message message = new Message();
									message.arg1 = 1;
									updateHandler.sendMessage(message);
								}else if(selectedSkills.size()==4){
								    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
								}else{
									isNotDuplicateInput=true;
									for(int i=0;i<selectedSkills.size();i++){
										if(text.equals(selectedSkills.get(i))){
											isNotDuplicateInput=false;	
										}
									}
									if(isNotDuplicateInput){
										selectedSkills.add(text);
									}
									if(adapter != null){
										adapter.notifyDataSetInvalidated();
									}
									tipText.setText(String.format(getString(R.string.text_num),
											selectedSkills.size(), 4));
								}
							}
							@Override
							public void onCancelClick() {
							}
							@Override
							public void onOkClick() {
							}
						});
					}else{
						// The preset tags are restyled before removal because dimMatchingItems
						// reads selectedSkills.get(i), which would point at a different item after
						// remove.
						int i = Integer.parseInt(v.getTag().toString());
						dimMatchingItems(i, productItems, productViews);
						dimMatchingItems(i, technologyItems, technologyViews);
						dimMatchingItems(i, designItems, designViews);
						dimMatchingItems(i,operatingItems,operatingViews);
						dimMatchingItems(i,marketItems,marketViews);
						// Removes by index (int overload), not by value.
						selectedSkills.remove(i);
						if(adapter != null){
							adapter.notifyDataSetInvalidated();
						}
						tipText.setText(String.format(getString(R.string.text_num),
								selectedSkills.size(), 4));
						// When the last skill is removed, the grid is refreshed again and only the
						// add cell remains.
						if(selectedSkills.size() == 0){
							adapter.notifyDataSetInvalidated();
							tipText.setText(String.format(getString(R.string.text_num),
								selectedSkills.size(), 4));
						}
						
					}
				}
			});
			return view;
		}
	}

	/**
	 * Shared flags reused by every add path; each path sets them to true before scanning.
	 */
	boolean isNotDuplicate=true;
	boolean isNotDuplicateInput=true;
	
	/**
	 * Runs on the main looper; arg1 == 1 shows the grid and counter and builds a new adapter over
	 * selectedSkills, and any other value hides both.
	 */
	Handler updateHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.arg1 == 1){
				selectedGridView.setVisibility(View.VISIBLE);
				tipText.setVisibility(View.VISIBLE);
				
				adapter = new SkillAdapter(selectedSkills);
				selectedGridView.setAdapter(adapter);
				tipText.setText(String.format(getString(R.string.text_num),
						selectedSkills.size(), 4));
			}else{
				selectedGridView.setVisibility(View.GONE);
				tipText.setVisibility(View.GONE);
			}
		};
	};
	
	
	/**
	 * Tag views of the product category, appended in array order so index j matches
	 * productItems[j].
	 */
	ArrayList<TextView> productViews=new ArrayList<TextView>();
	
	/**
	 * Inflates one tag per product item into productLayout, highlighting the ones already selected
	 * and tagging each with its array index for the click listener.
	 */
	private void addProductViews() {
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		for (int i = 0; i < productItems.length; i++) {
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			// contains uses equals, so a preset name counts as selected only on an exact string
			// match.
			if (selectedSkills.contains(productItems[i])) {
				textView.setTextColor(getResources().getColor(
						R.color.main_blue));
				textView.setBackgroundResource(R.drawable.skill_layout_item_text_bg2);
			}
			textView.setText(productItems[i]);
			textView.setTag(i+"");
			textView.setOnClickListener(productClickListener);
			productLayout.addView(view, params);
			
			if(productViews != null){
				productViews.add(textView);
			}
		}
	}
	
	ArrayList<TextView> technologyViews=new ArrayList<TextView>();
	ArrayList<TextView> designViews=new ArrayList<TextView>();
	ArrayList<TextView> marketViews=new ArrayList<TextView>();
	ArrayList<TextView> operatingViews=new ArrayList<TextView>();
	
	/**
	 * Selected look for a preset tag; dimMatchingItems sets the unselected look (light gray text,
	 * bg1) when a skill is removed.
	 */
	final void markSelected(TextView textView) {
		textView.setTextColor(getResources().getColor(R.color.main_blue));
		textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.skill_layout_item_text_bg2));
	}
	
	/**
	 * Adds the tapped product tag by its index, using the same checks as the text box: first item
	 * builds the adapter, four blocks, duplicates are skipped, and otherwise the grid and counter
	 * refresh.
	 */
	private OnClickListener productClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int i =  Integer.parseInt(v.getTag().toString());
			TextView textView = (TextView)v;
			isNotDuplicate=true;
			if(selectedSkills.size() == 0){
				selectedSkills.add(productItems[i]);
				
				markSelected(textView);
				
				Message message = new Message();
				message.arg1 = 1;
				updateHandler.sendMessage(message);
			}
			else if(selectedSkills.size()==4){
			    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
			}
			else{
				// The tag is styled as selected before the duplicate scan, so a tapped tag that is
				// already in the list still shows the selected look.
				markSelected(textView);
				for(int j =0;j<selectedSkills.size();j++){
					if(selectedSkills.get(j).equals(productItems[i])){
						isNotDuplicate=false;
					}
				}
				 if(isNotDuplicate){
					 selectedSkills.add(productItems[i]);
				 }
				 if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
				 tipText.setText(String.format(getString(R.string.text_num),
						selectedSkills.size(), 4));
				
			}
		}
	};
	
	/**
	 * Same as addProductViews for the technology items, skipping addView when the layout was not
	 * found.
	 */
	private void addTechnologyViews() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < technologyItems.length; i++) {
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			if (selectedSkills.contains(technologyItems[i])) {
				textView.setTextColor(getResources().getColor(
						R.color.main_blue));
				textView.setBackgroundResource(R.drawable.skill_layout_item_text_bg2);
			}
			textView.setText(technologyItems[i]);
			textView.setTag(i+"");
			textView.setOnClickListener(technologyClickListener);
			if(technologyLayout != null)
			technologyLayout.addView(view, params);
			
			if(technologyViews != null){
				technologyViews.add(textView);
			}
		}
	}
	
	/**
	 * Mirrors productClickListener, reading from technologyItems.
	 */
	private OnClickListener technologyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i =  Integer.parseInt(v.getTag().toString());
			isNotDuplicate=true;
			TextView textView = (TextView)v;
			if(selectedSkills.size() == 0){
				selectedSkills.add(technologyItems[i]);
				markSelected(textView);
				Message message = new Message();
				message.arg1 = 1;
				updateHandler.sendMessage(message);
			}
			else if(selectedSkills.size()==4){
			    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
			}
			else{
				markSelected(textView);
				for(int j =0;j<selectedSkills.size();j++){
					if(selectedSkills.get(j).equals(technologyItems[i])){
						isNotDuplicate=false;
					}
				}
				 if(isNotDuplicate){
					 selectedSkills.add(technologyItems[i]);
				 }
				 if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
				 tipText.setText(String.format(getString(R.string.text_num),
							selectedSkills.size(), 4));
			}
		}
	};
	
	// 删除已选技能时，将对应标签恢复为未选中样式
	final void dimMatchingItems(int i,String[] items,ArrayList<TextView> textViews){
		// The index i must still be valid in selectedSkills; items and textViews must be aligned
		// by index. Example: if selectedSkills[1] equals designItems[3], designViews.get(3) is
		// dimmed.
		if(Arrays.asList(items).contains(selectedSkills.get(i))){
			for(int j=0;j<items.length;j++){
				if(selectedSkills.get(i).equals(items[j])){
					textViews.get(j).setTextColor(
							getResources().getColor(R.color.light_gray));
					textViews.get(j).setBackgroundResource(R.drawable.skill_layout_item_text_bg1);
				}	
			}
		}
	}
	
	/**
	 * Same pattern for design items, filling designLayout and designViews.
	 */
	private void addDesignViews() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < designItems.length; i++) {
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			if (selectedSkills.contains(designItems[i])) {
				textView.setTextColor(getResources().getColor(
						R.color.main_blue));
				textView.setBackgroundResource(R.drawable.skill_layout_item_text_bg2);
			}
			textView.setText(designItems[i]);
			textView.setTag(i+"");
			textView.setOnClickListener(designClickListener);
			if(designLayout != null)
				designLayout.addView(view, params);
			if(designViews != null){
				designViews.add(textView);
			}
		}
	}
	
	/**
	 * Mirrors productClickListener, reading from designItems.
	 */
	private OnClickListener designClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i =  Integer.parseInt(v.getTag().toString());
			isNotDuplicate=true;
			TextView textView = (TextView)v;
			if(selectedSkills.size() == 0){
				selectedSkills.add(designItems[i]);
				markSelected(textView);
				Message message = new Message();
				message.arg1 = 1;
				updateHandler.sendMessage(message);
			}
			else if(selectedSkills.size()==4){
			    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
			}
			else{
				markSelected(textView);
				for(int j =0;j<selectedSkills.size();j++){
					if(selectedSkills.get(j).equals(designItems[i])){
						isNotDuplicate=false;
					}
				}
				 if(isNotDuplicate){
					 selectedSkills.add(designItems[i]);
				 }
				 if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
				 tipText.setText(String.format(getString(R.string.text_num),
							selectedSkills.size(), 4));
			}
		}
	};
	
	/**
	 * Same pattern for operating items, filling operatingLayout and operatingViews.
	 */
	private void addOperatingViews() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < operatingItems.length; i++) {
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			if (selectedSkills.contains(operatingItems[i])) {
				textView.setTextColor(getResources().getColor(
						R.color.main_blue));
				textView.setBackgroundResource(R.drawable.skill_layout_item_text_bg2);
			}
			textView.setText(operatingItems[i]);
			textView.setTag(i+"");
			textView.setOnClickListener(operatingClickListener);
			if(operatingLayout != null)
				operatingLayout.addView(view, params);
			if(operatingViews != null){
				operatingViews.add(textView);
			}
		}
	}
	
	/**
	 * Mirrors productClickListener, reading from operatingItems.
	 */
	private OnClickListener operatingClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i =  Integer.parseInt(v.getTag().toString());
			isNotDuplicate=true;
			TextView textView = (TextView)v;
			if(selectedSkills.size() == 0){
				selectedSkills.add(operatingItems[i]);
				markSelected(textView);
				Message message = new Message();
				message.arg1 = 1;
				updateHandler.sendMessage(message);
			}
			else if(selectedSkills.size()==4){
			    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
			}
			else{
				markSelected(textView);
				for(int j =0;j<selectedSkills.size();j++){
					if(selectedSkills.get(j).equals(operatingItems[i])){
						isNotDuplicate=false;
					}
				}
				 if(isNotDuplicate){
					 selectedSkills.add(operatingItems[i]);
				 }
				 if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
				 tipText.setText(String.format(getString(R.string.text_num),
							selectedSkills.size(), 4));
			}
		}
	};
	
	/**
	 * Same pattern for market items, filling marketLayout and marketViews.
	 */
	private void addMarketViews() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < marketItems.length; i++) {
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			if (selectedSkills.contains(marketItems[i])) {
				textView.setTextColor(getResources().getColor(
						R.color.main_blue));
				textView.setBackgroundResource(R.drawable.skill_layout_item_text_bg2);
			}
			textView.setText(marketItems[i]);
			textView.setTag(i+"");
			textView.setOnClickListener(marketClickListener);
			if(marketLayout != null)
				marketLayout.addView(view, params);
			if(marketViews != null){
				marketViews.add(textView);
			}
		}
	}
	
	/**
	 * Mirrors productClickListener, reading from marketItems.
	 */
	private OnClickListener marketClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i =  Integer.parseInt(v.getTag().toString());
			isNotDuplicate=true;
			TextView textView = (TextView)v;
			if(selectedSkills.size() == 0){
				selectedSkills.add(marketItems[i]);
				markSelected(textView);
				Message message = new Message();
				message.arg1 = 1;
				updateHandler.sendMessage(message);
			}
			else if(selectedSkills.size()==4){
			    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length));
			}
			else{
				markSelected(textView);
				for(int j =0;j<selectedSkills.size();j++){
					if(selectedSkills.get(j).equals(marketItems[i])){
						isNotDuplicate=false;
					}
				}
				 if(isNotDuplicate){
					 selectedSkills.add(marketItems[i]);
				 }
				 if(adapter != null){
						adapter.notifyDataSetInvalidated();
					}
				 tipText.setText(String.format(getString(R.string.text_num),
							selectedSkills.size(), 4));
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same save prompt as the title-bar back button, and the default
		// key handling is skipped for it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaves at once when the list is empty or unchanged; otherwise asks whether to save.
	 */
	final void confirmExit() {
		if(selectedSkills.size()>0){
			// ArrayList.equals compares element by element in order, so [A, B] against [B, A]
			// counts as changed, and a null original never matches.
			if(!selectedSkills.equals(originalSkills)){
				
				// Cancel discards the edits and finishes; OK goes through returnResult like the
				// title-bar button.
				PopWindowUtil.showCenterPop(getWindow().getDecorView()
						.getRootView(), "", "要保存数据吗?", "取消", "确定", 1, new OnCenterClickListener() {

							@Override
							public void onOkClickText(String text) {
							}
							@Override
							public void onCancelClick() {
								finish();
							}
							@Override
							public void onOkClick() {
								returnResult();
							}
						});
			}else{
				finish();
			}
		}else{
			finish();
		}
	}

	/**
	 * Joins the chosen skills with "/", puts the string under the "result" extra with result code
	 * 1, and finishes the screen.
	 */
	final void returnResult() {
		if(selectedSkills.size()>0){
			// The separator is added after every item except the last: [Java, UI, Ops] gives
			// "Java/UI/Ops".
			for(int i=0;i<selectedSkills.size();i++){
				if(i==selectedSkills.size()-1){
					resultString+=selectedSkills.get(i);
				}else{
					resultString+=selectedSkills.get(i)+"/";
				}
			}
		}else{
			// An empty selection returns an empty string rather than no extra.
			resultString="";
		}
		Intent intent = new Intent();
		intent.putExtra("result", resultString);
		setResult(1, intent);
		finish();
	}
}
