/*
 * Toggles one row's selection in the filtered user list, reaching the fragment through
 * FetchUsersHandler and FilterMessageHandler, then recomputes the selected-count label.
 */
package com.cyridor.app.fragment;

import android.view.View;

import com.cyridor.app.adapter.NearByUserAdapter;

class FetchItemClickListener implements NearByUserAdapter.OnRecyclerViewItemClickListener {
    final FetchUsersHandler handler;

    FetchItemClickListener(FetchUsersHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (handler.handler.fragment.selectedFlags[position] == 0) {
            handler.handler.fragment.selectedFlags[position] = 1;
        } else {
            handler.handler.fragment.selectedFlags[position] = 0;
        }
        handler.handler.fragment.adapter.notifyDataSetChanged();

        // Unchecking select-all here would make SelectAllListener clear every flag, so
        // ignoreCheckChange is raised around the call; e.g. with [1,1,1] and row 1 clicked, flags
        // become [1,0,1], the box unchecks and the count shows 2.
        if (handler.handler.fragment.selectAllCheckBox.isChecked()) {
            handler.handler.fragment.ignoreCheckChange = 1;
            handler.handler.fragment.selectAllCheckBox.setChecked(false);
            handler.handler.fragment.selectAllText.setText("全选");
            handler.handler.fragment.ignoreCheckChange = 0;
        }
        int tempCount = 0;
        for (int i = 0; i < handler.handler.fragment.selectedFlags.length; i++) {
            if (handler.handler.fragment.selectedFlags[i] == 1) {
                tempCount++;
            }
        }
        handler.handler.fragment.countText.setText(tempCount + "人");
    }
}
