/*
 * Runs lazyLoad once two conditions both hold, in whichever order they arrive: the prepared flag,
 * set in onActivityCreated and cleared in onDestroyView, and the visibility hint. Whichever
 * condition arrives second triggers the load.
 */
package com.cyridor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.widget.EmptyLayout;

/**
 * 懒加载的Fragment：视图建好且对用户可见时才调用lazyLoad()加载数据。
 */
public abstract class BaseLazyFragment extends Fragment {
    private boolean prepared; // 视图已创建

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated之后才调用，子类此时已找好控件
        prepared = true;
        // If the page was marked visible before its view existed, this call does the load that the
        // earlier hint skipped.
        loadIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfVisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that visibility changes after the view is gone do not call lazyLoad on
        // destroyed views.
        prepared = false;
    }

    private void loadIfVisible() {
        if (prepared && getUserVisibleHint()) {
            // There is no loaded-once flag, so lazyLoad runs again each time the page becomes
            // visible or its view is rebuilt.
            lazyLoad();
        }
    }

    protected EmptyLayout emptyLayout;

    /** 找到页面（包括空数据提示）的控件 */
    protected void findEmptyLayout(View contentView) {
        // The given view must contain R.id.empty_layout, or the next line throws.
        emptyLayout = (EmptyLayout) contentView.findViewById(R.id.empty_layout);
        // A tap on the network error loads the list again.
        emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lazyLoad();
            }
        });
    }

    /** 加载数据 */
    public abstract void lazyLoad();
}
