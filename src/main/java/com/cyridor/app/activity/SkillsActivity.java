/*
 * Lets the user pick up to six skill labels, either typed into the edit box or tapped from five
 * preset category flows filled from StringTools arrays, and returns them as one comma-joined
 * string. Every add path shares arrayList_skill: the first item goes through the handler, which
 * shows the grid and builds the adapter, and later items only refresh that adapter. Deleting
 * through a grid cell's icon shrinks the same list and hides the grid once it is empty. The
 * confirm button joins the list and hands it back through setResult before finishing.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.cyridor.app.utils.StringTools;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;

/**
 * 人才才能录入
 */
public class SkillsActivity extends Activity{
	private LinearLayout layout_back = null;
	private EditText editText_skill = null;
	private TextView textView_add = null;
	private GridView gridView = null;
	private TextView textView_confirm = null;
	private TextView textView_tip = null;
	private XCFlowLayout layout_product = null;
	private XCFlowLayout layout_technology = null;
	private XCFlowLayout layout_design = null;
	private XCFlowLayout layout_operating = null;
	private XCFlowLayout layout_market = null;
	/**
	 * Created only by the handler when the first skill is added; the later-add and delete paths
	 * call notifyDataSetInvalidated on it, relying on the list having passed through the size-0
	 * branch first.
	 */
	private SkillAdapter adapter = null;
	/**
	 * The selected skills, shared by reference with the adapter, so changes here are what the grid
	 * shows after a refresh. Held at six at most because every add path refuses when the size is
	 * already 6; duplicates are not checked.
	 */
	private ArrayList<String> arrayList_skill = new ArrayList<String>();
	/**
	 * Built up by the confirm button and passed back as the "result" extra.
	 */
	private String result = "";
	
	/**
	 * Preset label arrays copied from StringTools in onCreate; each must be set before initView
	 * builds the tag views that index into it.
	 */
	private String[] skills = null;
	private String[] product = null;
	private String[] design = null;
	private String[] operating = null;
	private String[] markets = null;
	
