/*
 * Shows a three-page image guide in a ViewPager and then moves on to the next screen. onCreate
 * stores "isguide" as true as soon as the guide opens. The enter button appears only on the last
 * page. Tapping it starts MainActivity if "isLogined" is true, or LoginActivity if not, and then
 * closes the guide.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

public class GuideActivity extends BaseAcivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager viewPager; // viewPager
	private TextView skipButton; // 最后一页显示的进入按钮
	private ImageView[] pageImages; // 引导页图片
	/**
	 * One page per entry, so adding an image adds a page; the last index decides when the enter
	 * button shows.
	 */
	int[] guideImageResources = new int[]{R.mipmap.yidaoye01, R.mipmap.yidaoye02, R.mipmap.yindaoye03};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		initViews();
		// The flag is set on open rather than on finish, so leaving the guide early still marks it
		// as seen.
		SharedPrefsUtil.putBoolean(getApplicationContext(),"isguide",true);
	}

	private void initViews() {
		skipButton = (TextView) findViewById(R.id.tv_guide);
		viewPager = (ViewPager) findViewById(R.id.vp_guide);
		skipButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(this);
		// Builds one ImageView per page up front; the adapter adds these same views to the pager
		// and removes them again instead of creating new ones.
		pageImages = new ImageView[guideImageResources.length];
		for (int i = 0; i < pageImages.length; i++) {
			ImageView imageView = new ImageView(this);
			pageImages[i] = imageView;
			imageView.setBackgroundResource(guideImageResources[i]);
		}
		MyViewPager adapter = new MyViewPager();
		viewPager.setAdapter(adapter);
	}

	class MyViewPager extends PagerAdapter {
		@Override
		public int getCount() {
			return guideImageResources.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so a page matches its key by plain
			// reference equality.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 实例化
			((ViewPager) container).addView(pageImages[position]);
			return pageImages[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) { // 销毁
			// Guards the array index before removing the view.
			if (pageImages.length > position) {
				((ViewPager) container).removeView(pageImages[position]);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// With three images only index 2 shows the button, and every other page hides it again.
		if (arg0 == guideImageResources.length - 1) {// 最后一页
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onClick(View view) {
		Class nextActivityClass ;
		// Missing login state counts as logged out, which sends the user to LoginActivity.
		if(SharedPrefsUtil.getBoolean(getApplicationContext(),"isLogined",false)){
			nextActivityClass = MainActivity.class;
		}else{
			nextActivityClass = LoginActivity.class;
		}
		startActivity(new Intent(getApplicationContext(), nextActivityClass));
		// Finishing removes the guide from the back stack, so Back on the next screen does not
		// return here.
		finish();
	}
}
