package com.cyridor.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.widget.EmptyLayout;

/**
 * 懒加载的 Fragment：视图建好且对用户可见时才调用 lazyLoad
 */
public abstract class BaseLazyFragment extends Fragment {
    protected EmptyLayout emptyLayout;
    private boolean viewCreated = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewCreated && isResumed()) {
            lazyLoad();
        }
    }

    /**
     * 找到页面里的 empty_layout
     */
    protected void findEmptyLayout(View contentView) {
        emptyLayout = (EmptyLayout) contentView.findViewById(R.id.empty_layout);
    }

    public abstract void lazyLoad();
}