	/**
	 * Holds the two child views of a grid cell so recycled cells skip findViewById.
	 */
	private class ViewHolder
	{
		TextView textView_name = null;
		ImageView imageView_del = null;
	}
	private class SkillAdapter extends BaseAdapter
	{
		private ArrayList<String> arr = new ArrayList<String>();
		public SkillAdapter(ArrayList<String> list)
		{
			// Keeps the caller's list itself, not a copy, so adds and removes on arrayList_skill
			// show up here.
			this.arr = list;
		}
		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the skill string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// Inflate and tag a holder only for new cells; recycled cells reuse the holder stored
			// in their tag.
			if(convertView==null)
			{
				convertView = inflater.inflate(R.layout.skill_gridview_item, null);
				holder = new ViewHolder();
				holder.textView_name = (TextView)convertView.findViewById(R.id.skill_gridview_item_text);
				holder.imageView_del = (ImageView)convertView.findViewById(R.id.skill_gridview_item_del);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.textView_name.setText(arr.get(position));
			// The position is stored as a string tag so the click listener can recover which item
			// to remove, e.g. tag "2" removes the third skill.
			holder.imageView_del.setTag(position+"");
			holder.imageView_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					arrayList_skill.remove(p);
					// Refreshes the grid and then the counter; with 3 skills, removing one shows a
					// count of 2.
					adapter.notifyDataSetInvalidated();
					textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
					// At zero the handler's else branch hides the grid and counter; the old
					// adapter stays set and is replaced on the next first add.
					if(arrayList_skill.size() == 0)
					{
						//已为0，则隐藏部分内容
						Message msg = new Message();
						msg.arg1 = 2;
						handler.sendMessage(msg);
					}
				}
			});
			return convertView;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView for the title bar removal to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skill);
		skills = new StringTools().techSkills;
		product = new StringTools().productSkills;
		design = new StringTools().designSkills;
		operating = new StringTools().operationSkills;
		markets = new StringTools().marketingSkills;
		// initView needs the arrays above, since the preset views are built from them.
		initView();
	}
	
	private void initView()
	{
		layout_back = (LinearLayout)findViewById(R.id.skill_back_layout);
		layout_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		editText_skill = (EditText)findViewById(R.id.skill_edittext);
		textView_add = (TextView)findViewById(R.id.skill_add_btn);
		gridView = (GridView)findViewById(R.id.skill_gridview_my);
		textView_tip = (TextView)findViewById(R.id.skill_tip);
		textView_confirm = (TextView)findViewById(R.id.skill_confirm_btn);
		textView_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Joins the skills with commas and no trailing comma, e.g. ["Java","UI"] gives
				// "Java,UI"; with no skills result stays as it was.
				if(arrayList_skill.size()>0)
				{
					for(int i=0;i<arrayList_skill.size();i++)
					{
						if(i == arrayList_skill.size()-1)
						{
							result += arrayList_skill.get(i);
						}
						else
						{
							result += arrayList_skill.get(i) + ",";
						}
					}
				}
				Intent intent = new Intent();
				intent.putExtra("result", result);
				// Result code 1 with the joined string under "result"; the caller reads it from
				// the returned intent.
				setResult(1, intent);
				finish();
			}
		});
		layout_product = (XCFlowLayout)findViewById(R.id.skill_product);
		layout_technology = (XCFlowLayout)findViewById(R.id.skill_technology);
		layout_design = (XCFlowLayout)findViewById(R.id.skill_design);
		layout_operating = (XCFlowLayout)findViewById(R.id.skill_operating);
		layout_market = (XCFlowLayout)findViewById(R.id.skill_market);
		textView_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty box only shows a toast; whitespace-only text passes this check.
				if(editText_skill.getText().toString().isEmpty())
				{
					Toast.makeText(getApplicationContext(), "添加项不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(arrayList_skill.size()==0)
				{
					// First skill: add it, then let the handler show the grid and create the
					// adapter, since no adapter exists yet.
					arrayList_skill.add(editText_skill.getText().toString());
					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
				else if(arrayList_skill.size()==6)
				{
					// Six is the cap, so a seventh item is refused with a toast.
					Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Later skills reuse the adapter the handler already created.
					arrayList_skill.add(editText_skill.getText().toString());
					adapter.notifyDataSetInvalidated();
					textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
				}
			}
		});
		//动态加载预设的标签
		initProductView();
		initTechnologyView();
		initDesignView();
		initOperatingView();
		initMarketView();
	}
	/**
	 * Fills the product flow layout with one inflated label per product entry, sharing one layout
	 * params object among all children.
	 */
	private void initProductView()
	{
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		for(int i=0;i<product.length;i++)
		{
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView)view.findViewById(R.id.skill_layout_item_text);
			textView.setText(product[i]);
			// The tag is the array index as a string, read back by listener_product to pick
			// product[i].
			textView.setTag(""+i);
			textView.setOnClickListener(listener_product);
			layout_product.addView(view, lp);
		}
	}
	/**
	 * Same pattern as initProductView, for the skills array and listener_technology.
	 */
	private void initTechnologyView()
	{
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		for(int i=0;i<skills.length;i++)
		{
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView)view.findViewById(R.id.skill_layout_item_text);
			textView.setText(skills[i]);
			textView.setTag(""+i);
			textView.setOnClickListener(listener_technology);
			layout_technology.addView(view, lp);
		}
	}
	/**
	 * Same pattern, for design and listener_design.
	 */
	private void initDesignView()
	{
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		for(int i=0;i<design.length;i++)
		{
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView)view.findViewById(R.id.skill_layout_item_text);
			textView.setText(design[i]);
			textView.setTag(""+i);
			textView.setOnClickListener(listener_design);
			layout_design.addView(view, lp);
		}
	}
	/**
	 * Same pattern, for operating and listener_operating.
	 */
	private void initOperatingView()
	{
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		for(int i=0;i<operating.length;i++)
		{
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView)view.findViewById(R.id.skill_layout_item_text);
			textView.setText(operating[i]);
			textView.setTag(""+i);
			textView.setOnClickListener(listener_operating);
			layout_operating.addView(view, lp);
		}
	}
	/**
	 * Same pattern, for markets and listener_market.
	 */
	private void initMarketView()
	{
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		for(int i=0;i<markets.length;i++)
		{
			View view = inflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView)view.findViewById(R.id.skill_layout_item_text);
			textView.setText(markets[i]);
			textView.setTag(""+i);
			textView.setOnClickListener(listener_market);
			layout_market.addView(view, lp);
		}
	}
	/**
	 * Each category has its own listener because the tag is only an index and must be resolved
	 * against that category's array; all five follow the add button's rules: first item via the
	 * handler, refuse at six, otherwise append and refresh.
	 */
	private View.OnClickListener listener_product = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			if(arrayList_skill.size()==0)
			{
				arrayList_skill.add(product[i]);
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
			else if(arrayList_skill.size()==6)
			{
				Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
			}
			else
			{
				arrayList_skill.add(product[i]);
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
		}
	};
	/**
	 * Resolves the tag index against skills, the array behind the technology flow.
	 */
	private View.OnClickListener listener_technology = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			if(arrayList_skill.size()==0)
			{
				arrayList_skill.add(skills[i]);
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
			else if(arrayList_skill.size()==6)
			{
				Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
			}
			else
			{
				arrayList_skill.add(skills[i]);
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
		}
	};
	/**
	 * Resolves the tag index against design.
	 */
	private View.OnClickListener listener_design = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			if(arrayList_skill.size()==0)
			{
				arrayList_skill.add(design[i]);
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
			else if(arrayList_skill.size()==6)
			{
				Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
			}
			else
			{
				arrayList_skill.add(design[i]);
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
		}
	};
	/**
	 * Resolves the tag index against operating.
	 */
	private View.OnClickListener listener_operating = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			if(arrayList_skill.size()==0)
			{
				arrayList_skill.add(operating[i]);
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
			else if(arrayList_skill.size()==6)
			{
				Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
			}
			else
			{
				arrayList_skill.add(operating[i]);
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
		}
	};
	/**
	 * Resolves the tag index against markets.
	 */
	private View.OnClickListener listener_market = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			if(arrayList_skill.size()==0)
			{
				arrayList_skill.add(markets[i]);
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
			else if(arrayList_skill.size()==6)
			{
				Toast.makeText(getApplicationContext(), "最多只能添加6个", Toast.LENGTH_SHORT).show();
			}
			else
			{
				arrayList_skill.add(markets[i]);
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
		}
	};
	/**
	 * Built with the default constructor, so it runs on the thread that created the activity; arg1
	 * 1 comes from a first add, and any other value (2 from delete) hides the list.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			if(msg.arg1 == 1)
			{
				//添加
				gridView.setVisibility(View.VISIBLE);
				textView_tip.setVisibility(View.VISIBLE);
				// A new adapter over the same list is made each time the list goes from empty to
				// one item.
				adapter = new SkillAdapter(arrayList_skill);
				gridView.setAdapter(adapter);
				textView_tip.setText("最多可选6个技能，已选"+arrayList_skill.size()+"个");
			}
			else
			{
				//不添加
				gridView.setVisibility(View.GONE);
				textView_tip.setVisibility(View.GONE);
			}
		};
	};
	/**
	 * Back key closes the screen without calling setResult, so the caller sees a canceled result
	 * with no "result" extra.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super still receives the event after finish.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
