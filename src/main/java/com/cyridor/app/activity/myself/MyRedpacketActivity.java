/*
 * Shows two red packet list pages in a ViewPager with a pair of text tabs above it, opening on the
 * page given by the "page" extra. Page 0 holds the received list and page 1 the sent list. Swiping
 * reaches updateTabs through onPageSelected, while tapping a tab styles it directly and then
 * switches the page. The adapter serves fragments from a list built once in initViews.
 */
package com.cyridor.app.activity.myself;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FragmentReceiveRedpacket;
import com.cyridor.app.fragment.FragmentSendRedpacket;

import java.util.ArrayList;

public class MyRedpacketActivity extends BaseAcivity implements View.OnClickListener{
	
	private ImageView backButton;

	private TextView sendTab;
	private TextView receiveTab;
	
	private ViewPager viewPager;

	private FragmentReceiveRedpacket receiveFragment;
	private FragmentSendRedpacket sendFragment;
	
	/**
	 * Start page index from the "page" extra; 0 is received, 1 is sent.
	 */
	private int initialPage;
	
	/**
	 * Insertion order here fixes the page order: receive at 0, send at 1.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_redpacket);
		initialPage = getIntent().getExtras().getInt("page");
		initViews();
	}

	private void initViews() {

		backButton = (ImageView) findViewById(R.id.act_my_redpacket_back_img);
		sendTab = (TextView) findViewById(R.id.act_my_redpacket_fc_tv);
		receiveTab = (TextView) findViewById(R.id.act_my_redpacket_lq_tv);
		viewPager = (ViewPager) findViewById(R.id.act_my_redpacket_viewpager);

		backButton.setOnClickListener(this);
		sendTab.setOnClickListener(this);
		receiveTab.setOnClickListener(this);

		receiveFragment = new FragmentReceiveRedpacket();
		sendFragment = new FragmentSendRedpacket();
		if (fragments != null) {
			fragments.add(receiveFragment);
			fragments.add(sendFragment);
		}

		viewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				updateTabs(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setCurrentItem(initialPage);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_my_redpacket_back_img:
			finish();
			break;
		// The lq tab maps to page 0 and the fc tab to page 1, matching the order in fragments.
		case R.id.act_my_redpacket_lq_tv:
			updateTabs(0);
			if (viewPager != null) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.act_my_redpacket_fc_tv:
			updateTabs(1);
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights one tab and gives the other plain styling; 0 selects the receive tab and any
	 * other value the send tab. Does nothing until both tabs are bound.
	 */
	final void updateTabs(int selectedPosition) {
		if (selectedPosition == 0) {
			if (receiveTab != null && sendTab != null) {
				receiveTab.setTextColor(getResources().getColor(R.color.theme_publish_red));
				receiveTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_redpacket_top_change_bg0));
				sendTab.setTextColor(getResources().getColor(R.color.white));
				// Color 0 is fully transparent, clearing the highlight background this tab had
				// before.
				sendTab.setBackgroundColor(0);
			}
		} else {
			if (receiveTab != null && sendTab != null) {
				sendTab.setTextColor(getResources().getColor(R.color.theme_publish_red));
				sendTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_redpacket_top_change_bg1));
				receiveTab.setTextColor(getResources().getColor(R.color.white));
				receiveTab.setBackgroundColor(0);
			}
		}

	}

	/**
	 * Serves the prebuilt fragments by position, and its count comes from the same list, so it
	 * always has two pages.
	 */
	class MyFrageStatePagerAdapter extends FragmentPagerAdapter {
		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int posistion) {
			return fragments.get(posistion);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		// Pages are kept alive; nothing is destroyed.
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}
	
	
	
}
