/*
 * Stacks a black, center-cropped cover image and a semi-transparent "play" label over the video.
 * onStateChanged hides both while playing and shows them otherwise. Children are drawn in the
 * order added, so the cover sits above the video and the label above the cover.
 */
package com.cyridor.app.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 带封面的视频播放器：不播时盖着封面图和一个“播放”字样，播放时收起。
 * 封面图 thumbImageView 另有 thumbImage、al 两个名字。
 */
public class JCVideoPlayerStandard extends JCVideoPlayer {

    public ImageView thumbImageView;
    public ImageView thumbImage;
    public ImageView al;
    private TextView startButton;

    public JCVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbImageView.setBackgroundColor(Color.BLACK);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // All three fields point to one ImageView, so an image set through any of them changes the
        // same cover.
        thumbImage = thumbImageView;
        al = thumbImageView;
        startButton = new TextView(context);
        startButton.setText("播放");
        startButton.setTextColor(Color.WHITE);
        // The label gets a half-transparent black background.
        startButton.setBackgroundColor(Color.parseColor("#80000000"));
        startButton.setPadding(30, 15, 30, 15);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onStateChanged(boolean playing) {
        // Both views are hidden with GONE rather than INVISIBLE, but neither takes up layout space
        // inside the frame either way.
        thumbImageView.setVisibility(playing ? GONE : VISIBLE);
        startButton.setVisibility(playing ? GONE : VISIBLE);
    }
}
