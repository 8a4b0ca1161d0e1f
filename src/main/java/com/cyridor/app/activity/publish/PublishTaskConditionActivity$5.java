package com.cyridor.app.activity.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PublishTaskConditionActivity$5 extends BroadcastReceiver {

	final PublishTaskConditionActivity activity;

	PublishTaskConditionActivity$5(PublishTaskConditionActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Closes the drawer held in the static fields, which belong to the most recently initialised
	 * instance.
	 */
	public void onReceive(Context context, Intent intent) {
		if (intent != null)
			PublishTaskConditionActivity.drawerLayout.closeDrawer(PublishTaskConditionActivity.drawerRightLayout);
	}
}
