/*
 * Collects a complaint against another user, who is named by an intent extra: one reason from six
 * check boxes, a description, and optional picture and chat-message evidence chosen on other
 * screens. Tapping send checks the reason and the description. It then either saves at once, or
 * first uploads the picture to OSS and saves from the upload's success callback. The upload writes
 * the picture's public URL onto the shared complaint object before saveComplaint reads it, so the
 * save must not start until the upload has finished.
 */
package com.cyridor.app.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTComplain;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.LogUtil;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 填写投诉内容
 */
public class ComplaintActivity extends BaseAcivity implements View.OnClickListener {
    /**
     * Intent extra key for the id of the user being complained about. initViews reads it, the
     * chat-message picker receives it, and the complaint stores it as its friend id.
     */
    public static final String EXTRA_COMPLAINT_USER_ID = "complaint_userID";

    // 选择证据的请求值
    private static final int REQUEST_PICTURE = 890;
    private static final int REQUEST_CHAT_RECORD = 891;

    // 帮助按钮
    private ImageView helpImage;
    // 性低俗
    private CheckBox sexLowCheck;
    // 广告骚扰
    private CheckBox adDisturbCheck;
    // 谣言
    private CheckBox rumorCheck;
    // 欺诈
    private CheckBox cheatCheck;
    // 违法
    private CheckBox breakLawCheck;
    // 传销
    private CheckBox pyramidSaleCheck;

    // 选择的复选框
    private CheckBox selectedReasonCheck = null;

    // 投诉内容
    private EditText contentEdit;

    // 字数
    TextView contentLenView;

    // 添加聊天记录证据
    private RelativeLayout chatRecordLayout;
    // 添加图片记录证据
    private RelativeLayout pictureLayout;

    // 是否选择聊天记录证据
    private TextView chatRecordStatusView;
    // 是否选择了照片证据
    private TextView pictureStatusView;

    // 投诉对方的id
    private String complaintUserId;

    // 选择照片的id
    private String pictureId = null;

    // 选择的原因
    private String reason = null;

    // 选择的聊天记录证据
    private List<String> chatMessageKeys = null;

    /**
     * Complaint object built up over the whole flow: initViews creates it, uploadToOss gives it
     * the uploaded picture's URL, and saveComplaint fills in the rest and saves it.
     */
    PTComplain complain;

    Button sendButton;

