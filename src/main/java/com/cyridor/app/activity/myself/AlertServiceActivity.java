/*
 * Lets the user edit an existing service, held as a PTTimeService passed in the launch intent: its
 * description, a voice clip, up to six pictures, or one video, and then save it with the rule box
 * ticked. Uploads and deletes go to the "timegift" OSS bucket and finish on background callbacks.
 * Those callbacks report back by posting Messages to the main-thread handler, whose arg1 code
 * picks the UI update: 2 rebuilds the picture grid, 3 stores a new voice clip, 99/100 and 101/102
 * finish a voice or video delete. The three media sections share the fields picPaths, videoUrl and
 * voiceUrl, and publishTask reads them when the commit button is pressed.
 */
package com.cyridor.app.activity.myself;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.PublishPicAdapter;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.ServeTags;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.FullyGridLayoutManager;
import com.cyridor.app.utils.GetNatviePic;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;
import com.cyridor.app.utils.UploadImageUtils;
import com.cyridor.app.video.JCVideoPlayer;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.PopWindowUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Activity state is kept in plain fields that the click handlers, the broadcast receiver and the
 * main-thread handler all read and change; the handler runs on the main thread, so its updates are
 * in step with the click handlers.
 */
public class AlertServiceActivity extends BaseAcivity implements View.OnClickListener {
    //图片
    private RecyclerView picRecycler;
    PublishPicAdapter picAdapter;
    /**
     * Picture URLs shown in the grid; when the service already has images this becomes the
     * service's own list, because the cast does not copy it.
     */
    ArrayList<String> picPaths = new ArrayList<String>();
    /**
     * Only set when a video arrives through the "video_url" broadcast; uploaded on commit when no
     * first-frame URL exists yet.
     */
    byte[] bitmapBytes = null;//首帧图bytes
    //视频
    private JCVideoPlayerStandard videoPlayer;
    private ImageView delVideoImg;
    String localVideoPath;
    /**
     * A non-null value is what sends commit down the video path.
     */
    String videoUrl;
    LinearLayout addLayout;
    Button commitBtn;
    private CheckBox ruleCheck;
    private PTTimeService service;
    private RelativeLayout voiceContentLayout;
    String voiceUrl;
    /**
     * Voice clip length, sent to the server with voiceUrl; it is reset to 0 when the clip is
     * deleted.
     */
    int voiceLength;
    private ImageView delVoiceImg;
    // 声明OSS客户端
    private OSS oss;
    /**
     * Matches the code checked in onRequestPermissionsResult, so only the recording-permission
     * request is handled there.
     */
    private static final int PERMISSION_REQUEST_CODE = 10000;//权限请求码


    /**
     * Description length as last counted by the text watcher.
     */
    private int tempInt;
    /**
     * First-frame URL of a video the service already had; null for a newly picked video, which
     * makes commit upload the frame first.
     */
    private String videoImageUrl;

    private TextView titleText;
    private ImageView backImg;
    private TextView nameText;
    EditText descEdit;
    private ImageView recordImg;
    RelativeLayout decLayout;
    TextView introSizeText;
    RelativeLayout voiceLayout;
    TextView voiceLengthText;


