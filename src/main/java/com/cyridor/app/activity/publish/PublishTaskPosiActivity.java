/*
 * Lets the user compose a task and publish it. The task has a name, a text description or a
 * recorded voice note, pictures or a video, a fee, a deadline in hours and an online/offline
 * choice. The "flag" extra picks the source mode, which decides whether a location, a red-packet
 * id or a single target friend comes with the order. Audience choices arrive by broadcast from the
 * condition screen, and media are uploaded to object storage so their keys can go into the
 * PTReleaseOrder. Commit either uploads the pending video and publishes from that callback, or
 * calls publishTask directly. A draft saved on back in the "releaseorder_draft" preferences is
 * offered for restore in onCreate if it is less than 24 hours old.
 */
package com.cyridor.app.activity.publish;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.PublishPicAdapter;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.utils.AndroidAdjustResizeBugFix;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.FullyGridLayoutManager;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.OssInterfaceUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;
import com.cyridor.app.utils.UploadImageUtils;
import com.cyridor.app.video.JCVideoPlayer;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.PopWindowUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Also acts as the click listener for most of its own views; onClick switches on the view id, so
 * each view registered with setOnClickListener(this) needs a matching case.
 */
public class PublishTaskPosiActivity extends BaseAcivity implements View.OnClickListener {
    /**
     * Passed to ActivityCompat.requestPermissions in requestRecordPermission;
     * onRequestPermissionsResult ignores any other request code.
     */
    private static final int REQUEST_CODE_PERMISSION = 10000;
    /**
     * Extra key read in initViews when sourceFlag is 3, and also read from the condition broadcast
     * in actionTagReceiver.
     */
    public static final String EXTRA_PUBLISH_USER_ID = "publish_task_userid";
    /**
     * Display name of the target friend; shown in conditionText when source mode 3 supplies a user
     * id.
     */
    public static final String EXTRA_PUBLISH_NAME = "publish_task_name";

    private ImageView backButton,
            deleteVoiceButton, closeTipButton;
    ImageView deleteVideoButton;
    private TextView titleText;
    private RelativeLayout topLayout, voiceContentLayout;
    EditText taskNameEdit, introduceEdit, feeEdit, deadlineEdit;
    private TextView onlineZeroText, onlineOneText;
    TextView introSizeText,
            voiceLengthText, feeUnitText, deadlineUnitText;
    ImageView recordButton;
    JCVideoPlayerStandard videoPlayer;
    RelativeLayout voiceLayout, descLayout, tipLayout;
    LinearLayout addLayout;
    RecyclerView picRecyclerView;
    Button commitButton;

    private ScrollView scrollView;

    TextView loadingText, conditionText;
    AlertDialog loadingDialog;


    /**
     * A non-null targetUserId after a condition broadcast stops actionTagReceiver from changing
     * the fee hint and condition text.
     */
    private String targetUserId, targetUserName;

    /**
     * Assigned only in source mode 2 and sent with the order via setRed_id; it stays null in every
     * other mode.
     */
    private String redId;

    /**
     * The audience lists are replaced wholesale by actionTagReceiver, so they may hold whatever
     * the broadcast carried, including null; later code checks for null before reading them.
     */
    ArrayList<String> groupIds = new ArrayList<>();
    /**
     * A non-empty userIds list makes publishTask demand a fee above zero. saveDraft stores it
     * joined with "_", and restoreDraft splits it on "_".
     */
    ArrayList<String> userIds = new ArrayList<>();
    /**
     * Each map carries "id" and "tag" keys; only the first map is written to a draft.
     */
    ArrayList<Map<String, String>> tagMaps = new ArrayList<>();
    ArrayList<String> nearbyIds = new ArrayList<>();
    /**
     * Only set from extras in source mode 1; otherwise both stay 0.0 and are still sent with the
     * order.
     */
    double latitude, longitude;
    /**
     * Set from extras in mode 1, set to a fixed label in mode 3, and overwritten again in
     * publishTask for mode 2.
     */
    String address;
    /**
     * Defaults to true. Mode 3 and mode 2 force it false, and the condition broadcast sets it from
     * its "showOnMap" extra.
     */
    boolean showOnMap = true;
    /**
     * Updated by the fee watcher on every parseable edit. An empty field is skipped, so the value
     * from the last non-empty parse remains until publishTask overwrites it from a non-empty
     * field.
     */
    double totalFee = 0;
    /**
     * 1 by default; the two online texts switch it between 0 and 1, and a value of 0 counts as an
     * unsaved edit in back().
     */
    private int onlineFlag = 1;
    /**
     * 0 unless a condition broadcast or mode 3 changes it; mode 3 sets 3, and publishTask resets
     * it to 0 for red-packet tasks.
     */
    int tagType = 0;

    /**
     * Receives one URL per upload callback in uploadImages. It is also the adapter's backing list,
     * so removing an item only needs a notifyDataSetChanged.
     */
    ArrayList<String> imageList = new ArrayList<>();


    /**
     * Null until uploadVoice's callback stores "voice/timegift-" plus the returned tag. While it
     * is null, the voice delete button refuses to act and publishTask requires a text description.
     */
    String voiceUrl;
    /**
     * videoUrl is first set from the video broadcast and then replaced by the storage key after
     * uploadVideo succeeds. localVideoPath is the file that readVideoBytes loads into videoBytes.
     */
    String videoUrl, localVideoPath;
    /**
     * Taken from the video broadcast or a draft. publishTask also overwrites it with its argument
     * when that argument is longer than 5 characters.
     */
    private String videoImageUrl;
    private int videoLength;
    int voiceLength;

    private long defaultDurationMillis = 2 * 24 * 60 * 60 * 1000L; // 默认两天



    /**
     * getInt returns 0 when the extra is missing. Values the code handles are 1 (location extras),
     * 2 (red packet id) and 3 (target friend).
     */
    int sourceFlag = 0;//来源

    PublishPicAdapter picAdapter;

