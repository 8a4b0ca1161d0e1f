/*
 * Shows the user's published orders as five swipeable pages, each with a matching tab in a strip
 * above the pager, and opens on the page given by the launching intent. The pages are fixed by
 * their order in the fragments list: pay, choose, executory, accept and complain take indices 0 to
 * 4. The tab ids in onClick and the branches in updateTabs use the same five indices. A tap on a
 * tab moves the pager and repaints the tabs. A swipe reaches updateTabs through the page-change
 * listener, so the highlighted tab follows the visible page either way.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FragmentMyPublishAccept;
import com.cyridor.app.fragment.FragmentMyPublishChoose;
import com.cyridor.app.fragment.FragmentMyPublishComplain;
import com.cyridor.app.fragment.FragmentMyPublishExecutory;
import com.cyridor.app.fragment.FragmentMyPublishPay;

import java.util.ArrayList;

/**
 * 我的发布 页面
 */
public class MyPublishActivity extends BaseAcivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;

	private RelativeLayout payLayout, joiningLayout, doingLayout, checkLayout, complainLayout;
	private TextView payText, joiningText, doingText, checkText, complainText;
	private ImageView payLine, joiningLine, doingLine, checkLine, complainLine;

	private ViewPager viewPager;
	/**
	 * Backs the pager adapter, so each page's position in this list is its tab index; appending,
	 * removing or reordering entries changes the mapping that onClick and updateTabs rely on.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Index of the page to open, read from the launching intent and applied once at the end of
	 * initViews.
	 */
	private int pageIndex = 0;

	private FragmentMyPublishPay payFragment;
	private FragmentMyPublishChoose chooseFragment;
	private FragmentMyPublishExecutory executoryFragment;
	private FragmentMyPublishAccept acceptFragment;
	private FragmentMyPublishComplain complainFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_my_publish);
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; if the extras lack "page", Bundle.getInt returns 0 and the first tab opens.
		pageIndex = getIntent().getExtras().getInt("page");
		initViews();
	}

	private void initViews() {

		backButton = (ImageView) findViewById(R.id.btn_back);
		titleText = (TextView) findViewById(R.id.title_text);
		backButton.setOnClickListener(this);
		titleText.setText("我的发布");

		payLayout = (RelativeLayout) findViewById(R.id.act_my_publish_pay_rl);
		joiningLayout = (RelativeLayout) findViewById(R.id.act_my_publish_joining_rl);
		doingLayout = (RelativeLayout) findViewById(R.id.act_my_publish_doing_rl);
		checkLayout = (RelativeLayout) findViewById(R.id.act_my_publish_check_rl);
		complainLayout = (RelativeLayout) findViewById(R.id.act_my_publish_complain_rl);

		payText = (TextView) findViewById(R.id.act_my_publish_pay_text);
		joiningText = (TextView) findViewById(R.id.act_my_publish_joining_text);
		doingText = (TextView) findViewById(R.id.act_my_publish_doing_text);
		checkText = (TextView) findViewById(R.id.act_my_publish_check_text);
		complainText = (TextView) findViewById(R.id.act_my_publish_complain_text);

		payLine = (ImageView) findViewById(R.id.act_my_publish_pay_line);
		joiningLine = (ImageView) findViewById(R.id.act_my_publish_joining_line);
		doingLine = (ImageView) findViewById(R.id.act_my_publish_doing_line);
		checkLine = (ImageView) findViewById(R.id.act_my_publish_check_line);
		complainLine = (ImageView) findViewById(R.id.act_my_publish_complain_line);

		payLayout.setOnClickListener(this);
		joiningLayout.setOnClickListener(this);
		doingLayout.setOnClickListener(this);
		checkLayout.setOnClickListener(this);
		complainLayout.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.act_my_publish_viewpager);
		payFragment = new FragmentMyPublishPay();
		chooseFragment = new FragmentMyPublishChoose();
		executoryFragment = new FragmentMyPublishExecutory();
		acceptFragment = new FragmentMyPublishAccept();
		complainFragment = new FragmentMyPublishComplain();
		fragments.add(payFragment);
		fragments.add(chooseFragment);
		fragments.add(executoryFragment);
		fragments.add(acceptFragment);
		fragments.add(complainFragment);
		// The adapter serves the same fragment instances created above rather than building new
		// ones per position.
		viewPager.setAdapter(new MyFrageStatePagerAdapter(
				getSupportFragmentManager()));
		// Only onPageSelected acts; it repaints the tabs whenever a swipe or setCurrentItem
		// changes the visible page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateTabs(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The listener is attached first, so moving to a page other than the current one fires
		// onPageSelected and highlights the matching tab; for example page 3 lights the check tab.
		viewPager.setCurrentItem(pageIndex);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back: {
			finish();
			break;
		}
		// Each tab sets its fixed pager index and also calls updateTabs directly, so the strip is
		// repainted even when the tapped tab is already current and no page change fires.
		case R.id.act_my_publish_pay_rl: {
			if (viewPager != null) {
				viewPager.setCurrentItem(0);
			}
			updateTabs(0);
			break;
		}
		case R.id.act_my_publish_joining_rl: {
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
			updateTabs(1);
			break;
		}
		case R.id.act_my_publish_doing_rl: {
			if (viewPager != null) {
				viewPager.setCurrentItem(2);
			}
			updateTabs(2);
			break;
		}
		case R.id.act_my_publish_check_rl: {
			if (viewPager != null) {
				viewPager.setCurrentItem(3);
			}
			updateTabs(3);
			break;
		}
		case R.id.act_my_publish_complain_rl: {
			if (viewPager != null) {
				viewPager.setCurrentItem(4);
			}
			updateTabs(4);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Resets all five tabs to the light colour with their underline hidden, then highlights only
	 * the tab at index. For example, index 2 turns doingText white and shows doingLine. An index
	 * outside 0 to 4 leaves every tab in the unselected state.
	 */
	final void updateTabs(int index) {
		payText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
		joiningText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
		doingText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
		checkText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
		complainText.setTextColor(getResources().getColor(R.color.tab_main_light_color));

		payLine.setVisibility(View.GONE);
		joiningLine.setVisibility(View.GONE);
		doingLine.setVisibility(View.GONE);
		checkLine.setVisibility(View.GONE);
		complainLine.setVisibility(View.GONE);

		if (index == 0) {
			if (payText != null) {
				payText.setTextColor(getResources().getColor(R.color.white));
				payLine.setVisibility(View.VISIBLE);
			}
		} else if (index == 1) {
			if (joiningText != null) {
				joiningText.setTextColor(getResources().getColor(R.color.white));
				joiningLine.setVisibility(View.VISIBLE);
			}
		} else if (index == 2) {
			if (doingText != null) {
				doingText.setTextColor(getResources().getColor(R.color.white));
				doingLine.setVisibility(View.VISIBLE);
			}
		} else if (index == 3) {
			if (checkText != null) {
				checkText.setTextColor(getResources().getColor(R.color.white));
				checkLine.setVisibility(View.VISIBLE);
			}
		} else if (index == 4) {
			if (complainText != null) {
				complainText.setTextColor(getResources().getColor(R.color.white));
				complainLine.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Hands the pager the prebuilt fragments by position, with the page count equal to the list
	 * size, five here.
	 */
	class MyFrageStatePagerAdapter extends FragmentPagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		// 不销毁页面，保留已创建的 Fragment
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

}
