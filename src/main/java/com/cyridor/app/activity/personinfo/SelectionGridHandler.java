/*
 * Builds the selected-skill grid when it receives a message with arg1 equal to 1. It shows
 * layout1, attaches a new MyAdapter over selectedSkills and writes the count against the maximum
 * of 2.
 */
package com.cyridor.app.activity.personinfo;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyridor.app.R;

class SelectionGridHandler extends Handler {
    final SelectPositionActivity activity;

    SelectionGridHandler(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other arg1 value are ignored.
        if (msg.arg1 == 1) {
            this.activity.layout1.setVisibility(View.VISIBLE);
            this.activity.adapter = this.activity.new MyAdapter(this.activity.selectedSkills);
            this.activity.selectedGrid.setAdapter(this.activity.adapter);
            this.activity.tipText.setText(String.format(this.activity.getString(R.string.text_num), this.activity.selectedSkills.size(), 2));
        }
    }
}
