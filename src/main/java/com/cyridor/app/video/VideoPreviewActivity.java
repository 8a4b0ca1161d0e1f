/*
 * Plays a recorded video file on a TextureView and can upload it to an OSS bucket, then tells the
 * rest of the app about the result by broadcasts. onCreate builds the views and listeners first,
 * then reads the intent extras that decide which upload control is shown. Playback starts only
 * after the texture's surface exists; taps on the video pause it and taps on the play image start
 * it. An upload shows a shared progress dialog, arms a 20 second timeout on the handler and
 * enqueues the put from a worker thread. The upload callbacks post back to that handler, which
 * clears the timeout and closes the dialog.
 */
package com.cyridor.app.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.utils.GetNatviePic;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;

public class VideoPreviewActivity extends Activity implements MediaPlayer.OnCompletionListener,
        TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * Path from the "path" extra; it feeds playback, the thumbnail frame, the upload source and
     * the broadcast's localUrl.
     */
    String videoPath;
    private TextureView textureView;
    private Button cancelButton;
    private MediaPlayer mediaPlayer;
    private ImageView playImage;
    private RelativeLayout bottomLayout;
    private Button uploadButton;
    /**
     * Only its nullness is read: non-null shows the single upload button, null shows the bottom
     * bar instead.
     */
    private String tag = null;
    private int pendingCount = 0;
    AlertDialog progressDialog;
    MyHandler handler;
    /**
     * Assigned on the upload worker thread by uploadToGiftBucket and read on the main thread by
     * the timeout runnable, which cancels it.
     */
    OSSAsyncTask uploadTask;
    /**
     * Last path segment of videoPath, used as the object key and for the public URL; while null,
     * neither button starts an upload.
     */
    String fileName = null;
    /**
     * Wraps the TextureView's SurfaceTexture for the player; released when the texture is
     * destroyed.
     */
    private Surface playerSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ffmpeg_preview);
        // initViews must run first, because loadIntentData changes the visibility of bottomLayout
        // and uploadButton, which initViews looks up.
        initViews();
        loadIntentData();
    }

    private void loadIntentData() {
        videoPath = getIntent().getStringExtra("path");
        tag = getIntent().getStringExtra("tag");
        if (videoPath != null) {
            // Example: "/sdcard/v/clip.mp4" has its last slash at index 7, so the substring starts
            // at 8 and gives "clip.mp4"; with no slash, lastIndexOf is -1, so the whole path is
            // kept.
            fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
        }
        if (tag != null) {
            bottomLayout.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }

    }

    private void initViews() {
        handler = new MyHandler();
        // One dialog for the activity's lifetime: both upload buttons show it, and the timeout,
        // success and failure paths dismiss it.
        progressDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_logining, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_proess);
        textView.setText(getString(R.string.uploading));
        progressDialog.setView(view);
        cancelButton = (Button) findViewById(R.id.play_cancel);
        Button nextButton = (Button) findViewById(R.id.play_next);
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ImageButton imgbtBack = (ImageButton) findViewById(R.id.imgbt_videopreview_back);
        textureView = (TextureView) findViewById(R.id.preview_video);
        bottomLayout = (RelativeLayout) findViewById(R.id.recorder_bottom);
        uploadButton = (Button) findViewById(R.id.bt_confirm_upload);
        playImage = (ImageView) findViewById(R.id.previre_play);
        imgbtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The player gets no data source here; prepareMediaPlayer supplies it once a surface is
        // available.
        mediaPlayer = new MediaPlayer();
        cancelButton.setOnClickListener(this);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(this);
        playImage.setOnClickListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // Both upload buttons run the same steps; only the visible one depends on whether a tag
        // was passed.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                if (null != fileName) {
                    uploadVideo(fileName);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                if (null != fileName) {
                    uploadVideo(fileName);
                }
            }
        });
    }


    private void uploadVideo(final String fileName) {
        // Give up on the upload if it has not finished within 20 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                uploadTask.cancel();
                ToastUtil.show(getApplicationContext(), "网络环境差，上传视频失败");
            }
        }, 20 * 1000);
        // The thumbnail bytes come from a frame of the video, taken on the main thread before the
        // worker starts, and are captured for the success broadcast.
        final byte[] bitmapBytes = GetNatviePic.bitmapToBytes(GetNatviePic.getVideoFrame(videoPath));
        // A new client is made for each upload and is reused after success to build the object's
        // public URL.
        final OSS oss = new OSSInitialize(this).createClient();
        // The worker thread only starts the asynchronous put; its callbacks arrive off the main
        // thread, so each one posts its UI work to the handler.
        new Thread() {
            @Override
            public void run() {
                OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        logProgress(request, currentSize, totalSize);
                    }

                    // Progress is only logged; the dialog shows no percentage.
                    public void logProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        Log.d("VIDEOSIZE", "PutObject-----------" + "currentSize: " + currentSize + " totalSize: " + totalSize);
                    }
                };
                uploadTask = UpLoadUtil.uploadToGiftBucket(VideoPreviewActivity.this, fileName, videoPath, progressCallback, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        handleFailure(request, clientExcepion, serviceException);
                    }

                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        handleSuccess(request, result);
                    }

                    public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(getApplicationContext(), "上传视频成功！");
                                // Clearing every pending callback removes the 20 second timeout,
                                // so it cannot cancel the task or show its failure toast after a
                                // success.
                                handler.removeCallbacksAndMessages(null);
                                String remoteUrl = UpLoadUtil.getPublicUrl(oss, CONSTANTS.BUCKET_NAME, fileName);
                                Intent intent = new Intent();
                                // The first broadcast is limited to this app's package and carries
                                // the local path, the OSS URL and the thumbnail bytes; the second
                                // has no extras.
                                intent.setAction("video_url");
                                intent.setPackage(getPackageName());
                                intent.putExtra("localUrl", videoPath);
                                intent.putExtra("ossUrl", remoteUrl);
                                intent.putExtra("bitmapByte", bitmapBytes);
                                sendBroadcast(intent);
                                Intent intent1=new Intent();
                                intent1.setAction("video_url2");
                                sendBroadcast(intent1);
                                progressDialog.dismiss();
                                // The activity closes only after both broadcasts are sent and the
                                // dialog is gone.
                                finish();
                            }
                        });
                    }

                    public void handleFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the timeout is also removed and the activity stays
                                // open, so the user can press upload again.
                                handler.removeCallbacksAndMessages(null);
                                progressDialog.dismiss();
                                ToastUtil.show(getApplicationContext(), R.string.failed_to_save_doc_to_server);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Keeps the default message handling and is used only to post runnables; it is created in
     * onCreate on the main thread, so those runnables run there.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != mediaPlayer) {
            // The player is stopped and released once and then nulled, which makes a second
            // onDestroy pass skip this block.
            mediaPlayer.stop();
            playImage.setVisibility(View.GONE);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Reset comes first, so this can run again whenever a new surface texture becomes available.
     * prepare() is synchronous and blocks the caller until the file is ready. Any failure in these
     * steps is logged and shown as a toast, and the player is left unprepared.
     */
    private void prepareMediaPlayer(Surface surface) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (Exception e) {
            Log.e("VideoPreview", "prepare failed", e);
            ToastUtil.show(getApplicationContext(), "视频无法播放");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each time the texture becomes available, a fresh Surface wraps it and the player is set
        // up again on it.
        playerSurface = new Surface(surfaceTexture);
        prepareMediaPlayer(playerSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Only the Surface wrapper is released here; the player keeps its reference until the next
        // reset.
        if (playerSurface != null) {
            playerSurface.release();
            playerSurface = null;
        }
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_video:
                // Pausing shows the play image, which is then the only way to resume.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playImage.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.previre_play:
                // The image is hidden whether or not playback was already running.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                playImage.setVisibility(View.GONE);
                break;
            case R.id.play_cancel:
                stopAndExit();
                break;
            default:
                break;
        }
    }

    /**
     * Stops playback before finishing; onDestroy then stops again and releases the player.
     */
    private void stopAndExit() {
        mediaPlayer.stop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same stop-then-finish path as the cancel button.
        stopAndExit();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Looping is off, so this runs at the end of the file; showing the play image lets a tap
        // call start(), which plays again from the beginning.
        playImage.setVisibility(View.VISIBLE);
    }
}
