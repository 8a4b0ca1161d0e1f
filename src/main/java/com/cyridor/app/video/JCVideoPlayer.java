/*
 * Each player wraps one VideoView that fills the frame, and it handles its own clicks. The static
 * currentPlayer is a single shared slot: onClick stops whoever holds it, takes it, and starts
 * playback, while releaseAllVideos empties it and stops playback. onStateChanged is the hook
 * subclasses use to follow play, pause and stop.
 */
package com.cyridor.app.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * 视频播放器：setUp 给出地址后，点一下开始播放、再点一下暂停。同一时刻只有一个播放器在播：
 * 开播前先停掉别的播放器，并通过 StopVoicePlay 让语音播放停下。releaseAllVideos（又名 w）停掉正在播的。
 */
public class JCVideoPlayer extends FrameLayout implements View.OnClickListener {

    public static final int SCREEN_LAYOUT_LIST = 1;

    /**
     * A single slot shared by every instance; the player in it is the one whose VideoView was last
     * started.
     */
    private static JCVideoPlayer currentPlayer;
    protected static StopVoicePlay stopVoicePlay;

    protected VideoView videoView;
    protected String url;
    protected int screen;
    protected String title;

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    /** 播放地址（网址或本地路径）、画面类型和标题。 */
    public boolean setUp(String url, int screen, String title) {
        // Calling setUp again on the current player stops it first, so the next click loads the
        // new URL.
        if (currentPlayer == this) {
            releaseAllVideos();
        }
        this.url = url;
        this.screen = screen;
        this.title = title;
        return true;
    }

    /** 同 setUp。 */
    public boolean a(String url, int screen, String title) {
        return setUp(url, screen, title);
    }

    public static void setStopVoicePlay(StopVoicePlay listener) {
        stopVoicePlay = listener;
    }

    public boolean isPlaying() {
        // Both checks are needed: a player that another player released is no longer current, even
        // if its VideoView still reports playing.
        return currentPlayer == this && videoView.isPlaying();
    }

    @Override
    public void onClick(View v) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Pausing keeps this player as current, so the next click resumes at the same position
        // without reloading.
        if (isPlaying()) {
            videoView.pause();
            onStateChanged(false);
            return;
        }
        if (currentPlayer != null && currentPlayer != this) {
            // The other player's playback is stopped and its cover restored before this one
            // starts.
            releaseAllVideos();
        }
        if (stopVoicePlay != null) {
            // Both callbacks are invoked, so an implementation that overrides both gets called
            // twice.
            stopVoicePlay.onStopVoicePlay();
            stopVoicePlay.stopVoicePlay();
        }
        // The URI is only set when this player was not current, which is what lets a paused video
        // resume in place.
        if (currentPlayer != this) {
            videoView.setVideoURI(Uri.parse(url));
        }
        currentPlayer = this;
        videoView.start();
        onStateChanged(true);
    }

    /** 播放或暂停后调用，子类据此显示或隐藏封面。 */
    protected void onStateChanged(boolean playing) {
    }

    /** 停掉正在播的视频。 */
    public static void releaseAllVideos() {
        JCVideoPlayer player = currentPlayer;
        // The slot is cleared before stopping, so the onStateChanged callback already sees no
        // current player.
        currentPlayer = null;
        if (player != null) {
            player.videoView.stopPlayback();
            player.onStateChanged(false);
        }
    }

    /** 同 releaseAllVideos。 */
    public static void w() {
        releaseAllVideos();
    }

    /**
     * 开播前通知调用方停掉语音。两个方法都会被调用，实现其中一个即可。
     */
    public interface StopVoicePlay {
        default void onStopVoicePlay() {
        }

        default void stopVoicePlay() {
        }
    }
}
