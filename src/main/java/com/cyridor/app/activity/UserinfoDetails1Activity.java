/*
 * Shows a user profile screen. onCreate binds the views, then asks for the profile of the
 * signed-in HubUser (or the current-user profile) and for the identity-authentication status, and
 * both answer through callbacks that write straight into the views. When a profile arrives,
 * initData fills the header, voice intro, time-service rows, image flipper, age and text sections,
 * and starts the work and project history requests. It then launches a background Runnable that
 * loads each profile image from cache or network, blurs the first one and posts a message to
 * myHandler. Scrolling cross-fades two action bars and the image flipper, and clicks route to
 * comments, history, edit and back actions.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.commit451.nativestackblur.NativeStackBlur;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.R;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTProjects;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.PTWorks;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.CircleProgressBar;
import com.cyridor.app.widget.ObservableScrollView;
import com.cyridor.app.widget.ScrollViewListener;
import com.cyridor.app.widget.cameraview.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 用户详情
 */
public class UserinfoDetails1Activity extends Activity implements OnClickListener,ScrollViewListener {
    /**
     * Reports every scroll to onScrollChanged, which drives the header fade.
     */
    private ObservableScrollView scrollView;

    /**
     * Two stacked action bars: this one starts fully opaque and the second fully transparent, and
     * onScrollChanged moves their alphas in opposite directions.
     */
    private RelativeLayout layout_action_1;
    private RelativeLayout layout_action_2;
    /**
     * The back layouts and alert layouts come in pairs, one per action bar; onClick sends each
     * pair to the same action.
     */
    private LinearLayout layout_back1;
    private LinearLayout layout_back2;
    private LinearLayout layout_alert1;
    private LinearLayout layout_alert2;
    private TextView textView_action_title;           //actionbar title;
    private LinearLayout layout_evaluate;             //点评list;
    private TextView textView_skill;                  //技能;
    private TextView textView_position;               //目前职位;
    private TextView textView_workhistory_more;         //更多工作经历;
    private TextView textView_projecthistory_more;      //更多项目经历;
    private TextView textView_comment_more;           //更多评论;
    private TextView textView_uname;                 // 用户名
    private ImageView imageView_logo;
    private ImageView imageView_sex;
    private TextView textView_age;                    //年龄
    private TextView textView_introduce;               //自我介绍
    private TextView textView_auth;                   //认证状态
    private TextView textView_company;                //公司名
    private TextView textView_job;                    //职位
    private TextView textView_edu;                      //受教育经历
    private TextView textView_interest;                 //兴趣
    private TextView textView_impression;               //印象
    private TextView textView_credit;                   //信用
    private TextView textView_evaluate_num;              // 点评人数
    private ImageView imageView_voice;                          //语音
    private TextView textView_work_num;                    //工作经历个数
    private RelativeLayout layout_work_content;            //工作经历整个布局
    private TextView textView_work_time;                   //工作时间
    private TextView textView_work_content;                //工作介绍
    private TextView textView_project_num;                    //项目经历个数
    private RelativeLayout layout_project_content;            //项目经历整个布局
    private TextView textView_project;                    //项目名称
    private TextView textView_project_time;  //起止时间
    private TextView textView_project_content; //项目详情
    /**
     * The what value that myThread stamps on its message before sending it to myHandler.
     */
    protected static final int GUIUPDATEIDENTIFIER = 0x101;
    /**
     * Set by myThread on each image: blurred for index 0, the raw bitmap for later indexes.
     */
    private Bitmap bmBlur;
    /**
     * Rebuilt by myThread with one entry per URL in images, in the same order; an entry can be
     * null when loading failed.
     */
    private ArrayList<Bitmap> bitmaps; // 模糊bitmap
    private ViewFlipper viewFlipper_logo;
    private TextView textView_distance;
    private LinearLayout layout_time_service;
    private LinearLayout layout_top_project;

    private LinearLayout layout_top_work;

    private View view_line_5;

    private RelativeLayout layout_guide;
    /**
     * The cache path, object key and duration of the voice intro, set together in initData; the
     * voice click listener plays only if all three pass its length checks.
     */
    private String filePath;
    private String fileName;
    private int length;
    private CircleProgressBar circleProgressBar;

    /**
     * Null until the first play; showRecordPlayingView replaces it on each play and the
     * stopPlaying callback sets it back to null.
     */
    private PTVoicePlayManager voicePlayManager;

    /**
     * The avatar URL first (when present) and then every user icon URL, rebuilt by initData; the
     * flipper pages, myThread and imageBrower all index into this same list.
     */
    private ArrayList<String> images;
    // 当前显示的图片位置
    private int current_item = 0;

    /**
     * Set to 2 when the profile has a usable voice intro and to 1 otherwise.
     */
    private int voice_flag = 1;

    /**
     * Created in initProfile before any profile request, so myThread can read its what and obj.
     */
    private Message message;
    /**
     * Anchor view that popWin shows its full-screen popup over.
     */
    private RelativeLayout main_view;
    /**
     * Assigned in initData; the history buttons in onClick read its username, so they depend on a
     * profile having loaded.
     */
    private PTProfile myProfile;
    /**
     * Name of the signed-in HubUser, or null when no user is signed in; initProfile uses it to
     * choose which profile request to make.
     */
    private String userName;
    /**
     * Loading overlay, shown by initView and hidden once a profile callback returns, whether or
     * not it carried a profile.
     */
    private RelativeLayout layout_loading;

    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

