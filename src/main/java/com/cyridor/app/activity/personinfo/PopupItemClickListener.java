/*
 * Toggles a tapped popup entry through the activity's toggleSkill, passing the entry's tag index
 * and the view cast to TextView.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;
import android.widget.TextView;

class PopupItemClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    PopupItemClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        TextView text = (TextView) view;
        // With skills selected, the loop toggles at the first selected skill that differs from the
        // tapped entry and then stops. It skips the toggle only when every selected skill equals
        // that entry, such as a single selected skill that is the entry.
        if (this.activity.selectedSkills.size() > 0) {
            for (int i = 0; i < this.activity.selectedSkills.size(); i++) {
                if (!this.activity.selectedSkills.get(i).equals(this.activity.popItems[position])) {
                    this.activity.toggleSkill(position, text);
                    break;
                }
            }
            return;
        }
        this.activity.toggleSkill(position, text);
    }
}
