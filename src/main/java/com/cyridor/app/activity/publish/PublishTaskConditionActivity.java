/*
 * Lets the user pick where a task or red-packet post goes, through four swipeable pages with
 * matching tab labels under a title bar whose right-hand action changes per page.
 * TimeApplication.pushMode picks the theme, title and tab colours: 1 gives the task look, and any
 * other value gives the red-packet look. Tab clicks and page swipes both end in selectTab, which
 * restyles the tabs and rebinds the title bar's right-hand control. Static drawer fields and a
 * broadcast receiver let the nearby filter drawer be opened from a click and closed by a broadcast
 * of the registered action. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cyridor.app.activity.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FragmentPubConditionFriend;
import com.cyridor.app.fragment.FragmentPubConditionNearBy;
import com.cyridor.app.fragment.FragmentPubConditionPosi;
import com.cyridor.app.fragment.FragmentPubConditionService;
import com.cyridor.app.fragment.FragmentScreens;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.ViewPagerCompat;

import java.util.ArrayList;

public class PublishTaskConditionActivity extends BaseAcivity implements OnClickListener {

	private ImageView backButton;
	private TextView titleText, rightText;
	private ImageView rightImage;
	private ViewPagerCompat viewPager;
	private TextView posiTab, nearbyTab, serviceTab, friendTab;
	private FragmentPubConditionFriend friendFragment;
	private FragmentPubConditionNearBy nearbyFragment;
	private FragmentPubConditionPosi posiFragment;
	private FragmentPubConditionService serviceFragment;
	/**
	 * Static so the listener classes can reach them. Each new instance's initView overwrites them,
	 * so they hold the newest activity's views until that activity is destroyed.
	 */
	static DrawerLayout drawerLayout;
	static FrameLayout drawerRightLayout;
	/**
	 * Pages in pager order: index 0 posiFragment, 1 nearbyFragment, 2 serviceFragment, 3
	 * friendFragment. onClick and selectTab use the same indices, so the add order in initView
	 * must stay in step with them.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, and setTheme must come
		// before setContentView so the inflated layout picks up the chosen theme.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(TimeApplication.pushMode==1){
			setTheme(R.style.theme_publish_pt);
		}else{
			setTheme(R.style.theme_publish_redpacket);
		}
		setContentView(R.layout.publish_task_condition);
		// Matches the action that DrawerCloseReceiver handles by closing the right
		// drawer. It is unregistered in onDestroy.
		IntentFilter intentfiter = new IntentFilter("PublishTaskConditionActivity_close_right");
		if (drawerCloseReceiver != null) {
			registerReceiver(drawerCloseReceiver, intentfiter);
		}
		PopWindowUtil.initPop(this);
		initView();
	}

	private void initView() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		titleText = (TextView) findViewById(R.id.title_text);
		rightText = (TextView) findViewById(R.id.publish_title_bar_right_text);
		rightImage = (ImageView) findViewById(R.id.publish_title_bar_right_img);
		if(TimeApplication.pushMode==1){
			titleText.setText("任务发布到");
		}else{
			titleText.setText("红包发布到");
		}
		backButton.setOnClickListener(this);
		viewPager = (ViewPagerCompat) findViewById(R.id.vp_content_publish_task);
		posiTab = (TextView) findViewById(R.id.tv_tab_publish_task_posi);
		nearbyTab = (TextView) findViewById(R.id.tv_tab_publish_task_nearby);
		serviceTab = (TextView) findViewById(R.id.tv_tab_publish_task_service);
		friendTab = (TextView) findViewById(R.id.tv_tab_publish_task_friend);
		friendTab.setOnClickListener(this);
		serviceTab.setOnClickListener(this);
		nearbyTab.setOnClickListener(this);
		posiTab.setOnClickListener(this);
		// The fragments are built once here and kept in the list, and the adapter hands out these
		// same instances instead of creating new ones per page.
		friendFragment = new FragmentPubConditionFriend();
		nearbyFragment = new FragmentPubConditionNearBy();
		posiFragment = new FragmentPubConditionPosi();
		serviceFragment = new FragmentPubConditionService();
		fragments.add(posiFragment);
		fragments.add(nearbyFragment);
		fragments.add(serviceFragment);
		fragments.add(friendFragment);
		viewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
		// pageChangeListener is a field initialised at construction, so it is already set when
		// initView runs.
		viewPager.setOnPageChangeListener(pageChangeListener);
		drawerLayout = (DrawerLayout) findViewById(R.id.publish_task_condition_drawer);
		drawerRightLayout = (FrameLayout) findViewById(R.id.publish_task_condition_drawer_right_layout);
		// Swiping cannot open the drawer; it opens only through openDrawer in
		// NearbyFilterClickListener.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onClick(View view) {
		// Maps each tab id to its page index, and the back button to finish.
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_tab_publish_task_posi:
			selectTab(0);
			break;
		case R.id.tv_tab_publish_task_nearby:
			selectTab(1);
			break;
		case R.id.tv_tab_publish_task_service:
			selectTab(2);
			break;
		case R.id.tv_tab_publish_task_friend:
			selectTab(3);
			break;
		default:
			break;
		}
	}

	/**
	 * Reached from tab clicks and from TabPageChangeListener on swipes. It first resets all four
	 * tabs to the mode colour at twelve_sp, then gives the chosen tab white at fourteen_sp, so
	 * only one tab is highlighted at a time. For an index outside 0 to 3, all tabs stay reset and
	 * the right-hand controls keep their last state.
	 */
	final void selectTab(int i) {
		viewPager.setCurrentItem(i, true);
		if(TimeApplication.pushMode==1){
			friendTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
			posiTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
			nearbyTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
			serviceTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
		}else{
			friendTab.setTextColor(getResources().getColor(R.color.change_tag_bg_red));
			posiTab.setTextColor(getResources().getColor(R.color.change_tag_bg_red));
			nearbyTab.setTextColor(getResources().getColor(R.color.change_tag_bg_red));
			serviceTab.setTextColor(getResources().getColor(R.color.change_tag_bg_red));
		}
		nearbyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.twelve_sp));
		posiTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.twelve_sp));
		serviceTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.twelve_sp));
		friendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.twelve_sp));
		// Each branch also decides the right-hand control: none for 0, the filter text for 1 and
		// 2, and an image for 3. A new listener is set on every call and replaces the previous
		// one, so the same rightText opens the nearby drawer on page 1 but sends a broadcast on
		// page 2.
		if (i == 0) {
			posiTab.setTextColor(getResources().getColor(R.color.white));
			posiTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fourteen_sp));
			rightImage.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);
		} else if (i == 1) {
			nearbyTab.setTextColor(getResources().getColor(R.color.white));
			nearbyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fourteen_sp));
			rightImage.setVisibility(View.GONE);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("筛选");
			rightText.setOnClickListener(new NearbyFilterClickListener(this));
		} else if (i == 2) {
			serviceTab.setTextColor(getResources().getColor(R.color.white));
			serviceTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fourteen_sp));
			rightImage.setVisibility(View.GONE);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("筛选");
			rightText.setOnClickListener(new ServiceFilterClickListener(this));
		} else if (i == 3) {
			friendTab.setTextColor(getResources().getColor(R.color.white));
			friendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fourteen_sp));
			rightImage.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.GONE);
			rightImage.setImageDrawable(getResources().getDrawable(R.mipmap.btn_shaixuan));
			rightImage.setOnClickListener(new SelectContactsClickListener(this));
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener(this);

	/**
	 * Serves the fixed fragments list. Because destroyItem does nothing, pages scrolled away are
	 * not detached as FragmentPagerAdapter would normally do, so each fragment keeps its view once
	 * it has been shown.
	 */
	class MyFrageStatePagerAdapter extends FragmentPagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    // Pages are kept; nothing is destroyed.
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (drawerCloseReceiver != null) {
			unregisterReceiver(drawerCloseReceiver);
		}
		// Clears each static field only if it still points at this instance's view. If a newer
		// instance has already overwritten it, the newer value is left alone.
		if (drawerLayout == findViewById(R.id.publish_task_condition_drawer)) {
			drawerLayout = null;
		}
		if (drawerRightLayout == findViewById(R.id.publish_task_condition_drawer_right_layout)) {
			drawerRightLayout = null;
		}
	}

	/**
	 * The field initialiser runs at construction, so the receiver exists before onCreate registers
	 * it.
	 */
	private BroadcastReceiver drawerCloseReceiver = new DrawerCloseReceiver(this);

	static class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		final PublishTaskConditionActivity activity;

		TabPageChangeListener(PublishTaskConditionActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			activity.selectTab(position);
		}
	}

	/**
	 * Handles the filter text on the nearby page by filling and opening the right drawer.
	 */
	static class NearbyFilterClickListener implements View.OnClickListener {

		final PublishTaskConditionActivity activity;

		NearbyFilterClickListener(PublishTaskConditionActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			ConstLabel.unreadCount = 1;
			FragmentScreens fs = new FragmentScreens();
			FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
			// Each click replaces the drawer content with a fresh FragmentScreens, so the filter
			// screen starts over every time it opens.
			fm.replace(R.id.publish_task_condition_drawer_right_layout, fs);
			fm.commit();
			// openDrawer works even though initView locks the drawer closed, because the lock only
			// blocks gestures. It goes through the static fields, so it acts on the drawer of
			// whichever instance ran initView last.
			PublishTaskConditionActivity.drawerLayout.openDrawer(PublishTaskConditionActivity.drawerRightLayout);
		}
	}

	static class ServiceFilterClickListener implements View.OnClickListener {

		final PublishTaskConditionActivity activity;

		ServiceFilterClickListener(PublishTaskConditionActivity activity) {
			this.activity = activity;
		}

		/**
		 * Only broadcasts the action. This activity does nothing else on the service filter click.
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("FragmentPubConditionService_pop");
			activity.sendBroadcast(intent);
		}
	}

	static class SelectContactsClickListener implements View.OnClickListener {

		final PublishTaskConditionActivity activity;

		SelectContactsClickListener(PublishTaskConditionActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The activity is added to pendingActivities before SelectContactsActivity starts, and
			// it stays open underneath.
			TimeApplication.getInstance().pendingActivities.add(activity);
			Intent intent = new Intent();
			intent.setClass(activity, SelectContactsActivity.class);
			activity.startActivity(intent);
		}
	}

	static class DrawerCloseReceiver extends BroadcastReceiver {

		final PublishTaskConditionActivity activity;

		DrawerCloseReceiver(PublishTaskConditionActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Any non-null intent with the registered action closes the right drawer, reached through
		 * the static fields rather than the activity field.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
				PublishTaskConditionActivity.drawerLayout.closeDrawer(PublishTaskConditionActivity.drawerRightLayout);
		}
	}
}
