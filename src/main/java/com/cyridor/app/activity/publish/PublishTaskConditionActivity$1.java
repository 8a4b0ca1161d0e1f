package com.cyridor.app.activity.publish;

import android.support.v4.view.ViewPager;

class PublishTaskConditionActivity$1 implements ViewPager.OnPageChangeListener {

	final PublishTaskConditionActivity activity;

	PublishTaskConditionActivity$1(PublishTaskConditionActivity activity) {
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
		// Swipes go through the same styling as tab taps, so the title-bar action always follows
		// the visible page.
		activity.selectTab(position);
	}
}