    /**
     * Trimmed description, captured in submitComplaint and read by saveComplaint. The save may run
     * later from the upload callback, so text edited during the upload is not sent.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_complaint);

        // initViews must run first, because bindListeners attaches listeners to the views it looks
        // up.
        initViews();
        bindListeners();
    }

    private void initViews() {
        complain = new PTComplain();
        // getStringExtra returns null when the caller passed no id, and that null is then passed
        // on to the picker and to the complaint.
        complaintUserId = getIntent().getStringExtra(EXTRA_COMPLAINT_USER_ID);

        // 返回
        ImageView backImg = (ImageView) findViewById(R.id.btn_back);
        // 帮助
        helpImage = (ImageView) findViewById(R.id.publish_title_bar_right_img);
        // 标题
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        // 是否选择聊天记录证据
        chatRecordStatusView = (TextView) findViewById(R.id.tv_ischoosed_chat_record);
        //是否选择了照片证据
        pictureStatusView = (TextView) findViewById(R.id.tv_ischoosed_picture);
        // 添加聊天记录证据
        chatRecordLayout = (RelativeLayout) findViewById(R.id.rl_chat_record_evidence);
        // 添加图片记录证据
        pictureLayout = (RelativeLayout) findViewById(R.id.rl_picture_evidence);
        // 发送按钮
        sendButton = (Button) findViewById(R.id.btn_complaint_send);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTextView.setText(getResources().getString(R.string.complaint));
        helpImage.setVisibility(View.VISIBLE);
        Drawable pictureDrawable = getResources().getDrawable(R.mipmap.btn_bangzu);
        helpImage.setImageDrawable(pictureDrawable);

        sexLowCheck = (CheckBox) findViewById(R.id.cb_sex_low);
        adDisturbCheck = (CheckBox) findViewById(R.id.cb_ad_disturb);
        rumorCheck = (CheckBox) findViewById(R.id.cb_rumor);
        cheatCheck = (CheckBox) findViewById(R.id.cb_cheat);
        breakLawCheck = (CheckBox) findViewById(R.id.cb_break_the_law);
        pyramidSaleCheck = (CheckBox) findViewById(R.id.cb_pyramid_sale);
        contentEdit = (EditText) findViewById(R.id.et_complaint_content);
        contentLenView = (TextView) findViewById(R.id.tv_content_len);
    }

    private void bindListeners() {
        // 帮助
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ComplaintActivity.this, ComplaintHelpActivity.class);
                startActivity(intent);
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both branches set the counter to the current length; this one also shows a toast
                // at 100 or more characters, e.g. typing the 100th character shows the toast and
                // the text 100, and each further change shows it again.
                if (charSequence.length() >= 100) {
                    ToastUtil.show(getApplicationContext(), "亲！投诉内容不得超过100字哦");
                    contentLenView.setText(String.valueOf(charSequence.length()));
                }else {
                    contentLenView.setText(String.valueOf(charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // 监听multicheck
        sexLowCheck.setOnClickListener(this);
        adDisturbCheck.setOnClickListener(this);
        rumorCheck.setOnClickListener(this);
        cheatCheck.setOnClickListener(this);
        breakLawCheck.setOnClickListener(this);
        pyramidSaleCheck.setOnClickListener(this);
        // 添加聊天记录证据
        chatRecordLayout.setOnClickListener(this);
        // 添加图片记录证据
        pictureLayout.setOnClickListener(this);
        // 发送按钮
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_complaint_send:
                // The loading dialog is shown and the button disabled before submitting, so
                // repeated taps do not send twice. Every exit path in submitComplaint, in the
                // upload's failure callback and in saveComplaint's callback turns them back.
                DialogUtils.showLoading(this, "数据提交中...");
                // 发送举报请求
                sendButton.setClickable(false);
                submitComplaint();
                break;
            // A CheckBox has already toggled itself when onClick runs, so selectReason sees the
            // new checked state.
            case R.id.cb_sex_low:
                selectReason(sexLowCheck);
                break;
            case R.id.cb_ad_disturb:
                selectReason(adDisturbCheck);
                break;
            case R.id.cb_rumor:
                selectReason(rumorCheck);
                break;
            case R.id.cb_cheat:
                selectReason(cheatCheck);
                break;
            case R.id.cb_break_the_law:
                selectReason(breakLawCheck);
                break;
            case R.id.cb_pyramid_sale:
                selectReason(pyramidSaleCheck);
                break;
            case R.id.rl_chat_record_evidence:
                // The chat picker receives the complained-about user's id under oppositeID. Its
                // chosen keys come back in onActivityResult under REQUEST_CHAT_RECORD.
                Intent intent = new Intent(this, ChatMessagePickerActivity.class);
                intent.putExtra("oppositeID", complaintUserId);
                startActivityForResult(intent, REQUEST_CHAT_RECORD);
                break;
            case R.id.rl_picture_evidence:
                Intent pictureIntent = new Intent(this, PickOrTakeImageActivity.class);
                // Passes 1 under extra_nums. onActivityResult keeps only the first returned path
                // in any case.
                pictureIntent.putExtra("extra_nums", 1);
                startActivityForResult(pictureIntent, REQUEST_PICTURE);
                break;
            default:
                break;
        }
    }


    /**
     * The reason is checked before the description, so a form missing both shows only the reason
     * toast. Each early return restores the button and dialog itself, because no save callback
     * will run to do it.
     */
    private void submitComplaint() {
        content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(reason)) {
            ToastUtil.show(getApplicationContext(), "请选择投诉原因");
            sendButton.setClickable(true);
            DialogUtils.dismissLoading();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(getApplicationContext(), "请描述投诉内容");
            sendButton.setClickable(true);
            DialogUtils.dismissLoading();

            return;
        }
        // With a picture chosen, the upload runs first and saveComplaint runs only from its
        // success callback. The button and dialog are restored when the upload fails or when
        // the save returns.
        if (pictureId != null) {
            uploadEvidence();
        } else {
            saveComplaint();
        }
    }

    /**
     * Uploads the chosen picture under a fresh random key. On success the complaint is saved. On
     * failure a toast is shown, nothing is saved and send can be tapped again.
     */
    private void uploadEvidence() {
        // No progress callback is passed, so uploadToOss attaches no progress listener.
        uploadToOss(this, generateObjectKey(), pictureId, null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        onUploadSucceeded(request, result);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        onUploadFailed(request, clientException, serviceException);
                    }

                    // Reached only after uploadToOss has set the image URL on complain, and
                    // saveComplaint copies that URL into the image field.
                    public void onUploadSucceeded(PutObjectRequest request, PutObjectResult result) {
                        saveComplaint();
                    }


                    public void onUploadFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Called on the upload's thread, so the screen is updated on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(ComplaintActivity.this, R.string.failed_upload_img);
                                sendButton.setClickable(true);
                                DialogUtils.dismissLoading();
                            }
                        });
                    }

                });
    }

    /**
     * Fills complain from the current screen state and saves it. The callback restores the button
     * and dialog; on success it returns RESULT_OK to the caller and closes the screen, and on
     * failure the form stays open so send can be tapped again.
     */
    final void saveComplaint() {
        HubUser user = HubUser.current();
        if (complain == null) {
            complain = new PTComplain();
        }
        // The logged-in user's name is stored as the complaint's id.
        complain.setId(user.getName());
        complain.setFriendId(complaintUserId);
        complain.setReason(TextUtils.isEmpty(reason) ? "" : reason);
        // With a picture chosen, this sets again the URL that uploadToOss stored. With none, the
        // image is an empty string.
        complain.setImage(TextUtils.isEmpty(pictureId) ? "" : complain.getImageUrl());
        // Null when no chat messages were picked.
        complain.setMessageList(chatMessageKeys);
        complain.setDescription(content);
        // Submission time, in milliseconds since the epoch.
        complain.setTimestamp(System.currentTimeMillis());
        complain.save(new PTComplain.SaveCallback() {
            @Override
            public void onResult(boolean result) {
                sendButton.setClickable(true);
                DialogUtils.dismissLoading();
                if (result) {
                    ToastUtil.show(ComplaintActivity.this, R.string.success_to_submit_complain);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.show(ComplaintActivity.this, R.string.failed_to_submit_complain);
                }
            }
        });
    }

    /**
     * Random object key for the upload: a UUID string with its hyphens turned into underscores,
     * e.g. 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567_e89b_12d3_a456_426614174000, so
     * each upload gets a new key.
     */
    private String generateObjectKey() {
        return UUID.randomUUID().toString().replace("-", "_").trim();
    }

    /**
     * 选择投诉原因的单选方法，该方式是单选，选择了其他原因，之前原因随之取消
     */
    private void selectReason(CheckBox priority) {
        // Example: with cheat selected, tapping rumor checks it, sets reason to rumor's label and
        // turns it blue, then unchecks cheat and greys it. Tapping rumor again only greys it and
        // clears selectedReasonCheck. The label shown on the box is the text sent as the reason.
        if (priority.isChecked()) {
            reason = priority.getText().toString().trim();
            priority.setTextColor(getResources().getColor(R.color.main_blue));
            if (selectedReasonCheck != null) {
                // setChecked does not fire the OnClickListener, so unchecking the old box does not
                // call selectReason again.
                selectedReasonCheck.setChecked(false);
                selectedReasonCheck.setTextColor(getResources().getColor(R.color.sub_text_color));
            }
            selectedReasonCheck = priority;
        } else {
            priority.setTextColor(getResources().getColor(R.color.sub_text_color));
            selectedReasonCheck = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 选择照片的响应
        if (resultCode == 66 && requestCode == REQUEST_PICTURE && data != null) {
            // The picture picker's result is accepted with result code 66. Only the first path in
            // the foid list is kept, and it replaces any earlier choice.
            ArrayList<String> imgs = data.getStringArrayListExtra("foid");
            pictureId = imgs.get(0);
            pictureStatusView.setText(getString(R.string.have_choosed));
        }

        // 选择聊天文字记录的响应
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHAT_RECORD && data != null) {
            // Accepted with RESULT_OK. Replaces any earlier selection of chat messages.
            chatMessageKeys = data.getStringArrayListExtra("KeyMessages");
            chatRecordStatusView.setText(getString(R.string.have_choosed));
        }
    }

    /**
     * Builds a new OSS client on every call and uploads the file at filePath asynchronously, to
     * the timegift bucket under objectKey. Both inner callbacks use raw types, so they cast the
     * request and result back to the put types before passing them on.
     */
    private void uploadToOss(Context context, final String objectKey, String filePath,
                             final OSSProgressCallback<PutObjectRequest> progressCallback, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        final OSS oss = (new OSSInitialize(context)).createClient();
        PutObjectRequest put = new PutObjectRequest("timegift", objectKey, filePath);
        // Progress is wired up only when a callback is given; each report is logged and then
        // forwarded.
        if (progressCallback != null) {
            put.setProgressCallback(new OSSProgressCallback() {
                @Override
                public void onProgress(Object request, long currentSize, long totalSize) {
                    PutObjectRequest putObjectRequest = (PutObjectRequest)request;
                    this.reportProgress(putObjectRequest, currentSize, totalSize);
                }

                private void reportProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    LogUtil.debug("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    progressCallback.onProgress(request, currentSize, totalSize);
                }
            });
        }

        oss.asyncPutObject(put, new OSSCompletedCallback() {
            public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                PutObjectRequest putObjectRequest = (PutObjectRequest)request;
                this.onUploadFailed(putObjectRequest, clientException, serviceException);
            }

            public void onSuccess(OSSRequest request, OSSResult result) {
                PutObjectRequest putObjectRequest = (PutObjectRequest)request;
                PutObjectResult putObjectResult = (PutObjectResult)result;
                this.onUploadSucceeded(putObjectRequest, putObjectResult);
            }

            private void onUploadSucceeded(PutObjectRequest request, PutObjectResult result) {
                LogUtil.debug("PutObject", "UploadSuccess");
                LogUtil.debug("ETag", result.getETag());
                LogUtil.debug("RequestId", result.getRequestId());
                // The URL is stored on complain before completedCallback runs, which is what lets
                // saveComplaint read it.
                String imgUrl = OSSInitialize.getPublicUrl(oss, "timegift", objectKey);
                if (complain != null) {
                    complain.setImage(imgUrl);
                }
                if (completedCallback != null) {
                    completedCallback.onSuccess(request, result);
                }

            }

            private void onUploadFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Either exception may be null, so each is logged only when present. The failure
                // is then forwarded unchanged.
                if (clientException != null) {
                    clientException.printStackTrace();
                }

                if (serviceException != null) {
                    LogUtil.error("ErrorCode", serviceException.getErrorCode());
                    LogUtil.error("RequestId", serviceException.getRequestId());
                    LogUtil.error("HostId", serviceException.getHostId());
                    LogUtil.error("RawMessage", serviceException.getRawMessage());
                }

                if (completedCallback != null) {
                    completedCallback.onFailure(request, clientException, serviceException);
                }
            }
        });
    }

}
