/*
 * Lets the signed-in user edit their profile and upload a new avatar or up to six profile photos.
 * On creation the views are wired, and the profile (the cached copy if present, otherwise a
 * fetched one) is copied into the form by showProfile. Clicks open pickers and selector screens,
 * and their answers come back through onActivityResult, keyed mostly by result code. Picked images
 * are decoded off the main thread and queued by uploadImage on a single-thread executor with a
 * 20-second timeout and one retry. Results return through handler on the main thread, updating
 * userIcons or the avatar, and saveProfile writes the form back into currentProfile.
 */
package com.cyridor.app.activity.personinfo;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.OssInterfaceUtil;
import com.cyridor.app.utils.RoundAngleImageView;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.SignUtils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.ObservableScrollView;
import com.cyridor.app.widget.ScrollViewListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 修改个人信息界面
 */

public class MyselfInfoEditActivity extends BaseAcivity implements OnClickListener, ScrollViewListener {
    private TextView titleText, rightText;
    private ImageView backImageView;
    /**
     * Reused by showPhotos for each photo row it inflates, so after a rebuild it holds only the
     * last row.
     */
    View itemView;
    private LayoutInflater inflater;
    private LinearLayout addPhotoLayout;
    private RelativeLayout topImageLayout;
    private LinearLayout topLayout;
    private ObservableScrollView scrollView;
    private LinearLayout bgLayout;
    private RelativeLayout professionLayout, skillLayout, sexLayout, briLayout, jsjLayout;
    CircleImageView avatarView;
    private EditText emailEdit, nicknameEdit;
    EditText schoolEdit, homeEdit, descEdit;
    private TextView uidText, professionText, skillText;
    TextView birthdayText, numText, sexText;
    private RoundAngleImageView addPhotoButton;
    /**
     * Null until showProfile receives a non-null profile; saveProfile does nothing but dismiss the
     * dialog while it is null, and the avatar branch of handler writes the uploaded key into it.
     */
    PTProfile currentProfile;

