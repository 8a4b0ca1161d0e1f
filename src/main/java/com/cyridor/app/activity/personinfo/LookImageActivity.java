/*
 * Full-screen pager over a list of image URLs passed in the intent, with an "n of total" indicator
 * and optional per-image captions. readIntentExtras loads the start index, URLs and captions.
 * initViews then builds the pager, caption bar and page listener, and finally jumps to the start
 * page, or to the position saved in the instance state. The page listener keeps selectedPosition
 * current; the delete option, shown only when the tagKey extra is present, uses it to remove that
 * URL and return the rest with result code 77. The adapter reads the activity's urls list
 * directly.
 */
package com.cyridor.app.activity.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.PopWindowUtil.OnCenterClickListener;

import java.util.ArrayList;
import java.util.List;

public class LookImageActivity extends BaseAcivity
{
	public static final String TAG = "LookImageActivity";

	/**
	 * Extra keys a caller fills: the start page index, plus the URL list and an optional caption
	 * list, both as string ArrayLists.
	 */
	public static final String indexExtraKey = "image_index";
	public static final String urlsExtraKey = "image_urls";
	public static final String descsExtraKey = "image_descs";
	/**
	 * Bundle key that carries the current page across activity recreation.
	 */
	private static final String stateKey = "STATE_POSITION";

	/**
	 * Key under which the remaining URLs come back after a delete.
	 */
	public static String resultUrlsKey = "urls";
	
	/**
	 * Any non-null string under this key shows the delete button; the value itself is never read.
	 */
	public static String tagKey = "tagsc";

	ViewPager viewPager;
	private int currentIndex;

	TextView indicatorText;
	List<String> urls;
	List<String> descs;
	TextView bottomTitleText;

	private TextView titleText;

	private ImageView backButton;

	private ImageView moreButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		readIntentExtras();
		initViews(savedInstanceState);
	}
	
	/**
	 * Page index last delivered to onPageSelected, used by the delete action. It starts at 0.
	 */
	int selectedPosition;

	public void readIntentExtras()
	{
		currentIndex = this.getIntent().getIntExtra(indexExtraKey, 0);
		urls = this.getIntent().getStringArrayListExtra(urlsExtraKey);
		descs = this.getIntent().getStringArrayListExtra(descsExtraKey);
		// A non-empty caption list sets hasDescs. initViews and the page listener use that flag to
		// decide whether to show the caption bar or hide it.
		if (descs != null && descs.size() > 0)
		{
			hasDescs = true;
			Log.i(TAG, " 传递过来的 urls:" + urls.toString() + "     ,descs" + descs.toString() + "     ,pagerPosition" + currentIndex);
		}
		else
		{
			Log.i(TAG, " 传递过来的 urls:" + urls.toString() + "     ,pagerPosition" + currentIndex);
		}
	}
	
	private int restoredPosition;

	private void initViews(Bundle savedInstanceState)
	{
		
		backButton = (ImageView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.bigimagetitle));
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		indicatorText = (TextView) findViewById(R.id.indicator);
		RelativeLayout title_bottom_relative = (RelativeLayout) findViewById(R.id.rl_bottom_title);
		bottomTitleText = (TextView) findViewById(R.id.tv_bottom_title);
		
		moreButton = (ImageView)findViewById(R.id.publish_title_bar_right_img);
		// The delete button stays in its layout-defined visibility unless a tag extra was passed.
		String tag = getIntent().getStringExtra(tagKey);
		if(tag!=null){
			moreButton.setVisibility(View.VISIBLE);
		}
		
		
		moreButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "", "要删除这张照片吗?", "取消", "确定", 1, new OnCenterClickListener(){

					@Override
					public void onCancelClick() {
					}

					@Override
					public void onOkClick() {
						// Any exception, such as an out-of-range index, is caught silently,
						// leaving the screen open with no result set.
						try{
							if(urls!=null){
								// remove(int) removes by position. For example, with three URLs
								// and selectedPosition 1, the second URL is dropped and two come
								// back.
								urls.remove(selectedPosition);
							}
							
							// return the remaining urls to the caller
							Intent intent = new Intent();
							// The list came from getStringArrayListExtra, so it is an ArrayList at
							// runtime. The cast picks the Serializable overload of putExtra.
							intent.putExtra(resultUrlsKey, (ArrayList)urls);
							setResult(77, intent);
							finish();
						}catch (Exception e){
							
						}
					}

					@Override
					public void onOkClickText(String text) {
						
					}
					
				});
				
			}
				
		});

		if (hasDescs)
		{
			if (title_bottom_relative != null)
			{
				title_bottom_relative.setVisibility(View.VISIBLE);
			}
			if (bottomTitleText != null)
			{
				// Captions are indexed in step with the URLs, so the start page shows the caption
				// at the same index.
				bottomTitleText.setText(descs.get(currentIndex));
			}
		}
		else
		{
			if (title_bottom_relative != null)
			{
				title_bottom_relative.setVisibility(View.GONE);
			}
		}

		// With a null or empty list no adapter is set, so the indicator below is left unset.
		if (urls != null && urls.size() > 0)
		{
			adapter = new ImagePagerAdapter(urls);
			if (viewPager != null)
			{
				viewPager.setAdapter(adapter);
			}
		}

		if (viewPager.getAdapter() != null)
		{
			// The indicator is 1-based. For example, the first of five images fills 1 and 5 into
			// the viewpager_indicator format.
			String text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
			indicatorText.setText(text);
		}

		if (viewPager != null)
		{
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageSelected(int select)
				{
					Log.i(TAG, "onPageSelected select:" + select + "       select+1:" + (select) + "" + 1);
					// The page index is 0-based, so page 2 of 5 fills in 3 and 5.
					String text = getString(R.string.viewpager_indicator, select + 1, viewPager.getAdapter().getCount());
					indicatorText.setText(text);
					selectedPosition = select;
					if (hasDescs)
					{
						if (bottomTitleText != null)
						{
							
								bottomTitleText.setText(descs.get(select));
						}
					}
					else
					{
						if (bottomTitleText != null)
						{
							// Without captions, the bottom text is hidden on the first page
							// change.
							bottomTitleText.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		if (savedInstanceState != null)
		{
			// A saved position overrides the intent's start index after recreation.
			currentIndex = savedInstanceState.getInt(stateKey);
		}

		if (viewPager != null)
		{
			viewPager.setCurrentItem(currentIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(stateKey, viewPager.getCurrentItem());
	}

	boolean hasDescs = false;

	private class ImagePagerAdapter extends PagerAdapter
	{

		/**
		 * The list argument is ignored; getCount and instantiateItem read the activity's urls
		 * field, so removing from that list changes the count.
		 */
		protected ImagePagerAdapter(List<String> list)
		{
			super();
		}

		@Override
		public int getCount()
		{
			return urls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position)
		{
			// The page is inflated with no parent and then added to the container by hand, because
			// instantiateItem must add its own view.
			View view1 = LayoutInflater.from(LookImageActivity.this).inflate(R.layout.widget_big_iamge, null);
			ImageView iconImage = (ImageView) view1.findViewById(R.id.big_icon);

			// The default_img resource is passed to SetImgUtil along with the URL for this
			// position.
			SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), urls.get(position), iconImage,
					R.mipmap.default_img);
			view.addView(view1);

			// The returned view is the key that isViewFromObject compares against and destroyItem
			// removes.
			return view1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	private ImagePagerAdapter adapter;
	
}
