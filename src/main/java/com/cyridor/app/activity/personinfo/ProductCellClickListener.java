/*
 * Opens the skill popup when a product cell is tapped and fewer than two skills are selected.
 * Otherwise it shows the toast_length2 toast.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.ToastUtil;

class ProductCellClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    ProductCellClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.selectedSkills.size() < 2) {
            this.activity.selectedCount = 0;
            // The numeric tag indexes both productItems and productGroups, so those two must stay
            // aligned position for position.
            int position = Integer.parseInt(view.getTag().toString());
            this.activity.showSkillPopup(this.activity.productItems[position], this.activity.productGroups.get(position));
            return;
        }
        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.toast_length2));
    }
}
