package com.cyridor.app.activity.publish;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.fragment.FragmentScreens;
import com.cyridor.app.utils.ConstLabel;

class PublishTaskConditionActivity$2 implements View.OnClickListener {

	final PublishTaskConditionActivity activity;

	PublishTaskConditionActivity$2(PublishTaskConditionActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each tap puts a fresh FragmentScreens in the drawer, replacing the previous one. commit is
	 * asynchronous, so the drawer can start opening before the fragment is added.
	 */
	public void onClick(View v) {
		ConstLabel.unreadCount = 1;
		FragmentScreens fs = new FragmentScreens();
		FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.publish_task_condition_drawer_right_layout, fs);
		fm.commit();
		PublishTaskConditionActivity.drawerLayout.openDrawer(PublishTaskConditionActivity.drawerRightLayout);
	}
}
