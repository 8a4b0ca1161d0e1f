/*
 * Builds and submits a complaint about a chat partner: the user picks one of six reasons, types a
 * description, and can attach one picked image and a set of chat messages chosen in
 * ChatMessagePickerActivity. mComplain collects fields from the launching intent, the current
 * HubUser, the picker results and finally submit(). If an image was attached, submit() uploads it
 * through ossAsyncPutObject, which swaps the local path for the remote URL before saveData()
 * persists the record. A successful save returns RESULT_OK with the reason and complaint id in the
 * launching intent; an upload or save failure shows a toast and hides the waiting overlay so the
 * user can retry.
 */
package com.cyridor.app.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.model.PTComplain;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class ChatComplainActivity extends BaseActivity {

    private static final String Tag = "ChatComplainActivity";
    /**
     * Callers put the chat's belonging and opposite ID under these two keys in the launching
     * intent.
     */
    public static final String KeyBelonging = "KeyBelonging";
    public static final String KeyOppositeID = "KeyOppositeID";
    /**
     * These two keys carry the saved reason and complaint id back to the caller on success.
     */
    public static final String KeyComplainReason = "KeyComplainReason";
    public static final String KeyComplainID = "KeyComplainID";
    /**
     * Request codes that tell onActivityResult whether an image pick or a message pick has
     * returned.
     */
    private static final int ReqAddImage = 101;
    private static final int ReqAddMessage = 102;
    /**
     * Complaint under construction; its imageUrl holds the local scaled image path until a
     * successful upload replaces it with the remote URL.
     */
    private PTComplain mComplain;
    /**
     * Selected reason, 1 to 6, matching btn_reason_1 to btn_reason_6; it starts at 1, so submit
     * stores the first reason title if the user never taps a reason.
     */
    private int reasonIndex = 1;
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Set in submit() and hidden again by the failure callbacks.
     */
    private View waitingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_complain);

        // The result defaults to canceled, so leaving by back or btn_back reports RESULT_CANCELED;
        // only a successful saveData() overrides it.
        this.setResult(RESULT_CANCELED);

        this.mComplain = new PTComplain();
        Intent intent = this.getIntent();
        // Missing extras leave the opposite ID and belonging null; they are forwarded unchanged to
        // the message picker.
        if (intent != null) {
            mComplain.setOppositeID(intent.getStringExtra(KeyOppositeID));
            mComplain.setBelonging(intent.getStringExtra(KeyBelonging));
        }
        // Without a current HubUser the complaint is saved with no user ID.
        HubUser hubUser = HubUser.current();
        if (hubUser != null) {
            mComplain.setUserID(hubUser.getName());
        }

        View btnBack = this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View btn_help = this.findViewById(R.id.btn_help);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatComplainActivity.this, ComplainHelpActivity.class);
                ChatComplainActivity.this.startActivity(intent);
            }
        });

        View btn_reason_1 = this.findViewById(R.id.btn_reason_1);
        btn_reason_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reason that is already selected skips the icon redraw; the other
                // five reason buttons use the same guard.
                if (reasonIndex != 1) {
                    reasonIndex = 1;
                    updateSelectedReason();
                }
            }
        });

        View btn_reason_2 = this.findViewById(R.id.btn_reason_2);
        btn_reason_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonIndex != 2) {
                    reasonIndex = 2;
                    updateSelectedReason();
                }
            }
        });

        View btn_reason_3 = this.findViewById(R.id.btn_reason_3);
        btn_reason_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonIndex != 3) {
                    reasonIndex = 3;
                    updateSelectedReason();
                }
            }
        });

        View btn_reason_4 = this.findViewById(R.id.btn_reason_4);
        btn_reason_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonIndex != 4) {
                    reasonIndex = 4;
                    updateSelectedReason();
                }
            }
        });

        View btn_reason_5 = this.findViewById(R.id.btn_reason_5);
        btn_reason_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonIndex != 5) {
                    reasonIndex = 5;
                    updateSelectedReason();
                }
            }
        });

        View btn_reason_6 = this.findViewById(R.id.btn_reason_6);
        btn_reason_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonIndex != 6) {
                    reasonIndex = 6;
                    updateSelectedReason();
                }
            }
        });

        final EditText inputDesc = (EditText) this.findViewById(R.id.input_des);
        inputDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the character count after each edit, e.g. typing "hello" shows
                // 5.
                String desc = inputDesc.getText().toString();
                TextView count = (TextView) ChatComplainActivity.this.findViewById(R.id.des_count);
                count.setText(desc == null ? "0" : "" + desc.length());
            }
        });

        View btn_chat_records = this.findViewById(R.id.btn_chat_records);
        btn_chat_records.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same belonging and opposite ID are passed so the picker opens this
                // conversation; the chosen messages return under ReqAddMessage.
                Intent intent = new Intent(ChatComplainActivity.this, ChatMessagePickerActivity.class);
                intent.putExtra(ChatMessagePickerActivity.KeyBelonging, mComplain.getBelonging());
                intent.putExtra(ChatMessagePickerActivity.KeyOppositeID, mComplain.getOppositeID());
                ChatComplainActivity.this.startActivityForResult(intent, ReqAddMessage);
            }
        });

        View btn_image = this.findViewById(R.id.btn_image);
        btn_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                ((InputMethodManager) ChatComplainActivity.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        v
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                Intent intent;
                // Below API 19 any image content is requested by MIME type; from 19 the pick comes
                // from MediaStore external images. Either result is resolved to a file path in
                // onActivityResult.
                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                ChatComplainActivity.this.startActivityForResult(intent, ReqAddImage);
            }
        });

        View btn_send = this.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        this.swipe_refresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh);
        // The refresh spinner is placed 100dp down, converted to pixels for the current screen
        // density.
        this.swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100));
        swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);
    }

    private void submit() {
        // The overlay is shown with an empty click listener so it takes the taps meant for the
        // form underneath while the submit runs.
        this.waitingView = this.findViewById(R.id.waiting);
        this.waitingView.setVisibility(View.VISIBLE);
        // setRefreshing is posted to the view's queue so it runs after the current UI pass rather
        // than during it.
        swipe_refresh.post(new Runnable() {
            @Override
            public void run() {
                swipe_refresh.setRefreshing(true);
            }
        });
        this.waitingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView reasonView = null;
        // The title text of the selected reason row becomes the stored reason; an index outside 1
        // to 6 stores an empty string.
        if (this.reasonIndex == 1) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_1);
        } else if (this.reasonIndex == 2) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_2);
        } else if (this.reasonIndex == 3) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_3);
        } else if (this.reasonIndex == 4) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_4);
        } else if (this.reasonIndex == 5) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_5);
        } else if (this.reasonIndex == 6) {
            reasonView = (TextView) this.findViewById(R.id.reason_title_6);
        }
        this.mComplain.setReason(reasonView == null ? "" : reasonView.getText().toString());

        EditText inputDesc = (EditText) this.findViewById(R.id.input_des);
        this.mComplain.setDescription(inputDesc.getText().toString());

        // imageUrl is only non-null after addImage(), so an attached image is uploaded first and
        // saveData() then runs from the upload's success callback.
        if (this.mComplain.getImageUrl() != null) {
            this.saveImages();
        } else {
            this.saveData();
        }
    }

    private void saveData() {
        // The timestamp is taken when saving, in epoch milliseconds, so a retry after a failure
        // gets a new time.
        this.mComplain.setTimestamp(System.currentTimeMillis());
        this.mComplain.save(new PTComplain.SaveCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // The launching intent is reused as the result; getId() is read only after the
                    // save reports success.
                    Intent intent = ChatComplainActivity.this.getIntent();
                    intent.putExtra(KeyComplainReason, mComplain.getReason());
                    intent.putExtra(KeyComplainID, mComplain.getId());
                    ChatComplainActivity.this.setResult(RESULT_OK, intent);
                    ChatComplainActivity.this.finish();
                } else {
                    DemoApplication.showToast(ChatComplainActivity.this,
                            R.string.failed_to_submit_complain, true);
                    // On failure the spinner and overlay are hidden again while mComplain keeps
                    // its fields, so pressing send retries with the same data.
                    swipe_refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            swipe_refresh.setRefreshing(false);
                            waitingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void saveImages() {
        // The object key comes from ChatActivity.UUID().
        String fileUrl = ChatActivity.UUID();
        // Passing null for the progress callback means ossAsyncPutObject installs no progress
        // listener.
        this.ossAsyncPutObject(this, fileUrl, mComplain.getImageUrl(), null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // By this point ossAsyncPutObject has already set imageUrl to the uploaded
                        // object's URL, so the saved record points to the remote copy.
                        ChatComplainActivity.this.saveData();
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                          ServiceException serviceException) {
                        DemoApplication.showToast(ChatComplainActivity.this, R.string.failed_upload_img, true);
                        // UI changes from the upload callback are posted to the view so they run
                        // on the main thread.
                        swipe_refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                swipe_refresh.setRefreshing(false);
                                waitingView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked URI is first queried for the MediaStore DATA column to get a file path.
        if (requestCode == ReqAddImage && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            Cursor cursor = this.getContentResolver().query(selectedImage, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The path is null if the cursor has no row or no DATA column; the literal string
                // "null" is rejected too.
                String picturePath = (cursor.moveToFirst() && columnIndex >= 0)
                        ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath != null && (picturePath.equals("null") == false)) {
                    this.addImage(picturePath);
                } else {
                    DemoApplication.showToast(this, R.string.failed_to_find_img, true);
                }
            } else {
                // Without a cursor the URI path itself is used as a file path, as with a file URI.
                File file = new File(selectedImage.getPath());
                if (!file.exists()) {
                    DemoApplication.showToast(this, R.string.failed_to_find_img, true);
                } else {
                    this.addImage(file.getAbsolutePath());
                }
            }
        } else if (requestCode == ReqAddMessage && resultCode == RESULT_OK) {
            // The serialized messages replace any earlier selection, and the label switches to the
            // "chose" text.
            if (data != null) {
                List<String> msgs = data.getStringArrayListExtra(ChatMessagePickerActivity.KeyMessages);
                this.mComplain.setMessageList(msgs);

                TextView titleView = (TextView) this.findViewById(R.id.chat_records_title);
                titleView.setText(R.string.chose);
            }
        }
    }

    private void addImage(String imagePath) {
        // A null or empty path is ignored, so an earlier attached image stays in place.
        if (imagePath == null || imagePath.length() == 0) {
            return;
        }
        // The scaled copy from ImageUtils.getScaledImage, called with 320 and 640, is stored and
        // later uploaded; the original file is not.
        String scaledImagePath = ImageUtils.getScaledImage(this, imagePath,
                320, 640);
        this.mComplain.setImageUrl(scaledImagePath);
        TextView titleView = (TextView) this.findViewById(R.id.image_title);
        titleView.setText(R.string.chose);
    }

    /**
     * Redraws all six check icons so that only the icon matching reasonIndex shows the focus
     * drawable, e.g. reasonIndex 3 sets icon_3 to focus and the other five to default.
     */
    private void updateSelectedReason() {
        ImageView icon_1 = (ImageView) this.findViewById(R.id.icon_1);
        ImageView icon_2 = (ImageView) this.findViewById(R.id.icon_2);
        ImageView icon_3 = (ImageView) this.findViewById(R.id.icon_3);
        ImageView icon_4 = (ImageView) this.findViewById(R.id.icon_4);
        ImageView icon_5 = (ImageView) this.findViewById(R.id.icon_5);
        ImageView icon_6 = (ImageView) this.findViewById(R.id.icon_6);

        if (this.reasonIndex == 1) {
            icon_1.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_1.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }

        if (this.reasonIndex == 2) {
            icon_2.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_2.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }

        if (this.reasonIndex == 3) {
            icon_3.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_3.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }

        if (this.reasonIndex == 4) {
            icon_4.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_4.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }

        if (this.reasonIndex == 5) {
            icon_5.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_5.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }

        if (this.reasonIndex == 6) {
            icon_6.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
        } else {
            icon_6.setBackgroundResource(R.drawable.my_publish_checkbox_default);
        }
    }
    /**
     * Uploads a local file under objectKey, then sets mComplain.imageUrl to the object's URL
     * before forwarding success; on failure it logs the error details and forwards the failure
     * unchanged.
     */
    private void ossAsyncPutObject(Context ctx, String objectKey, String uploadFilePath,
                                   OSSProgressCallback<PutObjectRequest> progressCallback,
                                   OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        // A new OSSInitialize and client are created on each call.
        OSSInitialize ossInitialize = new OSSInitialize(ctx);
        final OSS oss = ossInitialize.GetOSS();

        PutObjectRequest put = new PutObjectRequest("timegift", objectKey, uploadFilePath);

        // A progress wrapper is installed only when the caller supplies a callback; it logs each
        // update and then forwards it.
        if (progressCallback != null) {
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    if (progressCallback != null) {
                        progressCallback.onProgress(request, currentSize, totalSize);
                    }
                }
            });
        }

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());

                // The URL is built from the client, the bucket and the key, and it overwrites the
                // local path.
                String url = OSSInitialize.getUrlFromOSS(oss, "timegift", objectKey);
                mComplain.setImageUrl(url);

                // The caller is notified only after imageUrl has been updated, so its success
                // handler sees the remote URL.
                if (completedCallback != null) {
                    completedCallback.onSuccess(request, result);
                }
            }
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                  ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }

                // imageUrl still holds the local path after a failure, so a new submit uploads the
                // same scaled file again.
                if (completedCallback != null) {
                    completedCallback.onFailure(request, clientExcepion, serviceException);
                }
            }
        });
    }
}
