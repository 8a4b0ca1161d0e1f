/*
 * Collects a real name, an ID card number and two photos, the card front and the user holding the
 * card, then uploads both photos and saves an identity-authentication record. Photos are picked
 * through a single-select gallery whose shared callback stores each path by request code and shows
 * a downsampled preview. commit validates the inputs and starts both uploads; each success records
 * its object key on the UI thread and increments successNum, and the second success triggers save.
 * A failed upload or save re-enables the commit button, and a new commit restarts both uploads
 * from zero.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.activity.personinfo.IdAuthenResultActivity;
import com.cyridor.app.bean.PTAuthIDCard;
import com.cyridor.app.bean.PTAuthImageKey;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.utils.IdentityAuthUtils;
import com.cyridor.app.utils.UpLoadUtil;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;
import com.zenmeza.baas.android.HubUser;

import java.util.List;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * 实名认证：填写姓名、身份证号，上传身份证正面和手持身份证照片到私有桶，保存 identity_auth 后
 * 返回 RESULT_OK 并打开认证结果页。调用方可用 "IdentityAuthentication" 传入已有的认证记录（被打回时重新提交）。
 */
public class IdentityAuthenticationActivity extends BaseAcivity implements OnClickListener {

    /**
     * Intent extra key for a Serializable PTIdentityAuthentication; when present, that object
     * becomes the record that is filled in and saved.
     */
    public static final String IdentityAuthentication = "IdentityAuthentication";

    private static final int REQUEST_FRONT = 1001; // 身份证正面
    private static final int REQUEST_HAND = 1002; // 手持身份证

    /**
     * The record being built; set in onCreate, filled by commit and the upload callbacks, then
     * stored by save.
     */
    private PTIdentityAuthentication myIdentityAuth;

    private EditText nameEdit;
    private EditText numberEdit;
    private ImageView frontImage;
    private ImageView handImage;
    private Button commitButton;

