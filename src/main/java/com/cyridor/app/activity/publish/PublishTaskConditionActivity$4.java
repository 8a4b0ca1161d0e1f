package com.cyridor.app.activity.publish;

import android.content.Intent;
import android.view.View;

import com.cyridor.app.TimeApplication;

class PublishTaskConditionActivity$4 implements View.OnClickListener {

	final PublishTaskConditionActivity activity;

	PublishTaskConditionActivity$4(PublishTaskConditionActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// The activity is added to the application's pendingActivities before
		// SelectContactsActivity starts, and it is not finished here.
		TimeApplication.getInstance().pendingActivities.add(activity);
		Intent intent = new Intent();
		intent.setClass(activity, SelectContactsActivity.class);
		activity.startActivity(intent);
	}
}
