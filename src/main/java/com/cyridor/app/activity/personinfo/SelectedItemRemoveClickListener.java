/*
 * Removes a chosen skill from the activity's selectedSkills when its remove control is tapped. It
 * then rewrites the count text, invalidates the grid adapter if one exists and sets the add
 * button's visibility.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;

import com.cyridor.app.R;

class SelectedItemRemoveClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    SelectedItemRemoveClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the skill's index in selectedSkills. A tag outside the current list bounds
        // makes remove throw.
        int position = Integer.parseInt(view.getTag().toString());
        this.activity.selectedSkills.remove(position);
        // The add button returns only once the list is empty. While any skill remains it stays
        // hidden, because only the empty branch makes it visible.
        if (this.activity.selectedSkills.size() > 0) {
            if (this.activity.adapter != null) {
                this.activity.adapter.notifyDataSetInvalidated();
            }
            this.activity.tipText.setText(String.format(this.activity.getString(R.string.text_num), this.activity.selectedSkills.size(), 2));
            this.activity.addButton.setVisibility(View.GONE);
            return;
        }
        this.activity.tipText.setText(String.format(this.activity.getString(R.string.text_num), this.activity.selectedSkills.size(), 2));
        if (this.activity.adapter != null) {
            this.activity.adapter.notifyDataSetInvalidated();
        }
        this.activity.addButton.setVisibility(View.VISIBLE);
    }
}