    UploadImageUtils uploadImageUtils;
    AlertDialog loadingDialog;
    TextView loadingText ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_alert_service);
        // The "service" extra must be present; initViews reads it right away.
        service = (PTTimeService) getIntent().getExtras().getSerializable("service");
        oss = new OSSInitialize(AlertServiceActivity.this).createClient();
        initViews();
        // The receiver gets the video that ActUploadVideoSiYu reports, which is launched from the
        // add menu.
        IntentFilter filter = new IntentFilter("video_url");
        AppUtils.registerAppReceiver(this, videoReceiver, filter);

        // Builds a dialog around the dialog_logining layout, with its progress text set to the
        // loading string.
        loadingDialog = new AlertDialog.Builder(this).create();
        View loadingView = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext()).inflate(R.layout.dialog_logining, null);
        loadingText = (TextView) loadingView.findViewById(R.id.tv_proess);
        loadingText.setText(getString(R.string.loading));
        loadingDialog.setView(loadingView);
    }

    private void initViews() {
        delVoiceImg = (ImageView) findViewById(R.id.act_publish_task_posi_del_yuyin_img);
        delVoiceImg.setOnClickListener(this);
        voiceContentLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_content);
        voiceContentLayout.setOnClickListener(this);

        backImg = (ImageView) findViewById(R.id.btn_back);
        backImg.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("我的服务");

        nameText = (TextView) findViewById(R.id.act_alert_service_name);
        // The service type is shown as the name; publishTask later reads this text back as the tag
        // name.
        nameText.setText(service.getType());
        descEdit = (EditText) findViewById(R.id.act_publish_task_posi_introduce_et);
        commitBtn = (Button) findViewById(R.id.act_alert_service_commit_btn);
        commitBtn.setOnClickListener(this);
        ruleCheck = (CheckBox) findViewById(R.id.act_publish_task_posi_rule_check);
        recordImg = (ImageView) findViewById(R.id.act_publish_task_posi_record_img);
        decLayout = (RelativeLayout) findViewById(R.id.act_alert_service_dec_rl);
        introSizeText = (TextView) findViewById(R.id.act_publish_task_posi_intro_size_tv);
        voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_ll);
        voiceLayout.setOnClickListener(this);
        voiceLengthText = (TextView) findViewById(R.id.public_task_details_yuyin_length);
        picRecycler = (RecyclerView) findViewById(R.id.act_publish_task_posi_pic_gridview);
        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.act_publish_task_posi_video_view);
        delVideoImg = (ImageView) findViewById(R.id.act_publish_task_serv_del_video_img);
        addLayout = (LinearLayout) findViewById(R.id.act_publish_task_posi_add_layout);
        addLayout.setOnClickListener(this);
        recordImg.setOnClickListener(this);


        // Loads the saved media into the form, and each media kind hides the add layout.
        if (service != null) {
            if (service.getDescription() != null && !"".equals(service.getDescription())) {
                descEdit.setText(service.getDescription());
            }
            // A saved voice clip takes the place of the text-description area, just as a fresh
            // recording does in handler case 3.
            if (service.getVoiceUrl() != null && !"".equals(service.getVoiceUrl())) {
                decLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.VISIBLE);
                voiceLengthText.setText(service.getVoice_length() + "");
                voiceUrl = service.getVoiceUrl();
                voiceLength = service.getVoice_length();
            }

            if (service.getImages() != null && service.getImages().size() > 0) {
                // picPaths now refers to the service's list, so adding or removing pictures
                // changes that list in place.
                picPaths = (ArrayList<String>) service.getImages();
                Message msg = new Message();
                msg.arg1 = 2;
                // The grid is built through the handler instead of here. The message is handled
                // after onCreate returns, so its visibility changes come after those of the video
                // branch below.
                handler.sendMessage(msg);
                addLayout.setVisibility(View.GONE);
                picRecycler.setVisibility(View.VISIBLE);
            }

            if (service.getVideoUrl() != null && !"".equals(service.getVideoUrl())) {
                videoUrl = service.getVideoUrl();
                videoImageUrl = service.getVideoImageUrl();
                addLayout.setVisibility(View.GONE);
                picRecycler.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                delVideoImg.setVisibility(View.VISIBLE);
                delVideoImg.setOnClickListener(this);
                // The saved first-frame URL fills the thumbnail, and the remote video URL is
                // handed to the player.
                SetImgUtil.setImage(TimeApplication.getInstance().getApplicationContext(), videoImageUrl, videoPlayer.thumbImage);
                videoPlayer.setUp(
                        videoUrl, 1, "");
            }
        }
        // Starting a video pauses any voice clip that is playing; playing a voice clip releases
        // all videos, so only one plays at a time.
        JCVideoPlayerStandard.setStopVoicePlay(new JCVideoPlayer.StopVoicePlay() {

            @Override
            public void onStopVoicePlay() {
                MediaManager.pause();

            }
        });
        descEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 200; for example, 35 typed characters show 165. The count is
                // not enforced here, and publishTask only checks a minimum.
                tempInt = descEdit.getText().toString().length();
                introSizeText.setText((200 - tempInt) + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Takes the local path, the OSS URL and the first-frame bytes of the picked video. It hides
     * the add layout and the picture grid and plays the local file. videoImageUrl is left
     * untouched, so a newly picked video has its frame uploaded on commit.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            localVideoPath = intent.getStringExtra("localUrl");
            videoUrl = intent.getStringExtra("ossUrl");
            bitmapBytes = intent.getByteArrayExtra("bitmapByte");
            addLayout.setVisibility(View.GONE);
            picRecycler.setVisibility(View.GONE);
            delVideoImg.setVisibility(View.VISIBLE);
            delVideoImg.setOnClickListener(AlertServiceActivity.this);
            videoPlayer.setVisibility(View.VISIBLE);
            // The thumbnail is decoded from the same bytes that uploadBytes will later upload.
            videoPlayer.thumbImage.setImageBitmap(GetNatviePic.bytesToBitmap(bitmapBytes));
            videoPlayer.setUp(
                    localVideoPath, 1, "");
            JCVideoPlayerStandard.setStopVoicePlay(new JCVideoPlayer.StopVoicePlay() {

                @Override
                public void onStopVoicePlay() {
                    MediaManager.pause();

                }
            });

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_publish_task_posi_add_layout:
                // Offers pictures or a video. Pictures come back in onActivityResult with request
                // code 33, and a video comes back through videoReceiver.
                PopWindowUtil.pop_select(nameText, "图片", "视频", new PopWindowUtil.OnSelectBackListener() {
                    @Override
                    public void onFirstSelect() {
                        Intent P_intent = new Intent();
                        P_intent.setClass(AlertServiceActivity.this, PickOrTakeImageActivity.class);
                        // Six is the picture limit; the grid's add tile later asks only for the
                        // slots still free.
                        P_intent.putExtra("extra_nums", 6);
                        startActivityForResult(P_intent, 33);

                    }

                    @Override
                    public void onSecondSelect() {
                        Intent intent = new Intent(getApplicationContext(), ActUploadVideoSiYu.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.act_alert_service_commit_btn:
                // Three paths: a saved video with a known first-frame URL reuses it; a new video
                // uploads its frame bytes, named by the current time in milliseconds, and
                // publishes from the upload callback; with no video at all, the non-empty string
                // "1" is passed so that publishTask's empty check lets the save go ahead.
                if (videoUrl != null) {
                    if (videoImageUrl != null && !"".equals(videoImageUrl)) {
                       publishTask(videoImageUrl);
                    } else {
                     uploadBytes(bitmapBytes, System.currentTimeMillis() + "");
                    }
                } else {
                     publishTask("1");
                }
                break;
            case R.id.act_publish_task_posi_del_yuyin_img:
                if (v != null) {
                    // The delete icon stays disabled until the async delete answers, so it cannot
                    // send two delete requests; handler codes 99 and 100 both enable it again.
                    v.setClickable(false);
                }
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除录音中...");
                // 构造删除文件的请求，并指定删除文件所在的bucket、文件名称。
                DeleteObjectRequest delete = new DeleteObjectRequest(
                        "timegift", voiceUrl);
                // 调用OSS客户端的删除文件的方法。
                oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {

                    @Override
                    public void onFailure(DeleteObjectRequest arg0, ClientException arg1,
                                          ServiceException arg2) {
                        // The OSS callback runs off the main thread, so the result goes to the
                        // handler as code 100 for failure or 99 for success, and the views are
                        // changed there.
                        Message msg = new Message();
                        msg.arg1 = 100;
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void onSuccess(DeleteObjectRequest arg0, DeleteObjectResult arg1) {
                        Message msg = new Message();
                        msg.arg1 = 99;
                        handler.sendMessage(msg);

                    }
                });
                break;
            // Works like the voice delete but with videoUrl as the key; the handler answers with
            // 101 for success or 102 for failure.
            case R.id.act_publish_task_serv_del_video_img:
                if (v != null) {
                    v.setClickable(false);
                }
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除视频中...");
                // 构造删除文件的请求，并指定删除文件所在的bucket、文件名称。
                DeleteObjectRequest delete1 = new DeleteObjectRequest(
                        "timegift", videoUrl);
                // 调用OSS客户端的删除文件的方法。
                oss.asyncDeleteObject(delete1, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {

                    @Override
                    public void onFailure(DeleteObjectRequest arg0, ClientException arg1,
                                          ServiceException arg2) {
                        Message msg = new Message();
                        msg.arg1 = 102;
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void onSuccess(DeleteObjectRequest arg0, DeleteObjectResult arg1) {
                        Message msg = new Message();
                        msg.arg1 = 101;
                        handler.sendMessage(msg);

                    }
                });
                break;
            case R.id.act_publish_task_posi_record_img:
                // tryStartRecord checks the permission by really starting a recorder. On 6.0 and
                // later, a failure leads to the runtime permission request. Below 6.0,
                // tryStartRecord itself shows the settings popup.
                if (TimeApplication.isMarshmallowOrLater) {
                    // 6.0及以上版本需要检查动态权限
                    if (tryStartRecord()) {
                        // 有权限，开始录音
                        PopWindowUtil.show_record(nameText,
                                new PopWindowUtil.OnRecordClickListener() {

                                    @Override
                                    public void onSureOper(String path) {
                                        // A confirmed recording is uploaded under a random UUID
                                        // name ending in ".amr".
                                        uploadFile(path, UUID.randomUUID().toString() + ".amr", seconds);
                                    }
                                });
                    } else {
                        // 无权限，检查权限
                        checkRecordPermission();
                    }
                } else {
                    // 6.0以下版本直接检查权限
                    if (tryStartRecord()) {
                        PopWindowUtil.show_record(nameText,
                                new PopWindowUtil.OnRecordClickListener() {

                                    @Override
                                    public void onSureOper(String path) {
                                        uploadFile(path, UUID.randomUUID().toString() + ".amr", seconds);
                                    }
                                });
                    }
                }
                break;
            case R.id.public_task_details_yuyin_content:
                // The delete-voice icon is shown only while the clip plays: onStart makes it
                // visible and onStop hides it.
                MediaManager.playUrl(voiceUrl, new MediaManager.AnimationCallback() {

                    @Override
                    public void onStop() {
                        delVoiceImg.setVisibility(View.GONE);

                    }

                    @Override
                    public void onStart() {
                        delVoiceImg.setVisibility(View.VISIBLE);
                    }
                });
                // 释放视频播放
                JCVideoPlayer.releaseAllVideos();
            default:
                break;

        }
    }

    /**
     * Main-thread dispatcher for results from upload, delete and picker callbacks, keyed on
     * msg.arg1.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Code 2 rebuilds the grid from picPaths with a new adapter each time and closes the
            // loading dialog that uploadPics opened.
            if (msg.arg1 == 2) {
                addLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.GONE);
                delVideoImg.setVisibility(View.GONE);
                picRecycler.setVisibility(View.VISIBLE);

                // Four columns; the FullyGridLayoutManager comes from the app's utils.
                FullyGridLayoutManager gridLayoutManager = new FullyGridLayoutManager(
                        AlertServiceActivity.this, 4);
                picRecycler.setLayoutManager(gridLayoutManager);
                picAdapter = new PublishPicAdapter(AlertServiceActivity.this, picPaths);
                picRecycler.setAdapter(picAdapter);
                picAdapter.setOnItemClickListener(new PublishPicAdapter.OnRecyclerViewItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // With fewer than six pictures, a tap at position picPaths.size(), one
                        // past the last picture, opens the picker for the remaining slots. For
                        // example, with 4 pictures the picker allows 2 more. Taps when the grid is
                        // full do nothing.
                        if (picPaths.size() < 6) {
                            if (position == picPaths.size()) {
                                Intent P_intent = new Intent();
                                P_intent.setClass(AlertServiceActivity.this,
                                        PickOrTakeImageActivity.class);
                                P_intent.putExtra("extra_nums", 6 - picPaths.size());
                                startActivityForResult(P_intent, 33);
                            }
                            return;
                        }

                    }
                });

                picAdapter.setOndelClickListener(new PublishPicAdapter.OnDelClickListener() {

                    @Override
                    public void onDelClick(int positon) {
                        if (picPaths != null) {
                            // Removing the last picture brings back the add layout so the user can
                            // pick pictures or a video again.
                            picPaths.remove(positon);
                        }
                        picAdapter.notifyDataSetChanged();
                        if (picPaths.size() == 0) {
                            addLayout.setVisibility(View.VISIBLE);
                            videoPlayer.setVisibility(View.GONE);
                            delVideoImg.setVisibility(View.GONE);
                            picRecycler.setVisibility(View.GONE);
                        }
                    }

                });
                DialogUtils.dismissLoading();
            } else if (msg.arg1 == 3) {
                voiceLayout.setVisibility(View.VISIBLE);
                decLayout.setVisibility(View.GONE);
                descEdit.setText("");
                commitBtn.setVisibility(View.VISIBLE);
                voiceLength = msg.arg2;
                voiceLengthText.setText(voiceLength + "");
                voiceUrl = (String) msg.obj;
            } else if (msg.arg1 == 99) {
                delVoiceImg.setClickable(true);
                voiceUrl = null;
                voiceLength = 0;
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除成功");
                voiceLayout.setVisibility(View.GONE);
                decLayout.setVisibility(View.VISIBLE);
            } else if (msg.arg1 == 100) {
                delVoiceImg.setClickable(true);
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除失败");

            } else if (msg.arg1 == 101) {
                videoUrl = null;
                localVideoPath = null;
                videoImageUrl = null;
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除成功");

                videoPlayer.setVisibility(View.GONE);
                delVideoImg.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);

            } else if (msg.arg1 == 102) {
                delVideoImg.setClickable(true);
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除失败");
            }
        }


    };

    /**
     * Saves the form into the service. An empty first-frame URL is treated as a failed upload and
     * stops the save. The description must be empty, at least 20 characters, or backed by a voice
     * clip: 15 characters with no voice is rejected, while 15 characters with a voice clip passes.
     * The rule box must be ticked.
     */
    final void publishTask(String videofirstImageUrl) {
        if (videofirstImageUrl ==null||"".equals(videofirstImageUrl)) {
            Toast.makeText(getApplicationContext(), "发布失败",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!descEdit.getText().toString().isEmpty() && descEdit.getText().toString().length() < 20 && voiceUrl == null) {
            ToastUtil.show(this, "任务描述最少20个字");
        } else if (!ruleCheck.isChecked()) {
            ToastUtil.show(this, "请阅读极时间的任务规则");
        } else {
            // All media fields are sent together, so a null videoUrl or voiceUrl is sent as it is.
            ServeTags  tags = new ServeTags();
            tags.setTag_id(service.getTagId());
            tags.setTagname(nameText.getText().toString());
            tags.setTaskdetail(descEdit.getText().toString());
            tags.setVideosurl(videoUrl);
            tags.setVideoFristImageUrl(videofirstImageUrl);
            tags.setImagesurl(picPaths);
            tags.setVoiceurl(voiceUrl);
            tags.setVoice_length(voiceLength);
            service.setServetags(tags);
            // The activity closes only when the save succeeds; after a failure the form stays open
            // for another try.
            service.save(new PTTimeService.SaveCallback() {
                @Override
                public void onSaved(boolean success) {
                    if (success) {
                        ToastUtil.show(AlertServiceActivity.this, "服务发布成功");
                        finish();
                    } else {
                        ToastUtil.show(AlertServiceActivity.this, "服务发布失败");
                    }
                }
            });
        }
    }

    /**
     * Uploads the first-frame bytes, then continues the commit from the callback. Success passes
     * the object's public URL to publishTask; failure passes "" so publishTask shows its failure
     * toast. The local client here is used only to build the public URL.
     */
    private void uploadBytes(byte[] datas, String fileName) {
        OSS oss = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
        UpLoadUtil.uploadBytesToGiftBucket(AlertServiceActivity.this, fileName,
                datas, new OSSProgressCallback<PutObjectRequest>() {

                    @Override
                    public void onProgress(PutObjectRequest request,
                                           long currentSize, long totalSize) {

                    }
                }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

                    @Override
                    public void onSuccess(PutObjectRequest request,
                                          PutObjectResult result) {
                        String url = UpLoadUtil.getPublicUrl(oss, "timegift", fileName + "");
                        publishTask(url);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request,
                                          ClientException clientException,
                                          ServiceException serviceException) {
                        publishTask("");
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request code 33 is the picture picker; the chosen file paths come back under "foid" and
        // are uploaded before they reach the grid.
        if (requestCode == 33 && data != null) {
            ArrayList<String> list = (ArrayList<String>) data.getStringArrayListExtra("foid");
            Message msg = new Message();
            msg.obj = list;
            msg.arg1 = 1;
            uploadPics(msg);
        }
    }

    /**
     * Shows the loading dialog and runs UploadImageUtils on a new thread with uploadHandler.
     * uploadHandler is created here on the main thread, so its messages are handled there. It
     * expects an ArrayList of strings in obj, ignores a null obj, appends the list to picPaths and
     * then sends code 2 to rebuild the grid.
     */
    private void uploadPics(final Message msg) {
        DialogUtils.showLoading(this,"图片上传中...");
        final Handler uploadHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message _msg) {
                super.handleMessage(msg);
                final ArrayList<String> list = (ArrayList<String>) _msg.obj;
                if (list == null) {
                    return;
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Makes a new list if picPaths is null, so addAll always has a target.
                        if (picPaths != null) {
                            picPaths.addAll(list);
                        } else {
                            picPaths = new ArrayList<String>();
                            picPaths.addAll(list);
                        }
                        Message msg = new Message();
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    }
                });
            }
        };
        // 在子线程中上传图片
        new Thread() {
            @Override
            public void run() {
                uploadImageUtils = new UploadImageUtils(AlertServiceActivity.this, (ArrayList<String>) msg.obj, uploadHandler);
                uploadImageUtils.start();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the running picture upload when the activity leaves the foreground.
        if (uploadImageUtils != null) {
            uploadImageUtils.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uploads a recorded clip under fileName. On success it sends code 3 with the clip length and
     * the object's public URL. On failure it only logs, so the form keeps its earlier voice state.
     */
    private void uploadFile(final String filePath, String fileName, final int seconds) {
        OSS oss = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
        OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {

            @Override
            public void onProgress(PutObjectRequest arg0, long arg1, long arg2) {

            }
        };

        OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

            @Override
            public void onSuccess(PutObjectRequest request,
                                  PutObjectResult result) {
                String url = UpLoadUtil.getPublicUrl(oss, "timegift", fileName + "");
                Message message = new Message();
                message.arg1 = 3;
                message.arg2 = seconds;
                message.obj = url;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(PutObjectRequest request,
                                  ClientException clientException,
                                  ServiceException serviceException) {
                Log.i("upload", "fail");
            }
        };

        UpLoadUtil.uploadToGiftBucket(getApplicationContext(), fileName, filePath, progressCallback,
                completedCallback);
    }


    /**
     * 尝试开始录音，检查权限
     */
    private boolean tryStartRecord() {
        // Checks the permission by recording for real. Each call writes a new UUID-named .amr file
        // to the nickming_recorder_audios folder in external storage and starts the microphone.
        // Any exception counts as no permission. The recorder is always released in finally, so
        // this only checks access and does not record.
        MediaRecorder mediaRecorder = null;
        try {
            String path = Environment.getExternalStorageDirectory()
                    + "/nickming_recorder_audios";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String fileName = UUID.randomUUID().toString() + ".amr";
            File file = new File(directory, fileName);

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // 录音成功，有权限
            return true;
        } catch (Exception e) {
            // 录音失败，可能没有权限
            if (!TimeApplication.isMarshmallowOrLater) {
                // 6.0以下版本直接提示开启权限
                PopWindowUtil.showCenterPop(nameText, "权限未开启", "摄像和录音权限未开启", "取消",
                        "设置权限", 1, new PopWindowUtil.OnPopSetListener() {
                            @Override
                            public void onSetBackListener() {
                                AppUtils.openAppSettings(AlertServiceActivity.this);
                            }
                        });
            }
            return false;
        } finally {
            // 释放录音器
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        }
    }


    /**
     * 6.0及以上系统，检查并请求录音权限
     */
    private void checkRecordPermission() {
        // Both microphone and storage permission are needed, because the probe and the recording
        // popup write to external storage.
        if (hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            // 已经有了录音和存储权限，开始录音并显示弹窗
            showRecordPopup();
        } else {
            // 请求动态权限
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 检查是否拥有所有指定权限
     */
    private boolean hasPermissions(String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any permission is refused, the app settings screen opens right away and then the
        // denied dialog is shown; only full consent opens the recorder.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    AppUtils.openAppSettings(this);
                    break;
                }
            }

            if (allGranted) {
                // 权限获取成功，开始录音并显示弹窗
                showRecordPopup();
            } else {
                // 权限获取失败，显示提示对话框
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * 显示录音弹窗
     */
    private void showRecordPopup() {
        // Same upload flow as the record button: the path goes to uploadFile under a random .amr
        // name.
        PopWindowUtil.show_record(nameText, new PopWindowUtil.OnRecordClickListener() {
            @Override
            public void onSureOper(String path) {
                uploadFile(path, UUID.randomUUID().toString() + ".amr", seconds);
            }
        });
    }


    /**
     * 显示权限被拒绝的提示对话框
     */
    private void showPermissionDeniedDialog() {

        // The second button opens the app's system settings so the user can grant the permissions
        // by hand.
        PopWindowUtil.showCenterPop(nameText, "权限未开启", "摄像和录音权限未开启", "取消",
                "设置权限", 1, new PopWindowUtil.OnPopSetListener() {
                    @Override
                    public void onSetBackListener() {
                        AppUtils.openAppSettings(AlertServiceActivity.this);
                    }
                });
    }
}
