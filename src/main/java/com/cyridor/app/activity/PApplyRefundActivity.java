/*
 * Collects a refund request for one order from either the buyer or the seller side and writes it
 * back into the stored order. onCreate reads the order id and side from the launching Intent,
 * loads the order asynchronously, and shows the reason radio group for that side. The user picks a
 * reason, types a description and may attach up to three photos through the GalleryFinal picker.
 * On submit, each photo is compressed into the cache directory and uploaded to OSS; once every
 * upload has succeeded, a Handler message saves the order with status, reason, description and
 * photo URLs, and with no photos that save is triggered at once. The fields reason, myPhotoList,
 * imageUrl and successNum carry state between these callbacks.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTRefund;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.widget.cameraview.util.PictureUtil;
import com.cyridor.app.widget.cameraview.util.Utils;
import com.cyridor.app.widget.cameraview.util.constant.Constant;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for return, add-photo, the three thumbnails and submit itself. Launchers pass
 * KeyOrderId and KeyOrderType (ORDER_BUYER or ORDER_SELLER) as Intent extras.
 */
public class PApplyRefundActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "PApplyRefundActivity";
    public static final String KeyOrderId = "orderId";
    public static final String KeyTotalFee = "totalFee";
    public static final String KeyBuyerDescription = "buyerDescription";
    public static final String KeyBuyerTimeStamp = "buyerTimeStamp";
    public static final String KeyBuyerReason = "buyerReason";
    public static final String KeyOrderType = "orderType";
    public static final int ORDER_BUYER = 10011;
    public static final int ORDER_SELLER = 10012;
    /**
     * Read from KeyOrderType, with 0 when the extra is missing. In that case neither reason
     * group's visibility is changed and the Handler saves nothing.
     */
    private int orderType;
    /**
     * Set only by getOrder's callback. Both save methods write into this object and persist it, so
     * submitting relies on the order having loaded.
     */
    private PTOrders orders;
    private String orderID;
    private PTRefund refund;
    private long timeStamp;
    private RelativeLayout submit_waiting;
    private RelativeLayout root_view;
    private String userName;
    /**
     * Trimmed text of the last checked radio button from either group. An empty value means no
     * reason was chosen, and submit is refused.
     */
    private String reason = "";
    private TextView tv_totalPrice;
    private EditText et_description;
    private LinearLayout ll_radiogroup1;
    private LinearLayout ll_radiogroup2;
    private RadioGroup radioGroup;
    private RadioGroup radioGroup2;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private ImageView iv_image1;
    private ImageView iv_image3;
    private ImageView iv_image2;
    private Button btn_add_icon;
    private LayoutInflater inflater;

    private final int REQUEST_CODE_CAMERA = 1000;
    private final int REQUEST_CODE_GALLERY = 1001;
    private final int REQUEST_CODE_CROP = 1002;
    private final int REQUEST_CODE_EDIT = 1003;
    /**
     * 最多选择3张图片
     */
    private int tMaxSize = 3;
    /**
     * Photos picked so far, in display order. Index 0 is shown by iv_image1, index 1 by iv_image3
     * and index 2 by iv_image2. The picker limit of 3 minus the current size keeps it at three or
     * fewer when adding through the picker.
     */
    private List<PhotoInfo> myPhotoList;
    private FunctionConfig functionConfig;
    private ThemeConfig themeConfig;
    /**
     * Full-screen loading overlay, visible from init until the order arrives and hidden again
     * after a successful save.
     */
    private RelativeLayout waiting;
    public OSS oss;
    /**
     * Message codes for handlerhandler. START_SERVICE is sent when there are no photos and
     * START_OSS_EDIT after all uploads finish; both lead to the same save dispatch.
     */
    private final int START_SERVICE = 3;
    private final int START_OSS_EDIT = 2;
    /**
     * Shared by the submit path and the upload-finished thread. Each sender assigns a fresh
     * Message before sending it.
     */
    private Message message;
    /**
     * Download URLs of uploaded photos, recreated on each submit that has photos. URLs are
     * appended as uploads complete, so their order can differ from myPhotoList.
     */
    private List<String> imageUrl;
    private List<String> buyerImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_refund);
        init();
    }

    /**
     * Runs once from onCreate after setContentView, because every findViewById here needs that
     * layout. Wires the views and listeners, reads the Intent, starts the order load and picks the
     * reason group to show.
     */
    private void init() {

        tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
        et_description = (EditText) findViewById(R.id.et_description);
        root_view = (RelativeLayout) findViewById(R.id.root_view);
        ll_radiogroup1 = (LinearLayout) findViewById(R.id.ll_radiogroup1);
        ll_radiogroup2 = (LinearLayout) findViewById(R.id.ll_radiogroup2);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        radioButton4 = (RadioButton) findViewById(R.id.radioButton4);
        radioButton5 = (RadioButton) findViewById(R.id.radioButton5);
        radioButton6 = (RadioButton) findViewById(R.id.radioButton6);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup1);
        radioGroup2 = (RadioGroup) findViewById(R.id.radiogroup2);


        submit_waiting = (RelativeLayout) findViewById(R.id.submit_waiting);
        waiting = (RelativeLayout) findViewById(R.id.waiting);
        waiting.setVisibility(View.VISIBLE);

        Button btn_return = (Button) findViewById(R.id.btn_return);
        btn_add_icon = (Button) findViewById(R.id.btn_add_icon);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_return.setOnClickListener(this);
        btn_add_icon.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        iv_image1 = (ImageView) findViewById(R.id.iv_image1);
        iv_image2 = (ImageView) findViewById(R.id.iv_image2);
        iv_image3 = (ImageView) findViewById(R.id.iv_image3);

        // Thumbnails start hidden; initImage reveals them as photos are added or removed.
        iv_image1.setVisibility(View.GONE);
        iv_image3.setVisibility(View.GONE);
        iv_image2.setVisibility(View.GONE);

        iv_image1.setOnClickListener(this);
        iv_image2.setOnClickListener(this);
        iv_image3.setOnClickListener(this);


        // radioGroup holds buttons 1 to 4. The listener reads getCheckedRadioButtonId instead of
        // checkedId. An id outside the switch, including -1 when the check is cleared, leaves
        // reason unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();

                switch (radioButtonId) {
                    case R.id.radioButton1:
                        reason = radioButton1.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=======2131361988    ,理由：" + reason);
                        break;
                    case R.id.radioButton2:
                        reason = radioButton2.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=========2131361989    ,理由：" + reason);
                        break;
                    case R.id.radioButton3:
                        reason = radioButton3.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=========2131361990    ,理由：" + reason);
                        break;

                    case R.id.radioButton4:
                        reason = radioButton4.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=========2131361991    ,理由：" + reason);
                        break;
                }
            }
        });

        // radioGroup2 holds buttons 5 and 6 and writes the same reason field, so whichever group
        // changed last decides the submitted reason.
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();

                switch (radioButtonId) {
                    case R.id.radioButton5:
                        reason = radioButton5.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=======2131361988    ,理由：" + reason);
                        break;
                    case R.id.radioButton6:
                        reason = radioButton6.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback " + radioButtonId + "=========2131361989    ,理由：" + reason);
                        break;
                }
            }
        });


        HubUser user = HubUser.current();
        // userName becomes the prefix of every uploaded object name on submit.
        userName = user.getName();
        Intent intent = getIntent();
        orderID = intent.getStringExtra(KeyOrderId);
        orderType = intent.getIntExtra(KeyOrderType, 0);


        // A missing or empty id skips the load. getOrder also ignores ids of two characters or
        // fewer, so the loading overlay then stays up.
        if (orderID != null && orderID.length() > 0) {
            getOrder(orderID);
        }


        myPhotoList = new ArrayList<PhotoInfo>();
        // ORDER_BUYER shows group 1 and ORDER_SELLER shows group 2. Any other nonzero value leaves
        // both groups as the layout defines them.
        if (orderType != 0) {
            if (orderType == ORDER_BUYER) {
                ll_radiogroup1.setVisibility(View.VISIBLE);
                ll_radiogroup2.setVisibility(View.GONE);
            } else if (orderType == ORDER_SELLER) {
                ll_radiogroup1.setVisibility(View.GONE);
                ll_radiogroup2.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Writes status 11, the reason and the trimmed description into the loaded order, then saves
     * it. imageUrl replaces the buyer images only when at least one upload succeeded, so a submit
     * without photos keeps whatever list the order already holds. On success it hides the loading
     * overlay and closes. On failure it hides the submit overlay and shows a retry snackbar,
     * leaving the screen open so the user can submit again.
     */
    private void saveBuyerRefund() {
        orders.setStatus(11);
        orders.setBuyerReason(reason);
        orders.setBuyerDescription(et_description.getText().toString().trim());
        if (imageUrl != null && imageUrl.size() > 0) {
            orders.setBuyerImage(imageUrl);
        }
        orders.save(new PTOrders.SaveCallback() {
            @Override
            public void saveCallback(boolean isSuccess) {
                if (isSuccess) {
                    // RESULT_OK is also set on failure, so the caller receives
                    // OK whenever the activity later closes.
                    setResult(RESULT_OK);
                    waiting.setVisibility(View.GONE);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    submit_waiting.setVisibility(View.GONE);
                    ToastUtil.showSnackbar(getString(R.string.order_again_operate), root_view);
                }
            }
        });
    }

    /**
     * Seller counterpart of saveBuyerRefund, with the same flow. It sets status 12 and fills the
     * seller reason, description and image fields instead.
     */
    private void saveSellerRefund() {
        orders.setStatus(12);
        orders.setSellerReason(reason);
        orders.setSellerDescription(et_description.getText().toString().trim());
        if (imageUrl != null && imageUrl.size() > 0) {
            orders.setSellerImage(imageUrl);
        }
        orders.save(new PTOrders.SaveCallback() {
            @Override
            public void saveCallback(boolean isSuccess) {
                if (isSuccess) {
                    setResult(RESULT_OK);
                    waiting.setVisibility(View.GONE);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    submit_waiting.setVisibility(View.GONE);
                    ToastUtil.showSnackbar(getString(R.string.order_again_operate), root_view);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // startGallery must run first because it builds functionConfig, including the
                    // remaining slot count, which openGalleryMuti then uses.
                    startGallery();
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1111;

    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_add_icon:
                // When DemoApplication.isAndroid6 is set, camera permission is checked at runtime.
                // If it is not granted, the request is made and the picker opens later from
                // onRequestPermissionsResult. Any exception thrown here shows a short failure
                // toast instead of crashing.
                if (DemoApplication.isAndroid6) {
                    try {
                        int hasWriteContactsPermission = checkSelfPermission(android.Manifest.permission.CAMERA);
                        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                                    REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                            return;
                        }
                        startGallery();
                        GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    startGallery();
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
                }
                break;
            // Each case passes the 1-based position in myPhotoList that the view shows. As
            // initImage lays them out, iv_image3 holds the second photo and iv_image2 the third,
            // hence 3 and 2 below.
            case R.id.iv_image1:
                popCancelImage(root_view, getResources().getString(R.string.delete_image), 1);
                break;
            case R.id.iv_image2:
                popCancelImage(root_view, getResources().getString(R.string.delete_image), 3);
                break;
            case R.id.iv_image3:
                popCancelImage(root_view, getResources().getString(R.string.delete_image), 2);
                break;
            case R.id.btn_submit:
                String description = et_description.getText().toString().trim();

                // The reason is checked before the description, so only the first missing field is
                // reported per tap.
                if (reason.length() <= 0) {
                    ToastUtil.showSnackbar(getString(R.string.piease_refund_reason), root_view);
                    return;
                } else if (description.length() <= 0) {
                    ToastUtil.showSnackbar(getString(R.string.piease_refund_reason2), root_view);
                    return;
                } else {
                    submit_waiting.setVisibility(View.VISIBLE);
                    // A new OSS client is made on each submit. onSuccess in uploadData reads the
                    // oss field to build each photo's URL.
                    OSSInitialize ossInitialize = new OSSInitialize(this);
                    oss = ossInitialize.GetOSS();
                    buyerImage = new ArrayList<>();
                    // With no photos attached, the save runs straight away through START_SERVICE
                    // and no upload is made.
                    if (myPhotoList == null || myPhotoList.size() <= 0) {
                        message = new Message();
                        message.what = START_SERVICE;
                        handlerhandler.sendMessage(message);
                    } else {
                        imageUrl = new ArrayList<>();
                        // Reset before starting the uploads so that the count checked in onSuccess
                        // reflects this submit.
                        successNum = 0;
                        for (int j = 0; j < myPhotoList.size(); j++) {
                            PhotoInfo items = myPhotoList.get(j);
                            // Each photo is compressed first and the compressed copy is uploaded,
                            // not the picked original.
                            String PhotoPath = compressedImage(items.getPhotoPath(), items.getPhotoId());
                            // Example: user name u1 and photo id 7 give the object name
                            // u1.refundbuyer.7.jpg. The same pattern is used for buyer and seller,
                            // and resubmitting the same photo reuses the name.
                            String PhotoName = userName + ".refundbuyer." + items.getPhotoId() + ".jpg";
                            Log.i(TAG," 准备上传   myPhotoList.size():" + myPhotoList.size() + "   PhotoPath " + PhotoPath + "  PhotoName " + PhotoName);
                            uploadData(PhotoPath, PhotoName, j);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Looks up the order by id. On a non-empty result it keeps the first element in orders, shows
     * its total price and hides the loading overlay. A null or empty result changes nothing, so
     * the overlay stays visible.
     */
    private void getOrder(String objectId) {
        if (objectId == null || objectId.length() <= 2) {
            return;
        }

        PTOrders.getOrdersByID(objectId, new PTOrders.GetCallback() {

            @Override
            public void getCallback(List<PTOrders> orders1) {
               if (orders1 != null && orders1.size() > 0) {
                   Log.i(TAG,orders1.toString());
                   orders = orders1.get(0);
                   Log.i(TAG, "orders:" + orders.toString());
                   tv_totalPrice.setText("" + orders.getTotalPrice());
                   waiting.setVisibility(View.GONE);
                   if (orders != null)
                       tv_totalPrice.setText("" + orders.getTotalPrice());

               }

            }
        });

    }


    /**
     * Looks up refunds by order id and keeps the first in refund. Ids of two characters or fewer
     * are ignored, and an empty result leaves refund unchanged.
     */
    public void getRefund(String objectId) {
        if (objectId == null || objectId.length() <= 2) {
            return;
        }

        PTRefund.getRefundByOrderID(objectId, new PTRefund.GetCallback() {

            @Override
            public void onRefundsLoaded(List<PTRefund> refunds) {
                if (refunds != null && refunds.size() > 0) {
                    Log.i(TAG, "getRefund  " + refunds.toString());
                    refund = refunds.get(0);
                }
            }

        });
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so it uses the main Looper. Messages posted from the upload thread therefore run the
     * save on the UI thread.
     */
    Handler handlerhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_OSS_EDIT:  //编辑服务内容
                    // A zero or unknown orderType saves nothing, and the submit overlay then stays
                    // visible.
                    if (orderType != 0) {
                        if (orderType == ORDER_BUYER) {
                            saveBuyerRefund();
                        } else if (orderType == ORDER_SELLER) {
                            saveSellerRefund();
                        }
                    }
                    break;
                case START_SERVICE:
                    if (orderType != 0) {
                        if (orderType == ORDER_BUYER) {
                            saveBuyerRefund();
                        } else if (orderType == ORDER_SELLER) {
                            saveSellerRefund();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Syncs the thumbnails and add button with myPhotoList. Size 0 hides all three; sizes 1 to 3
     * fill iv_image1, then iv_image3, then iv_image2. The add button is hidden only at size 3, and
     * any other size leaves the views as they were.
     */
    private void initImage() {
        if (myPhotoList.size() == 1) {
            iv_image1.setVisibility(View.VISIBLE);
            iv_image3.setVisibility(View.GONE);
            iv_image2.setVisibility(View.GONE);
            btn_add_icon.setVisibility(View.VISIBLE);
            setImageToPath(myPhotoList.get(0).getPhotoPath(), iv_image1);
        } else if (myPhotoList.size() == 2) {
            iv_image1.setVisibility(View.VISIBLE);
            iv_image3.setVisibility(View.VISIBLE);
            iv_image2.setVisibility(View.GONE);
            btn_add_icon.setVisibility(View.VISIBLE);
            setImageToPath(myPhotoList.get(0).getPhotoPath(), iv_image1);
            setImageToPath(myPhotoList.get(1).getPhotoPath(), iv_image3);
        } else if (myPhotoList.size() == 3) {
            iv_image1.setVisibility(View.VISIBLE);
            iv_image3.setVisibility(View.VISIBLE);
            iv_image2.setVisibility(View.VISIBLE);
            btn_add_icon.setVisibility(View.GONE);
            setImageToPath(myPhotoList.get(0).getPhotoPath(), iv_image1);
            setImageToPath(myPhotoList.get(1).getPhotoPath(), iv_image3);
            setImageToPath(myPhotoList.get(2).getPhotoPath(), iv_image2);
        } else if (myPhotoList.size() == 0) {
            iv_image1.setVisibility(View.GONE);
            iv_image3.setVisibility(View.GONE);
            iv_image2.setVisibility(View.GONE);
            btn_add_icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the local file with Picasso into the view. The default image is shown while loading
     * and also when loading fails.
     */
    private void setImageToPath(String photoPath, ImageView imageView) {
        Picasso.with(getApplicationContext())
                .load(new File(photoPath))
                .placeholder(R.drawable.my_login_img_default)
                .error(R.drawable.my_login_img_default)
                .into(imageView);
    }

    /**
     * Rebuilds the picker configuration each time the picker is about to open, so the selection
     * limit reflects the photos already chosen. Editing, cropping that replaces the source, the
     * camera and preview are all enabled.
     */
    private void startGallery() {

        themeConfig = ThemeConfig.DEFAULT;

        FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();

        if (myPhotoList.size() > 0 || myPhotoList != null) {
            // Example: with two photos already chosen, 3 - 2 = 1 more may be selected. At three
            // photos the add button is hidden.
            tMaxSize = 3 - myPhotoList.size();
        }

        functionConfigBuilder.setMutiSelectMaxSize(tMaxSize);
        //配置功能
        functionConfigBuilder.setEnableEdit(true);
        functionConfigBuilder.setEnableCrop(true);
        functionConfigBuilder.setCropReplaceSource(true);
        functionConfigBuilder.setEnableCamera(true);
        functionConfigBuilder.setEnablePreview(true);

        functionConfig = functionConfigBuilder.build();

        //配置imageloader
        ImageLoader imageLoader = new PicassoImageLoader();
        PauseOnScrollListener pauseOnScrollListener = new PicassoPauseOnScrollListener(false, true);

        CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, themeConfig)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(pauseOnScrollListener)
                .setNoAnimcation(false)
                .build();
        // GalleryFinal.init replaces the global picker configuration on every call. This is how
        // the new limit takes effect for the openGalleryMuti call that follows.
        GalleryFinal.init(coreConfig);
        // Universal Image Loader and Fresco are also initialized again on each opening of the
        // picker.
        initImageLoader(this);

        initFresco();

    }


    /**
     * Sets up the global Universal Image Loader: thread priority NORM_PRIORITY - 2, that is 5 - 2
     * = 3; a 50 MiB disk cache with MD5-hashed file names; one cached size per image in memory;
     * LIFO task order, so the most recently requested images load first; and debug logging.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        //初始化ImageLoader
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
    }


    /**
     * Initializes Fresco with ARGB_8888 bitmaps, which use 4 bytes per pixel.
     */
    private void initFresco() {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(this).setBitmapsConfig(config).build();
        Fresco.initialize(this, imagePipelineConfig);
    }


    /**
     * Shows a full-screen confirmation popup with the given title, animating its inner panel in.
     * Cancel only dismisses it. Confirm removes the photo at index - 1 from myPhotoList and
     * refreshes the thumbnails. The popup is focusable and ignores touches outside it.
     */
    private void popCancelImage(View convertView, String title, final int index) {
        inflater = LayoutInflater.from(this);
        final PopupWindow popQuit = new PopupWindow(this);
        View viewQuit = inflater.inflate(R.layout.sold_cancel_popupwindows, null);
        TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
        tv_title.setText(title);
        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        popQuit.setWidth(RadioGroup.LayoutParams.FILL_PARENT);
        popQuit.setHeight(RadioGroup.LayoutParams.FILL_PARENT);
        popQuit.setBackgroundDrawable(new BitmapDrawable());
        popQuit.setFocusable(true);
        popQuit.setOutsideTouchable(false);
        popQuit.setContentView(viewQuit);

        time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
        popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);
        TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
        tv_quit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
        TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);

        tv_quit_determine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // index - 1 turns the 1-based slot into a list position. Example: tapping
                // iv_image3 passes 2, which removes element 1, and any later photo moves up one
                // slot when initImage redraws.
                if (myPhotoList != null && myPhotoList.get(index - 1) != null) {
                    myPhotoList.remove(index - 1);
                    initImage();
                    Log.i(TAG, "myPhotoList size:" + myPhotoList.size());
                }

                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
    }


    /**
     * 成功数
     */
    private int successNum = 0;

    /**
     * Starts an asynchronous OSS put of the file at filename under photoName; progress is only
     * logged. Each success appends the URL and increments successNum. When the count reaches the
     * number of photos, a background thread waits one second and then posts START_OSS_EDIT to
     * handlerhandler, which runs the save.
     */
    private void uploadData(String filename, final String photoName, final int position) {

        OSSProgressCallback<PutObjectRequest> callback = new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d(TAG, "PutObject-----------" + "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        };

        Utils.ossAsyncPutObject(PApplyRefundActivity.this, photoName, filename, callback, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG, "putObjectRequest=" + request.toString() + "    ,putObjectResult=" + result.toString());
                // The URL is derived from the oss client, Constant.BUCKET and the object name, not
                // from the upload result.
                String url = Utils.getUrlFromOSS(oss, Constant.BUCKET, photoName + "");
                if (position >= 0) {
                    imageUrl.add(url);
                }
                successNum++;
                // Compares against the list size when this upload finishes, not when submit was
                // pressed. successNum is one field shared by every upload started from this
                // activity; each submit resets it.
                if (successNum == myPhotoList.size()) {
                    // Example: with three photos, whichever upload finishes third brings
                    // successNum to 3, equal to the size, and starts this thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            message = new Message();
                            message.what = START_OSS_EDIT;
                            handlerhandler.sendMessage(message);
                        }
                    }).start();

                }
                Log.d(TAG, "upload pic to oss onSuccess! myPhotoList.size()=" + myPhotoList.size() + ", successNum=" + successNum + "\n" + url);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientState, ServiceException serviceState) {
                // A failure does not count towards successNum. Called on the upload's thread, so
                // the toast and the hidden overlay, which lets the user submit again, go to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PApplyRefundActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
                        submit_waiting.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * 压缩图片
     *
     * @param fileName
     * @return
     */
    public String compressedImage(String fileName, int position) {
        // Decodes a downscaled bitmap from the source path and writes it as a JPEG at quality 76
        // into the app cache directory, keeping the source's base name. Example: /x/DCIM/a.jpg
        // becomes <cacheDir>/a.jpg. That path is returned. Exceptions are printed, and the path is
        // returned even then.
        String SDpath = getCacheDir() + "/";
        String picName = null;
        try {
            Bitmap bm = PictureUtil.getSmallBitmap(fileName);
            // Takes everything after the last slash. A name with no slash gives lastIndexOf -1, so
            // substring(0) keeps the whole name.
            picName = fileName.substring(fileName.lastIndexOf("/") + 1);
            Log.i(TAG,"compressedImage   filePath:" + fileName + "   fileName:" + picName);

            FileOutputStream fos = new FileOutputStream(new File(SDpath + picName));
            bm.compress(Bitmap.CompressFormat.JPEG, 76, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        prepareFilePath(SDpath + picName);
        File file = new File(SDpath + picName);
        Log.i(TAG, "文件路径为=" + file.getPath());
        return file.getPath();


    }

    /**
     * Reports whether the file's parent directory exists or could be created, first creating the
     * grandparent directory when it is missing. It shows a long toast when a mkdirs call fails or
     * when external storage is not mounted, and in those cases returns false.
     */
    private boolean prepareFilePath(String photoPath) {
        boolean ready = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mCurrentPhotoFile = new File(photoPath);
            File dir = mCurrentPhotoFile.getParentFile().getParentFile();
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    dir = mCurrentPhotoFile.getParentFile();
                    if (!dir.exists()) {
                        if (dir.mkdirs()) {
                            ready = true;
                        } else {
                            Toast.makeText(PApplyRefundActivity.this, R.string.photo_path_fail_to_create, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ready = true;
                    }
                } else {
                    Toast.makeText(PApplyRefundActivity.this, R.string.photo_path_fail_to_create, Toast.LENGTH_LONG).show();
                }
            } else {
                dir = mCurrentPhotoFile.getParentFile();
                if (!dir.exists()) {
                    if (dir.mkdirs()) {
                        ready = true;
                    } else {
                        Toast.makeText(PApplyRefundActivity.this, R.string.photo_path_fail_to_create, Toast.LENGTH_LONG).show();
                    }
                } else {
                    ready = true;
                }
            }
        } else {
            Toast.makeText(PApplyRefundActivity.this, R.string.sd_card_is_not_available, Toast.LENGTH_LONG).show();
        }
        return ready;
    }

    /**
     * Picker result handler. On success it reinitializes the image loader, appends the picked
     * photos to myPhotoList and redraws the thumbnails; a null list changes nothing. On failure it
     * toasts the picker's own error message.
     */
    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            initImageLoader(PApplyRefundActivity.this);

            if (resultList != null) {
                Log.i(TAG, resultList.toString());

                myPhotoList.addAll(resultList);
                initImage();

            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            Toast.makeText(PApplyRefundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

}