    /**
     * Intent extra key used for both the job-position list and the major list sent to the two
     * selector screens.
     */
    public static String workKey = "Work";
    /**
     * File paths returned by the image picker under "foid"; handler compares uploadCount with its
     * size to tell when a photo batch has finished.
     */
    List<String> foidList;
    /**
     * Set by the date picker with a 1-based month, then checked against now so a future date is
     * ignored.
     */
    public int birthYear;
    int birthMonth, birthDay;
    /**
     * Photo URLs or upload keys shown in the photo row. It is replaced by the profile's list,
     * extended by successful uploads, replaced by the image viewer's result, and handed to the
     * profile on save.
     */
    List<String> userIcons = new ArrayList<String>();
    private ImageView photoImageView;
    private ImageView deleteImageView;
    /**
     * Static map from each in-flight image byte array to whether it has already been retried. Java
     * arrays use identity for equals and hashCode, so lookups succeed only with the same array
     * instance the upload closures hold.
     */
    public static HashMap<byte[], Boolean> uploadFlags = new HashMap<byte[], Boolean>();
    /**
     * Rebuilt from skillText by syncMajors each time it is needed, so its contents always come
     * from the displayed text.
     */
    private List<String> majorList = new ArrayList<String>();
    /**
     * Rebuilt from professionText by syncJobPositions, the same way majorList is rebuilt from
     * skillText.
     */
    private List<String> jobPositionList = new ArrayList<String>();
    private RelativeLayout extraLayout;
    /**
     * Choice made in the sex popup: 1 for the boy option, 2 for the girl option, 0 for the third
     * option.
     */
    int gender = 2; // 用户 性别
    /**
     * Built by showProfile, which appends each job position with "/" between entries.
     */
    private String jobPositionStr = "";
    private String majorStr = "";
    private LinearLayout rootLayout;
    /**
     * Captured once in initViews; it sets the date picker's starting date and is the latest
     * birthday allowed.
     */
    Time now;// 系统时间
    /** 上传头像、图片 */
    OSSAsyncTask ossTask;
    /**
     * Every OSS task started here, so the timeout can cancel all of them. Access is synchronized
     * on the list because uploads add to it off the main thread.
     */
    public ArrayList<OSSAsyncTask> ossTasks = new ArrayList<OSSAsyncTask>();
    /**
     * A single thread, so queued uploads start one at a time in submission order. After
     * shutdownNow, uploadImage creates a new executor.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Runnable uploadRunnable;
    /**
     * 1-based count of photo-batch uploads that have succeeded so far. handler compares it with
     * foidList.size() and resets it to 1 when the batch completes.
     */
    int uploadCount = 1; //上次图片中的第几张图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_myinfoedit);
        // Views must be bound before loadProfile, because showProfile writes straight into them
        // and may run synchronously.
        initViews();
        loadProfile();
    }

    /**
     * Binds every view, routes the clickable rows to onClick, and attaches text watchers that warn
     * when a field reaches its length threshold.
     */
    private void initViews() {
        now = new Time();
        // Taken once here; the birthday checks compare against this moment, not the time the
        // picker is used.
        now.setToNow();
        backImageView = (ImageView) findViewById(R.id.btn_back);
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without saving; edits in the form are dropped.
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_text);
        rightText = (TextView) findViewById(R.id.publish_title_bar_right_text);
        titleText.setText(getResources().getString(R.string.edit_info));
        rightText.setText(getResources().getString(R.string.save));
        rightText.setVisibility(View.VISIBLE);
        // The "save" text in the title bar is handled by the publish_title_bar_right_text case in
        // onClick.
        rightText.setOnClickListener(this);
        briLayout = (RelativeLayout) findViewById(R.id.ry_act_myinfo_bri);
        briLayout.setOnClickListener(this);
        birthdayText = (TextView) findViewById(R.id.tv_act_myinfo_bri);

        topLayout = (LinearLayout) findViewById(R.id.ly_act_myinfo_top);
        scrollView = (ObservableScrollView) findViewById(R.id.sl_act_myinfo);
        scrollView.setScrollViewListener(this);
        bgLayout = (LinearLayout) findViewById(R.id.ly_act_myinfo_bg);
        professionLayout = (RelativeLayout) findViewById(R.id.act_myinfo_profession);
        professionLayout.setOnClickListener(this);
        professionText = (TextView) findViewById(R.id.tv_act_myinfo_profession);

        skillLayout = (RelativeLayout) findViewById(R.id.act_myinfo_skill);
        skillLayout.setOnClickListener(this);
        skillText = (TextView) findViewById(R.id.tv_act_myinfo_skill);
        numText = (TextView) findViewById(R.id.tv_act_myinfo_num);
        descEdit = (EditText) findViewById(R.id.et_act_myinfo_indrut);
        // text_num is formatted with the current length and the limit of 300, so the counter
        // starts at 0.
        numText.setText(String.format(getString(R.string.text_num), 0, 300));
        addPhotoButton = (RoundAngleImageView) findViewById(R.id.iv_act_myinfo_reladd);
        addPhotoButton.setOnClickListener(this);
        addPhotoLayout = (LinearLayout) findViewById(R.id.ly_act_myinfo_addphoto);

        topImageLayout = (RelativeLayout) findViewById(R.id.ry_act_myinfo_ivtop);
        topImageLayout.setOnClickListener(this);
        avatarView = (CircleImageView) findViewById(R.id.iv_act_myinfo_ivtop);
        uidText = (TextView) findViewById(R.id.tv_act_myinfoedit_uid);
        nicknameEdit = (EditText) findViewById(R.id.tv_act_myinfoedit_nikename);
        schoolEdit = (EditText) findViewById(R.id.et_act_myinfoedit_school);
        homeEdit = (EditText) findViewById(R.id.et_act_myinfoedit_home);
        emailEdit = (EditText) findViewById(R.id.et_act_myinfoedit_email);

        sexText = (TextView) findViewById(R.id.tv_act_myinfoedit_sex);
        sexLayout = (RelativeLayout) findViewById(R.id.rl_act_myinfoedit_sex);
        sexLayout.setOnClickListener(this);
        rootLayout = (LinearLayout) findViewById(R.id.act_myinfo_all);
        jsjLayout = (RelativeLayout) findViewById(R.id.ry_act_myinfoedit_jsj);
        jsjLayout.setOnClickListener(this);

        // 输入内容限制
        schoolEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Threshold of 12 characters for the school field.
                if (schoolEdit.getText().toString().length() >= 12) {
                    ToastUtil.showToast(TimeApplication
                            .getInstance()
                            .getApplicationContext(),
                            TimeApplication.getInstance().getApplicationContext().getResources()
                                    .getString(R.string.text_num3));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        descEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs after each edit: 120 characters shows 120 against 300 in the counter, and
                // 300 or more also shows the text_num2 toast.
                int num_int = descEdit.getText().toString().length();
                if (num_int >= 300) {
                    ToastUtil.showToast(TimeApplication
                            .getInstance()
                            .getApplicationContext(),
                            TimeApplication.getInstance().getApplicationContext().getResources()
                                    .getString(R.string.text_num2));
                }
                numText.setText(String.format(getString(R.string.text_num), num_int, 300));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        homeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same 12-character warning as the school field, applied to the home field.
                if (homeEdit.getText().toString().length() >= 12) {
                    ToastUtil.showToast(TimeApplication
                            .getInstance()
                            .getApplicationContext(),
                            TimeApplication.getInstance().getApplicationContext().getResources()
                                    .getString(R.string.text_num3));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * A cached profile is shown at once. Otherwise the profile is fetched, and a null result falls
     * back to the local copy, which showProfile ignores if that is null too.
     */
    private void loadProfile() {
        if (PTProfile.getLocalCurrentUserProfile() != null) {
            showProfile(PTProfile.getLocalCurrentUserProfile());
        } else {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile) {
                    if (profile != null) {
                        // 最新的Profile
                        showProfile(profile);
                    } else {
                        // 离线数据
                        showProfile(PTProfile.getLocalCurrentUserProfile());
                    }
                }
            });
        }
    }

    /**
     * 展示个人信息
     *
     * @param profile
     */
    private void showProfile(PTProfile profile) {
        // A null profile leaves the form untouched, and currentProfile stays as it was.
        if (profile != null) {
            currentProfile = profile;
            // The uid row shows the current HubUser's name, not a field of the profile.
            uidText.setText(HubUser.current().getName());
            // An empty or missing nickname falls back to the username, so saving writes that
            // username back as the nickname.
            if ((profile.getNickname() != null) && (!"".equals(profile.getNickname()))) {
                nicknameEdit.setText(profile.getNickname());
            } else {
                nicknameEdit.setText(profile.getUsername());
            }
            // 0 maps to the girl label and 1 to the boy label. The gender block further down
            // overwrites this text anyway.
            if (profile.getGender() == 0) {
                sexText.setText(getResources().getString(R.string.gril));
            } else if (profile.getGender() == 1) {
                sexText.setText(getResources().getString(R.string.boy));
            }
            if ((profile.getBirthday() != null) && (!"".equals(profile.getBirthday()))) {
                birthdayText.setText(profile.getBirthday());
            } else {
                birthdayText.setText(getResources().getString(R.string.nosetting));
            }
            // 职位判断
            if ((profile.getJobPosition() != null) && (!"".equals(profile.getJobPosition()))) {
                // Entries are joined with "/" and appended to jobPositionStr, so [A, B] gives
                // "A/B". syncJobPositions later splits this text back into a list.
                for (int i = 0; i < profile.getJobPosition().size(); i++) {
                    if (i == profile.getJobPosition().size() - 1) {
                        jobPositionStr = jobPositionStr + profile.getJobPosition().get(i);
                    } else {
                        jobPositionStr = jobPositionStr + profile.getJobPosition().get(i) + "/";
                    }
                }
                professionText.setText(jobPositionStr);
            } else {
                professionText.setText(getResources().getString(R.string.nosetting));
            }
            // 专业判断
            if ((profile.getMajor() != null) && (!"".equals(profile.getMajor()))) {
                // Same joining for majors: [X, Y, Z] becomes "X/Y/Z" in skillText.
                for (int i = 0; i < profile.getMajor().size(); i++) {
                    if (i == profile.getMajor().size() - 1) {
                        majorStr = majorStr + profile.getMajor().get(i);
                    } else {
                        majorStr = majorStr + profile.getMajor().get(i) + "/";
                    }
                }
                skillText.setText(majorStr);
            } else {
                skillText.setText(getResources().getString(R.string.nosetting));
            }
            // 学校判断
            if ((profile.getSchool() != null) && (!"".equals(profile.getSchool())) && (!getResources()
                    .getString(R.string.nosetting).equals(profile.getSchool()))) {
                schoolEdit.setText(profile.getSchool());
            }
            // 老家判断
            if ((profile.getHome() != null) && (!"".equals(profile.getHome()))
                    && (!getResources().getString(R.string.nosetting).equals(profile.getHome()))) {
                homeEdit.setText(profile.getHome());
            }
            // 邮件判断
            if ((profile.getMailbox() != null) && (!"".equals(profile.getMailbox())) && (!getResources()
                    .getString(R.string.nosetting).equals(profile.getMailbox()))) {
                emailEdit.setText(profile.getMailbox().toString());
            }
            // 个人介绍
            if ((profile.getDescription() != null) && (!"".equals(profile.getDescription())) && (!getResources()
                    .getString(R.string.nosetting).equals(profile.getDescription()))) {
                descEdit.setText(profile.getDescription());
            }
            // Recomputed here so the counter is right even when descEdit was not filled above.
            numText.setText(String.format(getString(R.string.text_num), descEdit.getText().toString().length(), 300));
            // Any gender other than 0 is shown with the boy label, and saveProfile later reads the
            // saved gender back from this text.
            if (profile.getGender() == 0) {
                sexText.setText(getResources().getString(R.string.gril));
            } else {
                sexText.setText(getResources().getString(R.string.boy));
            }
            // The default drawable is shown while loading or when the profile has no avatar.
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
                    profile.getAvator(),
                    avatarView,
                    R.mipmap.my_personal_img_default);
            // 将图片以小图片的形式显示出来
            if (profile.getUserIcon() != null) {
                // The profile's list object is used directly, so later adds and deletes in this
                // screen change that same list.
                userIcons = profile.getUserIcon();
            }
            // With no photos the add button keeps its layout default, since showPhotos alone
            // toggles it.
            if ((userIcons != null) && (userIcons.size() > 0)) {
                showPhotos(userIcons);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case starts a screen or dialog; the answers come back through onActivityResult or
        // through the dialog's own callbacks.
        switch (v.getId()) {
            case R.id.ry_act_myinfo_ivtop:
                // Limited to one image with request code 101; any request code other than 100 with
                // result 66 is treated as an avatar upload.
                Intent intent = new Intent(this, PickOrTakeImageActivity.class);
                intent.putExtra("extra_nums", 1);
                startActivityForResult(intent, 101);
                break;
            case R.id.ry_act_myinfoedit_jsj:
                Intent jsjIntent = new Intent(this, ChangeJsjnumActivity.class);
                startActivityForResult(jsjIntent, 100);
                break;
            case R.id.rl_act_myinfoedit_sex:
                showSexPopup();
                break;
            // Opens on today's date. The picker's month is 0-based, so 1 is added before storing.
            case R.id.ry_act_myinfo_bri:
                // 拉起生日选择
                new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                birthYear = year;
                                birthMonth = month + 1;
                                birthDay = dayOfMonth;
                                // 不能选择今天之后的日期
                                boolean inFuture = (birthYear > now.year)
                                        || ((birthYear == now.year) && ((birthMonth > now.month + 1)
                                        || ((birthMonth == now.month + 1) && (birthDay > now.monthDay))));
                                if (inFuture) {
                                    return;
                                }
                                // No zero padding: month 3, day 7 is shown as "-3-7" after the
                                // year.
                                birthdayText.setText(birthYear + "-" + birthMonth + "-" + birthDay);
                            }
                        },
                        now.year,
                        now.month,
                        now.monthDay)
                        .show(); // 将当前的年月日传递过去
                break;
            case R.id.act_myinfo_profession:
                Intent intentPr = new Intent();
                intentPr.setClass(getApplicationContext(), SelectPositionActivity.class);
                // The current selection is passed only when it is a real value, not empty and not
                // the placeholder; the selector answers with result code 2.
                if (!"".equals(professionText.getText().toString()) && !getResources().getString(R.string.nosetting).equals(professionText.getText().toString())) {
                    syncJobPositions();
                    intentPr.putStringArrayListExtra(workKey, (ArrayList<String>) jobPositionList);
                }
                startActivityForResult(intentPr, 100);
                break;
            case R.id.act_myinfo_skill:
                Intent intentSk = new Intent();
                intentSk.setClass(getApplicationContext(), SkillsActivity.class);
                // Same as the profession row, for majors; SkillsActivity answers with result code
                // 1.
                if (!"".equals(skillText.getText().toString()) && !getResources().getString(R.string.nosetting).equals(skillText.getText().toString())) {
                    syncMajors();
                    intentSk.putStringArrayListExtra(workKey, (ArrayList<String>) majorList);
                }
                startActivityForResult(intentSk, 100);
                break;
            case R.id.iv_act_myinfo_reladd:
                Intent imIntent = new Intent(this, PickOrTakeImageActivity.class);
                // Asks only for the free slots out of six, so with 4 photos the picker allows 2
                // more.
                if (userIcons == null) {
                    imIntent.putExtra("extra_nums", 6);
                } else {
                    imIntent.putExtra("extra_nums", 6 - userIcons.size());
                }
                startActivityForResult(imIntent, 100);
                break;
            case R.id.publish_title_bar_right_text:
                // The dialog is dismissed by saveProfile's callback, or straight away when there
                // is no profile.
                DialogUtils.showDialog(this, "保存中。。。");
                saveProfile();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are chosen by resultCode. A cancelled child returns RESULT_CANCELED (0), which
        // matches no branch, so data is only read for the codes below.
        if (resultCode == 2) {
            String str = data.getExtras().getString("result");
            professionText.setText(str);
        } else if (resultCode == 1) {
            String shileStr = data.getExtras().getString("result");
            skillText.setText(shileStr);
        } else if (resultCode == 66) {
            // 图片上传
            DialogUtils.showDialog(MyselfInfoEditActivity.this, "图片上传中...");
            // Request 100 comes from the photo-wall picker; anything else here is the single-image
            // avatar pick.
            if (requestCode == 100) {
                foidList = data.getStringArrayListExtra("foid");
                // Reset so handler's completion check counts this batch from 1.
                uploadCount = 1;
                // Decoding runs on a plain thread. uploadImage only queues each upload, so this
                // loop ends before the uploads do.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < foidList.size(); i++) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(foidList.get(i));
                                if (bitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                                    byte[] bytes = AppUtils.bitmapToBytes(bitmap);
                                    // A key of ".myinfo" plus six random characters from
                                    // SignUtils; type 1 sends the success to handler's photo
                                    // branch.
                                    uploadImage(bytes, ".myinfo" + SignUtils.randomString(true, 6), 1);
                                } else {
                                    // A missing or undecodable file shows a toast and closes the
                                    // dialog on the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(TimeApplication.getInstance()
                                                    .getApplicationContext(), "该图片不存在");
                                            DialogUtils.dismissDialog();
                                        }
                                    });
                                }
                            } catch (OutOfMemoryError e) {
                                // Errors are caught per image, so one oversized or bad file does
                                // not stop the rest of the batch.
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                mThread.start();
            } else {
                foidList = data.getStringArrayListExtra("foid");
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first path is used, since the avatar picker was limited to one
                        // image.
                        uploadAvatar(foidList.get(0));//单个上传
                    }
                });
                mThread.start();
            }
        } else if (resultCode == 11) {
            String jsjStr = data.getStringExtra(ChangeJsjnumActivity.jsjnumKey);
            uidText.setText(jsjStr);
        } else if (resultCode == 77) {
            // The image viewer returns the edited URL list, which replaces userIcons and rebuilds
            // the row.
            userIcons = data.getStringArrayListExtra(LookImageActivity.resultUrlsKey);
            showPhotos(userIcons);
        }
    }

    /**
     * 展示已添加的图片(最多六张，包含删除按钮)
     *
     * @param urls
     */
    private void showPhotos(final List<String> urls) {
        // Rebuilds the whole row on each call; the add button is hidden at exactly six photos.
        if (urls != null) {
            if (urls.size() == 6) {//达到6张不能再加
                addPhotoButton.setVisibility(View.GONE);
            } else {
                addPhotoButton.setVisibility(View.VISIBLE);
            }
            if (addPhotoLayout != null) {
                addPhotoLayout.removeAllViews();
            }

            inflater = LayoutInflater.from(getApplicationContext());
            for (int i = 0; i < urls.size(); i++) {
                // Each row's listeners capture their own index, which is correct only until the
                // next rebuild renumbers the rows.
                final int position = i;

                itemView = inflater.inflate(R.layout.userinfo_edit_photo, null);
                photoImageView = (ImageView) itemView.findViewById(R.id.iv_reladd);
                photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// centerCrop
                deleteImageView = (ImageView) itemView.findViewById(R.id.iv_delete);
                SetImgUtil.loadImage(TimeApplication
                                .getInstance()
                                .getApplicationContext(),
                        urls.get(i),
                        photoImageView,
                        R.mipmap.default_img);
                addPhotoLayout.addView(itemView);

                deleteImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes from the list passed in, which is userIcons when called from
                        // this screen, then rebuilds so all indices are recomputed.
                        urls.remove(position);// 删除改点击位置
                        showPhotos(urls);
                    }
                });
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the viewer in edit mode at this photo with request 90; it answers
                        // with result code 77 and the updated list.
                        Intent intent = new Intent(MyselfInfoEditActivity.this, LookImageActivity.class);
                        intent.putExtra("image_urls", (ArrayList<String>) urls);
                        intent.putExtra("image_index", position);
                        intent.putExtra(LookImageActivity.tagKey, "edit");
                        startActivityForResult(intent, 90);
                    }
                });
            }
        }
    }

    /***
     * 头像单张图片的处理，上传
     *
     * @param path
     */
    final void uploadAvatar(String path) {
        if (avatarView != null) {
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Called on a background thread from onActivityResult; decoding and upload queueing happen
        // there.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            // A key of ".myinfotopiv" plus six random characters; type 2 sends the success to
            // handler's avatar branch.
            uploadImage(AppUtils.bitmapToBytes(bitmap), ".myinfotopiv" + SignUtils.randomString(true, 6), 2);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "该图片不存在");
                    DialogUtils.dismissDialog();
                }
            });
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage and the posted
     * runnables run on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String key = (String) msg.obj;
            // Photo upload: for a batch of 3, the first success raises the count from 1 to 2, the
            // second from 2 to 3, and the third matches size 3, resets the count, rebuilds the row
            // and closes the dialog.
            if (msg.what == 1) {
                if (userIcons != null) {
                    userIcons.add(key);
                }
                if (uploadCount == foidList.size()) {
                    uploadCount = 1;
                    showPhotos(userIcons);
                    DialogUtils.dismissDialog();
                } else {
                    uploadCount = uploadCount + 1;
                }
            } else {
                // Avatar upload: the key is shown and stored in currentProfile, and it is
                // persisted only when the user saves.
                SetImgUtil
                        .loadImage(TimeApplication.getInstance()
                                        .getApplicationContext(),
                                key,
                                avatarView,
                                R.mipmap.my_personal_img_default);
                // currentProfile is the profile set by showProfile; the avatar change goes to the
                // server only through saveProfile.
                currentProfile.setAvator(key);
                DialogUtils.dismissDialog();
            }
        }
    };

    /**
     * 上传图片
     *
     * @param bytes
     * @param key
     */
    public void uploadImage(final byte[] bytes, final String key, final int type) {
        // The false flag marks these bytes as not yet retried.
        if (uploadFlags == null) {
            uploadFlags = new HashMap<byte[], Boolean>();
        }
        uploadFlags.put(bytes, false);
        // Posted when an upload starts. It cancels every recorded OSS task, shuts the executor
        // down and clears all handler messages, which also drops pending success messages and
        // other timeouts.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog();
                // 取消阿里云任务
                synchronized (ossTasks) {
                    for (@SuppressWarnings("rawtypes") OSSAsyncTask o : ossTasks) {
                        if (o != null) {
                            o.cancel();
                        }
                    }
                }
                if ((executor != null) && !executor.isShutdown()) {
                    executor.shutdownNow();
                }
                ToastUtil.showToast(MyselfInfoEditActivity.this, "网络环境差，上传图片失败！");
                handler.removeCallbacksAndMessages(null);
            }
        };
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                // Kept so a retry reruns this exact runnable with the same bytes and key.
                final Runnable currentUpload = this;
                if (timeoutTask != null) {
                    // 20-second limit per attempt; it is removed on success and before a retry,
                    // and the retry posts a new one.
                    handler.postDelayed(timeoutTask, 20 * 1000);
                }
                ossTask = OssInterfaceUtil.uploadBytes(bytes, key, new OssInterfaceUtil.GetOssCallBack() {
                    @Override
                    public void onUploadSuccess(String key) {
                        // A timely success cancels this attempt's timeout so it cannot abort later
                        // uploads.
                        handler.removeCallbacks(timeoutTask);
                        uploadFlags.remove(bytes);
                        Message msg = new Message();
                        // type 1 becomes message 1 (photo) and any other value becomes message 2
                        // (avatar).
                        if (type == 1) {
                            msg.what = 1;
                        } else {
                            msg.what = 2;
                        }
                        msg.obj = key;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onUploadFailure(String key) {
                        // 每张图片失败后只重试一次
                        if (uploadFlags.get(bytes)) {
                            uploadFlags.remove(bytes);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog();
                                    handler.removeCallbacksAndMessages(null);
                                    ToastUtil.showToast(MyselfInfoEditActivity.this, "图片上传失败！");
                                    if ((executor != null) && !executor.isShutdown()) {
                                        executor.shutdownNow();
                                    }
                                }
                            });
                        } else {
                            // First failure: the timeout is cancelled, the flag is set, and the
                            // same runnable reruns on a new thread outside the executor.
                            handler.removeCallbacks(timeoutTask);
                            uploadFlags.put(bytes, true);
                            Thread mThread = new Thread(currentUpload);
                            mThread.start();
                        }
                    }

                });
                // Recorded so the timeout task can cancel it.
                if ((ossTasks != null) && (ossTask != null)) {
                    synchronized (ossTasks) {
                        ossTasks.add(ossTask);
                    }
                }
            }
        };
        // A timeout or final failure shuts the executor down, so a new one is created here to let
        // later uploads run.
        if ((executor != null) && !executor.isShutdown()) {
            executor.execute(uploadRunnable);
        } else {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(uploadRunnable);
        }
    }

    /**
     * Copies the form into currentProfile and saves it; on success the screen closes, and the
     * dialog opened in onClick is dismissed in every path.
     */
    private void saveProfile() {
        if (currentProfile != null) {
            currentProfile.setNickname(nicknameEdit.getText().toString());

            // The placeholder text is stored as an empty birthday.
            if (!getResources().getString(R.string.nosetting).equals(birthdayText.getText().toString())) {
                currentProfile.setBirthday(birthdayText.getText().toString());
            } else {
                currentProfile.setBirthday("");
            }
            // 职位赋值
            if (!"".equals(professionText.getText().toString()) && !getResources().getString(R.string.nosetting).equals(professionText.getText().toString())) {
                syncJobPositions();
                currentProfile.setJobPosition(jobPositionList);
            }
            // 技能赋值
            if (!"".equals(skillText.getText().toString()) && !getResources().getString(R.string.nosetting).equals(skillText.getText().toString())) {
                syncMajors();
                currentProfile.setMajor(majorList);
            }
            // Text fields are written as typed, so a cleared field saves an empty string.
            currentProfile.setSchool(schoolEdit.getText().toString());
            currentProfile.setHome(homeEdit.getText().toString());
            currentProfile.setMailbox(emailEdit.getText().toString());
            currentProfile.setDescription(descEdit.getText().toString());
            currentProfile.setUserIcon(userIcons);
            // This value is replaced by the one read from sexText just below, so the displayed
            // label decides what is saved.
            if (gender == 1) {
                currentProfile.setGender(1); // 男
            } else if (gender == 2) {
                currentProfile.setGender(0); // 女
            }
            // The girl label saves 0; any other text, including the boy label, saves 1.
            currentProfile.setGender(getResources().getString(R.string.gril).equals(sexText.getText().toString()) ? 0
                    : 1);// 女0、男1
            // The result is handled in the callback: success shows a toast and finishes, failure
            // keeps the screen open for another try.
            currentProfile.save(new PTProfile.SaveProfileCallback() {
                @Override
                public void onSaved(boolean saveSucceeded) {
                    if (saveSucceeded) {
                        ToastUtil.showToast(MyselfInfoEditActivity.this, "保存成功");
                        finish();
                    } else {
                        ToastUtil.showToast(MyselfInfoEditActivity.this, "保存失败");
                    }
                    DialogUtils.dismissDialog();
                }
            }, false);
        } else {
            DialogUtils.dismissDialog();
        }
    }

    /**
     * 将职位文本按“/”拆分到列表
     */
    private void syncJobPositions() {
        // Splits on "/": "A/B" gives [A, B] and "A" gives [A]. String.split drops trailing empty
        // strings.
        String jobP = professionText.getText().toString(); // 中间可能会有多个分割
        String[] p = jobP.split("/");
        jobPositionList.clear();
        for (int i = 0; i < p.length; i++) {
            jobPositionList.add(p[i]);
        }
    }

    private void syncMajors() {
        // Same split as syncJobPositions, reading skillText into majorList.
        String jobP = skillText.getText().toString(); // 中间可能会有多个分割
        String[] p = jobP.split("/");
        majorList.clear();
        for (int i = 0; i < p.length; i++) {
            majorList.add(p[i]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow discards queued uploads and interrupts the running one; retry threads
        // started outside the executor are not affected.
        if ((executor != null) && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * 选择性别的弹出框
     */
    public void showSexPopup() {
        // Full-screen popup. Tapping an option only records gender and highlights it; sexText
        // changes only on confirm.
        final PopupWindow popupWindow = new PopupWindow(TimeApplication.getInstance().getApplicationContext());
        View popview = LayoutInflater
                .from(TimeApplication.getInstance().getApplicationContext())
                .inflate(R.layout.myselfinfo_pop,
                        null);
        // popwindow出来以后的选择框，用以显示
        TextView tv_der = (TextView) popview.findViewById(R.id.tv_der); // 弹出框的“确定”按钮
        TextView tv_cancel = (TextView) popview.findViewById(R.id.tv_cancel); // 弹出框的“取消”按钮
        LinearLayout ly_boy = (LinearLayout) popview.findViewById(R.id.ly_boy); // 选择“男”
        LinearLayout ly_gril = (LinearLayout) popview.findViewById(R.id.ly_gril); // 选择 “女”
        LinearLayout ly_keep = (LinearLayout) popview.findViewById(R.id.ly_keep); // 选择 “保密”
        final TextView tv_gril = (TextView) popview.findViewById(R.id.tv_gril);
        final TextView tv_boy = (TextView) popview.findViewById(R.id.tv_boy);
        final TextView tv_keep = (TextView) popview.findViewById(R.id.tv_keep);
        final LinearLayout pop_layout_ll = (LinearLayout) popview.findViewById(R.id.pop_layout_ll);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(popview);

        // The slide-in animation runs on the inner layout and is cleared when either button closes
        // the popup.
        Animation animation_photo = AnimationUtils.loadAnimation(this, R.anim.activity_translate_in);
        pop_layout_ll.startAnimation(animation_photo);
        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

        ly_boy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 1 marks the boy option as chosen; the other two labels are greyed.
                gender = 1; // 男为1
                tv_boy.setTextColor(getResources().getColor(R.color.main_blue));
                tv_gril.setTextColor(getResources().getColor(R.color.light_gray));
                tv_keep.setTextColor(getResources().getColor(R.color.light_gray));
            }
        });

        ly_gril.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 2 marks the girl option as chosen.
                gender = 2; // 女为2
                tv_gril.setTextColor(getResources().getColor(R.color.main_blue));
                tv_boy.setTextColor(getResources().getColor(R.color.light_gray));
                tv_keep.setTextColor(getResources().getColor(R.color.light_gray));
            }
        });
        ly_keep.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 0 marks the third option; on confirm this value leaves sexText unchanged.
                gender = 0;
                tv_keep.setTextColor(getResources().getColor(R.color.main_blue));
                tv_boy.setTextColor(getResources().getColor(R.color.light_gray));
                tv_gril.setTextColor(getResources().getColor(R.color.light_gray));
            }
        });

        // 点击确定
        tv_der.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Confirm maps 2 to the girl label, and maps 1 to the boy label while setting
                // gender back to 2.
                if (gender == 2) {
                    sexText.setText(getResources().getString(R.string.gril));
                } else if (gender == 1) {
                    gender = 2;
                    sexText.setText(getResources().getString(R.string.boy));
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                pop_layout_ll.clearAnimation();
            }
        });
        // 点击取消
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the popup; gender keeps whatever option was last tapped.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                pop_layout_ll.clearAnimation();
            }
        });
    }

}