    /**
     * setTheme runs before setContentView so that the inflated layout picks up the push-mode
     * theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TimeApplication.pushMode == 1)
            setTheme(R.style.theme_publish_pt);
        else
            setTheme(R.style.theme_publish_redpacket);

        // Pan mode is set first, and AndroidAdjustResizeBugFix.enable is applied only after the
        // content view exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.act_publish_task_posi);
        AndroidAdjustResizeBugFix.enable(this);

        // Assumes the launching intent always has an extras bundle; getExtras() returning null
        // would throw here.
        sourceFlag = getIntent().getExtras().getInt("flag");
        if (sourceFlag == 1) {
            latitude = getIntent().getExtras().getDouble("lat");
            longitude = getIntent().getExtras().getDouble("lng");
            address = getIntent().getExtras().getString("address");
        } else if (sourceFlag == 2) {
            redId = getIntent().getExtras().getString("red_id");
        }

        // Builds the loading dialog once with its own inflated layout. Commit and upload progress
        // in this class go through DialogUtils.showLoading and dismissLoading.
        loadingDialog = new AlertDialog.Builder(PublishTaskPosiActivity.this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_logining, null);
        loadingText = (TextView) view.findViewById(R.id.tv_proess);
        loadingText.setText(PublishTaskPosiActivity.this.getString(R.string.loading));
        loadingDialog.setView(view);

        // Prepares PopWindowUtil for this activity before any of its popups (record, select,
        // bottom, center) are shown.
        PopWindowUtil.initPop(this);


        // The client kept in ossClient is the one used for the asynchronous delete requests in
        // onClick.
        OSSInitialize ossInitialize = new OSSInitialize(PublishTaskPosiActivity.this);
        ossClient = ossInitialize.createClient();

        // Views must exist before the receivers are registered, because both receivers write
        // straight into feeEdit, conditionText and the video player.
        initViews();
        IntentFilter filter = new IntentFilter("PublishTaskPosiActivity_action_tag");
        if (actionTagReceiver != null) {
            AppUtils.registerAppReceiver(this, actionTagReceiver, filter);
        }
        IntentFilter filter_video = new IntentFilter("video_url");
        if (videoUrlReceiver != null) {
            AppUtils.registerAppReceiver(this, videoUrlReceiver, filter_video);
        }
        // A status of "1" marks a saved draft that has not been restored yet; restoreDraft sets it
        // back to "0", and declining clears the whole file.
        final SharedPreferences settings = getSharedPreferences("releaseorder_draft", MODE_PRIVATE);
        if ("1".equals(settings.getString("status", "0"))) {
            // Offers the draft only while it is younger than 86,400,000 ms. For example, a draft
            // saved 10 hours ago (36,000,000 ms) is offered, and one saved 30 hours ago is cleared
            // silently in the else branch.
            if (System.currentTimeMillis() - Long.parseLong(settings.getString("create_time", "0")) < 24L * 60 * 60 * 1000) {
                AlertDialog alertDialog = new AlertDialog.Builder(PublishTaskPosiActivity.this)
                        .setTitle("草稿")
                        .setMessage("是否保留上次编辑!")
                        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                restoreDraft(settings);
                            }
                        })
                        .setNegativeButton("不了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences setReleaseOrderDraft = getSharedPreferences("releaseorder_draft", MODE_PRIVATE);
                                SharedPreferences.Editor editor = setReleaseOrderDraft.edit();
                                editor.clear();
                                editor.commit();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                SharedPreferences setReleaseOrderDraft = getSharedPreferences("releaseorder_draft", MODE_PRIVATE);
                SharedPreferences.Editor editor = setReleaseOrderDraft.edit();
                editor.clear();
                editor.commit();
            }
        }

        // Registers this activity with the application's single-task bookkeeping after setup is
        // complete.
        TimeApplication.getInstance().addSingleTaskActivity(this);
    }

    private void initViews() {
        // Looks up views and wires listeners. The sourceFlag checks at the end rely on onCreate
        // having read the intent extras first.
        tipLayout = (RelativeLayout) findViewById(R.id.act_publish_task_posi_tip_layout);
        closeTipButton = (ImageView) findViewById(R.id.act_publish_task_posi_tip_quxiao);
        closeTipButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // The tip panel is only hidden, never removed, so it
                                                  // reappears if the activity is recreated.
                                                  tipLayout.setVisibility(View.GONE);
                                              }
                                          }
        );
        deleteVideoButton = (ImageView) findViewById(R.id.act_publish_task_posi_del_video_img);
        deleteVoiceButton = (ImageView) findViewById(R.id.act_publish_task_posi_del_yuyin_img);
        deleteVoiceButton.setOnClickListener(this);
        deleteVideoButton.setOnClickListener(this);
        feeUnitText = (TextView) findViewById(R.id.act_publish_task_posi_fee_dw);
        deadlineUnitText = (TextView) findViewById(R.id.act_publish_task_posi_deadline_dw);

        scrollView = (ScrollView) findViewById(R.id.act_publish_task_posi_scrollview);
        descLayout = (RelativeLayout) findViewById(R.id.act_publish_task_posi_dec_rl);
        voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_ll);
        voiceContentLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_content);
        voiceContentLayout.setOnClickListener(this);
        voiceLengthText = (TextView) findViewById(R.id.public_task_details_yuyin_length);
        addLayout = (LinearLayout) findViewById(R.id.act_publish_task_posi_add_layout);
        picRecyclerView = (RecyclerView) findViewById(R.id.act_publish_task_posi_pic_gridview);
        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.act_publish_task_posi_video_view);
        addLayout.setOnClickListener(this);
        // Four pictures per row; the layout manager is set before any adapter, which uploadImages
        // or restoreDraft attach later.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 4);
        picRecyclerView.setLayoutManager(manager);

        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("找人做事");
        conditionText = (TextView) findViewById(R.id.tv_condition_act_publish_task_posi);
        // In modes other than 1, address is still null here, so the condition text starts empty
        // until a later branch or broadcast fills it.
        conditionText.setText(address);
        topLayout = (RelativeLayout) findViewById(R.id.act_publish_task_posi_top_ll);
        topLayout.setOnClickListener(this);

        taskNameEdit = (EditText) findViewById(R.id.act_publish_task_posi_taskName_et);
        onlineZeroText = (TextView) findViewById(R.id.act_publish_task_online_0);
        onlineOneText = (TextView) findViewById(R.id.act_publish_task_online_1);
        introduceEdit = (EditText) findViewById(R.id.act_publish_task_posi_introduce_et);
        introSizeText = (TextView) findViewById(R.id.act_publish_task_posi_intro_size_tv);
        recordButton = (ImageView) findViewById(R.id.act_publish_task_posi_record_img);
        recordButton.setOnClickListener(this);

        feeEdit = (EditText) findViewById(R.id.act_publish_task_posi_fee_et);
        deadlineEdit = (EditText) findViewById(R.id.act_publish_task_posi_deadline_et);
        commitButton = (Button) findViewById(R.id.btn_commit_act_publish_task_posi);
        commitButton.setOnClickListener(this);
        onlineZeroText.setOnClickListener(this);
        onlineOneText.setOnClickListener(this);
        // The watcher keeps the "n/200" counter current and trims input past 200 characters.
        introduceEdit.addTextChangedListener(introTextWatcher);
        // 红包任务时隐藏条件入口
        if (sourceFlag == 2)
            topLayout.setVisibility(View.GONE);
        else
            topLayout.setVisibility(View.VISIBLE);

        // The scroll is posted 200 ms after the tap so it runs after the layout has had time to
        // change, then jumps to the bottom so the fee row stays in view.
        feeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 200);
            }
        });
        // The unit label beside the fee field is shown only while that field has focus.
        feeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    feeUnitText.setVisibility(View.VISIBLE);
                } else {
                    feeUnitText.setVisibility(View.GONE);
                }
            }
        });

        feeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Partial input such as "." fails to parse, and the catch keeps the previous
                // totalFee instead of resetting it.
                if (s != null && s.toString() != null && !"".equals(s.toString())) {
                    try {
                        totalFee = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        // 输入不完整时保留原值
                    }
                }
            }
        });
        deadlineEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the fee unit, the deadline unit follows the text: visible whenever the
                // field is non-empty, whatever the focus.
                if (s != null && !"".equals(s.toString())) {
                    deadlineUnitText.setVisibility(View.VISIBLE);
                } else {
                    deadlineUnitText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Red-packet tasks cannot choose an audience, so the condition row is made unclickable and
        // given a fixed label.
        if (sourceFlag == 2) {
            topLayout.setClickable(false);
            conditionText.setText("红包任务");
        }
        // Mode 3 fixes the audience to one friend. userIds holds only that id, tag and group lists
        // are emptied, tagType becomes 3 and the task is kept off the map.
        if (sourceFlag == 3) {
            targetUserId = getIntent().getExtras().getString(EXTRA_PUBLISH_USER_ID);
            targetUserName = getIntent().getExtras().getString(EXTRA_PUBLISH_NAME);
            if (targetUserId != null) {
                showOnMap = false;
                tagType = 3;
                userIds.add(targetUserId);
                tagMaps.clear();
                groupIds.clear();
                conditionText.setText(targetUserName);
                address = "指定好友";
                topLayout.setClickable(false);
                feeEdit.setHint("必须指定价格");
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.act_publish_task_posi_record_img:
                // On Marshmallow or later, a failed probe leads to a runtime permission request.
                // On older systems canRecordAudio shows its own settings popup when the probe
                // fails, so nothing more happens here.
                if (TimeApplication.isMarshmallowOrLater) {
                    if (!canRecordAudio()) {
                        requestRecordPermission();
                    } else {
                        // The commit button is hidden while the recorder popup is up. The static
                        // recordState and recordTime on AudioRecordButton are reset so that a
                        // previous recording's state does not carry over.
                        commitButton.setVisibility(View.GONE);
                        AudioRecordButton.recordState = 0;
                        AudioRecordButton.recordTime = 0;
                        PopWindowUtil.show_record(titleText, new PopWindowUtil.RecordCallBack() {
                            @Override
                            public void cancel() {
                                AudioRecordButton.recordState = 0;
                                AudioRecordButton.recordTime = 0;
                                commitButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void send(boolean sendResult, String path, int long_time) {
                                commitButton.setVisibility(View.VISIBLE);
                                // 上传录音到对象存储
                                if (sendResult) {
                                    // The upload runs asynchronously, and voiceUrl stays null
                                    // until its callback. Until then, deleting the voice only
                                    // shows a "please wait" toast.
                                    uploadVoice(path, System.currentTimeMillis() + ".amr");
                                    descLayout.setVisibility(View.GONE);
                                    voiceLayout.setVisibility(View.VISIBLE);
                                    // A voice note replaces the typed description: the text is
                                    // cleared, and publishTask skips the description checks once
                                    // voiceUrl is set.
                                    introduceEdit.setText("");
                                    voiceLength = long_time;
                                    voiceLengthText.setText("" + long_time + "''");
                                }
                            }
                        });
                    }
                } else {
                    // Same recorder flow as the branch above, without a permission request; if the
                    // probe fails, the popup shown inside canRecordAudio is the only feedback.
                    if (canRecordAudio()) {
                        commitButton.setVisibility(View.GONE);
                        AudioRecordButton.recordState = 0;
                        AudioRecordButton.recordTime = 0;
                        PopWindowUtil.show_record(titleText, new PopWindowUtil.RecordCallBack() {
                            @Override
                            public void cancel() {
                                AudioRecordButton.recordState = 0;
                                AudioRecordButton.recordTime = 0;
                                commitButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void send(boolean sendResult, String path, int long_time) {
                                commitButton.setVisibility(View.VISIBLE);
                                // 上传录音到对象存储
                                if (sendResult) {
                                    uploadVoice(path, System.currentTimeMillis() + ".amr");
                                    descLayout.setVisibility(View.GONE);
                                    voiceLayout.setVisibility(View.VISIBLE);
                                    introduceEdit.setText("");
                                    voiceLength = long_time;
                                    voiceLengthText.setText("" + long_time + "''");
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.btn_back:
                back();
                break;
            case R.id.act_publish_task_posi_top_ll:
                // pushMode 1 selects the publish theme in onCreate and the PublishSuccessActivity
                // target after a successful save, so it is set before opening the condition
                // screen.
                TimeApplication.pushMode = 1;
                Intent intent = new Intent();
                intent.setClass(this, PublishTaskConditionActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_commit_act_publish_task_posi:
                // The loading popup stays up until publishTask or the upload callback dismisses
                // it, on each success and failure path.
                DialogUtils.showLoading(PublishTaskPosiActivity.this, "数据提交中...");
                // A pending video is uploaded first from videoBytes, and publishTask("1") runs
                // from its success callback. Without a video, the same argument is passed
                // directly.
                if (videoUrl != null)
                    uploadVideo(videoBytes, System.currentTimeMillis() + "");
                else publishTask("1");
                break;
            case R.id.act_publish_task_online_0:
                // Selects offline/online by swapping the highlighted background and text colour
                // between the two labels; restoreDraft repeats the same styling.
                onlineFlag = 0;
                onlineZeroText.setTextColor(Color.parseColor("#ffffff"));
                onlineZeroText.setBackground(getResources().getDrawable(R.drawable.shape_publish_task_online_bg_1));
                onlineOneText.setTextColor(getResources().getColor(R.color.yellow));
                onlineOneText.setBackgroundColor(0x00000000);
                break;
            case R.id.act_publish_task_online_1:
                onlineFlag = 1;
                onlineOneText.setTextColor(Color.parseColor("#ffffff"));
                onlineOneText.setBackground(getResources().getDrawable(R.drawable.shape_publish_task_online_bg_0));
                onlineZeroText.setTextColor(getResources().getColor(R.color.yellow));
                onlineZeroText.setBackgroundColor(0x00000000);
                break;
            case R.id.act_publish_task_posi_add_layout:
                // Only the gallery option does anything. It opens AlbumVideoActivity with request
                // code 33, and onActivityResult picks up the result.
                PopWindowUtil.pop_select(titleText, "图片", "视频", new PopWindowUtil.AlbumCallBack() {

                    @Override
                    public void camera() {
                    }

                    @Override
                    public void gallery() {
                        startActivityForResult(new Intent(PublishTaskPosiActivity.this, AlbumVideoActivity.class), 33);
                    }
                });
                break;
            // 查看语音
            case R.id.public_task_details_yuyin_content:
                // Plays the stored object key held in voiceUrl; the listener callbacks are left
                // empty.
                MediaManager.playUrl(voiceUrl, new MediaManager.MediaListener() {
                    @Override
                    public void pause() {

                    }

                    @Override
                    public void stop() {

                    }
                });
                JCVideoPlayer.w();// 防止播放视频和音频声音重叠
                break;
            case R.id.act_publish_task_posi_del_yuyin_img:
                // The button is disabled until the delete callback answers, so a second tap cannot
                // send a second delete request.
                if (v != null) {
                    v.setClickable(false);
                }
                // A null voiceUrl means the upload has not finished, so there is no stored key to
                // delete yet.
                if (voiceUrl == null) {
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "录音上传中，请稍候");
                    v.setClickable(true);
                    break;
                }
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除录音中...");
                // Local state is cleared only in onSuccess. On failure the voice stays attached
                // and the button is simply re-enabled.
                DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest("timegift", voiceUrl);
                ossClient.asyncDeleteObject(deleteObjectRequest, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        voiceUrl = null;
                        descLayout.setVisibility(View.VISIBLE);
                        voiceLayout.setVisibility(View.GONE);
                        MediaManager.pause();
                        if (v != null) {
                            v.setClickable(true);
                        }
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        if (v != null) {
                            v.setClickable(true);
                        }
                    }
                });

                break;
            case R.id.act_publish_task_posi_del_video_img:
                if (v != null) {
                    // Mirrors the voice delete, but there is no null check on videoUrl before the
                    // request is built.
                    v.setClickable(false);
                }
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除视频中...");
                // 删除对象存储文件
                deleteObjectRequest = new DeleteObjectRequest("timegift", videoUrl);
                ossClient.asyncDeleteObject(deleteObjectRequest, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        // After a successful delete, the add-media entry returns and video
                        // playback is stopped.
                        videoUrl = null;
                        addLayout.setVisibility(View.VISIBLE);
                        videoPlayer.setVisibility(View.GONE);
                        JCVideoPlayer.w();
                        if (v != null) {
                            v.setClickable(true);
                        }
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        if (v != null) {
                            v.setClickable(true);
                        }
                    }
                });
                break;
        }
    }

    final void publishTask(String s) {
        // The parse attempts below only test the text. Input that cannot be parsed, such as
        // "1.2.3", is treated as empty so the checks further down see "".
        String fee = feeEdit.getText().toString(), deadline = deadlineEdit.getText().toString();
        try {
            Double.parseDouble(fee);
        } catch (NumberFormatException e) {
            fee = "";// 输入不完整时按未输入处理
        }
        try {
            Double.parseDouble(deadline);
        } catch (NumberFormatException e) {
            deadline = "";
        }
        // The argument acts as a status. An empty string reports a failure, while any non-empty
        // value such as "1" continues to the checks, which run in order and stop at the first
        // failure.
        if ("".equals(s)) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "发布任务失败，请检查网络");
            DialogUtils.dismissLoading();
        } else if (taskNameEdit.getText().toString().isEmpty()) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务名称不能为空");
            DialogUtils.dismissLoading();
        } else if (voiceUrl == null && introduceEdit.getText().toString().isEmpty()) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务描述不能为空");
            DialogUtils.dismissLoading();
        } else if (voiceUrl == null && (introduceEdit.getText().toString().length() < 20 || introduceEdit.getText().toString().length() > 200)) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务描述20-200字");
            DialogUtils.dismissLoading();
        } else if (deadline.isEmpty()) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务有效时间不能为空");
            DialogUtils.dismissLoading();
        } else if (Double.parseDouble(deadline) > 48 || Double.parseDouble(deadline) <= 0) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务有效时间0~48小时");
            DialogUtils.dismissLoading();
        } else if (userIds != null && userIds.size() > 0 && (fee.isEmpty() || Double.parseDouble(fee) <= 0)) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "好友单，任务金额必须指定");
            DialogUtils.dismissLoading();
        } else if (groupIds != null && groupIds.size() > 0 && (fee.isEmpty() || Double.parseDouble(fee) < 0)) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "好友单，任务金额必须指定金额");
            DialogUtils.dismissLoading();
        } else if (!fee.isEmpty() && Double.parseDouble(fee) > 1000) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "任务金额不能大于1000元");
            DialogUtils.dismissLoading();
        } else {
            // Values longer than 5 characters are taken as a video image URL; the "1" passed by
            // both callers leaves videoImageUrl as it was.
            if (s.length() > 5)
                videoImageUrl = s;
            PTReleaseOrder ptReleaseOrder = new PTReleaseOrder();
            ptReleaseOrder.setOrderStatus(0);
            ptReleaseOrder.setTaskName(taskNameEdit.getText().toString());
            ptReleaseOrder.setOnLine(onlineFlag);
            ptReleaseOrder.setTaskDec(introduceEdit.getText().toString());
            ptReleaseOrder.setAudio_url(voiceUrl);
            ptReleaseOrder.setAudio_length("" + voiceLength);
            ptReleaseOrder.setImageList(imageList);
            ptReleaseOrder.setVedio_url(videoUrl);
            ptReleaseOrder.setVedio_img_url(videoImageUrl);
            ptReleaseOrder.setVedio_length("" + videoLength);
            // An empty fee leaves totalFee at whatever the fee watcher last parsed, starting at 0.
            if (!fee.isEmpty())
                totalFee = Double.parseDouble(fee);
            ptReleaseOrder.setTotal_fee(totalFee);
            // Hours are converted to milliseconds; for example, 1.5 hours becomes 1.5 × 3,600,000
            // = 5,400,000 ms. The same value is used for both the deadline and the show time.
            ptReleaseOrder.setDeadLineTime((long) (Double.parseDouble(deadline) * 60.0 * 60.0 * 1000.0));
            ptReleaseOrder.setShowTime((long) (Double.parseDouble(deadline) * 60.0 * 60.0 * 1000.0));
            ptReleaseOrder.setArr_tag(tagMaps);
            ptReleaseOrder.setArr_user(userIds);
            ptReleaseOrder.setArr_group(groupIds);
            ptReleaseOrder.setArr_Nearby(nearbyIds);
            // The people count is always 1 here, and saveDraft stores the matching "peoplenum"
            // value of "1".
            int pushType = 1;
            // Red-packet tasks are always kept off the map with tag type 0, whatever the condition
            // screen sent.
            if (sourceFlag == 2) {
                showOnMap = false;
                tagType = 0;
                address = "不显示在地图上";
            }
            ptReleaseOrder.setMap(showOnMap);
            ptReleaseOrder.setPeopleNum(pushType);

            ptReleaseOrder.setFee(totalFee);
            ptReleaseOrder.setLat(latitude);
            ptReleaseOrder.setLng(longitude);
            ptReleaseOrder.setAddress(address);
            ptReleaseOrder.setTaskType(0);
            ptReleaseOrder.setTagType(tagType);
            ptReleaseOrder.setRed_id(redId);
            // On success the activity is replaced by the success screen that matches pushMode; on
            // failure it stays open so the user can try again.
            ptReleaseOrder.save(new PTReleaseOrder.SendCallback() {
                @Override
                public void onResult(boolean isSuccee, String objectId) {
                    if (isSuccee) {
                        DialogUtils.dismissLoading();
                        Intent intent1 = new Intent();
                        if (TimeApplication.pushMode == 1)
                            intent1.setClass(PublishTaskPosiActivity.this, PublishSuccessActivity.class);
                        else
                            intent1.setClass(PublishTaskPosiActivity.this, PublishSuccessRedPActivity.class);
                        startActivity(intent1);
                        finish();
                    } else {
                        DialogUtils.dismissLoading();
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "发布任务失败，请检查网络");
                    }
                }
            });
        }
    }

    /**
     * Keeps the "n/200" counter next to the description current and trims typing beyond 200
     * characters.
     */
    private TextWatcher introTextWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Editable content = introduceEdit.getText();
            int txtLength = content.length();
            int Max_Length = 200;
            introSizeText.setText(txtLength + "/" + Max_Length);

