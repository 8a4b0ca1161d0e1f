/*
 * Plays one local voice file at a time through MediaPlayer, routing it to the speaker or the
 * earpiece and reporting start, stop, pause and resume through OnPlayCallback. When the file
 * exists, playVoice calls stopPlayVoice before building a new player, so an earlier clip is
 * stopped and released first. The completion listener and stopPlayVoice share the mediaPlayer
 * field and the isPlaying and isPause flags. pause and resume act only while a player exists and
 * isPlaying is true, and resume acts only after a pause.
 */
package com.cyridor.app.manager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.cyridor.app.DemoHXSDKHelper;

import java.io.File;

public class PTVoicePlayManager {
	Activity activity;
	public interface OnPlayCallback{
		void startPlaying();
		void stopPlaying();
		void onPause();
		void onResume();
	}
	private OnPlayCallback onPlayCallback;
	private static final String Tag = "PTVoicePlayManager";
	/**
	 * Non-null only from setup in playVoice until the next stop, completion or setup failure; the
	 * position and duration getters return 0 while it is null.
	 */
	MediaPlayer mediaPlayer = null;
	public PTVoicePlayManager(Activity activity, OnPlayCallback onPlayCallback){
		this.activity = activity;
		this.onPlayCallback = onPlayCallback;
	}

	private boolean isPlaying = false;
	public boolean isPlaying(){
		return isPlaying;
	}

	private boolean isPause = false;
	public boolean isPause(){
		return isPause;
	}

	public int getPlayingPosition(){
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getPlayDuration(){
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Stops and releases any current player, and fires stopPlaying only if a player existed.
	 */
	public void stopPlayVoice() {
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if(onPlayCallback != null)
				onPlayCallback.stopPlaying();
		}
		// Restore the normal audio mode once active playback ends.
		if(isPlaying)
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		// Reset even when no player exists, so the flags are false after any stop request.
		isPlaying = false;
		isPause = false;
	}
	
	/**
	 * 播放本地语音文件
	 * @param filePath
	 */
	public boolean playVoice(String filePath) {
		boolean isSuccess = false;
		// A missing file returns false without touching the current playback or the audio mode.
		if(new File(filePath).exists()){
			AudioManager audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			stopPlayVoice();
			mediaPlayer = new MediaPlayer();
			// Speaker mode plays the ring stream in normal mode; otherwise the earpiece plays the
			// voice-call stream with the mode set to in-call, which stopPlayVoice later resets to
			// normal.
			if (DemoHXSDKHelper.getInstance().getUseSpeaker()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			} else {
				audioManager.setSpeakerphoneOn(false);// 关闭扬声器
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			}
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player is released and nulled here, so the later stopPlayVoice()
						// only resets the flags and the audio mode, and stopPlaying fires once per
						// completion.
						mediaPlayer.release();
						mediaPlayer = null;
						if(onPlayCallback != null)
							onPlayCallback.stopPlaying();
						stopPlayVoice();
					}

				});
				// Reached only after prepare() succeeded; the result becomes true only if start
				// and the callback finish without an exception.
				isPlaying = true;
				mediaPlayer.start();
				if(onPlayCallback != null)
					onPlayCallback.startPlaying();
				isSuccess = true;
			} catch (Exception e) { 
				Log.e(Tag, e.toString());
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		return isSuccess;

	}

	public void pause(){
		// Ignored unless playing, unpaused and holding a player, so repeated calls fire onPause
		// only once.
		if(isPlaying && mediaPlayer != null && !isPause){
			try {
				mediaPlayer.pause();
				isPause = true;
				if(onPlayCallback != null)
					onPlayCallback.onPause();
			} catch (Exception e){
				Log.e(Tag, e.toString());
			}
		}
	}

	public void resume(){
		// Mirrors pause: acts only while paused, so onResume fires once per pause.
		if(isPlaying && mediaPlayer != null && isPause) {
			try {
				mediaPlayer.start();
				isPause = false;
				if(onPlayCallback != null)
					onPlayCallback.onResume();
			} catch (Exception e){
				Log.e(Tag, e.toString());
			}
		}
	}
}
