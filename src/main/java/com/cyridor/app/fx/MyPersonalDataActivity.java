/*
 * Shows a personal-profile screen. It fetches a PTProfile asynchronously, fills the header, fee,
 * age, education, work and description views from it, and collects the avatar and user icons into
 * images. A background myThread loads those images with Picasso, blurring the first, and hands its
 * results back through myHandler; the handler installs the header adapter only if the list it
 * copied is still the current one. initData also runs initAllService, which builds one card per
 * time service and per help service. Help cards whose service time is still ahead are placed in
 * mapTimeUp, where a one-second loop on mHander rewrites their countdowns. A broadcast re-renders
 * the page from the locally stored profile, and onDestroy stops the loop, playback and the
 * receiver.
 */
package com.cyridor.app.fx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CommentsActivity;
import com.cyridor.app.activity.LookImageActivity;
import com.cyridor.app.activity.SwipeBackAppcompatActivity;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTHelper;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReview;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.help.ApplyHelpActivity;
import com.cyridor.app.ui.help.BuyHelperActivity;
import com.cyridor.app.ui.help.HelpServiceActivity;
import com.cyridor.app.ui.time.BuyTimeServiceActivity;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 我的个人资料
 */
public class MyPersonalDataActivity extends SwipeBackAppcompatActivity implements
        OnClickListener, OnPageChangeListener {

    /**
     * Tag passed to every Log call in this activity.
     */
    public static final String TAG = "MyPersonalDataActivity";

    /**
     * Action string this screen sends when it closes. The receiver registered in init listens on
     * the shorter action without the main suffix, so the two strings do not match.
     */
    public static final String action = "CTtime.broadcast.imageactionmain";

    /**
     * Round portrait over the header pager. onPageScrolled reloads it from the first entry of
     * images and shows it only while the pager sits on page 0.
     */
    private CircleImageView iv_personal_portrait;
    private ImageView iv_addfllow;

    private TextView tv_personal_name;
    private ImageView iv_personal_gender_symbol;
    /**
     * Message and call fees, each written by initData with exactly two decimals.
     */
    private TextView tv_personal_msgcost;
    private TextView tv_personal_voicecost;
    /**
     * Holds the age as a bare number. It is hidden when the profile has no usable birthday, and
     * tv_year then shows the no-record text instead.
     */
    private TextView tv_personal_year;

    private TextView tv_myself_describe;
    private TextView tv_myself_authentication, tv_myself_school,
            tv_myself_major, tv_myself_company, tv_myself_position;

    /**
     * The time number shows timeID, falling back to mUserName. The recommend number shows the
     * phone, falling back to the shared placeholder string.
     */
    private TextView tv_myself_recommend_number, tv_myself_time_number;
    /**
     * initAuth sets this icon: the authorized image only when the authentication status is 2, and
     * the safe-small image in every other case.
     */
    private ImageView iv_authentication;

    /**
     * userName chooses which profile initProfile fetches, and only when it is longer than 3
     * characters. mUserName is the HubUser name read in onCreate and is the fallback text for the
     * time number.
     */
    private String userName, mUserName;

    private String nickName;

    protected static final int PEOPLE_IS_DEMAXIYA = 0x301;

    /**
     * True while a playback started from btn_sound is active, so the next tap stops it instead of
     * starting another. The manager's stopPlaying callback sets it back to false.
     */
    private boolean isClick = false;
    private Button btn_sound, btn_editdata;

    /**
     * tv_year_text keeps the label as inflated from the layout. initData can then restore it after
     * an earlier render without a birthday replaced it with the no-record string.
     */
    private TextView tv_year;
    private CharSequence tv_year_text;

    /**
     * Anchor for snackbars and for the popup in popWin. initProfile assigns it, and onCreate runs
     * initProfile before the window can gain focus and call popWin.
     */
    private View main_view;

    /**
     * filePath, fileName and length describe the cached voice description: its cache path, the
     * last URL segment and the duration. btn_sound plays only when length is nonzero and both
     * strings are longer than 3 characters.
     */
    private String filePath;
    private String fileName;
    private int length;

    /**
     * Replaced by a new instance on every play tap in showRecordPlayingView. It is set to null by
     * its own stopPlaying callback and again in onDestroy.
     */
    private PTVoicePlayManager voicePlayManager;
    private PTContactManager contactManager;

    //顶部图片序列
    private ViewPager viewPager;
    //适配器
    private PagerAdapter adapter;
    //图片序列
    private ArrayList<String> images;
    //bitmap 序列
    private ArrayList<Bitmap> bitmaps;

    /**
     * Each instantiateItem call overwrites this field, so it refers to the most recently created
     * header page only.
     */
    private ImageView im;

    /**
     * The profile last passed to initData. initAllService reads its time and help service lists,
     * and returns at once while it is null.
     */
    private PTProfile myProfile;

    /**
     * Template for the adapter-ready message. myThread copies it into a fresh message before each
     * send.
     */
    private Message message;

    //处理后得图
    private Bitmap bmBlur;

    //设置完适配器
    protected static final int GUIUPDATEIDENTIFIER = 0x101;

    //当前滑动索引
    private int pos = 0;
    //总页数
    private int maxPos = 0;
    //当前滑动状态
    private int currentPageScrollStatus;

    /**
     * Created on the main thread with that thread's looper. Setting the adapter here keeps the
     * ViewPager change on the UI thread after myThread has loaded the bitmaps off it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only GUIUPDATEIDENTIFIER is acted on; any other what value goes straight to super.
            switch (msg.what) {
                case GUIUPDATEIDENTIFIER:
                    // myThread sets obj to itself before sending, so the cast recovers the worker
                    // together with its source list, its URL copy and its loaded bitmaps.
                    myThread result = (myThread) msg.obj;
                    // Results from a worker whose list has since been replaced are ignored.
                    if (result.source == images && result.urls.equals(images)) {
                        // bitmaps must be replaced before setAdapter, because setAdapter
                        // immediately reads getCount and instantiateItem, and those read this
                        // field. Checking both identity and equality catches two cases: a list
                        // that was swapped out, and a list emptied in place by the receiver's
                        // clear.
                        bitmaps = result.loaded;
                        //设置适配器完毕
                        viewPager.setAdapter(adapter);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Registered in init. It clears the current list so that a worker still loading no longer
     * matches. It then drops queued adapter updates and re-renders from the profile returned by
     * getLocalCurrentUserProfile.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (images != null) {
                images.clear();
            }
            // Drops an update that a worker has already sent but the main looper has not yet
            // handled.
            myHandler.removeMessages(GUIUPDATEIDENTIFIER);
            // The profile comes back directly instead of through a callback. If it is null,
            // initData only hides the spinner and leaves the emptied images list in place.
            PTProfile newPTProfile = PTProfile.getLocalCurrentUserProfile();
            initData(newPTProfile);
        }
    };

    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Formats helper and comment timestamps as year/month/day with 24-hour time. One static
     * instance is shared by every instance of this activity.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");

    /**
     * The order matters. init finds the views that the profile callbacks and initData write to,
     * and initImage creates the pager and adapter. Any adapter message from myThread is handled on
     * the main looper only after onCreate returns, so the adapter exists by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_me);

        // HubUser.current() can return null. mUserName then stays null, and the time-number
        // fallback in initData sets null text.
        HubUser user = HubUser.current();
        if (user != null) {
            mUserName = user.getName();
        }

        Log.i(TAG, "当前用户的mUserName： " + mUserName);

        initToolbar();
        init();
        initProfile();
        initAuth();
        initImage();
    }

    /**
     * Runs each time the window gains focus. Every gain while offline shows the popup again, and
     * the popup's button finishes the activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged   hasFocus:" + hasFocus);
        if (hasFocus) {
            if (!DemoApplication.isNetworkConnected()) {
                popWin(getResources().getString(
                        R.string.error_is_not_net), getResources()
                        .getString(R.string.understand));
            }
        }
    }


    /**
     * Replaces the action bar contents with a custom layout that holds the return and edit
     * buttons.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions(int) replaces every display flag, so only the custom view remains and
        // the default title and home affordance are hidden.
        actionBar.setCustomView(R.layout.actionbar_personal_data_me);
        //显示自定义布局
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View customView = actionBar.getCustomView();
        Button btn_return = (Button) customView.findViewById(R.id.btn_return);
        // Both custom buttons route to this activity's onClick, which tells them apart by view id.
        btn_return.setOnClickListener(this);
        btn_editdata = (Button) customView.findViewById(R.id.btn_editdata);
        btn_editdata.setEnabled(true);
        btn_editdata.setOnClickListener(this);
    }


    /**
     * Registers the reload receiver that onDestroy unregisters. It also binds the views that
     * initData fills.
     */
    private void init() {
        IntentFilter int_filter = new IntentFilter("CTtime.broadcast.imageaction");
        registerReceiver(broadcastReceiver, int_filter);

        // The template message read by myThread when it obtains each outgoing message.
        message = new Message();

        // The loading indicator stays visible until initData runs or the profile fetch fails.
        waiting = findViewById(R.id.waiting);
        waiting.setVisibility(View.VISIBLE);
        tv_personal_name = (TextView) findViewById(R.id.tv_personal_name);
        tv_myself_describe = (TextView) findViewById(R.id.tv_myself_describe);
        iv_personal_gender_symbol = (ImageView) findViewById(R.id.iv_personal_gender_symbol);
        tv_personal_msgcost = (TextView) findViewById(R.id.tv_personal_msgcost);
        tv_personal_voicecost = (TextView) findViewById(R.id.tv_personal_voicecost);
        tv_personal_year = (TextView) findViewById(R.id.tv_personal_year);
        tv_myself_authentication = (TextView) findViewById(R.id.tv_myself_authentication);
        iv_authentication = (ImageView) findViewById(R.id.iv_authentication);

        tv_myself_school = (TextView) findViewById(R.id.tv_myself_school);
        tv_myself_major = (TextView) findViewById(R.id.tv_myself_major);
        tv_myself_company = (TextView) findViewById(R.id.tv_myself_company);
        tv_myself_position = (TextView) findViewById(R.id.tv_myself_position);

        tv_year = (TextView) findViewById(R.id.tv_year);
        // Captured before any profile render can replace the label text.
        tv_year_text = tv_year.getText();

        tv_myself_time_number = (TextView) findViewById(R.id.tv_myself_time_number);
        tv_myself_recommend_number = (TextView) findViewById(R.id.tv_myself_recommend_number);

        btn_sound = (Button) findViewById(R.id.btn_sound);
        btn_sound.setOnClickListener(this);
    }

    /**
     * The two branches differ only in the fetch call. Both render through initData on success, and
     * on a null profile they hide the spinner, show a retry snackbar and open the offline popup.
     */
    private void initProfile() {
        main_view = findViewById(R.id.main_view);


        // A userName longer than 3 characters selects that user's profile. Otherwise the current
        // user's profile is fetched.
        if (userName != null && userName.length() > 3) {
            PTProfile.getUserProfile(userName, new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile myProfile) {
                    Log.e(TAG, "getProfileCallback " + myProfile);
                    if (myProfile != null) {
                        initData(myProfile);
                    } else {
                        waiting.setVisibility(View.GONE);
                        ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), main_view);
                        popWin(getResources().getString(
                                R.string.error_is_not_net), getResources()
                                .getString(R.string.understand));
                    }
                }
            });
        } else {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile myProfile) {
                    Log.e(TAG, "getProfileCallback " + myProfile);
                    if (myProfile != null) {
                        initData(myProfile);
                    } else {
                        waiting.setVisibility(View.GONE);
                        ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), main_view);
                        popWin(getResources().getString(
                                R.string.error_is_not_net), getResources()
                                .getString(R.string.understand));
                    }
                }
            });
        }


    }

    /**
     * An authentication with status 2 is shown as authorized. Any other status, or a null result,
     * shows the not-authorized icon and text.
     */
    private void initAuth() {
        PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication auth) {
                if (auth != null) {
                    if (auth.getStatus() == 2) {
                        iv_authentication.setImageResource(R.drawable.my_personal_icon_authorized);
                        tv_myself_authentication.setText(getResources().getString(R.string.personal_data_authentication_already));
                    } else {
                        iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                        tv_myself_authentication.setText(getResources().getString(R.string.personal_data_authentication_not));
                    }
                } else {
                    iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                    tv_myself_authentication.setText(getResources().getString(R.string.personal_data_authentication_not));
                }
            }
        });
    }


    /**
     * Main render path, called from the profile callbacks and from the broadcast receiver. It
     * rebuilds images as a new list, fills the views, runs initAllService and then starts a new
     * image worker, even when the profile is null.
     */
    private void initData(PTProfile myProfile) {
        if (myProfile != null) {

            //图片集合初始化
            images = new ArrayList<>();
            // Stored so that initAllService, including the rebuild triggered by the countdown
            // loop, can read the service lists later.
            this.myProfile = myProfile;

            Log.i(TAG, this.myProfile.toString());

            String avator = myProfile.getAvator();

            HubUser user = HubUser.current();
            user.getName();

            List<String> userIcon = myProfile.getUserIcon();

            nickName = myProfile.getNickname();
            String timeID = myProfile.getTimeID();
            int gender = myProfile.getGender();
            String birthday = myProfile.getBirthday();
            // 此人描述
            String description = myProfile.getDescription();
            String desAudioUrl = myProfile.getDesAudioUrl();
            long desAudioDuration = myProfile.getDesAudioDuration();
            // 学校
            String school = myProfile.getSchool();
            // 专业
            String major = myProfile.getMajor() == null ? null : android.text.TextUtils.join(" ", myProfile.getMajor());
            //所在企业
            String company = myProfile.getCompany();
            // 职位
            String jobTitle = myProfile.getJobTitle();
            //手机号码
            String phoneNumber = myProfile.getPhone();

            // The pattern always prints two decimals and at least one integer digit, so 12 becomes
            // "12.00" and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("#0.00");
            tv_personal_msgcost.setText(df.format(myProfile.getMessageFee()));
            tv_personal_voicecost.setText(df.format(myProfile.getCallFee()));


            // A voice description needs a URL longer than 3 characters and a nonzero duration.
            // When it does not qualify, filePath, fileName and length are not cleared here, so
            // values from an earlier render stay in place.
            if (myProfile.getDesAudioUrl() != null && myProfile.getDesAudioUrl().length() > 3 && myProfile.getDesAudioDuration() != 0) {
                String cacheVoicePath;
                String desAudioUrl1 = myProfile.getDesAudioUrl();

                int desAudioDuration1 = myProfile.getDesAudioDuration();

                // The file name is the text after the last slash, so "a/b/voice.amr" gives
                // "voice.amr". A URL without a slash gives -1 + 1 = 0, which keeps the whole
                // string.
                String voiceName1 = desAudioUrl1.substring(desAudioUrl1.lastIndexOf("/") + 1);
                cacheVoicePath = getCacheDir() + "/" + voiceName1;

                Log.i(TAG, "cacheVoicePath=" + cacheVoicePath + "  ,voiceName=" + voiceName1);
                filePath = cacheVoicePath;

                fileName = voiceName1;
                length = desAudioDuration1;

                // Utils.saveOOSFile is called only when nothing exists yet at the cache path. A
                // voice file already cached from an earlier visit is left as it is.
                boolean existsFile = isExistsFile(cacheVoicePath);
                if (!existsFile) {
                    Utils.saveOOSFile(MyPersonalDataActivity.this, fileName, filePath);
                }
            }

            // A timeID longer than 3 characters is shown; otherwise the HubUser name read in
            // onCreate is shown.
            if (timeID != null && timeID.length() > 3) {
                tv_myself_time_number.setText(timeID);
            } else {
                tv_myself_time_number.setText(mUserName);
            }
            if (phoneNumber != null && phoneNumber.length() > 3) {
                tv_myself_recommend_number.setText(phoneNumber);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_recommend_number.setText(hello_everyone_mo);
            }


            // 0=女，1=男
            if (myProfile.getGender() == 1) {
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_male);
            }
            // The two checks are independent. A gender value other than 0 or 1 leaves whatever
            // icon the view already had.
            if (myProfile.getGender() == 0) {
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_female);
            }

            // The avatar goes in first, at index 0. That is the image myThread blurs and the one
            // onPageScrolled loads into the portrait.
            if (myProfile.getAvator() != null && myProfile.getAvator().length() > 3) {
                images.add(avator);
            }

            // The user icons follow in their own order. An avatar plus two icons gives three URLs
            // and header pages 0 to 2.
            if (myProfile.getUserIcon() != null && myProfile.getUserIcon().size() > 0) {
                for (String userItem : userIcon) {
                    images.add(userItem);
                }
            }

            Log.i(TAG, "images = " + images.toString());

            if (myProfile.getNickname() != null) {
                tv_personal_name.setText(myProfile.getNickname());
            }

            // Today's year, month and day. Calendar.MONTH is zero-based here and in the birthday
            // calendar, so the two compare directly.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR); //获取年份
            int month = cal.get(Calendar.MONTH);  //获取月份
            int day = cal.get(Calendar.DATE); //获取日

            if (myProfile.getBirthday() != null && myProfile.getBirthday().length() > 3) {

                tv_year.setVisibility(View.VISIBLE);
                // Restores the inflated label, which the no-birthday branch may have replaced on
                // an earlier render.
                tv_year.setText(tv_year_text);
                tv_personal_year.setVisibility(View.VISIBLE);

                // 注意：SimpleDateFormat构造函数的样式与strDate的样式必须相符
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                //必须捕获异常
                Date date1 = null;
                try {
                    // The birthday must start in yyyy-MM-dd form. A text that cannot be parsed
                    // throws ParseException, and the catch leaves tv_personal_year with its
                    // previous text.
                    date1 = format.parse(birthday);

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date1);
                    int year1 = cal1.get(Calendar.YEAR); //获取年份
                    int month1 = cal1.get(Calendar.MONTH);  //获取月份
                    int day1 = cal1.get(Calendar.DATE); //获取日

                    Log.i(TAG, "我生日为：" + year1 + "年" + (month1 + 1) + "月" + day1 + "日");
                    Log.i(TAG, "今天日期为：" + year + "年" + (month + 1) + "月" + day + "日");

                    // Subtracts one year when the birthday has not yet come this year. For
                    // example, a year difference of 30 with the same month, a birth day of 20 and
                    // today being 19 gives 29; if today is 20 or later, it stays 30.
                    int age = year - year1;

                    if (month < month1) {
                        age--;
                    } else if (month == month1 && day < day1) {
                        age--;
                    }

                    Log.i(TAG, "今天年龄为：" + age);


                    tv_personal_year.setText("" + age);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            } else {
                // Without a birthday, the label shows the no-record text and the age number is
                // hidden.
                tv_year.setVisibility(View.VISIBLE);
                tv_personal_year.setVisibility(View.GONE);
                tv_year.setText(getResources().getString(R.string.no_record_now));
            }

            // The span styles characters 0 to 3 of the combined text. These fall inside the
            // greeting prefix when that prefix is at least three characters long.
            if (myProfile.getDescription() != null && myProfile.getDescription().length() > 1) {


                String hello_everyone = getResources().getString(R.string.personal_data_hello_everyone);

                SpannableString styledText = new SpannableString(hello_everyone + description);
                styledText.setSpan(new TextAppearanceSpan(this, R.style.style0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_myself_describe.setText(styledText, TextView.BufferType.SPANNABLE);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_describe.setText(hello_everyone_mo);
            }

            // Each of these fields is shown when it is longer than 1 character. Otherwise it shows
            // the same placeholder string used for an empty description.
            if (myProfile.getSchool() != null && myProfile.getSchool().length() > 1) {
                tv_myself_school.setText(school);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_school.setText(hello_everyone_mo);
            }

            // getMajor yields several entries that are joined with spaces, so two entries "Math"
            // and "Physics" display as "Math Physics". The length test applies to the joined text.
            if (myProfile.getMajor() != null && android.text.TextUtils.join(" ", myProfile.getMajor()).length() > 1) {
                tv_myself_major.setText(major);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_major.setText(hello_everyone_mo);
            }

            if (myProfile.getCompany() != null && myProfile.getCompany().length() > 1) {
                tv_myself_company.setText(company);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_company.setText(hello_everyone_mo);
            }

            if (myProfile.getJobTitle() != null && myProfile.getJobTitle().length() > 1) {
                tv_myself_position.setText(jobTitle);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_position.setText(hello_everyone_mo);
            }

            // Hidden before the service cards load, since initAllService fills them
            // asynchronously.
            waiting.setVisibility(View.GONE);

            initAllService();
        } else {
            // A null profile only ends the loading state; the header image worker is still
            // started.
            waiting.setVisibility(View.GONE);
        }
        //获取网络图片，
        new Thread(new myThread()).start();
    }

    /**
     * Builds the header adapter. Its page count comes from bitmaps, so the pager stays empty until
     * myHandler installs a worker's results.
     */
    private void initImage() {
        iv_personal_portrait = (CircleImageView) findViewById(R.id.iv_personal_portrait);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);

        //适配器
        adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Returns 0 while bitmaps is null or empty, so an adapter set before any load
                // shows no pages.
                return bitmaps != null && bitmaps.size() > 0 ? bitmaps.size() : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object arg1) {
                return view == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object o) {
                // Pages are not reused; each page view is dropped here and created again in
                // instantiateItem.
                container.removeView((View) o);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                // A new ImageView is created for every page, center-cropped over the shadow
                // background.
                im = new ImageView(MyPersonalDataActivity.this);

                im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                im.setBackgroundResource(R.drawable.actionbar_bg_shadows);
                // A null entry, left by a failed load in myThread, shows the default login image
                // instead.
                if (bitmaps != null && bitmaps.size() > 0) {
                    //判断
                    if (bitmaps.get(position) != null) {
                        im.setImageBitmap(bitmaps.get(position));
                    } else {
                        im.setImageResource(R.drawable.my_login_img_default);
                    }
                } else {
                    im.setImageResource(R.drawable.my_login_img_default);
                }

                im.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The page position is used directly as the index into images. This lines
                        // up because the handler installs bitmaps only when the worker's URL copy
                        // equals images, one bitmap per URL in the same order.
                        if (images.size() > 0) {
                            imageBrower(position, images);
                            Log.i(TAG, "images :" + images.toString());
                        } else {
                            ToastUtil.showSnackbar(getResources().getString(R.string.is_not_image), main_view);
                        }

                    }
                });

                container.addView(im);

                return im;
            }
        };


    }

    /**
     * LookImageActivity receives the whole URL list under image_urls and the page that was tapped
     * under image_index.
     */
    protected void imageBrower(int position, ArrayList<String> urls2) {
        Intent intent = new Intent(MyPersonalDataActivity.this,
                LookImageActivity.class);
        intent.putExtra("image_urls", urls2);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }


    /**
     * Each click disables the tapped view and re-enables it 2 seconds later through myHandler.
     * Repeated taps within that window are ignored.
     */
    @Override
    public void onClick(final View view) {

        view.setEnabled(false);
        // 防抖动
        int viewId = view.getId();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2 * 1000);

        //判断点击的按钮 的 id
        switch (viewId) {
            case R.id.btn_return:
                //返回按钮
                finish();
                break;
            case R.id.btn_editdata:
                //编辑按钮
                Intent intent = new Intent();
                intent.setClass(MyPersonalDataActivity.this,
                        PersonalDataEditActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_sound:
                //临时播放语音
                if (length != 0 && filePath != null && filePath.length() > 3 && fileName != null && fileName.length() > 3) {
                    // The first tap starts playback and sets isClick. A later tap while isClick is
                    // still true only stops playback if it is running.
                    if (!isClick) {
                        isClick = true;

                        // This call assigns a fresh voicePlayManager, so the isPlaying check and
                        // the play or resume call below go to the new instance.
                        showRecordPlayingView(length, filePath, fileName);

                        if (voicePlayManager.isPlaying()) {
                            voicePlayManager.resume();
                        } else {

                            voicePlayManager.playVoice(filePath);
                        }

                    } else {
                        if (voicePlayManager.isPlaying()) {
                            voicePlayManager.stopPlayVoice();
                        }
                    }
                } else {
                    // The snackbar's built-in text view is looked up by its support-library id so
                    // its color can be overridden.
                    Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.no_record_voice),
                            Snackbar.LENGTH_SHORT);
                    View snackbar_view = snackbar.getView();

                    TextView snackbar_textView = (TextView) snackbar_view.findViewById(R.id.snackbar_text);
                    snackbar_textView.setTextColor(Color.parseColor("#FFF7F7F7"));
                    snackbar.show();
                }
                break;
        }
    }


    //播放语音
    private void showRecordPlayingView(int length, String filePath, String filename) {

        // The previous manager is paused before the field is overwritten, because after the
        // reassignment this method keeps no reference to it.
        if (voicePlayManager != null) {
            voicePlayManager.pause();
        }
        //语音播放
        voicePlayManager = new PTVoicePlayManager(this, new PTVoicePlayManager.OnPlayCallback() {

            @Override
            public void startPlaying() {
                Log.i(TAG, "startPlaying");
                // The button shows the stop image while playback runs, and the play image again
                // once stopPlaying fires.
                btn_sound.setBackgroundResource(R.drawable.voice_icon_stop);

            }

            @Override
            public void stopPlaying() {
                Log.i(TAG, "stopPlaying");
                // Clearing the field and isClick here means the next tap builds a new manager and
                // starts over.
                voicePlayManager = null;
                btn_sound.setBackgroundResource(R.drawable.voice_icon_play);
                isClick = false;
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

    /**
     * Called many times during a drag. Each call reloads the portrait from the first URL. The
     * portrait is shown only while pos is 0 and hidden on middle pages; on the page equal to
     * maxPos its visibility is left unchanged.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        Log.e(TAG, "position" + position + "positionOffset"
                + positionOffset + "positionOffsetPixels=" + positionOffsetPixels + "pos=" + pos);

        if (images != null && images.size() > 0) {

            // Utils.getUriToView gets the avatar URL when the profile has one; otherwise index 0
            // holds the first user icon.
            Utils.getUriToView(this, images.get(0), iv_personal_portrait);

        } else {
            iv_personal_portrait.setImageResource(R.drawable.my_login_img_default);
        }

        // maxPos starts at 0 and changes only through setMaxPage. With maxPos at 0, every page
        // after the first takes the hiding branch, so the portrait disappears on pages 1, 2 and so
        // on.
        if (pos == 0) {
            iv_personal_portrait.setVisibility(View.VISIBLE);
        } else if (pos == maxPos) {

            if (positionOffsetPixels == 0 && currentPageScrollStatus == 1) {
            }
        } else {
            iv_personal_portrait.setVisibility(View.GONE);
        }


    }

    /**
     * Records the settled page, which the next onPageScrolled call uses to decide the portrait's
     * visibility.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e(TAG, "position" + position);

        setCurrentPos(position);
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        Log.e(TAG, "state===" + state);
        // Stores the ViewPager scroll state: 0 for idle, 1 for dragging, 2 for settling.
        currentPageScrollStatus = state;

    }

    public void setMaxPage(int position) {
        maxPos = position;
    }

    public void setCurrentPos(int position) {
        pos = position;
    }

    /**
     * Reports whether a file exists at the given path. Any exception while checking counts as not
     * existing.
     */
    public boolean isExistsFile(String cachePath) {


        boolean isExistsFile = false;
        try {
            File f = new File(cachePath);
            if (f.exists()) {
                isExistsFile = true;
            }
        } catch (Exception e) {
            isExistsFile = false;
        }
        return isExistsFile;
    }

    // 声明一个获取图片的异步加载器
    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

    /**
     * Sets up the shared universal image loader: lowered thread priority, one cached size per
     * image in memory, MD5-derived disk file names, a 50 MiB disk cache, and newest requests
     * served first.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());

    }

    /**
     * Runs on its own thread because Picasso's get() blocks while it fetches or decodes, and
     * Picasso refuses get() on the main thread.
     */
    class myThread implements Runnable {
        // Taken on the main thread when the worker is created, so later changes to images do not
        // reach this worker.
        final ArrayList<String> source = images;
        final ArrayList<String> urls = images == null ? null : new ArrayList<String>(images);
        final ArrayList<Bitmap> loaded = new ArrayList<Bitmap>();

        @Override
        public void run() {
            // These locals shadow the activity fields of the same names, so the loop reads this
            // worker's copy and writes into its own result list, never into the activity's current
            // lists.
            final ArrayList<String> images = urls;
            final ArrayList<Bitmap> bitmaps = loaded;
            // This local shadows the activity's bmBlur field, which this worker therefore never
            // changes.
            Bitmap bmBlur = null;
            //如果有的话

            if (images != null && images.size() > 0) {

                for (int i = 0; i < (images == null ? 0 : images.size()); i++) {

                    // The cache file name is the last URL segment with ".jpg" appended, so a URL
                    // ending in "/abc" is looked up as abc.jpg in the app cache directory.
                    String photoName = images.get(i).substring(images.get(i).lastIndexOf("/") + 1);
                    String cachePath = getCacheDir() + "/" + photoName + ".jpg";

                    Log.i(TAG, "cachePath=" + cachePath + "  ,photoName=" + photoName);

                    Bitmap bitmap = null;
                    try {
                        // A cached file is tried first, then the network URL when it is longer
                        // than 3 characters. An unusable URL falls back to the default login
                        // drawable.
                        if (isExistsFile(cachePath)) {
                            Log.i(TAG, "从cache文件中加载");
                            bitmap = Picasso.with(MyPersonalDataActivity.this).load(new File(cachePath)).get();
                        } else {
                            Log.i(TAG, "从网上中加载");
                            if (images.get(i) != null && images.get(i).length() > 3) {
                                bitmap = Picasso.with(MyPersonalDataActivity.this).load(images.get(i)).get();
                            } else {
                                bitmap = Picasso.with(MyPersonalDataActivity.this).load(R.drawable.my_login_img_default).get();
                            }
                        }
                    } catch (IOException e) {
                        // A failed load leaves bitmap null. The entry is still appended, and the
                        // header shows the default image for that page.
                        e.printStackTrace();
                    }


                    // 第一张图做模糊处理
                    if (i == 0) {
                        // The first image is blurred with radius 70. If it failed to load, bmBlur
                        // stays null and null is appended; every later entry is appended
                        // unprocessed.
                        if (bitmap != null) {
                            bmBlur = NativeStackBlur.process(bitmap, 70);
                        }
                    } else {
                        bmBlur = bitmap;
                    }
                    //添加处理好得图片
                    bitmaps.add(bmBlur);
                }

            }

            //处理图片数量和原始数量相同
            if (images != null && bitmaps.size() == images.size()) {
                // Each send uses a fresh Message from obtainMessage, carrying this worker so the
                // handler can check that its list is still current.
                Message curmsg = myHandler.obtainMessage(message.what, message.obj);
                // Both fields are overwritten right after obtainMessage, so the template's values
                // have no effect. The loop appends exactly one entry per URL, including null
                // entries, so the sizes match whenever the loop completes; an empty list (0 and 0)
                // also sends.
                curmsg.what = GUIUPDATEIDENTIFIER;
                curmsg.obj = this;
                myHandler.sendMessage(curmsg);
            }


        }
    }

    /**
     * The receiver is unregistered before sending, and images is cleared so a pending adapter
     * update is ignored. The closing broadcast uses the same action as the constant action.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init; unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(broadcastReceiver);
        // Clearing the flag stops the loop after its current tick. Removing every callback on
        // mHander also drops the countdown tick that is already queued.
        stopTimeUp();
        mHander.removeCallbacksAndMessages(null);
        images = null;
        // Stops any voice still playing so it does not outlive the screen.
        if (voicePlayManager != null) {
            voicePlayManager.stopPlayVoice();
            voicePlayManager = null;
        }

        //发送广播
        Intent intent = new Intent("CTtime.broadcast.imageactionmain");
        // The string extra "data" goes out with the closing broadcast.
        intent.putExtra("data", "yes i am data");
        sendBroadcast(intent);
    }

    /**
     * Rebuilds every service card from myProfile after clearing the layout and mapTimeUp. Time
     * cards are added as each getServiceByID callback arrives, while help cards are added at once,
     * so the final order depends on callback timing.
     */
    private void initAllService() {
        if (myProfile == null) {
            return;
        }
        final LinearLayout all_services_layout = (LinearLayout) findViewById(R.id.all_services_layout);
        all_services_layout.removeAllViews();
        // The map is emptied here and refilled by the help loop below with the countdown views
        // that are still counting.
        mapTimeUp.clear();

        List<PTTimeService> listTime = myProfile.getListTimeService();
        Log.i(TAG, "initAllService listTime=" + listTime);
        if (null != listTime && listTime.size() > 0) {

            for (PTTimeService timeItem : listTime) {
                // Each time service is fetched again by its id; only the id is taken from the
                // profile's list entry.
                PTTimeService.getServiceByID(timeItem.getId(), new PTTimeService.GetOneCallback() {

                    @Override
                    public void onServiceLoaded(final PTTimeService time) {
                        if (time != null) {

                            View view = View.inflate(MyPersonalDataActivity.this, R.layout.view_time_service_for_peronal_data, null);
                            all_services_layout.addView(view);

                            View btn_apply = view.findViewById(R.id.btn_apply);
                            HubUser hubUser = HubUser.current();
                            // The apply button is hidden on the current user's own service. Other
                            // users get a button that opens the purchase screen with that service.
                            if (hubUser != null && hubUser.getName().equals(time.getUserID())) {
                                btn_apply.setVisibility(View.GONE);
                            } else {
                                btn_apply.setVisibility(View.VISIBLE);
                                btn_apply.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (time != null) {
                                            Intent i = new Intent(MyPersonalDataActivity.this, BuyTimeServiceActivity.class);
                                            i.putExtra("KeyTimeService", time);
                                            startActivity(i);
                                        }
                                    }
                                });
                            }


                            TextView tag = (TextView) view.findViewById(R.id.tag);
                            String tagStr = time.getTag();
                            // An empty or null tag falls back to the empty-input string.
                            if (tagStr == null || tagStr.length() == 0) {
                                tagStr = getString(R.string.empty_input);
                            }

                            tag.setText(tagStr);

                            TextView price = (TextView) view.findViewById(R.id.price);
                            // Prefixes the yuan sign and keeps two decimals, so 8 becomes "￥8.00".
                            price.setText(new DecimalFormat("￥#0.00").format(time.getPrice()));

                            // This local list of service images shadows the activity's header URL
                            // list inside this callback.
                            final List<PTServiceImage> images = PTServiceImage.fromUrls(time.getImages());
                            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);

                            // With no images, any adapter on the inflated pager is cleared.
                            if (images == null || images.size() == 0) {
                                viewPager.setAdapter(null);
                            } else {

                                // One page view is inflated per image in advance. instantiateItem
                                // and destroyItem add and remove these same views instead of
                                // creating new ones.
                                final View[] imgViewLayouts = new View[images.size()];
                                for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                                    View imgView = View.inflate(MyPersonalDataActivity.this, R.layout.publish_list_image_item, null);
                                    imgViewLayouts[mi] = imgView;
                                }

                                viewPager.setAdapter(new PagerAdapter() {
                                    @Override
                                    public int getCount() {
                                        return imgViewLayouts.length;
                                    }

                                    @Override
                                    public boolean isViewFromObject(View arg0, Object arg1) {
                                        return arg0 == arg1;
                                    }

                                    @Override
                                    public void destroyItem(View container, int position, Object object) {
                                        ((ViewPager) container).removeView(imgViewLayouts[position]);
                                    }

                                    @Override
                                    public Object instantiateItem(View container, int position) {

                                        final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);

                                        final PTServiceImage si = images.get(position);

                                        // Time-service images are requested again on every
                                        // instantiateItem, because nothing stores the loaded
                                        // bitmap on the image object.
                                        loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {

                                            @Override
                                            public void imageLoaded(Bitmap bitmap,
                                                                    String imageUrl, String info) {
                                                if (bitmap != null) {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        }, null);


                                        ((ViewPager) container).addView(imgViewLayouts[position], 0);
                                        // The returned key is the page view itself, which matches
                                        // the identity check in isViewFromObject.
                                        return imgViewLayouts[position];
                                    }


                                });

                            }


                            // Comments are loaded separately for each card.
                            refreshComments(time, view);

                            // The card body and the mask over its image pager both open the time
                            // service detail screen.
                            View item_main_body = view.findViewById(R.id.item_main_body);
                            item_main_body.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(MyPersonalDataActivity.this, TimeServiceActivity.class);
                                    i.putExtra("KeyTimeService", time);
                                    startActivity(i);
                                }
                            });

                            View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                            viewPager_mask.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(MyPersonalDataActivity.this, TimeServiceActivity.class);
                                    i.putExtra("KeyTimeService", time);
                                    startActivity(i);
                                }
                            });

                        }
                    }
                });

            }

        }


        final List<PTHelpService> listHelp = myProfile.getListHelpService();
        Log.i(TAG, "initAllService listHelp=" + listHelp);
        if (null != listHelp && listHelp.size() > 0) {

            // Help cards are built synchronously, one per entry, in list order.
            for (final PTHelpService help : listHelp) {
                View view = View.inflate(this, R.layout.view_help_service_for_personal_data, null);
                all_services_layout.addView(view);

                View btn_apply_layout = view.findViewById(R.id.btn_apply_layout);

                // isMyService hides the apply area on the user's own service and chooses which
                // buyer-defined price text to show.
                boolean isMyService;
                HubUser hubUser = HubUser.current();
                if (hubUser != null && hubUser.getName().equals(help.getUserID())) {
                    isMyService = true;
                    btn_apply_layout.setVisibility(View.GONE);

                } else {
                    isMyService = false;
                    btn_apply_layout.setVisibility(View.VISIBLE);

                    View btn_apply = view.findViewById(R.id.btn_apply);
                    btn_apply.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (help != null) {
                                Log.d(TAG, "" + help.toString());
                                Intent i = new Intent(MyPersonalDataActivity.this, ApplyHelpActivity.class);
                                // The tag holds the current user's earlier application when
                                // refreshHelperList found one. ApplyHelpActivity then receives it
                                // alongside the price and the help id.
                                PTHelper myHelper = (PTHelper) v.getTag();
                                if (myHelper != null) {
                                    i.putExtra("KeyHelper", myHelper);
                                }
                                i.putExtra("KeyPrice", help.getPrice());
                                i.putExtra("KeyHelpID", help.getId());
                                Log.d(TAG, "helpService.getId()=" + help.getId());
                                // Started with request code 116.
                                startActivityForResult(i, 116);
                            }
                        }
                    });
                }

                TextView tag = (TextView) view.findViewById(R.id.tag);
                String tagStr = help.getTag();
                if (tagStr == null || tagStr.length() == 0) {
                    tagStr = getString(R.string.empty_input);
                }

                tag.setText(tagStr);

                TextView price = (TextView) view.findViewById(R.id.price);

                TextView price_unit = (TextView) view.findViewById(R.id.price_unit);

                // A negative price means the buyer sets the price. The unit is then made
                // INVISIBLE, which keeps its space in the layout.
                if (help.getPrice() >= 0) {
                    price.setText(new DecimalFormat("￥#0.00").format(help.getPrice()));
                    price_unit.setVisibility(View.VISIBLE);
                } else {
                    price.setText(isMyService ? R.string.buyer_define_price : R.string.buyer_define_price_2);
                    price_unit.setVisibility(View.INVISIBLE);
                }

                TextView desc = (TextView) view.findViewById(R.id.desc);
                desc.setText(help.getDescription());

                TextView location_address = (TextView) view.findViewById(R.id.location_address);
                location_address.setText(help.getAddress());

                boolean isDraft = false;

                TextView time_count = (TextView) view.findViewById(R.id.time_count);
                boolean isTimeUP = false;
                // Status 2 is a draft shown as unpublished and status 10 is shown as all done. Any
                // other status counts down while the service time is ahead and is marked overdue
                // once it has passed. Every non-counting branch removes the view from mapTimeUp.
                if (help.getStatus() == 2) {
                    isDraft = true;
                    time_count.setText(R.string.not_publish);
                    mapTimeUp.remove(time_count);
                } else if (help.getStatus() == 10) {
                    time_count.setText(R.string.all_done);
                    mapTimeUp.remove(time_count);
                } else if (help.getServiceTime() - System.currentTimeMillis() > 0) {
                    // The text stays empty until the countdown loop writes it. startTimeUp at the
                    // end of this method runs a tick at once when the loop is idle; otherwise the
                    // view is filled within a second.
                    time_count.setText(null);
                    mapTimeUp.put(time_count, help);
                } else {
                    time_count.setText(R.string.overdue);
                    mapTimeUp.remove(time_count);
                    isTimeUP = true;
                }

                TextView apply_tail = (TextView) view.findViewById(R.id.apply_tail);
                TextView apply_head = (TextView) view.findViewById(R.id.apply_head);

                TextView apply = (TextView) view.findViewById(R.id.apply);
                TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);
                apply.setText("" + help.getApply());
                apply_2.setText("" + help.getApply());

                // Overdue cards are drawn entirely in gray. Live cards use a red price, apply
                // count and countdown, except that a draft's countdown text stays gray.
                if (isTimeUP) {
                    time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));

                    price.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    price_unit.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    apply.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    apply_tail.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    apply_head.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));

                } else {
                    if (isDraft) {
                        time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    } else {
                        time_count.setTextColor(getResources().getColor(R.color.main_text_red_color));
                    }
                    price.setTextColor(getResources().getColor(R.color.main_text_red_color));
                    price_unit.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                    apply.setTextColor(getResources().getColor(R.color.main_text_red_color));
                    apply_tail.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                    apply_head.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                }

                View top_imgs_layout = view.findViewById(R.id.top_imgs_layout);
                // Help images keep their loaded bitmap in si.bitmap, so rebuilt cards reuse it
                // instead of loading again.
                final List<PTServiceImage> images = help.getImages();
                ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);


                // Copied into a final local so the adapter's asynchronous load callback can read
                // it.
                final boolean fIsTimeUp = isTimeUP;
                if (images == null || images.size() == 0) {
                    viewPager.setAdapter(null);
                    top_imgs_layout.setVisibility(View.GONE);
                } else {
                    top_imgs_layout.setVisibility(View.VISIBLE);

                    final View[] imgViewLayouts = new View[images.size()];
                    for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                        View imgView = View.inflate(this, R.layout.publish_list_image_item, null);
                        imgViewLayouts[mi] = imgView;
                    }

                    viewPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imgViewLayouts.length;
                        }

                        @Override
                        public boolean isViewFromObject(View arg0, Object arg1) {
                            return arg0 == arg1;
                        }

                        @Override
                        public void destroyItem(View container, int position, Object object) {
                            ((ViewPager) container).removeView(imgViewLayouts[position]);
                        }

                        @Override
                        public Object instantiateItem(View container, int position) {

                            final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);

                            final PTServiceImage si = images.get(position);

                            // The first load stores a grey copy when the service is overdue. A
                            // cached bitmap is passed through grey again at display time for
                            // overdue services.
                            if (si.bitmap == null) {
                                loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {

                                    @Override
                                    public void imageLoaded(Bitmap bitmap,
                                                            String imageUrl, String info) {
                                        if (bitmap != null) {
                                            if (fIsTimeUp) {
                                                si.bitmap = PTAsyncImageLoader.grey(bitmap);
                                                imageView.setImageBitmap(si.bitmap);
                                            } else {
                                                si.bitmap = bitmap;
                                                imageView.setImageBitmap(bitmap);
                                            }

                                        }
                                    }
                                }, null);
                            } else {
                                imageView.setImageBitmap(fIsTimeUp ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
                            }
                            ((ViewPager) container).addView(imgViewLayouts[position], 0);
                            return imgViewLayouts[position];
                        }
                    });

                    // Removes any earlier listener before adding the one that records the shown
                    // page.
                    viewPager.clearOnPageChangeListeners();
                    viewPager.addOnPageChangeListener(new OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            // The page index is saved on the help object itself. When cards are
                            // rebuilt, for example after a countdown expires, setCurrentItem
                            // restores the page the user was on.
                            help.imagePageIndex = position;
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                            help.imagePageIndex = arg0;
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }
                    });

                    viewPager.setCurrentItem(help.imagePageIndex);
                }


                // Loads the applicants for this help card and updates its counters when they
                // arrive.
                refreshHelperList(help, view);

                View item_main_body = view.findViewById(R.id.item_main_body);
                item_main_body.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyPersonalDataActivity.this, HelpServiceActivity.class);
                        // The service is handed over through a static setter on
                        // HelpServiceActivity, not as an intent extra.
                        HelpServiceActivity.setHelpService(help);
                        startActivity(i);
                    }
                });

                View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                viewPager_mask.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyPersonalDataActivity.this, HelpServiceActivity.class);
                        HelpServiceActivity.setHelpService(help);
                        startActivity(i);
                    }
                });

            }

        }

        // Starts the countdown loop if it is not already running. The loop stops itself when no
        // counting views remain.
        startTimeUp();
    }


    //倒计时
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<>();
    /**
     * Used only for countdown ticks, so onDestroy can drop all of them with a single
     * removeCallbacksAndMessages(null).
     */
    private Handler mHander = new Handler();
    /**
     * Guards against a second loop. While it is true, startTimeUp does nothing.
     */
    private boolean isTimeUpRunning = false;

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    /**
     * HOUR is 3,600,000 ms and MINUTE is 60,000 ms.
     */
    private static final long HOUR = 60 * MINUTE;

    /**
     * Only clears the flag. A tick already queued still runs runTimeUp, which sees the flag and
     * posts nothing further.
     */
    public synchronized void stopTimeUp() {
        isTimeUpRunning = false;
    }

    /**
     * Runs the first tick synchronously on the calling thread when the loop is idle.
     */
    public synchronized void startTimeUp() {
        if (!isTimeUpRunning) {
            isTimeUpRunning = true;
            runTimeUp();
        }
    }

    /**
     * Each tick writes every remaining time, marks expired entries overdue and removes them from
     * the map, rebuilds the cards if any expired, then posts the next tick one second later.
     */
    private synchronized void runTimeUp() {
        if (isTimeUpRunning) {
            // An empty map ends the loop. A later initAllService that registers new countdowns
            // starts it again through startTimeUp.
            if (mapTimeUp.size() == 0) {
                stopTimeUp();
            } else {
                Set<TextView> keySet = mapTimeUp.keySet();
                long now = System.currentTimeMillis();
                boolean hasTimeUp = false;
                Iterator<TextView> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    TextView tv = iterator.next();
                    PTHelpService helpService = mapTimeUp.get(tv);
                    // Each tick recomputes from the current clock, so small delays in the
                    // one-second posting do not accumulate into the displayed value.
                    long restTime = helpService.getServiceTime() - now;
                    if (restTime > 0) {
                        // Example: restTime 3,725,000 ms gives hour 1, min (125,000 / 60,000) = 2
                        // and sec (5,000 / 1,000) = 5, shown as "01:02:05". Hours of 100 or more
                        // simply print more digits.
                        long hour = restTime / HOUR;
                        long min = (restTime - hour * HOUR) / MINUTE;
                        long sec = (restTime - hour * HOUR - min * MINUTE) / SECOND;
                        StringBuilder sb = new StringBuilder();
                        if (hour < 10) {
                            sb.append("0");
                        }
                        sb.append(hour);
                        sb.append(":");
                        if (min < 10) {
                            sb.append("0");
                        }
                        sb.append(min);
                        sb.append(":");
                        if (sec < 10) {
                            sb.append("0");
                        }
                        sb.append(sec);
                        tv.setText(sb.toString());
                    } else {
                        tv.setText(R.string.overdue);
                        // 过期的不再计时，避免每秒重复刷新列表
                        iterator.remove();
                        hasTimeUp = true;
                    }
                }
                // The rebuild runs after the iteration ends, and it clears and refills mapTimeUp.
                // The expired service is now in the past, so it comes back as an overdue, grayed
                // card and does not re-enter the map.
                if (hasTimeUp) {
                    initAllService();
                }

                mHander.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        runTimeUp();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Fetches the applicants for one help card and rebuilds its apply list, marks the current
     * user's own application, and updates the apply counts.
     */
    private void refreshHelperList(final PTHelpService help, final View view) {
        if (help != null && view != null) {
            PTHelper.getHelperByHelpServiceID(help.getId(), 0, 1000, true, new PTHelper.GetCallback() {

                @Override
                public void onResult(final List<PTHelper> helperList) {
                    LinearLayout apply_list = (LinearLayout) view.findViewById(R.id.apply_list);
                    apply_list.removeAllViews();

                    final View btn_see_all = view.findViewById(R.id.btn_see_all);
                    // With no applicants, the see-all button is hidden and the stored apply count
                    // is reset to 0.
                    if (helperList == null || helperList.size() == 0) {
                        btn_see_all.setVisibility(View.GONE);
                        help.setApply(0);
                    } else {

                        // The count is taken before the collapsed branch below removes the first
                        // helper from the list.
                        help.setApply(helperList.size());

                        HubUser hubUser = HubUser.current();
                        if (hubUser != null && hubUser.getName() != null) {
                            String username = hubUser.getName();
                            // When the current user is among the applicants, their button is
                            // relabeled for editing and their helper is stored as the button's
                            // tag, which the apply click listener reads.
                            for (PTHelper helper : helperList) {
                                if (username.equals(helper.getUserID())) {
                                    TextView btn_apply = (TextView) view.findViewById(R.id.btn_apply);
                                    btn_apply.setText(R.string.apply_help_edit);
                                    btn_apply.setTag(helper);
                                    break;
                                }
                            }
                        }

                        // A per-id flag remembers that the list was expanded, so rebuilt cards
                        // show every applicant again without the button.
                        Boolean isShowAllApply = isShowAllApplyMap.get(help.getId());
                        if (isShowAllApply != null && isShowAllApply) {
                            btn_see_all.setVisibility(View.GONE);
                            addHelpersToList(help, helperList, view);
                        } else {
                            // In collapsed mode only the first helper is shown, and it is removed
                            // from the list so that see-all appends just the rest. For example, 3
                            // helpers show 1, and see-all adds the other 2.
                            boolean isOnlyOne = helperList.size() == 1;
                            PTHelper helper = helperList.get(0);
                            addHelperToList(help, helper, view);
                            helperList.remove(helper);
                            if (isOnlyOne) {
                                btn_see_all.setVisibility(View.GONE);
                            } else {
                                btn_see_all.setVisibility(View.VISIBLE);
                                btn_see_all.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        isShowAllApplyMap.put(help.getId(), true);
                                        addHelpersToList(help, helperList, view);
                                        btn_see_all.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }

                    // Runs after setApply, so both counters show the fetched number of applicants.
                    updateApplyNumber(help, view);
                }
            });
        }
    }

    /**
     * Keyed by service id. refreshHelperList writes and reads it, and refreshComments also reads
     * it using time service ids.
     */
    private Map<String, Boolean> isShowAllApplyMap = new HashMap<>();

    /**
     * Writes the help's apply count into both counter views of the card.
     */
    private void updateApplyNumber(PTHelpService help, View view) {
        TextView apply = (TextView) view.findViewById(R.id.apply);
        TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);
        apply.setText("" + help.getApply());
        apply_2.setText("" + help.getApply());
    }

    private void addHelpersToList(PTHelpService helpService, List<PTHelper> helperList, View view) {
        for (PTHelper helper : helperList) {
            addHelperToList(helpService, helper, view);
        }
    }

    /**
     * Inflates one applicant row. Only the owner of the help service can tap a row through to
     * BuyHelperActivity, which receives the helper, tag, apply count and service time; taps by
     * anyone else do nothing. The avatar is fetched from the applicant's profile.
     */
    private void addHelperToList(final PTHelpService helpService, final PTHelper helper, final View mainView) {
        LinearLayout apply_list = (LinearLayout) mainView.findViewById(R.id.apply_list);
        View view = View.inflate(this, R.layout.apply_list_item, null);

        //为view添加按钮监听事件
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                HubUser hubUser = HubUser.current();
                if (hubUser != null && hubUser.getName() != null && helpService != null && hubUser.getName().equals(helpService.getUserID())) {
                    Intent i = new Intent(MyPersonalDataActivity.this, BuyHelperActivity.class);
                    i.putExtra("KeyHelper", helper);
                    i.putExtra("KeyTag", helpService.getTag());
                    i.putExtra("KeyHelperCount", helpService.getApply());
                    i.putExtra("KeyServiceTime", helpService.getServiceTime());
                    startActivity(i);
                }
            }
        });

        apply_list.addView(view);

        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(helper.getDescription());

        TextView time = (TextView) view.findViewById(R.id.time);
        // The timestamp is read as milliseconds since the epoch, which is what the Date(long)
        // constructor takes.
        time.setText(formatter.format(new Date(helper.getTimestamp())));

        final CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        PTProfile.getUserProfile(helper.getUserID(), new PTProfile.GetProfileCallback() {

            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    String avatarURl = profile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Bitmap bitmap,
                                                    String imageUrl, String info) {
                                if (bitmap != null) {
                                    avatar.setImageBitmap(bitmap);
                                }
                            }
                        }, null);
                    }
                }
            }
        });
    }

    /**
     * Fetches the reviews for a time service and fills its comment list, showing at most three
     * unless the card is expanded. View-all opens CommentsActivity with the service id.
     */
    private void refreshComments(final PTTimeService timeService, final View topView) {
        if (timeService != null) {
            PTReview.getReviews(timeService.getId(), 0, 200, new PTReview.GetCallback() {

                @Override
                public void onReviews(List<PTReview> commentList) {
                    int count;
                    LinearLayout comment_list = (LinearLayout) topView.findViewById(R.id.comment_list);
                    comment_list.removeAllViews();
                    final View comment_view_all = topView.findViewById(R.id.comment_view_all);
                    if (commentList == null || commentList.size() == 0) {
                        comment_view_all.setVisibility(View.GONE);
                        count = 0;
                    } else {
                        count = commentList.size();

                        Boolean isShowAllApply = isShowAllApplyMap.get(timeService.getId());
                        if (isShowAllApply != null && isShowAllApply) {
                            comment_view_all.setVisibility(View.GONE);
                            addCommentToList(commentList, topView);
                        } else {
                            // Three or fewer comments are all shown and the view-all button is
                            // hidden. With 5 comments, the first 3 are shown and view-all is made
                            // visible; count still records all 5.
                            boolean isOnlyOne = commentList.size() <= 3;
                            if (isOnlyOne) {
                                for (PTReview item : commentList) {
                                    addCommentToList(item, topView);
                                }
                                // Clearing happens after count has already taken the full size, so
                                // the counter is unaffected.
                                commentList.clear();
                                comment_view_all.setVisibility(View.GONE);
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    PTReview item = commentList.get(i);
                                    addCommentToList(item, topView);
                                }
                                comment_view_all.setVisibility(View.VISIBLE);
                                comment_view_all.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("HelpOrServiceID", timeService.getId());
                                        intent.setClass(MyPersonalDataActivity.this, CommentsActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    }

                    updateCommentNumber(count, topView);
                }
            });
        }
    }

    /**
     * The comment count is written into the time card's apply_2 view.
     */
    private void updateCommentNumber(int count, View topView) {
        TextView comment_2 = (TextView) topView.findViewById(R.id.apply_2);
        comment_2.setText("" + count);
    }

    /**
     * Adds one row for each comment, in list order.
     */
    private void addCommentToList(List<PTReview> commentList, View topView) {
        for (PTReview comment : commentList) {
            addCommentToList(comment, topView);
        }
    }

    /**
     * Each comment row shows the description and formatted time, with the buyer's avatar loaded
     * from their profile when one exists.
     */
    private void addCommentToList(PTReview comment, View topView) {
        LinearLayout comment_list = (LinearLayout) topView.findViewById(R.id.comment_list);
        View view = View.inflate(this, R.layout.comment_list_item, null);
        comment_list.addView(view);

        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(comment.getDescription());

        TextView time = (TextView) view.findViewById(R.id.time);
        time.setText(formatter.format(new Date(comment.getTimestamp())));

        final CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        PTProfile.getUserProfile(comment.getBuyer(), new PTProfile.GetProfileCallback() {

            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    String avatarURl = profile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Bitmap bitmap,
                                                    String imageUrl, String info) {
                                if (bitmap != null) {
                                    avatar.setImageBitmap(bitmap);
                                }
                            }
                        }, null);
                    }
                }
            }
        });
    }

    /**
     * Loading indicator found in init and hidden by initData or by the failure paths in
     * initProfile.
     */
    private View waiting;

    /**
     * Shows a full-screen, focusable message popup centered over main_view. Its single button
     * closes both the popup and the activity.
     */
    private void popWin(String title, String btnTitle) {
        final PopupWindow popUpdate = new PopupWindow(
                MyPersonalDataActivity.this.getApplicationContext());
        View viewUpdate = MyPersonalDataActivity.this.getLayoutInflater()
                .inflate(R.layout.time_update_popupwindows, null);

        final LinearLayout time_ll_popup2 = (LinearLayout) viewUpdate
                .findViewById(R.id.ll_popup);
        TextView tv_determine = (TextView) viewUpdate.findViewById(R.id.tv_determine);
        TextView tv_update_title = (TextView) viewUpdate.findViewById(R.id.tv_update_title);
        tv_update_title.setText(title);
        tv_determine.setText(btnTitle);
        // The title is drawn in a fixed red.
        tv_update_title.setTextColor(Color.parseColor("#fa4533"));
        popUpdate.setWidth(LayoutParams.MATCH_PARENT);
        popUpdate.setHeight(LayoutParams.MATCH_PARENT);

        popUpdate.setBackgroundDrawable(new BitmapDrawable());

        // A focusable popup takes key and touch input while it is shown, and outside touches do
        // not close it.
        popUpdate.setFocusable(true);

        popUpdate.setOutsideTouchable(false);

        popUpdate.setContentView(viewUpdate);

        time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(
                MyPersonalDataActivity.this.getApplicationContext(),
                R.anim.activity_translate_in));

        // Needs main_view to be assigned already, since it anchors the popup's window.
        popUpdate.showAtLocation(main_view, Gravity.CENTER, 0,
                0);
        // 确定按钮事件
        tv_determine.setOnClickListener(new OnClickListener() {

            // finish() only requests closing, so the dismiss and clearAnimation calls after it
            // still run on this click.
            @Override
            public void onClick(View v) {
                // 关闭页面并隐藏窗口
                finish();
                popUpdate.dismiss();
                time_ll_popup2.clearAnimation();
            }
        });

    }

}