            if (txtLength > Max_Length) {
                // Removes the character before the cursor, plus any selection. For example, typing
                // a 201st character at the end leaves 200. setText then fires this watcher again,
                // and it stops once the length is 200 or less.
                selectionStart = introduceEdit.getSelectionStart();
                selectionEnd = introduceEdit.getSelectionEnd();
                content.delete(selectionStart - 1, selectionEnd);
                introduceEdit.setText(content);

            }
        }
    };


    /**
     * The hardware back key is consumed here and routed through back(), so the draft prompt
     * appears for both the key and the title-bar arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        // Red-packet tasks close without a draft prompt. In other modes, any entered text, chosen
        // audience, offline choice, voice, picture or video opens the save/discard popup first.
        if (sourceFlag == 2) {
            finish();
        } else if (tagMaps != null && tagMaps.size() > 0
                || nearbyIds != null && nearbyIds.size() > 0
                || groupIds != null && groupIds.size() > 0
                || userIds != null && userIds.size() > 0
                || !"".equals(introduceEdit.getText().toString())
                || !"".equals(taskNameEdit.getText().toString())
                || onlineFlag == 0
                || voiceLength > 0
                || imageList.size() > 0
                || videoUrl != null
                || !"".equals(feeEdit.getText().toString())
                || !"".equals(deadlineEdit.getText().toString())) {
            PopWindowUtil.showBottomPop(titleText,
                    PublishTaskPosiActivity.this.getString(R.string.save_draft),
                    PublishTaskPosiActivity.this.getString(R.string.unsave),
                    new PopWindowUtil.CallBack() {
                        @Override
                        public void camera() {
                            // The first popup option saves a draft through uploadFile, which
                            // uploads videoBytes first when it is set. The second option closes
                            // without saving.
                            uploadFile(videoBytes);
                        }

                        @Override
                        public void gallery() {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 33 is the gallery launch in onClick, and only result code 66 with data
        // carries picture paths under the "foid" key.
        if (requestCode == 33 && resultCode == 66 && data != null) {
            ArrayList<String> path_list = data.getStringArrayListExtra("foid");
            Message msg = new Message();
            // arg1 1 and the path list are packed into a Message only because uploadImages reads
            // them from msg.obj.
            msg.arg1 = 1;
            msg.obj = path_list;
            uploadImages(msg);
        }
    }

    /**
     * Messages with arg1 0 show obj as a toast. With arg1 1 and arg2 0, obj is a video URL: it is
     * shown in the player, and its ".mp4" is swapped for ".jpg" to load the thumbnail, so
     * "a/b.mp4" becomes "a/b.jpg".
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), (String) msg.obj);
            } else if (msg.arg1 == 1) {
                if (msg.arg2 == 0) {
                    addLayout.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    videoUrl = (String) msg.obj;
                    videoPlayer.a(localVideoPath, 1, "");
                    SetImgUtil.loadImage(PublishTaskPosiActivity.this, ((String) msg.obj).replace(".mp4", ".jpg"), videoPlayer.al);
                }
            }
        }
    };

    private void uploadImages(Message msg) {
        // Every image callback appends a URL, creates the adapter the first time, reveals the grid
        // and dismisses the loading popup.
        DialogUtils.showLoading(PublishTaskPosiActivity.this, "图片上传中...");
        UploadImageUtils iu = new UploadImageUtils((ArrayList<String>) msg.obj, new UpLoadUtil.CallBack() {
            @Override
            public void run(String url) {
                imageList.add(url);
                if (picAdapter == null) {
                    picAdapter = new PublishPicAdapter(PublishTaskPosiActivity.this, imageList);
                    picRecyclerView.setAdapter(picAdapter);
                }
                picAdapter.notifyDataSetChanged();
                addLayout.setVisibility(View.GONE);
                picRecyclerView.setVisibility(View.VISIBLE);
                DialogUtils.dismissLoading();

            }
        });
        // The reference is kept so that onDestroy can cancel uploads that are still running.
        uploadImageUtils = iu;
        iu.start();
    }

    /**
     * Created in onCreate and used only for delete requests; the upload helpers create their own
     * clients.
     */
    private OSS ossClient;

    /**
     * Holds the whole video file in memory. It is filled by readVideoBytes, reset to null when
     * reading fails, and passed to uploadVideo on commit and uploadFile on draft save.
     */
    byte[] videoBytes = null;

    private void uploadVideo(byte[] bytes, String name) {
        OSSInitialize ossInitialize = new OSSInitialize(TimeApplication.getInstance().getApplicationContext());
        OSS oss = ossInitialize.createClient();
        // The name is the current time in milliseconds. On success the returned tag becomes the
        // key "video/timegift-" + tag, and publishing continues from there.
        UpLoadUtil.uploadBytesToGiftBucket(PublishTaskPosiActivity.this, name, bytes, new UpLoadUtil.CallBack() {
            @Override
            public void run(String url) {
            }
        }, new UpLoadUtil.CallBackOss() {
            @Override
            public void ossCallBack(String msg, String tag) {
                DialogUtils.dismissLoading();
                if ("fail".equals(tag)) {
                    // On failure the toast appends " video" to the helper's message, and
                    // publishTask is not called, so the user must commit again.
                    DialogUtils.dismissLoading();
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), msg + " video");
                } else {
                    videoUrl = "video/timegift-" + tag;// 视频
                    // 上传视频成功后发布任务
                    publishTask("1");
                }
            }
        });
    }

    private BroadcastReceiver actionTagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Each extra replaces the current selection outright, so a missing list extra
                // leaves that field null rather than empty.
                targetUserId = intent.getExtras().getString(EXTRA_PUBLISH_USER_ID);
                String str = intent.getExtras().getString("name");
                groupIds = intent.getExtras().getStringArrayList("group");
                userIds = intent.getExtras().getStringArrayList("user");
                tagMaps = (ArrayList<Map<String, String>>) intent.getExtras().getSerializable("service");
                nearbyIds = intent.getExtras().getStringArrayList("nearby");
                // Maps flag 1 to 5 onto 0 to 3: flag 1 gives 0, flag 3 gives 2, and both 4 and 5
                // give 3.
                tagType = Math.min(intent.getExtras().getInt("flag") - 1, 3);// flag 1 位置、2 附近、3 服务、4 群组、5 好友
                showOnMap = intent.getExtras().getBoolean("showOnMap");
                // The hint and condition text change only for a named choice without a target user
                // id; otherwise the text from mode 3 stays.
                if (str != null && targetUserId == null) {
                    feeEdit.setHint("任意价格");
                    conditionText.setText(str);
                }
            }
        }
    };

    private void uploadFile(byte[] imagesBytes) {
        if (imagesBytes != null) {
            // The bytes are uploaded under "." followed by the current time. A tag of 0 saves the
            // draft with a generated "pic_" name, a tag of 1 saves it with the returned file name,
            // and any other tag only shows a failure toast.
            OssInterfaceUtil.uploadBytes(imagesBytes, "." + System.currentTimeMillis(), new OssInterfaceUtil.CallBack() {
                @Override
                public void run(String name, String fileName, int tag) {
                    if (tag == 0) {
                        saveDraft("pic_" + System.currentTimeMillis());
                    } else if (tag == 1) {
                        name = fileName;
                        saveDraft(name);
                    } else {
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "草稿保存失败");
                    }
                }
            });
        } else {
            // With no video bytes, the draft is saved right away with a null video image URL.
            saveDraft(null);
        }

    }

    // 保存草稿
    final void saveDraft(String url) {
        {
            // The file is cleared first, so keys from an older draft (extra image slots, a tag)
            // cannot leak into this one. "status" 1 and "create_time" drive the 24-hour prompt in
            // onCreate.
            SharedPreferences settings = getSharedPreferences("releaseorder_draft", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.putString("create_time", System.currentTimeMillis() + "");
            editor.putString("status", "1");
            editor.putString("taskname", taskNameEdit.getText().toString());
            editor.putString("introduce", introduceEdit.getText().toString());
            if (imageList != null && imageList.size() > 0) {
                // Images are stored as imagelist0, imagelist1 and so on; restoreDraft reads back
                // only the first six slots.
                for (int i = 0; i < imageList.size(); i++) {
                    editor.putString("imagelist" + i, imageList.get(i));
                }
            }
            editor.putString("peoplenum", "1");
            editor.putString("yongjin", feeEdit.getText().toString());
            editor.putString("deadline", deadlineEdit.getText().toString() + "");
            editor.putString("video_image_url", url);
            editor.putString("video_url", videoUrl);
            editor.putString("localurl", localVideoPath);
            editor.putString("voice_url", voiceUrl);
            editor.putString("voice_length", voiceLength + "");
            editor.putString("online", onlineFlag + "");
            editor.putString("textview_tag", conditionText.getText().toString());
            if (tagMaps != null && tagMaps.size() > 0) {
                // Only the first tag and the first group are kept, so a draft restores at most one
                // of each.
                editor.putString("tag_id", tagMaps.get(0).get("id"));
                editor.putString("tag_name", tagMaps.get(0).get("tag"));
            }
            if (groupIds != null && groupIds.size() > 0) {
                editor.putString("arr_group_id", groupIds.get(0));
            }
            if (userIds != null && userIds.size() > 0) {
                // Ids are joined with "_", so ["a","b","c"] becomes "a_b_c"; restoreDraft splits
                // on the same character.
                String uids = "";
                for (int i = 0; i < userIds.size(); i++) {
                    if (i == userIds.size() - 1) {
                        uids += userIds.get(i);
                    } else
                        uids += userIds.get(i) + "_";
                }
                editor.putString("arr_user", uids);
            }
            if (nearbyIds != null && nearbyIds.size() > 0) {
                String uids = "";
                for (int i = 0; i < nearbyIds.size(); i++) {
                    if (i == nearbyIds.size() - 1) {
                        uids += nearbyIds.get(i);
                    } else
                        uids += nearbyIds.get(i) + "_";
                }
                editor.putString("arr_nearby", uids);
            }

            // commit writes synchronously before the toast and finish, so the draft is on disk
            // once the activity closes.
            editor.commit();
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "保存草稿成功");
            finish();
        }
    }

    // 还原草稿
    private void restoreDraft(SharedPreferences settings) {
        // Fills the form from a saved draft. The text fields are set first, so their watchers run
        // and update the counter and the unit labels.
        taskNameEdit.setText(settings.getString("taskname", ""));
        introduceEdit.setText(settings.getString("introduce", ""));

        // A missing "online" key gives "0", which selects offline, while a fresh form defaults to
        // online.
        onlineFlag = Integer.parseInt(settings.getString("online", "0"));
        if (onlineFlag == 0) {
            onlineZeroText.setTextColor(Color.parseColor("#ffffff"));
            onlineZeroText.setBackground(getResources().getDrawable(R.drawable.shape_publish_task_online_bg_1));
            onlineOneText.setTextColor(getResources().getColor(R.color.yellow));
            onlineOneText.setBackgroundColor(0x00000000);
        } else {
            onlineOneText.setTextColor(Color.parseColor("#ffffff"));
            onlineOneText.setBackground(getResources().getDrawable(R.drawable.shape_publish_task_online_bg_0));
            onlineZeroText.setTextColor(getResources().getColor(R.color.yellow));
            onlineZeroText.setBackgroundColor(0x00000000);
        }
        conditionText.setText(settings.getString("textview_tag", ""));

        voiceUrl = settings.getString("voice_url", null);
        voiceLength = Integer.parseInt(settings.getString("voice_length", "0"));
        // A restored voice note hides and clears the text description, as a new recording does.
        if (voiceUrl != null) {
            introduceEdit.setText("");
            descLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.VISIBLE);
            voiceLengthText.setText(voiceLength + "''");
        }
        if (imageList == null) imageList = new ArrayList<>();
        else imageList.clear();
        // Reads at most six image slots and skips null or empty values, so a seventh saved picture
        // is not restored.
        for (int i = 0; i < 6; i++) {
            if (settings.getString("imagelist" + i, null) != null &&
                    !"".equals(settings.getString("imagelist" + i, null))) {
                imageList.add(settings.getString("imagelist" + i, null));
            }
        }
        if (imageList == null || imageList.size() == 0) {
            imageList = new ArrayList<>();
        } else {
            if (imageList.size() > 0) {
                addLayout.setVisibility(View.GONE);
                picRecyclerView.setVisibility(View.VISIBLE);
                picAdapter = new PublishPicAdapter(this, imageList);
                picRecyclerView.setAdapter(picAdapter);
                // Tapping a restored picture asks for confirmation, then removes it by position.
                // The add entry returns once the last picture is gone.
                picAdapter.setOnItemClickListener(new PublishPicAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        PopWindowUtil.showCenterPop(titleText,
                                "提示", "删除当前选择项?", "取消", "确定", 1, new PopWindowUtil.CallBack() {
                                    @Override
                                    public void camera() {

                                    }

                                    @Override
                                    public void gallery() {
                                        imageList.remove(position);

                                        if (imageList.size() == 0) {
                                            picRecyclerView.setVisibility(View.GONE);
                                            addLayout.setVisibility(View.VISIBLE);
                                        }
                                        picAdapter.notifyDataSetChanged();
                                    }
                                });

                    }
                });
            }
        }
        videoUrl = settings.getString("video_url", null);
        videoImageUrl = settings.getString("video_image_url", null);
        localVideoPath = settings.getString("localurl", null);
        // 提交时要上传视频数据, 从本地路径读回; 读不到则不带视频
        if (videoUrl != null) readVideoBytes();
        if (videoUrl != null) {
            addLayout.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
            if (videoImageUrl != null && !"".equals(videoImageUrl)) {
                SetImgUtil.loadImage(this, videoImageUrl, videoPlayer.al);
            }
            videoPlayer.a(localVideoPath, 1, "");
        }
        // Setting the fee text fires the fee watcher, so totalFee follows the restored value.
        feeEdit.setText(settings.getString("yongjin", ""));
        deadlineEdit.setText(settings.getString("deadline", ""));

        // restore tag
        String tagId = settings.getString("tag_id", null);
        String tagName = settings.getString("tag_name", null);
        // Rebuilds a single-entry tag list with the same "id" and "tag" keys saveDraft wrote.
        if (tagId != null && tagName != null) {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("id", tagId);
            tagMap.put("tag", tagName);
            tagMaps = new ArrayList<>();
            tagMaps.clear();
            tagMaps.add(tagMap);
        }
        // restore group
        if (settings.getString("arr_group_id", null) != null) {
            if (groupIds != null) groupIds.clear();
            groupIds.add(settings.getString("arr_group_id", null));
        }
        // restore user
        if (settings.getString("arr_user", null) != null) {
            if (userIds != null) userIds.clear();
            // Splits the "_"-joined ids back into a list, so "a_b" gives ["a","b"].
            String[] ul = settings.getString("arr_user", "").split("_");
            if (ul != null && ul.length > 0)
                for (int i = 0; i < ul.length; i++)
                    userIds.add(ul[i]);
        }
        // restore nearby
        if (settings.getString("arr_nearby", null) != null) {
            if (nearbyIds != null) nearbyIds.clear();
            String[] nl = settings.getString("arr_nearby", "").split("_");
            if (nl != null && nl.length > 0)
                for (int i = 0; i < nl.length; i++)
                    nearbyIds.add(nl[i]);
        }

        // Only the status is reset to "0"; the other keys stay, but onCreate no longer offers this
        // draft.
        SharedPreferences setReleaseOrderDraft = getSharedPreferences("releaseorder_draft", MODE_PRIVATE);
        SharedPreferences.Editor editor = setReleaseOrderDraft.edit();
        editor.putString("status", "0");
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate and cancels image uploads still
        // running through the kept UploadImageUtils.
        super.onDestroy();
        if (actionTagReceiver != null) {
            unregisterReceiver(actionTagReceiver);
        }
        if (videoUrlReceiver != null) {
            unregisterReceiver(videoUrlReceiver);
        }
        if (uploadImageUtils != null) {
            uploadImageUtils.cancel();
        }
    }

    UploadImageUtils uploadImageUtils;

    @Override
    protected void onPause() {
        super.onPause();
        // Voice playback is paused whenever the activity leaves the foreground.
        MediaManager.pause();
    }


    // 读入localVideoPath的视频数据; 读不到时清空videoBytes和videoUrl, 返回false
    private boolean readVideoBytes() {
        // The file length is cast to int and read in one call. A null path, a missing file or a
        // read error all end in the catch, so commit then publishes without a video.
        try (RandomAccessFile file = new RandomAccessFile(localVideoPath, "r")) {
            videoBytes = new byte[(int) file.length()];
            file.readFully(videoBytes);
            return true;
        } catch (Exception e) {
            videoBytes = null;
            videoUrl = null;
            return false;
        }
    }

    private BroadcastReceiver videoUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The broadcast sets the remote URL, the thumbnail URL and the local path
                // together. If the file cannot be read, only a toast is shown and the add entry
                // stays visible.
                videoUrl = intent.getExtras().getString("video_url");
                videoImageUrl = intent.getExtras().getString("video_pic_url");
                localVideoPath = intent.getExtras().getString("localurl");
                if (!readVideoBytes()) {
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "视频读取失败");
                    return;
                }
                addLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                SetImgUtil.loadImage(PublishTaskPosiActivity.this, videoImageUrl, videoPlayer.al);
                videoPlayer.a(localVideoPath, 1, "");
            }
        }
    };

    /**
     * 判断是否有录音权限
     */
    private boolean canRecordAudio() {
        // Tests recording by starting a real MediaRecorder into a throwaway .amr file under
        // external storage; any exception along the way counts as not permitted.
        boolean canRecord = true;

        MediaRecorder recorder = null;
        File mAudioFile = null;
        try {
            File mDir = new File(Environment.getExternalStorageDirectory() + "/voice_recorder_audios");
            if (!mDir.exists()) {
                mDir.mkdirs();// 创建录音文件夹
            }
            String fileN = UUID.randomUUID().toString() + ".amr";// 随机生成录音文件名
            mAudioFile = new File(mDir, fileN);// 创建录音文件
            recorder = new MediaRecorder();
            recorder.setOutputFile(mAudioFile.getAbsolutePath());// 设置录音文件保存的路径
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置录音的声音来源
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 设置录音输出格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置录音的声音编码格式
            recorder.prepare();
            recorder.start();// 开始录音

        } catch (Exception ex) {
            // Before Marshmallow there is no runtime request, so a failed probe sends the user to
            // the app settings screen instead.
            if (!TimeApplication.isMarshmallowOrLater) {
                PopWindowUtil.showCenterPop(titleText, "权限未开启", "摄像和录音权限未开启", "取消", "设置权限", 1, new PopWindowUtil.CallBack() {

                    @Override
                    public void camera() {

                    }

                    @Override
                    public void gallery() {
                        AppUtils.openAppSettings(PublishTaskPosiActivity.this);
                    }
                });

            }
            canRecord = false;
        } finally {
            // The recorder is released and the probe file deleted on both success and failure.
            if (recorder != null)
                recorder.release();
            if (mAudioFile != null)
                mAudioFile.delete();
        }
        return canRecord;
    }

    private void uploadVoice(String path, String name) {
        OSSInitialize ossInitialize = new OSSInitialize(TimeApplication.getInstance().getApplicationContext());
        OSS oss = ossInitialize.createClient();
        // Nothing is done in the plain callback; the key is stored only in the storage callback.
        UpLoadUtil.CallBack callBack = new UpLoadUtil.CallBack() {
            @Override
            public void run(String url) {

            }
        };
        UpLoadUtil.CallBackOss callBackOss = new UpLoadUtil.CallBackOss() {
            @Override
            public void ossCallBack(String msg, String tag) {
                DialogUtils.dismissLoading();
                if ("fail".equals(tag)) {
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), msg + " video");
                } else {
                    // voiceUrl becomes non-null only here, which unlocks voice delete and lets
                    // publishTask skip the description checks.
                    voiceUrl = "voice/timegift-" + tag;
                }
            }
        };
        UpLoadUtil.uploadToGiftBucket(getApplicationContext(), name, path, callBack, callBackOss);
    }

    private void requestRecordPermission() {
        // Both the microphone and external storage permissions are needed, because the recording
        // is written to external storage.
        if (hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            startRecording();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION);
        }

    }

    private boolean hasPermissions(String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            boolean allGranted = true;
            // A single denied entry is enough to show the settings popup instead of starting the
            // recorder.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startRecording();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    private void startRecording() {
        // Opens the same recorder popup as onClick. The null checks on commitButton guard against
        // a permission result that arrives before initViews has run.
        if (commitButton != null) {
            commitButton.setVisibility(View.GONE);
        }
        AudioRecordButton.recordState = 0;
        AudioRecordButton.recordTime = 0;
        PopWindowUtil.show_record(titleText, new PopWindowUtil.RecordCallBack() {
            @Override
            public void cancel() {
                AudioRecordButton.recordState = 0;
                AudioRecordButton.recordTime = 0;
                if (commitButton != null) {
                    commitButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void send(boolean sendResult, String path, int long_time) {
                if (commitButton != null) {
                    commitButton.setVisibility(View.VISIBLE);
                }
                if (sendResult) {
                    uploadVoice(path, System.currentTimeMillis() + ".amr");
                    descLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    introduceEdit.setText("");
                    voiceLength = long_time;
                    voiceLengthText.setText("" + long_time + "''");
                }
            }
        });
    }

    private void showPermissionDeniedDialog() {
        // The "settings" choice opens the app's system settings page, where the user can grant the
        // permissions by hand.
        PopWindowUtil.showCenterPop(titleText, "权限未开启", "摄像和录音权限未开启", "取消", "设置权限", 1, new PopWindowUtil.CallBack() {
            @Override
            public void camera() {
            }

            @Override
            public void gallery() {
                AppUtils.openAppSettings(PublishTaskPosiActivity.this);
            }
        });
    }
}