    private String TAG = getClass().getSimpleName();

    private String nickName;


    /**
     * Play/stop toggle for the voice button: true after a tap that started playback, reset by a
     * second tap or by the stopPlaying callback.
     */
    private boolean isClick = false;

    /**
     * Built during activity construction on the main thread, so it belongs to the main looper and
     * handleMessage runs on the UI thread even for messages sent from myThread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GUIUPDATEIDENTIFIER:

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the window feature cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinfo_details1);
        HubUser user = HubUser.current();
        if (user != null) {
            userName = user.getName();
        }
        // Views are bound before the profile and authentication requests start, because both
        // callbacks write straight into these fields.
        initView();

        initProfile();

        initAuth();
    }

    /**
     * Finds and wires every view, shows the loading spinner until a profile callback returns, adds
     * two placeholder review rows and decides whether the first-visit guide overlay shows.
     */
    private void initView() {
        layout_loading = (RelativeLayout) findViewById(R.id.sip_init_waiting);
        circleProgressBar = (CircleProgressBar) findViewById(R.id.userinfo_details1_process);
        circleProgressBar.setColorSchemeResources(android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        circleProgressBar.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.VISIBLE);

        scrollView = (ObservableScrollView) findViewById(R.id.userinfo_details1_scrollview);

        layout_action_1 = (RelativeLayout) findViewById(R.id.userinfo_details1_action_bg);
        layout_action_2 = (RelativeLayout) findViewById(R.id.userinfo_details1_action_bg2);

        layout_back1 = (LinearLayout) findViewById(R.id.userinfo_details1_back_layout);
        layout_back2 = (LinearLayout) findViewById(R.id.userinfo_details1_back_layout2);

        layout_alert1 = (LinearLayout) findViewById(R.id.userinfo_details1_alert_layout);
        layout_alert2 = (LinearLayout) findViewById(R.id.userinfo_details1_alert_layout2);

        layout_alert1.setOnClickListener(this);
        layout_alert2.setOnClickListener(this);

        layout_back1.setOnClickListener(this);
        layout_back2.setOnClickListener(this);

        // Matches the state onScrollChanged produces at scroll offset 0, so the header looks the
        // same before the first scroll event.
        layout_action_2.setAlpha(0f);
        layout_action_1.setAlpha(1f);

        layout_evaluate = (LinearLayout) findViewById(R.id.userinfo_details1_evaluate_list);
        // Adds two rows inflated from the review item layout; nothing fills them, so they show the
        // layout's own content.
        initEvaluate();

        textView_skill = (TextView) findViewById(R.id.userinfo_details1_skill_text);
        textView_position = (TextView) findViewById(R.id.userinfo_details1_position_text);

        scrollView.setScrollViewListener(this);
        //更多工作经历;
        textView_workhistory_more = (TextView) findViewById(R.id.userinfo_details1_work_history_more_btn);
        //更多项目经历;
        textView_projecthistory_more = (TextView) findViewById(R.id.userinfo_details1_project_history_more_btn);
        textView_projecthistory_more.setOnClickListener(this);
        textView_workhistory_more.setOnClickListener(this);

        //更多评论;
        textView_comment_more = (TextView) findViewById(R.id.userinfo_details1_evaluate_more_btn);
        textView_comment_more.setOnClickListener(this);
        // 用户名
        textView_uname = (TextView) findViewById(R.id.userinfo_details1_name);
        // 头像
        imageView_logo = (ImageView) findViewById(R.id.userinfo_details1_logo);
        // 性别
        imageView_sex = (ImageView) findViewById(R.id.userinfo_details1_sex_img);
        // 年龄
        textView_age = (TextView) findViewById(R.id.userinfo_details1_old_text);

        //自我介绍
        textView_introduce = (TextView) findViewById(R.id.userinfo_details1_introduce);

        //认证状态
        textView_auth = (TextView) findViewById(R.id.userinfo_details1_renzheng_status);

        //距离
        textView_distance = (TextView) findViewById(R.id.userinfo_details1_distance);

        //现在学校
        textView_edu = (TextView) findViewById(R.id.userinfo_details1_education_text);
        //兴趣
        textView_interest = (TextView) findViewById(R.id.userinfo_details1_interest_text);
        //印象
        textView_impression = (TextView) findViewById(R.id.userinfo_details1_impresstion_text);

        //信用
        textView_credit = (TextView) findViewById(R.id.userinfo_details1_reputation_text);

        //点评人数
        textView_evaluate_num = (TextView) findViewById(R.id.userinfo_details1_evaluate_num);

        //语音
        imageView_voice = (ImageView) findViewById(R.id.userinfo_details1_video_img);

        //工作经历个数
        textView_work_num = (TextView) findViewById(R.id.userinfo_details1_work_history_num);
        //工作经历整体布局
        layout_work_content = (RelativeLayout) findViewById(R.id.userinfo_details1_work_layout);
        //现在公司
        textView_company = (TextView) findViewById(R.id.userinfo_details1_work_history_company);
        //现在职位
        textView_job = (TextView) findViewById(R.id.userinfo_details1_work_history_position);
        //工作起止时间
        textView_work_time = (TextView) findViewById(R.id.userinfo_details1_work_history_time);
        //工作介绍
        textView_work_content = (TextView) findViewById(R.id.userinfo_details1_work_history_intro);

        //项目经历个数
        textView_project_num = (TextView) findViewById(R.id.userinfo_details1_project_history_num);
        //项目经历整体布局
        layout_project_content = (RelativeLayout) findViewById(R.id.userinfo_details1_project_layout);
        //项目名称
        textView_project = (TextView) findViewById(R.id.userinfo_details1_project_history_name);
        //项目时间
        textView_project_time = (TextView) findViewById(R.id.userinfo_details1_project_history_time);
        //项目详情
        textView_project_content = (TextView) findViewById(R.id.userinfo_details1_project_history_intro);

        //actionbar title;
        textView_action_title = (TextView) findViewById(R.id.userinfo_details1_action_title);

        //轮播图
        viewFlipper_logo = (ViewFlipper) findViewById(R.id.userinfo_details1_viewfliper);

        //时间服务
        layout_time_service = (LinearLayout) findViewById(R.id.userinfo_details1_buy_layout);

        layout_top_project = (LinearLayout) findViewById(R.id.userinfo_details1_project_toplayout);
        layout_top_work = (LinearLayout) findViewById(R.id.userinfo_details1_work_toplayout);

        view_line_5 = findViewById(R.id.userinfo_details1_line5);

        layout_guide = (RelativeLayout) findViewById(R.id.userinfo_details1_guide);
        // The guide overlay hides on its own tap, separate from the activity's shared click
        // handler.
        layout_guide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_guide.setVisibility(View.GONE);
            }
        });

        // The guide overlay appears only while no status is stored. "1" is
        // written on first display, and commit writes synchronously, so the guide stays hidden on
        // later visits. Tapping the overlay hides it.
        SharedPreferences sharedPreferences = getSharedPreferences("userinfo_details1_guide", MODE_PRIVATE);
        // An empty default means the key was never written, which is what triggers the guide
        // below.
        String status = sharedPreferences.getString("status", "");
        if ("".equals(status)) {
            layout_guide.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("status", "1");
            editor.commit();
        }
    }

    /**
     * Asks for the current identity authentication and maps its status onto the label: null, 0 and
     * -2 read as not verified, 1 as under review, 2 as verified. Any other status leaves the
     * label's layout text unchanged.
     */
    private void initAuth() {
        PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication identityAuthentication) {
                if (identityAuthentication == null) {
                    textView_auth.setText("实名认证(未认证)");
                } else {
                    int status = identityAuthentication.getStatus();
                    if (status == 0) {
                        textView_auth.setText("实名认证(未认证)");
                    } else if (status == 1) {
                        textView_auth.setText("实名认证(审核中)");
                    } else if (status == 2) {
                        textView_auth.setText("实名认证(已认证)");
                    } else if (status == -2) {
                        textView_auth.setText("实名认证(未认证)");
                    }
                }
            }
        });
    }

    /**
     * Picks the profile request: a userName longer than three characters asks for that user's
     * profile, while a null or shorter name falls back to getCurrentUserProfile. Both callbacks
     * treat a null profile as a network error, hide the loader and show popWin, whose button
     * finishes the activity.
     */
    private void initProfile() {

        // Must exist before myThread runs, because myThread reads message.what and message.obj.
        message = new Message();
        main_view = (RelativeLayout) findViewById(R.id.userinfo_details1_main_view);
        if (userName != null && userName.length() > 3) {
            PTProfile.getUserProfile(userName, new PTProfile.GetProfileCallback() {

                @Override
                public void getProfileCallback(PTProfile profile) {
                    Log.e(TAG, "getProfileCallback " + profile);
                    if (profile != null) {
                        initData(profile);
                    } else {
                        layout_loading.setVisibility(View.GONE);
                        popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(
                                R.string.understand));
                    }
                }
            });
        } else {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {

                @Override
                public void getProfileCallback(PTProfile profile) {
                    Log.e(TAG, "getProfileCallback " + profile);
                    if (profile != null) {
                        initData(profile);
                    } else {
                        layout_loading.setVisibility(View.GONE);
                        popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(
                                R.string.understand));
                    }
                }
            });
        }
    }

    /**
     * Fills every section from the profile. images is rebuilt from scratch, and the time-service
     * layout and flipper are cleared first, so calling this again replaces content rather than
     * duplicating it. Ends by starting myThread, which reads the images list built here.
     */
    private void initData(PTProfile profile) {
        if (profile != null) {
            images = new ArrayList<String>();
            myProfile = profile;
            // Both history requests read myProfile, so they must follow the assignment on the
            // previous line.
            initWork();
            initProject();
            Log.i(TAG, myProfile.toString());
            //普通头像
            String avator = myProfile.getAvator();

            HubUser user = HubUser.current();
            user.getName();
            //用户头像地址集合
            List<String> userIcon = myProfile.getUserIcon();
            //别名
            nickName = myProfile.getNickname();
            //时间号
            myProfile.getTimeID();
            //性别0=女 1=男
            myProfile.getGender();
            //生日格式：yyyy-MM-dd
            String birthday = myProfile.getBirthday();
            //自我简介
            String description = myProfile.getDescription();
            //语音描述
            myProfile.getDesAudioUrl();
            //语音描述时长
            myProfile.getDesAudioDuration();
            //现在学校
            String school = myProfile.getSchool();
            //专业
            myProfile.getMajor();
            //现在公司
            myProfile.getCompany();
            //currentJobTitle
            myProfile.getJobTitle();
            myProfile.getPhone();
            // A voice intro counts only if its URL is longer than three characters and its
            // duration is non-zero; otherwise the button gets no listener and voice_flag stays 1.
            if (myProfile.getDesAudioUrl() != null && myProfile.getDesAudioUrl().length() > 3
                    && myProfile.getDesAudioDuration() != 0) {

                //语音描述
                String desAudioUrl = myProfile.getDesAudioUrl();
                //语音描述时长
                int desAudioDuration = myProfile.getDesAudioDuration();

                // The object name is the text after the last slash: for a/b/intro.amr it is
                // intro.amr, cached at cacheDir/intro.amr. A URL with no slash gives index -1 + 1
                // = 0, so the whole URL becomes the name.
                String voiceName1 = desAudioUrl.substring(desAudioUrl.lastIndexOf("/") + 1);
                String cacheVoicePath = getCacheDir() + "/" + voiceName1;
                Log.i(TAG, "cacheVoicePath=" + cacheVoicePath + "  ,voiceName=" + voiceName1);
                filePath = cacheVoicePath;
                fileName = voiceName1;
                length = desAudioDuration;
                // Downloads by object name into the cache path only when no cached copy exists, so
                // later visits reuse the file.
                if (!isExistsFile(cacheVoicePath)) {
                    Utils.saveOOSFile(this, fileName, filePath);
                }

                imageView_voice.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeats the length checks at tap time because the fields are shared and
                        // could differ from the values checked when the listener was attached.
                        if (length != 0 && filePath != null && filePath.length() > 3 && fileName != null
                                && fileName.length() > 3) {
                            if (!isClick) {
                                isClick = true;
                                imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_pause_2));
                                // showRecordPlayingView replaces voicePlayManager before the next
                                // line, so the isPlaying check below runs on the new instance and
                                // never on null.
                                showRecordPlayingView(length, filePath, fileName);
                                if (voicePlayManager.isPlaying()) {
                                    voicePlayManager.resume();
                                } else {
                                    voicePlayManager.playVoice(filePath);
                                }
                            } else {
                                // Second tap: restores the start icon and clears isClick; playback
                                // is stopped only if the manager reports it is playing.
                                imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
                                isClick = false;
                                if (voicePlayManager.isPlaying()) {
                                    voicePlayManager.stopPlayVoice();
                                }
                            }
                        } else {
                            // Shown when no usable recording is set; the text view is looked up
                            // inside the Snackbar's view to recolor its message.
                            Snackbar snackbar = Snackbar.make(v,
                                    getResources().getString(R.string.no_record_voice), Snackbar.LENGTH_SHORT);
                            View viewsnackbar = snackbar.getView();
                            TextView textView1 = (TextView) viewsnackbar.findViewById(R.id.snackbar_text);
                            textView1.setTextColor(Color.parseColor("#FFF7F7F7"));
                            snackbar.show();
                        }
                    }
                });
                voice_flag = 2;
                imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
            } else {
                voice_flag = 1;
            }

            //---距离
            double distance = myProfile.getDistance();

            //---赋值给控件
            //距离
            textView_distance.setText(((int) distance + "km"));

            //性别
            if (myProfile.getGender() == 1) {
                // Gender 1 picks the male icon and 0 the female icon; any other value leaves the
                // layout's default image.
                imageView_sex.setImageResource(R.drawable.index_icon_male);
            }
            if (myProfile.getGender() == 0) {
                imageView_sex.setImageResource(R.drawable.index_icon_female);
            }
            // 用户头像
            // 高斯模糊需要开启新的线程task，再用handler更新UI
            if (myProfile.getAvator() != null && myProfile.getAvator().length() > 3) {
                // The avatar is compressed to a small JPEG and then cut to a circle; a null bitmap
                // leaves the layout's default image.
                loader.loadBitmap(myProfile.getAvator(), new PTAsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                        if (bitmap != null) {
                            imageView_logo.setImageBitmap(toRoundBitmap(compressImage(bitmap)));
                        }
                    }
                }, null);
                // Added only when the avatar URL is longer than three characters, so images[0] is
                // the avatar only in that case; otherwise the first user icon takes index 0 and is
                // the one myThread blurs.
                images.add(avator);
            }
            if (myProfile.getUserIcon() != null && myProfile.getUserIcon().size() > 0) {
                for (String userItem : userIcon) {
                    images.add(userItem);
                }
            }

            //---时间服务Listview;
            //时间服务的list;

            if (layout_time_service.getChildCount() > 0) {
                // Clears old rows so a repeated initData does not stack duplicate service entries.
                layout_time_service.removeAllViews();
            }
            List<PTTimeService> list_time = null;
            if (myProfile.getListTimeService() != null) {
                list_time = myProfile.getListTimeService();
            }
            if (list_time == null) {
                // A null list hides the section; an empty list keeps it visible with no rows.
                layout_time_service.setVisibility(View.GONE);
            } else {
                layout_time_service.setVisibility(View.VISIBLE);
                for (int index = 0; index < list_time.size(); index++) {
                    final PTTimeService ptTimeService = list_time.get(index);
                    LayoutInflater inflater1 = LayoutInflater.from(getApplicationContext());
                    View view1 = inflater1.inflate(R.layout.userinfo_details_timeservice_list_item_1, null);
                    final ImageView imageView = (ImageView) view1.findViewById(R.id.userinfo_details1_buy_logo);
                    TextView textView_timename = (TextView) view1.findViewById(R.id.userinfo_details1_buy_name);
                    TextView textView_price = (TextView) view1.findViewById(R.id.userinfo_details1_buy_price);
                    // Only the first image of each service becomes its thumbnail; a service with
                    // no images keeps the layout's default.
                    if (ptTimeService.getImages().size() > 0) {
                        Log.i(TAG, "time pic url    " + ptTimeService.getImages().get(0));
                        loader.loadBitmap(ptTimeService.getImages().get(0), new PTAsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(compressImage(bitmap));
                                }
                            }
                        }, null);
                    }
                    textView_timename.setText(ptTimeService.getTag());
                    textView_price.setText("" + ptTimeService.getPrice());
                    // The row stores its index as a string, and the click parses it back to pick
                    // the service from the captured list.
                    view1.setTag("" + index);
                    final List<PTTimeService> list = list_time;
                    view1.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int tag = Integer.parseInt(v.getTag().toString());
                            Intent i = new Intent(UserinfoDetails1Activity.this, TimeServiceActivity.class);
                            // The cast requires PTTimeService to be Serializable, otherwise it
                            // throws ClassCastException at click time.
                            i.putExtra("KeyTimeService", (Serializable) list.get(tag));
                            startActivity(i);
                        }
                    });
                    layout_time_service.addView(view1);
                }
            }

            // One flipper page per image URL. Each page's tag holds its index, so a tap opens
            // imageBrower at that position within the full list.
            if (images.size() > 0) {
                if (viewFlipper_logo.getChildCount() > 0) {
                    viewFlipper_logo.removeAllViews();
                }
                for (int index = 0; index < images.size(); index++) {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    View view = inflater.inflate(R.layout.userinfo_details1_logo_vpage_item, null);
                    final ImageView imageView = (ImageView) view.findViewById(R.id.userinfo_details1_logo_vpage_item_img);
                    loader.loadBitmap(images.get(index), new PTAsyncImageLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                            if (bitmap != null) {
                                imageView.setImageBitmap(compressImage(bitmap));
                            }
                        }
                    }, null);
                    view.setTag("" + index);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tag = Integer.parseInt(v.getTag().toString());
                            imageBrower(tag, images);
                        }
                    });
                    viewFlipper_logo.addView(view);
                }
            } else {
                // With no images at all, a single page shows the default background and the round
                // avatar is cut from that same drawable.
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View view = inflater.inflate(R.layout.userinfo_details1_logo_vpage_item, null);
                final ImageView imageView = (ImageView) view.findViewById(R.id.userinfo_details1_logo_vpage_item_img);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.viewpager_bg));
                imageView_logo.setImageBitmap(toRoundBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.viewpager_bg)));
                viewFlipper_logo.addView(view);
            }

            // The flipper cycles pages automatically, including the single default page.
            viewFlipper_logo.startFlipping();
            Log.i(TAG, "images = " + images.toString());

            if (myProfile.getNickname() != null) {
                textView_uname.setText(myProfile.getNickname());
                textView_action_title.setText(myProfile.getNickname());
            }

            // Age is the year difference minus one if this year's birthday has not come yet. Both
            // Calendar.MONTH values are zero-based, which is why the logs add 1. Example: a year
            // difference of 24, same month, today's day 10 before birth day 15, gives 23.
            Calendar cal = Calendar.getInstance();
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DAY_OF_MONTH);
            // Needs a yyyy-MM-dd string longer than three characters; a value that fails to parse
            // only prints the stack trace, leaving the age view's previous text.
            if (myProfile.getBirthday() != null && myProfile.getBirthday().length() > 3) {
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = formater.parse(birthday);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    Log.i(TAG, "我生日为：" + year + "年" + (month + 1) + "月" + (day) + "日");
                    Log.i(TAG, "今天日期为：" + y + "年" + (m + 1) + "月" + (d) + "日");
                    int age = y - year;
                    if (m < month) {
                        age--;
                    } else if (m == month) {
                        if (d < day) {
                            age--;
                        }
                    }
                    Log.i(TAG, "今天年龄为：" + age);
                    textView_age.setText("" + age);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                textView_age.setText("未设置");
            }
            // Descriptions of one character or fewer fall back to the placeholder string.
            if (myProfile.getDescription() != null && myProfile.getDescription().length() > 1) {
                String hello_everyone = getResources().getString(R.string.personal_data_hello_everyone);
                // 设置指定位置textview的样式
                SpannableString styledText = new SpannableString(hello_everyone + description);
                // Styles the first three characters of the combined text, whatever the greeting's
                // length is.
                styledText.setSpan(new TextAppearanceSpan(this, R.style.style0), 0, 3,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView_introduce.setText(styledText, TextView.BufferType.SPANNABLE);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                textView_introduce.setText(hello_everyone_mo);
            }
            if (myProfile.getSchool() != null && myProfile.getSchool().length() > 1) {
                textView_edu.setText(school);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                textView_edu.setText(hello_everyone_mo);
            }
            // Positions are joined with slashes, so a and b become a/b (length 3) and show; a
            // single one-character position gives length 1 and falls back to the placeholder.
            if (myProfile.getJobPosition() != null && android.text.TextUtils.join("/", myProfile.getJobPosition()).length() > 1) {
                textView_position.setText(android.text.TextUtils.join("/", myProfile.getJobPosition()));
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                textView_position.setText(hello_everyone_mo);
            }
            if (myProfile.getSkills() != null && myProfile.getSkills().length() > 1) {
                textView_skill.setText(myProfile.getSkills());
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                textView_skill.setText(hello_everyone_mo);
            }
            if (myProfile.getInterest() != null && myProfile.getInterest().length() > 1) {
                textView_interest.setText(myProfile.getInterest());
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                textView_interest.setText(hello_everyone_mo);
            }

            layout_loading.setVisibility(View.GONE);
        } else {
            layout_loading.setVisibility(View.GONE);
        }
        // 高斯模糊picture
        Runnable r = new myThread();
        new Thread(r).start();

    }

    /**
     * Runs off the UI thread because Picasso's synchronous get() must not be called on the main
     * thread. It loads each URL in images from the cache, the network or a default drawable, blurs
     * only index 0, then sends one message to myHandler.
     */
    class myThread implements Runnable {
        public myThread() {
        }

        @Override
        public void run() {
            // Replaced on each run, so the list always starts empty before the loop adds one entry
            // per URL.
            bitmaps = new ArrayList<Bitmap>();
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    String photoName = images.get(i).substring(images.get(i).lastIndexOf("/") + 1);
                    // Cache file is the last path segment plus .jpg: for .../p/abc it is
                    // cacheDir/abc.jpg.
                    String cachePath = getCacheDir() + "/" + photoName + ".jpg";
                    Log.i(TAG, "cachePath=" + cachePath + "  ,photoName=" + photoName);
                    Bitmap bitmap = null;
                    try {
                        if (isExistsFile(cachePath)) {
                            Log.i(TAG, "从cache文件中加载");
                            bitmap = Picasso.with(UserinfoDetails1Activity.this)
                                    .load(new File(cachePath)).get();
                        } else {
                            Log.i(TAG, "从网上中加载");
                            if (images.get(i) != null && images.get(i).length() > 3) {
                                bitmap = Picasso.with(UserinfoDetails1Activity.this)
                                        .load(images.get(i)).get();
                                // Downloads the object named by the bare segment into the .jpg
                                // cache path asynchronously, so a later run takes the cache branch
                                // above.
                                saveOOSImage(photoName, cachePath);
                            } else {
                                // URLs of three characters or fewer load the default login image
                                // instead.
                                bitmap = Picasso.with(UserinfoDetails1Activity.this)
                                        .load(R.drawable.my_login_img_default).get();
                            }


                        }
                    } catch (IOException e) {
                        // An IOException leaves bitmap null; that null still reaches the list
                        // below unless it is index 0.
                        e.printStackTrace();
                    }
                    if (i == 0) {
                        if (bitmap != null) {
                            // Radius 70 blur for the first image only. If that first load returned
                            // null, bmBlur keeps its earlier value and that earlier value is what
                            // gets added.
                            bmBlur = NativeStackBlur.process(bitmap, 70);
                        }
                    } else {
                        bmBlur = bitmap;
                    }
                    bitmaps.add(bmBlur);
                }
            }

            // Each loop pass adds exactly one entry, so the sizes match after a completed loop
            // over a non-null list.
            if (images != null && bitmaps.size() == images.size()) {

                // obtainMessage returns a pooled Message, not null, so the block runs and message
                // becomes a fresh copy of its what and obj. A fresh instance is needed because
                // Android refuses to send a Message that is already queued or in use.
                Message _msg = myHandler.obtainMessage(message.what, message.obj);
                if (_msg != null) {
                    _msg = new Message();
                    _msg.what = message.what;
                    _msg.obj = message.obj;
                    message = _msg;
                }
                message.what = GUIUPDATEIDENTIFIER;
                myHandler.sendMessage(message);
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 20, drops to 10 while the result exceeds 100 KB, and
     * decodes the bytes back. Pixel size stays the same; only the detail is lossy. Example: 150 KB
     * at quality 20 is redone once at 10 and the loop ends because options is no longer above 10.
     * The KB figure uses integer division, so 100.9 KB counts as 100 and does not trigger another
     * pass.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 20, baos);// 质量压缩方法，把压缩后的数据存放到baos中
        int options = 20;
        // 逐步降低质量，直到小于100KB，质量不低于10
        while (baos.toByteArray().length / 1024 > 100 && options > 10) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    //更新完成弹出框
    private void popWin(String title, String btnTitle) {
        // Full-screen, focusable popup that ignores outside touches, so only its button closes it;
        // that button also finishes the activity.
        final PopupWindow popUpdate = new PopupWindow(getApplicationContext());
        View viewUpdate = getLayoutInflater().inflate(R.layout.time_update_popupwindows, null);
        final LinearLayout time_ll_popup2 = (LinearLayout) viewUpdate.findViewById(R.id.ll_popup);
        TextView tv_determine = (TextView) viewUpdate.findViewById(R.id.tv_determine);
        TextView tv_update_title = (TextView) viewUpdate.findViewById(R.id.tv_update_title);
        tv_update_title.setText(title);  // title
        tv_determine.setText(btnTitle);  // btnTitle
        // The title is always drawn in red, whichever message is passed.
        tv_update_title.setTextColor(Color.parseColor("#fa4533"));

        popUpdate.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        popUpdate.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popUpdate.setBackgroundDrawable(new BitmapDrawable());
        popUpdate.setFocusable(true);
        popUpdate.setOutsideTouchable(false);
        popUpdate.setContentView(viewUpdate);
        time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.activity_translate_in));
        popUpdate.showAtLocation(main_view, Gravity.CENTER, 0, 0);
        tv_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popUpdate.dismiss();
                time_ll_popup2.clearAnimation();
            }
        });
    }

    /**
     * Converts dp to pixels by the screen density, adding 0.5 before truncation so positive values
     * round to the nearest pixel: 10dp at density 1.5 gives 15.5, then 15; at density 2.0 it gives
     * 20.5, then 20.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inflates exactly two review rows; the loop count, not any data, sets how many appear.
     */
    private void initEvaluate() {
        for (int i = 0; i < 2; i++) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.userinfo_details_evaluate_list_item, null);
            layout_evaluate.addView(view);
        }
    }

    /**
     * Shared handler for the history, comment, back and alert buttons. Both back layouts finish
     * the activity and both alert layouts open AlertUserInfoActivity. The history screens get the
     * loaded profile's username under the key uid.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userinfo_details1_evaluate_more_btn:
                Intent intent_all_comment = new Intent();
                intent_all_comment.setClass(getApplicationContext(), CommentActivity.class);
                startActivity(intent_all_comment);
                break;
            case R.id.userinfo_details1_work_history_more_btn:
                Intent intent_work_history = new Intent();
                intent_work_history.setClass(getApplicationContext(), WorkHistoryActivity.class);
                intent_work_history.putExtra("uid", myProfile.getUsername());
                startActivity(intent_work_history);
                break;
            case R.id.userinfo_details1_project_history_more_btn:
                Intent intent_project_history = new Intent();
                intent_project_history.setClass(getApplicationContext(), ProjectHistoryActivity.class);
                intent_project_history.putExtra("uid", myProfile.getUsername());
                startActivity(intent_project_history);
                break;
            case R.id.userinfo_details1_back_layout2:
                finish();
                break;
            case R.id.userinfo_details1_alert_layout2:
                Intent intent_alert2 = new Intent();
                intent_alert2.setClass(getApplicationContext(), AlertUserInfoActivity.class);
                startActivity(intent_alert2);
                break;
            case R.id.userinfo_details1_back_layout:
                finish();
                break;
            case R.id.userinfo_details1_alert_layout:
                Intent intent_alert = new Intent();
                intent_alert.setClass(getApplicationContext(), AlertUserInfoActivity.class);
                startActivity(intent_alert);
                break;
            default:
                break;
        }

    }

    /**
     * Fades the header as the page scrolls. The flipper is re-measured with unspecified specs on
     * each event to get its natural height. Below that height, the flipper and first bar fade out
     * and the second bar fades in: height 400 and offset 100 give 0.25, so the first bar is 0.75
     * and the second 0.25. Past the height the title appears; an offset exactly equal to the
     * height changes nothing.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int mleft, int mtop, int oldl, int oldt) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        viewFlipper_logo.measure(w, h);
        int height = viewFlipper_logo.getMeasuredHeight();
        if (mtop < height) {
            float mm = mtop / (float) height;
            viewFlipper_logo.setAlpha(1f - mm);
            layout_action_1.setAlpha(1f - mm);
            layout_action_2.setAlpha(mm);
            textView_action_title.setVisibility(View.GONE);
        } else if (mtop > height) {
            textView_action_title.setVisibility(View.VISIBLE);
        }
    }

    //判断本地缓存是否存在
    public boolean isExistsFile(String cachePath) {
        boolean flag = false;
        try {
            File f = new File(cachePath);
            if (f.exists()) {
                flag = true;
            }
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * Crops the bitmap to a square and masks it to a circle. Wide images lose equal strips on both
     * sides; tall images keep their top square. Example: 300x200 gives radius 100, clip 50, source
     * (50,0,250,200) and a 200x200 output. Radius uses integer division, so a 201-wide square gets
     * radius 100.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        new RectF(dst);

        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // SRC_IN keeps the bitmap's pixels only where the circle was painted, which produces the
        // round crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * Starts an asynchronous download of the named object to filePath; success and failure are
     * only logged, so callers get no signal and carry on immediately.
     */
    public void saveOOSImage(String key, String filePath) {
        Utils.ossAsyncGetObject(getApplicationContext(), key, filePath, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                Log.e(TAG, "oos保存本地  onSuccess________getObjectRequest1=" + getObjectRequest.toString() + "    ,getObjectResult2=" + getObjectResult.toString());
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                Log.e(TAG, "oos保存本地 onFailure________getObjectRequest=" + getObjectRequest.toString() + "    ,e=" + e + "    ,e1=" + e1);
            }
        });
    }


    /**
     * Pauses any existing manager, then installs a new one whose stopPlaying callback clears the
     * field, restores the start icon and resets isClick. The next tap therefore starts from a
     * clean state.
     */
    private void showRecordPlayingView(int voice_length, String filePath1, String fileName1) {
        if (voicePlayManager != null) {
            voicePlayManager.pause();
        }
        voicePlayManager = new PTVoicePlayManager(UserinfoDetails1Activity.this, new PTVoicePlayManager.OnPlayCallback() {

            @Override
            public void stopPlaying() {
                Log.i(TAG, "stopPlaying");
                voicePlayManager = null;
                imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
                isClick = false;
            }

            @Override
            public void startPlaying() {
                Log.i(TAG, "startPlaying");
                imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_pause_2));
            }

            @Override
            public void onPause() {
                Log.i(TAG, "onPause");
            }

            @Override
            public void onResume() {
                Log.i(TAG, "onResume");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Reading the field once keeps the null check and the stop call on the same instance, even
        // if stopPlaying sets the field to null in between.
        PTVoicePlayManager player = voicePlayManager;
        if (player != null) {
            player.stopPlayVoice();
        }
        super.onDestroy();
    }

    /**
     * Requests work history with arguments 0 and 10 and shows only the first entry. The count
     * label is the size of what this call returned. Null and empty results both hide the section
     * and its separator line and show a count of 0.
     */
    private void initWork() {
        PTWorks.getWorks(myProfile.getUsername(), 0, 10, new PTWorks.GetCallback() {

            @Override
            public void onWorksLoaded(ArrayList<PTWorks> works) {
                if (works != null) {
                    if (works.size() == 0) {
                        layout_work_content.setVisibility(View.GONE);
                        layout_top_work.setVisibility(View.GONE);
                        view_line_5.setVisibility(View.GONE);
                        textView_work_num.setText("工作经历（0）");
                    } else {
                        layout_work_content.setVisibility(View.VISIBLE);
                        layout_top_work.setVisibility(View.VISIBLE);
                        view_line_5.setVisibility(View.VISIBLE);
                        textView_work_num.setText("工作经历（" + works.size() + "）");
                        PTWorks work = works.get(0);
                        textView_company.setText(work.getCompanyName());
                        textView_job.setText(work.getCompanyJob());
                        textView_work_time.setText(formatTime(work.getStarttime()) + " - " + formatTime(work.getEndtime()));
                        textView_work_content.setText(work.getJobcontent());
                    }
                } else {
                    layout_work_content.setVisibility(View.GONE);
                    layout_top_work.setVisibility(View.GONE);
                    view_line_5.setVisibility(View.GONE);
                    textView_work_num.setText("工作经历（0）");
                }
            }
        });
    }

    /**
     * Same pattern as initWork for projects: the first entry is shown, and the count is the size
     * of this returned list. A null or empty result hides the section, but there is no separator
     * line to toggle here.
     */
    private void initProject() {
        PTProjects.getProjects(myProfile.getUsername(), 0, 10, new PTProjects.GetCallback() {

            @Override
            public void onProjectsLoaded(ArrayList<PTProjects> projects) {
                if (projects != null) {

                    if (projects.size() == 0) {
                        layout_project_content.setVisibility(View.GONE);
                        layout_top_project.setVisibility(View.GONE);
                        textView_project_num.setText("项目经历（0）");
                    } else {
                        layout_project_content.setVisibility(View.VISIBLE);
                        layout_top_project.setVisibility(View.VISIBLE);
                        textView_project_num.setText("项目经历（" + projects.size() + "）");
                        PTProjects project = projects.get(0);
                        textView_project.setText(project.getPrjectName());
                        textView_project_time.setText(formatTime(project.getStartTime()) + " - " + formatTime(project.getEndTime()));
                        textView_project_content.setText(project.getProjectContent());
                    }
                } else {
                    layout_project_content.setVisibility(View.GONE);
                    layout_top_project.setVisibility(View.GONE);
                    textView_project_num.setText("项目经历（0）");
                }
            }
        });
    }

    /**
     * Formats epoch milliseconds as year and month using the device's default time zone; for
     * example 0 gives 1970-01 in UTC.
     */
    private String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
        String date = formatter.format(time);
        return date;
    }

    /**
     * Opens the image viewer with the whole URL list and the tapped index, so the viewer can page
     * through every profile image starting from that one.
     */
    protected void imageBrower(int position, ArrayList<String> urls) {
        Intent intent = new Intent(UserinfoDetails1Activity.this, LookImageActivity.class);

        // 图片url,可以是网络图片的url
        intent.putExtra("image_urls", urls);

        // 当前点击图片的位置
        intent.putExtra("image_index", position);

        startActivity(intent);
    }
}