    private String frontPath; // 选中的身份证正面
    private String handPath; // 选中的手持身份证
    private int successNum; // 已上传成功的照片数
    private FunctionConfig functionConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_identity_authentication);
        PTIdentityAuthentication auth = (PTIdentityAuthentication) getIntent().getSerializableExtra(IdentityAuthentication);
        // A passed-in record is reused as is, so its id and earlier values carry through to the
        // save.
        myIdentityAuth = auth != null ? auth : new PTIdentityAuthentication();
        if (auth == null) {
            // 没有带记录打开（“我的”页，被打回时也是）：已有的记录就地重新提交，不另存一条
            IdentityAuthUtils.loadAuthentication(new IdentityAuthUtils.GetIdResult() {
                @Override
                public void onResult(PTIdentityAuthentication current) {
                    // Only the id is copied; a null result leaves the new record without one.
                    if (current != null) {
                        myIdentityAuth.setId(current.getId());
                    }
                }
            });
        }

        ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.relear_name));
        findViewById(R.id.btn_back).setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.et_identity_name);
        numberEdit = (EditText) findViewById(R.id.et_identity_number);
        frontImage = (ImageView) findViewById(R.id.iv_identity_front);
        handImage = (ImageView) findViewById(R.id.iv_identity_hand);
        commitButton = (Button) findViewById(R.id.btn_identity_commit);
        frontImage.setOnClickListener(this);
        handImage.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        // 被打回时带出原来填写的姓名和号码
        if (myIdentityAuth.getAuthIDCard() != null) {
            nameEdit.setText(myIdentityAuth.getAuthIDCard().getName());
            numberEdit.setText(myIdentityAuth.getAuthIDCard().getIDNumber());
        }

        // One photo per pick with camera capture enabled; GalleryFinal is set up here with the
        // same config that both open calls pass.
        FunctionConfig.Builder builder = new FunctionConfig.Builder();
        builder.setMutiSelectMaxSize(1);
        builder.setEnableCamera(true);
        functionConfig = builder.build();
        GalleryFinal.init(new CoreConfig.Builder(this, new PicassoImageLoader(), ThemeConfig.DEFAULT)
                .setFunctionConfig(functionConfig).build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_identity_front:
                GalleryFinal.openGallerySingle(REQUEST_FRONT, functionConfig, resultCallback);
                break;
            case R.id.iv_identity_hand:
                GalleryFinal.openGallerySingle(REQUEST_HAND, functionConfig, resultCallback);
                break;
            case R.id.btn_identity_commit:
                commit();
                break;
        }
    }

    /**
     * Shared by both image slots; the request code given to openGallerySingle decides which path
     * and preview the chosen photo fills.
     */
    private GalleryFinal.OnHanlderResultCallback resultCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            // A cancelled or empty pick leaves the previous path and preview untouched.
            if (resultList == null || resultList.size() == 0) {
                return;
            }
            String path = resultList.get(0).getPhotoPath();
            if (reqeustCode == REQUEST_FRONT) {
                frontPath = path;
                frontImage.setImageBitmap(decodeSampled(path));
            } else if (reqeustCode == REQUEST_HAND) {
                handPath = path;
                handImage.setImageBitmap(decodeSampled(path));
            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            Toast.makeText(IdentityAuthenticationActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reads only the image bounds first, then doubles inSampleSize until the longer image side
     * fits within the longer screen side, and decodes again. Example: a 4000x3000 photo on a
     * 1080x1920 screen gives max 1920; 4000 > 1920 makes 2, 2000 > 1920 makes 4, 1000 fits, so the
     * preview is decoded at 1000x750.
     */
    private Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > max) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Checks a non-empty name, a valid ID number, the front photo and the hand photo in that
     * order, showing a toast for the first failure and stopping. With no current user it returns
     * without any message.
     */
    private void commit() {
        String name = nameEdit.getText().toString().trim();
        String number = numberEdit.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, R.string.name_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!UpLoadUtil.isValidIdCard(number)) {
            Toast.makeText(this, R.string.idcard_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }
        if (frontPath == null) {
            Toast.makeText(this, R.string.idcard_not_img3, Toast.LENGTH_SHORT).show();
            return;
        }
        if (handPath == null) {
            Toast.makeText(this, R.string.idcard_not_img_hand, Toast.LENGTH_SHORT).show();
            return;
        }
        HubUser user = HubUser.current();
        if (user == null) {
            return;
        }
        // Disabled so a second tap cannot start another pair of uploads; the upload and save
        // failure paths enable it again.
        commitButton.setEnabled(false);
        PTAuthIDCard idCard = new PTAuthIDCard();
        idCard.setName(name);
        idCard.setIDNumber(number);
        myIdentityAuth.setAuthIDCard(idCard);
        myIdentityAuth.setUserID(user.getName());
        // Reset so a retry after a partial failure again waits for two new successes.
        successNum = 0;
        // 对象名如 tom.idcard.front、tom.idcard.hand
        upload(frontPath, user.getName() + ".idcard.front", true);
        upload(handPath, user.getName() + ".idcard.hand", false);
    }

    /**
     * front decides which key field the returned object key fills. Both callbacks move to the UI
     * thread, so successNum is only changed there and the two increments cannot interleave.
     */
    private void upload(String path, String key, final boolean front) {
        UpLoadUtil.uploadToAuthBucket(this, key, path, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(final PutObjectRequest request, PutObjectResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PTAuthImageKey imageKey = new PTAuthImageKey();
                        // The stored key is the one the request was sent with, read back from the
                        // request object.
                        imageKey.setImageKey(request.getObjectKey());
                        if (front) {
                            myIdentityAuth.setIdCardFrontKey(imageKey);
                        } else {
                            myIdentityAuth.setIdCardHandKey(imageKey);
                        }
                        successNum++;
                        // Two uploads are started per commit, so reaching 2 means both keys are
                        // set; if either upload fails the count stays below 2 and save is not
                        // reached for that attempt.
                        if (successNum == 2) {
                            save();
                        }
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commitButton.setEnabled(true);
                        Toast.makeText(IdentityAuthenticationActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /** 两张照片都上传后保存认证资料，状态为审核中。 */
    private void save() {
        // Status is set to review and the failure reason cleared, so a rejected record that is
        // resubmitted no longer carries the old reason.
        myIdentityAuth.setStatus(PTIdentityAuthentication.StatusReview);
        myIdentityAuth.setReasonsFailure("");
        myIdentityAuth.save(new PTIdentityAuthentication.SaveCallback() {
            @Override
            public void onSaveResult(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            commitButton.setEnabled(true);
                            Toast.makeText(IdentityAuthenticationActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(IdentityAuthenticationActivity.this, R.string.submit_success, Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the caller the submission was saved; the result page is
                        // opened before this screen finishes.
                        setResult(RESULT_OK);
                        startActivity(new Intent(IdentityAuthenticationActivity.this, IdAuthenResultActivity.class));
                        finish();
                    }
                });
            }
        });
    }
}
