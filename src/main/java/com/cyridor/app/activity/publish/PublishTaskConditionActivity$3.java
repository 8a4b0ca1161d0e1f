package com.cyridor.app.activity.publish;

import android.content.Intent;
import android.view.View;

class PublishTaskConditionActivity$3 implements View.OnClickListener {

	final PublishTaskConditionActivity activity;

	PublishTaskConditionActivity$3(PublishTaskConditionActivity activity) {
		this.activity = activity;
	}

	/**
	 * This tab uses no drawer. It only broadcasts "FragmentPubConditionService_pop", and whatever
	 * registers that action handles it.
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction("FragmentPubConditionService_pop");
		activity.sendBroadcast(intent);
	}
}
