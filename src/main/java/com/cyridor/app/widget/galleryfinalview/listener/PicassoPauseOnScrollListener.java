package com.cyridor.app.widget.galleryfinalview.listener;

import com.squareup.picasso.Picasso;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

/**
 * 选图列表滑动时暂停、停下时恢复 Picasso 对该界面的加载。
 */
public class PicassoPauseOnScrollListener extends PauseOnScrollListener {

    public PicassoPauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void resume() {
        if (getActivity() != null) {
            Picasso.with(getActivity()).resumeTag(getActivity());
        }
    }

    @Override
    public void pause() {
        if (getActivity() != null) {
            Picasso.with(getActivity()).pauseTag(getActivity());
        }
    }
}
