/*
 * Shows a title-less comment screen whose back area closes the activity and whose list shows rows
 * built from ac_comment_list_item. MyAdapter inflates a row only when no recycled view is offered
 * and keeps its four child views in a ViewHolder stored as the row's tag, so a recycled row skips
 * the view lookups.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;

public class CommentActivity extends Activity{

	private ListView listView_comment;
	private LinearLayout layout_back;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_comment);
		this.layout_back       = (LinearLayout) findViewById(R.id.ac_comment_back_layout);
		this.layout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		});

		this.listView_comment  = (ListView) findViewById(R.id.ac_comment_list);
		
		this.listView_comment.setAdapter(new MyAdapter());
	}
	
	
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count is fixed at five, independent of any data.
			return 5;
		}
		@Override
		public Object getItem(int position) {
			// The item for a row is its own position, boxed as an Integer.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater=(LayoutInflater) LayoutInflater.from(CommentActivity.this.getApplicationContext());
			ViewHolder viewHolder;
			// A null convertView means no recycled row is available; otherwise the holder is read
			// back from the tag stored when that row was first built.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.ac_comment_list_item, null);
				viewHolder=new ViewHolder();
				viewHolder.imageView_logo = (ImageView) convertView.findViewById(R.id.ac_comment_list_item_logo);
				viewHolder.textView_workAndname = (TextView) convertView.findViewById(R.id.ac_comment_list_item_workAndname);
				viewHolder.textView_time = (TextView) convertView.findViewById(R.id.ac_comment_list_item_time);
				viewHolder.textView_content = (TextView) convertView.findViewById(R.id.ac_comment_list_item_content);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			return convertView;
		}
	}
	
	/**
	 * listItem View
	 */
	private class ViewHolder{
		ImageView imageView_logo;
		TextView textView_workAndname;
		TextView textView_time;
		TextView textView_content;
	}
}
