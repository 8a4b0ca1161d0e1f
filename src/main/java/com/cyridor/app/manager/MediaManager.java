/*
 * Keeps one static MediaPlayer for the whole process, and every public play call funnels into
 * play(). play() stops and reports the previous sound, stores the new listeners, resets or creates
 * the player, and prepares the source asynchronously. The listener and animation callback are
 * static fields that belong to the current sound. notifyStopped clears them before calling them,
 * so each hears of a stop at most once. pause, resume and release all act on that same player, and
 * after release only a new play creates a player again.
 */
package com.cyridor.app.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * 全应用共用一个 MediaPlayer 播放语音：新的播放会先停掉上一个。
 * 播放开始、暂停和结束时通知调用方传入的监听。
 */
public class MediaManager {
    private static final String TAG = "MediaManager";
    private static MediaPlayer mediaPlayer;
    /**
     * True only from pause until the next resume, stop or new play. stopCurrent uses it to treat a
     * paused sound as still current.
     */
    private static boolean isPause;
    private static MediaListener mediaListener;
    private static AnimationCallback animationCallback;

    /** 播放被暂停（pause）或播完（stop）时回调。 */
    public interface MediaListener {
        void pause();

        void stop();
    }

    /** 播放开始（onStart）和停止或播完（onStop）时回调，用于语音动画。 */
    public interface AnimationCallback {
        void onStart();

        void onStop();
    }

    /**
     * Each public overload fills a single notification slot and passes null for the others.
     */
    public static void playUrl(String url, final MediaPlayer.OnCompletionListener onCompletionListener) {
        play(url, null, onCompletionListener, null, null);
    }

    public static void playUrl(String url, MediaListener listener) {
        play(url, null, null, listener, null);
    }

    public static void playUrl(String url, AnimationCallback callback) {
        play(url, null, null, null, callback);
    }

    /**
     * Uses the context-based setDataSource on the parsed Uri, which also accepts content: URIs
     * that the plain string form does not.
     */
    public static void playUri(Context context, Uri uri, MediaPlayer.OnCompletionListener onCompletionListener) {
        play(uri.toString(), context, onCompletionListener, null, null);
    }

    private static void play(String source, Context context, final MediaPlayer.OnCompletionListener onCompletion,
                             MediaListener listener, AnimationCallback callback) {
        // A null or empty source returns at once, without stopping the sound already playing.
        if (source == null || source.length() == 0) {
            return;
        }
        // Stopping before the fields are replaced means the old sound's listeners receive its
        // stop, not the new ones.
        stopCurrent();
        mediaListener = listener;
        animationCallback = callback;
        if (mediaPlayer == null) {
            // The error listener is attached once, when the player is created. Returning true
            // marks the error as handled, so the player does not go on to call the completion
            // listener.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "play error what=" + what + " extra=" + extra);
                    mp.reset();
                    notifyStopped();
                    return true;
                }
            });
        } else {
            // reset puts the existing player back into the idle state so setDataSource can be
            // called again.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    notifyStopped();
                    if (onCompletion != null) {
                        onCompletion.onCompletion(mp);
                    }
                }
            });
            if (context != null) {
                mediaPlayer.setDataSource(context, Uri.parse(source));
            } else {
                mediaPlayer.setDataSource(source);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins only when preparation finishes. Until then isPlaying is
                    // false, so pause called during preparation does nothing.
                    mp.start();
                    isPause = false;
                    if (animationCallback != null) {
                        animationCallback.onStart();
                    }
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play " + source + " failed", e);
            notifyStopped();
        }
    }

    /** 暂停正在播放的语音。 */
    public static void pause() {
        // Only a sound that is actually playing can be paused. The MediaListener hears pause, and
        // the animation callback hears onStop.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPause = true;
            if (mediaListener != null) {
                mediaListener.pause();
            }
            if (animationCallback != null) {
                animationCallback.onStop();
            }
        }
    }

    /** 继续被 pause 暂停的语音。 */
    public static void resume() {
        // Resumes only after pause has set isPause. It restarts the animation but does not notify
        // the MediaListener.
        if (mediaPlayer != null && isPause) {
            mediaPlayer.start();
            isPause = false;
            if (animationCallback != null) {
                animationCallback.onStart();
            }
        }
    }

    /** 释放播放器。 */
    public static void release() {
        if (mediaPlayer != null) {
            stopCurrent();
            // After release the field is null, so the next play builds a new player with a new
            // error listener.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPause = false;
    }

    // 停掉上一个播放并通知它的监听
    private static void stopCurrent() {
        // A player that is still preparing or has completed is neither playing nor paused, so it
        // is not stopped here and no stop is reported.
        if (mediaPlayer != null && (mediaPlayer.isPlaying() || isPause)) {
            try {
                // stop can throw IllegalStateException in some player states. The exception is
                // logged and the stop is still reported.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop failed", e);
            }
            notifyStopped();
        }
        isPause = false;
    }

    private static void notifyStopped() {
        isPause = false;
        // Both fields are copied and cleared before anyone is called. A listener that starts a new
        // sound from inside stop() therefore keeps its new listeners instead of having them wiped
        // afterwards.
        MediaListener listener = mediaListener;
        AnimationCallback callback = animationCallback;
        mediaListener = null;
        animationCallback = null;
        if (listener != null) {
            listener.stop();
        }
        if (callback != null) {
            callback.onStop();
        }
    }
}
