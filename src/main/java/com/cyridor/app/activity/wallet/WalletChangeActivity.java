/*
 * Shows a wallet bill screen whose two pages, FraInputfee and FraOutputfee, sit in a ViewPager
 * under two tabs. Tabs and pager stay in step: a tab tap moves the pager and restyles both tabs,
 * and a swipe restyles them through onPageSelected. The calendar button in the title bar opens a
 * full-screen popup listing the current month and the four before it. Picking one passes that
 * month string to both fragments through setMonth.
 */
package com.cyridor.app.activity.wallet;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FraInputfee;
import com.cyridor.app.fragment.FraOutputfee;

import java.util.ArrayList;

/**
 * 钱包变动界面
 */
public class WalletChangeActivity extends BaseAcivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ImageView backButton, dateButton;
	private ViewPager viewPager;
	/**
	 * Holds the pages in pager order, index 0 then 1; the adapter takes both its count and its
	 * items from this list.
	 */
	private ArrayList<Fragment> fragments;
	private TextView titleText, inputTab, outputTab;
	private RelativeLayout popupAnchor;
	/**
	 * The adapter overwrites both references with the fragments it actually instantiates, so after
	 * a restore they point at the ones the FragmentManager kept, not the ones built in setupPager.
	 */
	FraInputfee inputFragment;
	FraOutputfee outputFragment;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_walletchange);
		initViews();
		// initViews must run first, because setupPager uses the viewPager it looks up.
		setupPager();
	}

	private void setupPager() {
		fragments = new ArrayList<>();
		inputFragment = new FraInputfee();
		outputFragment = new FraOutputfee();
		fragments.add(inputFragment);
		fragments.add(outputFragment);
		viewPager.setAdapter(new WalletChangeAdapter(
				getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(this);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.bill));

		dateButton = (ImageView) findViewById(R.id.publish_title_bar_right_img);
		dateButton.setVisibility(View.VISIBLE);
		dateButton.setImageResource(R.mipmap.btn_riqi);
		dateButton.setOnClickListener(this);

		inputTab = (TextView) findViewById(R.id.tv_act_walletinput);
		outputTab = (TextView) findViewById(R.id.tv_act_walletoutput);
		inputTab.setOnClickListener(this);
		outputTab.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.act_walletchange_viewpager);
		popupAnchor = (RelativeLayout) findViewById(R.id.pop_wallet_layout_ll);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_act_walletinput:
			// onPageSelected applies the same styling when the page really changes; the direct
			// call also styles the tabs when that page is already current.
			viewPager.setCurrentItem(0);
			selectInputTab();
			break;
		case R.id.tv_act_walletoutput:
			viewPager.setCurrentItem(1);
			selectOutputTab();
			break;
		case R.id.publish_title_bar_right_img:
			showDatePopup();
			break;
		default:
			break;
		}

	}

	private void showDatePopup() {
		final PopupWindow pop = new PopupWindow(this);
		View tipsContentView = LayoutInflater.from(this).inflate(
				R.layout.wallet_pop, null);
		LinearLayout layout = (LinearLayout) tipsContentView
				.findViewById(R.id.pop_wallet_layout);
		RelativeLayout rl = (RelativeLayout) tipsContentView
				.findViewById(R.id.ry_pop);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(false);
		pop.setContentView(tipsContentView);
		// The popup fills the screen, centred on popupAnchor; tapping ry_pop closes it without
		// choosing a month.
		pop.showAtLocation(popupAnchor, Gravity.CENTER, 0, 0);
		Time mTime = new Time();
		mTime.setToNow();
		int cYear = mTime.year;
		// Time.month is zero-based, so adding one gives 1 to 12.
		int cMonth = mTime.month + 1 ;
		// Builds five "year-month" labels, newest first, padding single-digit months with a zero
		// by hand and wrapping into the previous year before January. Example: in month 2 of year
		// Y it adds Y-02, Y-01, (Y-1)-12, (Y-1)-11, (Y-1)-10; in month 11 it adds Y-11, Y-10,
		// Y-09, Y-08, Y-07.
		if(cMonth>=5){
			if(cMonth>=5&&cMonth<=9){
				monthList.add(cYear+"-0"+(cMonth+0));
				monthList.add(cYear+"-0"+(cMonth-1));
				monthList.add(cYear+"-0"+(cMonth-2));
				monthList.add(cYear+"-0"+(cMonth-3));
				monthList.add(cYear+"-0"+(cMonth-4));
			}else if(cMonth==10){
				monthList.add(cYear+"-"+(cMonth+0));
				monthList.add(cYear+"-0"+(cMonth-1));
				monthList.add(cYear+"-0"+(cMonth-2));
				monthList.add(cYear+"-0"+(cMonth-3));
				monthList.add(cYear+"-0"+(cMonth-4));
			}else if(cMonth==11){
				monthList.add(cYear+"-"+(cMonth+0));
				monthList.add(cYear+"-"+(cMonth-1));
				monthList.add(cYear+"-0"+(cMonth-2));
				monthList.add(cYear+"-0"+(cMonth-3));
				monthList.add(cYear+"-0"+(cMonth-4));
			}else if(cMonth==12){
				monthList.add(cYear+"-"+(cMonth+0));
				monthList.add(cYear+"-"+(cMonth-1));
				monthList.add(cYear+"-"+(cMonth-2));
				monthList.add(cYear+"-0"+(cMonth-3));
				monthList.add(cYear+"-0"+(cMonth-4));
			}
		}else if(cMonth<5){
			if(cMonth==4){
				monthList.add(cYear+"-0"+(cMonth+0));
				monthList.add(cYear+"-0"+(cMonth-1));
				monthList.add(cYear+"-0"+(cMonth-2));
				monthList.add(cYear+"-0"+(cMonth-3));
				// cYear-1+"-12" subtracts before concatenating, because + and - are evaluated left
				// to right, so the year really drops by one.
				monthList.add(cYear-1+"-12");
			}else if(cMonth==3){
				monthList.add(cYear+"-0"+(cMonth+0));
				monthList.add(cYear+"-0"+(cMonth-1));
				monthList.add(cYear+"-0"+(cMonth-2));
				monthList.add(cYear-1+"-12");
				monthList.add(cYear-1+"-11");
			}else if(cMonth==2){
				monthList.add(cYear+"-0"+(cMonth+0));
				monthList.add(cYear+"-0"+(cMonth-1));
				monthList.add(cYear-1+"-12");
				monthList.add(cYear-1+"-11");
				monthList.add(cYear-1+"-10");
			}else if(cMonth==1){
				monthList.add(cYear+"-0"+(cMonth+0));
				monthList.add(cYear-1+"-12");
				monthList.add(cYear-1+"-11");
				monthList.add(cYear-1+"-10");
				monthList.add(cYear-1+"-09");
			}
			
		}
		
		// Adds one row for each of indexes 0 to 4 of monthList; the label a row shows is the same
		// string it sends when clicked.
		for(int i=0;i<5;i++){
			// The loop index is copied to a final local so the click listener can capture it.
			final int position = i;
			View v = LayoutInflater.from(this).inflate(
					R.layout.wallet_pop_item, null);
			TextView tvnowtime = (TextView) v.findViewById(R.id.tv_time_1);
			tvnowtime.setText(monthList.get(i));
			layout.addView(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both fragments get the same month, so the two pages always show the same
					// period.
					inputFragment.setMonth(monthList.get(position));
					outputFragment.setMonth(monthList.get(position));
					pop.dismiss();
				}
			});
		}
	}
	ArrayList<String> monthList = new ArrayList<>();

	private void selectInputTab() {
		inputTab.setTextColor(getResources().getColor(R.color.main_blue));
		inputTab.setBackgroundResource(R.drawable.order_title_bg_rights);
		outputTab.setTextColor(getResources().getColor(
				R.color.main_background_color));
		outputTab.setBackgroundResource(R.drawable.order_title_bg_lefts);
	}

	private void selectOutputTab() {
		outputTab.setTextColor(getResources().getColor(R.color.main_blue));
		outputTab.setBackgroundResource(R.drawable.order_title_bg_right);
		inputTab.setTextColor(getResources().getColor(
				R.color.main_background_color));
		inputTab.setBackgroundResource(R.drawable.order_title_bg_left);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Any page other than 0 counts as the second tab.
		if (arg0 == 0) {
			selectInputTab();
		} else {
			selectOutputTab();
		}
	}

	private class WalletChangeAdapter extends FragmentPagerAdapter {

		public WalletChangeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// FragmentPagerAdapter calls this only when the FragmentManager has no fragment yet
			// for the position.
			return fragments.get(arg0);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The super call may return a fragment restored by the FragmentManager, so the
			// activity's references are refreshed here; that keeps setMonth reaching the fragments
			// actually on screen.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				inputFragment = (FraInputfee) f;
			} else {
				outputFragment = (FraOutputfee) f;
			}
			return f;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

}
