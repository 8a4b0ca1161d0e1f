/*
 * Toggles a row's selection in the initial nearby list, reached through UsersResultHandler, and
 * refreshes the adapter and the selected-count label.
 */
package com.cyridor.app.fragment;

import android.view.View;

import com.cyridor.app.adapter.NearByUserAdapter;

class UserItemClickListener implements NearByUserAdapter.OnRecyclerViewItemClickListener {
    final UsersResultHandler handler;

    UserItemClickListener(UsersResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (handler.fragment.selectedFlags[position] == 0) {
            handler.fragment.selectedFlags[position] = 1;
        } else {
            handler.fragment.selectedFlags[position] = 0;
        }
        handler.fragment.adapter.notifyDataSetChanged();

        // With select-all checked, a toggle means not every row is selected, so the box is
        // unchecked while ignoreCheckChange is 1 to keep SelectAllListener from clearing every
        // flag.
        if (handler.fragment.selectAllCheckBox.isChecked()) {
            handler.fragment.ignoreCheckChange = 1;
            handler.fragment.selectAllCheckBox.setChecked(false);
            handler.fragment.selectAllText.setText("全选");
            handler.fragment.ignoreCheckChange = 0;
        }
        // Counted afresh, e.g. [1,0,1] shows 2人.
        int tempCount = 0;
        for (int i = 0; i < handler.fragment.selectedFlags.length; i++) {
            if (handler.fragment.selectedFlags[i] == 1) {
                tempCount++;
            }
        }
        handler.fragment.countText.setText(tempCount + "人");
    }
}
