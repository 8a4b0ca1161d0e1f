/*
 * Applies the select-all checkbox to every row: checking marks all flags 1 and shows the full
 * count, e.g. 3 rows give "3人"; unchecking clears them and shows "0人" unless ignoreCheckChange
 * says a row click caused it. Does nothing before a list has loaded.
 */
package com.cyridor.app.fragment;

import android.widget.CompoundButton;

class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
    final FragmentPubConditionNearBy fragment;

    SelectAllListener(FragmentPubConditionNearBy fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (fragment.selectedFlags == null) {
            return;
        }
        if (isChecked) {
            for (int i = 0; i < fragment.selectedFlags.length; i++) {
                fragment.selectedFlags[i] = 1;
            }
            fragment.adapter.notifyDataSetChanged();
            fragment.selectAllText.setText("取消全选");
            fragment.countText.setText(fragment.selectedFlags.length + "人");
        } else {
            // When a row click unchecks the box, the other rows keep their flags.
            if (fragment.ignoreCheckChange == 0) {
                for (int i = 0; i < fragment.selectedFlags.length; i++) {
                    fragment.selectedFlags[i] = 0;
                }
                fragment.adapter.notifyDataSetChanged();
                fragment.selectAllText.setText("全选");
                fragment.countText.setText("0人");
            }
        }
    }
}
