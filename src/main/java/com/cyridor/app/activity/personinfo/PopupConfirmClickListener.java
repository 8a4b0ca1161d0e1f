/*
 * When the popup's confirm button is tapped, merges the checked popup entries into the activity's
 * selectedSkills and undoes the merge if the total passes two. Otherwise it refreshes the
 * selected-skill grid and count text and hides the popup.
 */
package com.cyridor.app.activity.personinfo;

import android.os.Message;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.ToastUtil;

class PopupConfirmClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    PopupConfirmClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The size before merging is kept for two reasons: a rejected merge is undone by trimming
        // back to it, and it tells a first selection apart from later ones.
        int oldSize = this.activity.selectedSkills.size();
        // Collect the items checked in the popup
        for (int i = 0; i < this.activity.selectedFlags.length; i++) {
            // selectedFlags and popItems share indices, and a flag of 1 marks a checked entry.
            // Entries already in the list are skipped, so the list never holds duplicates.
            if (this.activity.selectedFlags[i] == 1) {
                if (this.activity.selectedSkills.size() == 0) {
                    this.activity.selectedSkills.add(this.activity.popItems[i]);
                } else {
                    if (!this.activity.selectedSkills.contains(this.activity.popItems[i])) {
                        this.activity.selectedSkills.add(this.activity.popItems[i]);
                    }
                }
            }
        }
        // More than two after merging: the items just merged are taken back, the toast is shown
        // and the popup stays visible.
        if (this.activity.selectedSkills.size() > 2) {
            // Example: one skill is held and two new ones are checked. The merge reaches three, so
            // the two appended at the end are removed, back to one.
            while (this.activity.selectedSkills.size() > oldSize) {
                this.activity.selectedSkills.remove(this.activity.selectedSkills.size() - 1);
            }
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length2));
            return;
        }
        if (this.activity.selectedSkills.size() > 0) {
            this.activity.addButton.setVisibility(View.GONE);
            // With no earlier selection there is no grid adapter yet, so a message with arg1 1 is
            // sent to SelectionGridHandler to build one. Otherwise the existing adapter is only
            // invalidated.
            if (oldSize == 0) {
                Message msg = new Message();
                msg.arg1 = 1;
                new SelectionGridHandler(this.activity).sendMessage(msg);
            } else {
                if (this.activity.adapter != null) {
                    this.activity.adapter.notifyDataSetInvalidated();
                }
                // The format receives the current count and the fixed maximum of 2.
                this.activity.tipText.setText(String.format(this.activity.getString(R.string.text_num), this.activity.selectedSkills.size(), 2));
            }
        }
        if (this.activity.popLayout != null) {
            this.activity.popLayout.setVisibility(View.GONE);
        }
    }
}
