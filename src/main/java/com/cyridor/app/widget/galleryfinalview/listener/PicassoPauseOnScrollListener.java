/*
 * The grid's context serves as the Picasso tag, so only requests tagged with that same object are
 * paused or resumed.
 */
package com.cyridor.app.widget.galleryfinalview.listener;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

/** Pauses Picasso's loads for the picker screen while its grid scrolls (see PicassoImageLoader). */
public class PicassoPauseOnScrollListener extends PauseOnScrollListener {
    /**
     * Unknown until the first change of scroll state; pause and resume do nothing before then.
     */
    private Context context;

    public PicassoPauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Set before super runs, so any pause or resume that super calls already has a context.
        context = view.getContext();
        super.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void resume() {
        if (context != null) Picasso.with(context).resumeTag(context);
    }

    @Override
    public void pause() {
        if (context != null) Picasso.with(context).pauseTag(context);
    }
}
