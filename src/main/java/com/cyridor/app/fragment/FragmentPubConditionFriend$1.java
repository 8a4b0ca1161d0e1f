package com.cyridor.app.fragment;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.widget.BlankPageView;

import java.util.ArrayList;

class FragmentPubConditionFriend$1 implements PTContactsGroup.GetCallback {
    final  FragmentPubConditionFriend fragment;

    FragmentPubConditionFriend$1( FragmentPubConditionFriend fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint({"LongLogTag"})
    public void onResult(ArrayList<PTContactsGroup> list) {
        Log.i(this.fragment.TAG, "listComment    " + list);
        if(list != null) {
            this.fragment.contentLayout.setVisibility(View.VISIBLE);
            this.fragment.blankPageLayout.setVisibility(View.GONE);
            // Cleared first so repeated loads never stack blank page views.
            this.fragment.blankPageLayout.removeAllViews();
            // groups now points at this list, and the new adapter is built over it.
            this.fragment.groups = list;
            this.fragment.initListView();
        } else {
            this.fragment.contentLayout.setVisibility(View.GONE);
            this.fragment.blankPageLayout.setVisibility(View.VISIBLE);
            this.fragment.blankPageLayout.removeAllViews();
            BlankPageView blankPageView = new BlankPageView("生活中少不了朋友的陪伴，多交几个朋友吧", R.mipmap.icon_renwukong);
            blankPageView.setOnBlankClickListener(new  FragmentPubConditionFriend$1$1(this));
            this.fragment.blankPageLayout.setVisibility(View.VISIBLE);
            this.fragment.blankPageLayout.addView(blankPageView.getBlankView());
        }

    }
}
