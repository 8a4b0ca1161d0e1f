/*
 * Binds one user's profile into an existing view tree that the caller passes in; it never inflates
 * that tree itself. getInstance fetches the profile asynchronously, and the callback runs
 * updateView, which calls init (finding views, then initData filling the text fields), initImage
 * (building the header pager) and initAuth in that order. initData starts a background thread that
 * turns the image URLs into bitmaps and then messages a main-thread handler to attach the pager
 * adapter. The voice button plays a cached description clip. The service-list code builds
 * time-service and help-service rows with their own image pagers, comment and applicant lists, and
 * a one-second countdown over mapTimeUp.
 */
package com.cyridor.app.fx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.cyridor.app.activity.LookImageActivity;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lint suppression for inflating rows with a null parent; the service rows and list items below
 * all inflate with null and are added by hand.
 */
@SuppressLint("InflateParams")
public class PersonalDataViewController implements OnClickListener, OnPageChangeListener {

    /**
     * Shared by every applicant and comment row to print raw millisecond timestamps, for example
     * "2024/01/31 08:05:09" style output with a 24-hour clock.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Set once in getInstance and used as the key for both the profile lookup and the
     * authentication lookup.
     */
    private String userID; // 用户ID
    private String userName;
    private String nickName;// 昵称
    /**
     * Filled by initData only when the profile has a usable voice URL; onClick treats a null or
     * short value as "no recording".
     */
    private String fileName, filePath;
    /**
     * Voice duration taken from the profile; zero (the default) makes the voice button show the
     * no-record snackbar.
     */
    private int length;
    private String mUserName;
    // 图片的路径的url网址
    private ArrayList<String> images;
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String Tag = "PersonalDataFragment";

    /**
     * Last state reported by onPageScrollStateChanged; onPageScrolled only reads it inside the
     * last-page branch.
     */
    private int currentPageScrollStatus; // 存当前的状态，用于做判断
    /**
     * Root view that holds all the widgets looked up by id; a null value makes updateView and
     * initAllService return without touching anything.
     */
    private View topView;

    /**
     * Builds the controller and returns at once; widgets are filled only when the profile callback
     * arrives. The handlers created during field initialisation bind to the looper of the thread
     * that calls this method.
     */
    public static PersonalDataViewController getInstance(String userID, View topView, Activity activity) {
        final PersonalDataViewController fragment = new PersonalDataViewController();
        fragment.userID = userID;
        fragment.topView = topView;
        fragment.mActivity = activity;
        // The fetch is asynchronous, so the returned instance has mProfile == null until onProfile
        // runs; a null profile passed to onProfile leaves the view untouched because updateView
        // checks it.
        PTProfile.getUserProfile(userID, new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile profile) {
                // The profile must be stored before updateView, since every step it triggers reads
                // mProfile.
                fragment.mProfile = profile;
                fragment.updateView();
            }
        });
        return fragment;
    }

    /**
     * Entry point for filling the header once both the root view and the profile exist.
     */
    private void updateView() {
        // Guards against a null profile from the callback or a null root passed to getInstance.
        if (topView == null || mProfile == null) {
            return;
        }
        // Order matters: init starts the image thread, and initImage must create viewPager and
        // adapter before the thread's completion message is handled on the main thread.
        init();
        initImage();
        initAuth();
    }

    /**
     * Looks up every header widget from topView and caches it in fields; initData, initAuth and
     * the voice callbacks all rely on these references being set first.
     */
    private void init() {
        rl_time_number = (RelativeLayout) topView.findViewById(R.id.rl_time_number);
        tv_personal_name = (TextView) topView.findViewById(R.id.tv_personal_name);
        tv_myself_describe = (TextView) topView.findViewById(R.id.tv_myself_describe);
        iv_personal_gender_symbol = (ImageView) topView.findViewById(R.id.iv_personal_gender_symbol);
        tv_personal_msgcost = (TextView) topView.findViewById(R.id.tv_personal_msgcost);
        tv_personal_voicecost = (TextView) topView.findViewById(R.id.tv_personal_voicecost);
        tv_personal_year = (TextView) topView.findViewById(R.id.tv_personal_year);

        iv_authentication = (ImageView) topView.findViewById(R.id.iv_authentication);

        tv_myself_school = (TextView) topView.findViewById(R.id.tv_myself_school);
        tv_myself_major = (TextView) topView.findViewById(R.id.tv_myself_major);
        tv_myself_authentication = (TextView) topView.findViewById(R.id.tv_myself_authentication);
        tv_myself_company = (TextView) topView.findViewById(R.id.tv_myself_company);
        tv_myself_position = (TextView) topView.findViewById(R.id.tv_myself_position);
        tv_year = (TextView) topView.findViewById(R.id.tv_year);
        tv_myself_time_number = (TextView) topView.findViewById(R.id.tv_myself_time_number);
        tv_myself_recommend_number = (TextView) topView.findViewById(R.id.tv_myself_recommend_number);

        btn_sound = (Button) topView.findViewById(R.id.btn_sound);
        // The controller itself is the click listener; onClick dispatches on the view id.
        btn_sound.setOnClickListener(this);

        // Runs only after all lookups above, because initData writes straight into these fields.
        initData();
    }

    // 初始化资料
    @SuppressWarnings("deprecation")
    private void initData() {
        // With no profile, none of the fields are filled and images stays as it was, so the loader
        // thread below may not start.
        if (mProfile != null) {

            // A fresh list on every call; the loader thread and the pager click handler both read
            // this field.
            images = new ArrayList<String>();

            String avator = mProfile.getAvator(); // 头像
            List<String> userIcon = mProfile.getUserIcon(); // 用户图片列表
            nickName = mProfile.getNickname(); // 昵称

            mProfile.getTimeID();
            int gender = mProfile.getGender(); // 性别 0:女 1:男

            String birthday = mProfile.getBirthday(); // 生日
            String description = mProfile.getDescription(); // 描述
            String desAudioUrl = mProfile.getDesAudioUrl(); // 语音url
            long desAudioDuration = mProfile.getDesAudioDuration(); // 语音时长

            String school = mProfile.getSchool(); // 学校
            // Major is a list joined with single spaces, so ["Math","Physics"] becomes "Math
            // Physics"; a null list stays null.
            String major = mProfile.getMajor() == null ? null : android.text.TextUtils.join(" ", mProfile.getMajor()); // 专业
            String company = mProfile.getCompany(); // 公司名字
            String jobTitle = mProfile.getJobTitle(); // 职位

            // "#0.00" always prints two decimals and at least one integer digit: 5 gives "5.00",
            // 0.5 gives "0.50".
            tv_personal_msgcost.setText(new DecimalFormat("#0.00").format(mProfile.getMessageFee()));
            tv_personal_voicecost.setText(new DecimalFormat("#0.00").format(mProfile.getCallFee()));

            // A URL of length 3 or less, or a zero duration, skips the voice setup entirely,
            // leaving filePath, fileName and length at their previous values.
            if (mProfile.getDesAudioUrl() != null && mProfile.getDesAudioUrl().length() > 3
                    && mProfile.getDesAudioDuration() != 0) {
                String voiceUrl = mProfile.getDesAudioUrl();
                int voiceLength = mProfile.getDesAudioDuration();
                // The file name is the text after the last '/', so ".../voice/abc.amr" gives
                // "abc.amr"; a URL without '/' is used whole, because lastIndexOf returns -1.
                String voiceName = voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);

                // The clip is expected in the application cache directory under that file name;
                // the same path is later handed to the voice player.
                String cacheVoicePath = DemoApplication.getInstance().getCacheDir() + "/" + voiceName;
                Log.i(Tag, "cacheVoicePath=" + cacheVoicePath + "  ,voiceName=" + voiceName);
                filePath = cacheVoicePath;
                fileName = voiceName;
                length = voiceLength;

                // Utils.saveOOSFile is called only when no file exists yet at the cache path, so a
                // clip already cached is not requested again.
                if (!isExistsFile(cacheVoicePath)) {
                    Utils.saveOOSFile(DemoApplication.getInstance(), fileName, filePath);
                }
            }

            // 时间编号
            rl_time_number.setVisibility(View.GONE);
            // Values of length 3 or less are treated as absent and replaced by the shared
            // placeholder string.
            if (mProfile.getRecommendedNumber() != null && mProfile.getRecommendedNumber().length() > 3) {
                tv_myself_recommend_number.setText(mProfile.getRecommendedNumber());
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_recommend_number.setText(hello_everyone_mo);
            }

            // 性别 0:女 1:男
            if (mProfile.getGender() == 1) {
                // Gender values other than 0 and 1 match neither branch and keep the layout's
                // default image.
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_male);
            }
            if (mProfile.getGender() == 0) {
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_female);
            }
            // 图片
            if (mProfile.getAvator() != null && mProfile.getAvator().length() > 3) {
                // The avatar always goes first when present, so page 0 of the header pager and
                // images.get(0) in onPageScrolled both refer to it.
                images.add(avator);
            }
            // User icons follow the avatar in their given order; the pager position later indexes
            // into this same list when opening the image browser.
            if (mProfile.getUserIcon() != null && mProfile.getUserIcon().size() > 0) {
                for (String s : userIcon) {
                    images.add(s);
                }
            }
            Log.i(Tag, "images = " + images.toString());

            // 昵称
            if (mProfile.getNickname() != null) {
                tv_personal_name.setText(mProfile.getNickname());
            }

            // 年龄
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based for both today and the birthday, so comparing them
            // directly is consistent.
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH);
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);

            // Birthdays of length 3 or less hide the year label and show the "未设置" text instead.
            if (mProfile.getBirthday() != null && mProfile.getBirthday().length() > 3) {
                tv_year.setVisibility(View.VISIBLE);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date date = format.parse(birthday);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    Log.i(Tag, "我生日为：" + year + "年" + (month + 1) + "月" + day + "日");
                    Log.i(Tag, "今天日期为：" + currentYear + "年" + (currentMonth + 1) + "月" + currentDay + "日");

                    // Age is the year difference, minus one if this year's birthday has not been
                    // reached. Example: a difference of 24, same month, today's day 10 and birth
                    // day 20 gives 23; a later day or a later month leaves 24.
                    int yearNum = currentYear - year;
                    int yearSum = yearNum;
                    // An unparsable birthday jumps to the catch, so neither the age text nor the
                    // label visibility from the branch above is reverted.
                    if (currentMonth < month) {
                        yearSum--;
                    } else if (currentMonth == month) {
                        if (currentDay < day) {
                            yearSum--;
                        }
                    }

                    Log.i(Tag, "今天年龄为：" + yearSum);

                    tv_personal_year.setText("" + yearSum + "");

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // INVISIBLE rather than GONE keeps the label's space so the layout does not shift.
                tv_year.setVisibility(View.INVISIBLE);
                tv_personal_year.setText("未设置");
            }
            // 个人描述
            if (mProfile.getDescription() != null && mProfile.getDescription().length() > 1) {
                // Descriptions of length 0 or 1 fall to the placeholder branch below.
                String hello_everyone = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone);
                // The prefix string and the description are concatenated so that one TextView can
                // style them differently.
                SpannableString styledText = new SpannableString(hello_everyone + description);

                // Styles characters 0 to 3 (end exclusive) of the combined text, that is the first
                // three characters of the prefix, with R.style.style0.
                styledText.setSpan(new TextAppearanceSpan(DemoApplication.getInstance(), R.style.style0), 0, 3,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv_myself_describe.setText(styledText, TextView.BufferType.SPANNABLE);
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_describe.setText(hello_everyone_mo);
            }
            if (mProfile.getSchool() != null && mProfile.getSchool().length() > 1) {
                tv_myself_school.setText(school);
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_school.setText(hello_everyone_mo);
            }
            // The join is recomputed here only for the length test; a list joining to a single
            // character counts as empty.
            if (mProfile.getMajor() != null && android.text.TextUtils.join(" ", mProfile.getMajor()).length() > 1) {
                tv_myself_major.setText(major);
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_major.setText(hello_everyone_mo);
            }
            if (mProfile.getCompany() != null && mProfile.getCompany().length() > 1) {
                tv_myself_company.setText(company);
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_company.setText(hello_everyone_mo);
            }
            if (mProfile.getJobTitle() != null && mProfile.getJobTitle().length() > 1) {
                tv_myself_position.setText(jobTitle);
            } else {
                String hello_everyone_mo = DemoApplication.getInstance().getResources()
                        .getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_position.setText(hello_everyone_mo);
            }

        }
        // The loader thread starts only when at least one image URL was collected; with none, the
        // pager never gets an adapter.
        if (images != null && images.size() > 0) {
            // A new thread per call, so calling initData again starts another loader that replaces
            // the bitmaps list.
            new Thread(new myThread()).start();

        }
    }

    /**
     * Runs off the main thread because Picasso's get() blocks while loading; it fills bitmaps in
     * the same order as images and then hands control back through myHandler.
     */
    class myThread implements Runnable {
        public void run() {
            // A new list is assigned before any loading, so the adapter's getCount sees an empty
            // list until the loop adds entries.
            bitmaps = new ArrayList<Bitmap>();
            // A local snapshot of the list; onDestroy nulls the field, and the loop keeps using
            // this reference safely.
            final ArrayList<String> images = PersonalDataViewController.this.images;
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {

                    // The cache name is the text after the last '/' plus ".jpg", so ".../p/xyz"
                    // looks for "xyz.jpg" in the cache directory.
                    String photoName = images.get(i).substring(images.get(i).lastIndexOf("/") + 1);
                    String cachePath = DemoApplication.getInstance().getCacheDir() + "/" + photoName + ".jpg";
                    Log.i(Tag, "cachePath=" + cachePath + "  ,photoName=" + photoName);
                    Bitmap bitmap = null;
                    try {
                        if (isExistsFile(cachePath)) {
                            Log.i(Tag, "从cache文件中加载");
                            // A cached file is loaded from disk; otherwise the URL is fetched over
                            // the network below.
                            bitmap = Picasso.with(DemoApplication.getInstance()).load(new File(cachePath)).get();
                        } else {
                            Log.i(Tag, "从网上中加载");
                            if (images.get(i) != null && images.get(i).length() > 3) {
                                // Entries of length 3 or less are not fetched; the default
                                // drawable is decoded instead.
                                bitmap = Picasso.with(DemoApplication.getInstance()).load(images.get(i)).get();
                            } else {
                                bitmap = Picasso.with(DemoApplication.getInstance()).load(R.drawable.my_login_img_default)
                                        .get();
                            }
                        }
                    } catch (IOException e) {
                        // On a load failure bitmap stays null, and the adapter later shows the
                        // default drawable for that slot.
                        e.printStackTrace();
                    }

                    // 第一张图做模糊处理
                    if (i == 0) {
                        // Only the first image (the avatar when present) is blurred with radius 70
                        // for the header background; the others go into the pager as-is.
                        if (bitmap != null) {
                            bmBlur = NativeStackBlur.process(bitmap, 70);
                        }
                    } else {
                        // bmBlur doubles as a per-iteration temporary; it is also what gets added
                        // for index 0.
                        bmBlur = bitmap;
                    }
                    bitmaps.add(bmBlur);
                }
            }
            // Posts only if onDestroy has not nulled the field in the meantime; the loop adds one
            // entry per URL, so the size check matches whenever the loop completes.
            if (PersonalDataViewController.this.images != null && images != null
                    && bitmaps.size() == images.size()) {
                // The message code 0x101 is the only value handleMessage acts on.
                Message message = myHandler.obtainMessage();
                message.what = 0x101;
                myHandler.sendMessage(message);
            }
        }
    }

    /**
     * Created during construction, so handleMessage runs on the looper of the thread that called
     * getInstance; the adapter attach below touches views and must run on the UI thread.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0x101:
                    // Attaching the adapter makes the pager call getCount and instantiateItem
                    // against the now-filled bitmaps; viewPager and adapter must already exist
                    // from initImage.
                    viewPager.setAdapter(adapter);
                    break;
            }
            // Passing through to the base class keeps the default Handler behaviour for any other
            // message codes.
            super.handleMessage(msg);
        }
    };

    /**
     * Touch coordinates shared between the pager's touch callbacks; they are reset on ACTION_UP
     * and after a diagonal move of more than 5 px on both axes.
     */
    float startX = 0, startY = 0, moveX = 0, moveY = 0;

    /**
     * Finds the portrait and pager and builds the adapter; the adapter is attached later by
     * myHandler once bitmaps are ready.
     */
    private void initImage() {
        iv_personal_portrait = (CircleImageView) topView.findViewById(R.id.iv_personal_portrait);
        viewPager = (ViewPager) topView.findViewById(R.id.pager);
        // The listener only records and resets coordinates and logs; it never consumes the event.
        viewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down, move and up are handled; cancel and other actions leave the stored
                // coordinates as they were.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX(); // 按下时的坐标X
                        startY = event.getY(); // 按下时的坐标Y
                        break;

                    case MotionEvent.ACTION_MOVE:
                        moveX = event.getX(); // 移动时的X坐标
                        moveY = event.getY(); // 移动时的Y坐标

                        event.getSize();
                        float scapeX = Math.abs(moveX - startX);
                        float scapeY = Math.abs(moveY - startY);
                        Log.i(Tag, "viewPager  MotionEvent.ACTION_MOVE       scapeX: " + scapeX + "      scapeY: "
                                + scapeY);
                        // Both deltas must exceed 5: a move of 10 px horizontally and 2 px
                        // vertically does not reset.
                        if (scapeX > 5 && scapeY > 5) {
                            startX = 0;
                            startY = 0;
                            moveX = 0;
                            moveY = 0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        startX = 0;
                        startY = 0;
                        moveX = 0;
                        moveY = 0;
                        Log.i(Tag, "viewPager  MotionEvent.ACTION_UP");
                        break;
                }
                // Returning false lets the ViewPager's own paging and the page ImageView's click
                // still receive the gesture.
                return false;
            }
        });
        // The controller's onPageScrolled, onPageSelected and onPageScrollStateChanged drive the
        // portrait visibility and the pos field.
        viewPager.setOnPageChangeListener(this);

        // One page per loaded bitmap; pages are built on demand and removed by destroyItem.
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // A null or empty bitmaps list yields zero pages, so the pager shows nothing until
                // the loader finishes.
                return (bitmaps != null && bitmaps.size() > 0) ? bitmaps.size() : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                // A new ImageView per page, built with the application context; the im field is
                // overwritten each time and always refers to the last page created.
                im = new ImageView(DemoApplication.getInstance());
                im.setScaleType(ScaleType.CENTER_CROP);
                im.setBackgroundResource(R.drawable.actionbar_bg_shadows);

                // A null slot, from a failed load, shows the default drawable instead of leaving
                // the page blank.
                if (bitmaps != null && bitmaps.size() > 0) {
                    if (bitmaps.get(position) != null) {
                        im.setImageBitmap(bitmaps.get(position));
                    } else {
                        im.setImageResource(R.drawable.my_login_img_default);
                    }
                } else {
                    im.setImageResource(R.drawable.my_login_img_default);
                }

                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position indexes images directly because bitmaps was built one-to-one
                        // with it; an empty list shows a snackbar instead of opening the browser.
                        if (images.size() > 0) {
                            imageBrower(position, images);
                        } else {
                            ToastUtil.showSnackbar(mActivity.getString(R.string.is_not_image), topView);
                        }
                    }
                });
                container.addView(im);
                return im;

            }
        };

    }

    /**
     * Looks up the identity-check record for userID asynchronously and sets the icon and label
     * when it returns; init must have run first to set both widgets.
     */
    private void initAuth() {
        PTIdentityAuthentication.getAuthenticationByUserName(userID, new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication identityAuthentication) {
                // A null result and any status other than 2 both show the same "not verified" icon
                // and text.
                if (identityAuthentication != null) {
                    // 状态为2时表示已通过实名认证
                    if (identityAuthentication.getStatus() == 2) {
                        iv_authentication.setImageResource(R.drawable.my_personal_icon_authorized);
                        tv_myself_authentication.setText(mActivity.getResources().getString(
                                R.string.personal_data_authentication_real_name_yes));
                    } else {
                        iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                        tv_myself_authentication.setText(mActivity.getResources().getString(
                                R.string.personal_data_authentication_real_name_not));
                    }
                } else {
                    iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                    tv_myself_authentication.setText(mActivity.getResources().getString(
                            R.string.personal_data_authentication_real_name_not));
                }
            }
        });
    }

    /**
     * Opens the full-screen viewer with the whole URL list and the tapped index as extras
     * "image_urls" and "image_index".
     */
    protected void imageBrower(int position, ArrayList<String> urls2) {
        Intent intent = new Intent(mActivity, LookImageActivity.class);
        intent.putExtra("image_urls", urls2);
        intent.putExtra("image_index", position);
        mActivity.startActivity(intent);
    }

    /**
     * Holds the last page view built by the header adapter.
     */
    private ImageView im;
    // 时间编号布局
    private RelativeLayout rl_time_number;

    /**
     * Not assigned here; refreshFavoriteView calls PTContactManager.getInstance() directly
     * instead.
     */
    private PTContactManager contactManager;
    private CollapsingToolbarLayout collapsingToolbar;
    // 名字
    private TextView tv_personal_name;
    // 描述
    private TextView tv_myself_describe;
    // 性别
    private ImageView iv_personal_gender_symbol;
    // 消息和电话的价格
    private TextView tv_personal_msgcost, tv_personal_voicecost;
    private TextView tv_personal_year;
    // 实名认证
    private ImageView iv_authentication;
    private TextView tv_myself_authentication;

    private TextView tv_myself_recommend_number;// 推荐码
    private TextView tv_myself_time_number;// 时间编号
    // 学校
    private TextView tv_myself_school;
    // 专业
    private TextView tv_myself_major;
    // 公司
    private TextView tv_myself_company;
    // 职位
    private TextView tv_myself_position;
    // 年
    private TextView tv_year;
    // 头像
    private CircleImageView iv_personal_portrait;
    // 发声
    private Button btn_sound;
    // 编辑
    private Button btn_editdata;
    // 加关注
    private ImageView iv_addfllow;

    /**
     * Written on the loader thread and read by the adapter on the main thread; the handler message
     * orders the first read after the loop completes.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Scratch value from the loader loop; it holds the last bitmap added.
     */
    private Bitmap bmBlur;

    /**
     * Handles the voice button: the first tap starts playback and isClick blocks restarting, and a
     * second tap stops it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_sound:
                // Any of a zero duration, or a missing or short path or name (length 3 or less),
                // means no usable recording, so the snackbar shows with its text recoloured.
                if (length == 0 || filePath == null || filePath.length() <= 3 || fileName == null
                        || fileName.length() <= 3) {
                    Snackbar snackbar = Snackbar.make(v, DemoApplication.getInstance().getResources()
                            .getString(R.string.no_record_voice), Snackbar.LENGTH_SHORT);
                    View root = snackbar.getView();
                    ((TextView) root.findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#FFF7F7F7"));
                    snackbar.show();
                    return;
                }
                // isClick is true from the tap that starts playback until the player's stopPlaying
                // callback clears it.
                if(!isClick){
                    isClick= true;
                    showRecordPlayingView(length,filePath,fileName);
                    // showRecordPlayingView has just replaced voicePlayManager with a new
                    // instance, so this check runs against that new instance.
                    if (voicePlayManager.isPlaying()) {
                        voicePlayManager.resume();
                    } else {
                        voicePlayManager.playVoice(filePath);
                    }
                }else{
                    // While isClick is set, a tap only stops playback if the manager reports it is
                    // playing; stopPlaying then resets the button and the flag.
                    if (voicePlayManager.isPlaying()) {
                        voicePlayManager.stopPlayVoice();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggle between the start and stop paths in onClick; it is set in onClick and cleared only by
     * the player's stopPlaying callback.
     */
    private boolean isClick=false;

    /**
     * 显示语音播放中的UI
     */
    private void showRecordPlayingView(final int length, final String filePath, final String fileName) {
        // Pauses any previous player, then replaces it with a new one whose callbacks swap the
        // button icon. The parameters are not passed to the manager here; onClick starts playback
        // itself.
        if (voicePlayManager != null) {
            voicePlayManager.pause();
        }
        // The callbacks touch btn_sound, so they are expected on the UI thread.
        voicePlayManager = new PTVoicePlayManager(mActivity, new PTVoicePlayManager.OnPlayCallback() {

            @Override
            public void startPlaying() {
                Log.i(Tag, "startPlaying");
                btn_sound.setBackgroundResource(R.drawable.voice_icon_stop);
            }

            @Override
            public void stopPlaying() {
                Log.i(Tag, "stopPlaying");
                // Clearing the reference here means a later tap creates a fresh player; onClick's
                // else branch reads this field.
                voicePlayManager = null;
                btn_sound.setBackgroundResource(R.drawable.voice_icon_play);
                isClick=false;
            }

            @Override
            public void onPause() {
                Log.i(Tag, "onPause");
            }

            @Override
            public void onResume() {
                Log.i(Tag, "onResume");
            }

        });
    }

    /**
     * Null until the first valid voice tap, and null again after stopPlaying or onDestroy.
     */
    private PTVoicePlayManager voicePlayManager;

    /**
     * Built in initImage and attached by myHandler; it stays unattached until the loader finishes.
     */
    private PagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * Runs on every scroll frame: it reloads the portrait from the first image, then uses pos (set
     * by onPageSelected) to decide whether the portrait is visible.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        Log.e(Tag, "position" + position + "positionOffset" + positionOffset + "positionOffsetPixels="
                + positionOffsetPixels + "pos=" + pos);

        // images.get(0) is the avatar whenever one was present, since initData adds it first.
        if (images != null && images.size() > 0) {
            Utils.getUriToView(DemoApplication.getInstance(), images.get(0), iv_personal_portrait);
        } else {
            iv_personal_portrait.setImageResource(R.drawable.my_login_img_default);
        }

        // 在开始滑动的时候就触发
        if (pos == 0) {// 第一张图
            // On page 0 the circular portrait sits over the blurred first image; any middle page
            // hides it.
            iv_personal_portrait.setVisibility(View.VISIBLE);
        } else if (pos == maxPos) {
            // 当滑到最后时

            if (positionOffsetPixels == 0) {
                if (currentPageScrollStatus == 1) {// 状态：1 手指开始滑动
                }
            }

        } else {
            // When maxPos is still 0 (no setMaxPage call), page 0 always takes the first branch,
            // so every other page lands here.
            iv_personal_portrait.setVisibility(View.GONE);
        }

    }

    /**
     * Stores the selected page so the next onPageScrolled call picks the matching portrait branch.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e(Tag, "position" + position);
        setCurrentPos(position);
    }

    /**
     * Records the pager state (idle, dragging, settling) for the last-page check in
     * onPageScrolled.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        Log.e(Tag, "state===" + state);
        currentPageScrollStatus = state;
    }

    /**
     * Current page index, updated only through setCurrentPos.
     */
    private int pos = 0;
    private int maxPos = 0;

    /**
     * Index treated as the last page by onPageScrolled; callers set it from outside, and it
     * defaults to 0.
     */
    public void setMaxPage(int pos) {
        maxPos = pos;
    }

    /**
     * Called from onPageSelected and also callable from outside to force the visibility branch.
     */
    public void setCurrentPos(int pos) {
        this.pos = pos;
    }

    /**
     * Context used for intents, strings, colors and inflation; set only by getInstance.
     */
    private Activity mActivity;

    /**
     * Reports true when the path exists. A missing file or any exception from File, such as a null
     * path, gives false.
     */
    public boolean isExistsFile(String path) {
        boolean flag = true;
        try {
            File f = new File(path);
            if (!f.exists()) {
                flag = false;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Stops the countdown loop, nulls images so a running loader thread skips its handler message,
     * and stops and drops any voice player.
     */
    public void onDestroy() {
        stopTimeUp();

        // Must happen before the loader thread finishes; otherwise its size check still passes and
        // the adapter is attached after destruction.
        images = null;
        if (voicePlayManager != null) {
            voicePlayManager.stopPlayVoice();
            voicePlayManager = null;
        }

    }

    /**
     * Set asynchronously by getInstance's callback; every view-filling method checks or
     * dereferences it.
     */
    private PTProfile mProfile;
    /**
     * One async image loader shared by the service image pagers and the applicant and comment
     * avatars.
     */
    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

    /**
     * Rebuilds the whole service list from the profile: time-service rows first, then help-service
     * rows, and finally starts the countdown. runTimeUp calls it again whenever a countdown
     * reaches zero.
     */
    private void initAllService() {
        if (mProfile == null || topView == null) {
            return;
        }

        LinearLayout all_services_layout = (LinearLayout) topView.findViewById(R.id.all_services_layout);
        // Clears old rows first, so repeated calls from runTimeUp do not stack duplicates.
        all_services_layout.removeAllViews();
        {
            // Time-service rows: tag, price, image pager, comments and click-through to the detail
            // screen.
            List<PTTimeService> listTime = mProfile.getListTimeService();
            Log.i(Tag, "initAllService listTime=" + listTime);
            if (listTime != null && listTime.size() > 0) {
                for (final PTTimeService time : listTime) {
                    View view = View.inflate(mActivity, R.layout.view_time_service_for_peronal_data, null);
                    all_services_layout.addView(view);
                    View btn_apply = view.findViewById(R.id.btn_apply);
                    HubUser hubUser = HubUser.current();
                    // The apply button is hidden on the viewer's own services, matched by
                    // comparing the logged-in name with the service's user id.
                    if (hubUser != null && hubUser.getName().equals(time.getUserID())) {
                        btn_apply.setVisibility(View.GONE);
                    } else {
                        btn_apply.setVisibility(View.VISIBLE);
                        btn_apply.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (time != null) {
                                    Intent i = new Intent(mActivity, BuyTimeServiceActivity.class);
                                    i.putExtra("KeyTimeService", time);
                                    mActivity.startActivity(i);
                                }
                            }
                        });
                    }

                    // An empty or null tag falls back to the empty_input string, so the label is
                    // never blank.
                    TextView tag = (TextView) view.findViewById(R.id.tag);
                    String tagStr = time.getTag();
                    if (tagStr == null || tagStr.length() == 0) {
                        tagStr = mActivity.getString(R.string.empty_input);
                    }
                    tag.setText(tagStr);

                    TextView price = (TextView) view.findViewById(R.id.price);
                    // The yuan sign is part of the pattern: 12.5 prints "￥12.50".
                    price.setText(new DecimalFormat("￥#0.00").format(time.getPrice()));

                    // Image URLs are wrapped into PTServiceImage objects; no images detaches any
                    // previous adapter.
                    final List<PTServiceImage> images = PTServiceImage.fromUrls(time.getImages());
                    final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
                    // A null adapter removes any previous pages from this row's pager.
                    if (images == null || images.size() == 0) {
                        viewPager.setAdapter(null);
                    } else {
                        // One page view is inflated up front per image, and the adapter below
                        // reuses these by position rather than inflating on demand.
                        final View[] imgViewLayouts = new View[images.size()];
                        for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                            View imgView = View.inflate(mActivity, R.layout.publish_list_image_item, null);
                            imgViewLayouts[mi] = imgView;
                        }

                        // Uses the View-container overloads of PagerAdapter; pages are the
                        // pre-inflated views, and an image is assigned when its load finishes.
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

                            // Each instantiation starts a new load for that URL; a null bitmap
                            // leaves the image view unchanged.
                            @Override
                            public Object instantiateItem(View container, int position) {
                                final ImageView imageView = (ImageView) imgViewLayouts[position]
                                        .findViewById(R.id.image);
                                final PTServiceImage si = images.get(position);
                                loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {

                                    @Override
                                    public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }, null);
                                ((ViewPager) container).addView(imgViewLayouts[position], 0);
                                // Returning the page view itself satisfies the identity check in
                                // isViewFromObject.
                                return imgViewLayouts[position];
                            }
                        });
                    }

                    // Comments are loaded asynchronously into this row, and their count is written
                    // into the row's apply_2 label.
                    refreshComments(time, view);

                    // 点击进入服务详情
                    View item_main_body = (View) view.findViewById(R.id.item_main_body);
                    item_main_body.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, TimeServiceActivity.class);
                            i.putExtra("KeyTimeService", time);
                            mActivity.startActivity(i);
                        }
                    });
                    // The mask above the pager gets the same click as the row body, so tapping
                    // images also opens the detail screen.
                    View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                    viewPager_mask.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, TimeServiceActivity.class);
                            i.putExtra("KeyTimeService", time);
                            mActivity.startActivity(i);
                        }
                    });

                }
            }
        }
        {
            // Help-service rows: apply button, price, countdown, applicant list and image pager,
            // greyed out when past their service time.
            List<PTHelpService> listHelp = mProfile.getListHelpService();
            Log.i(Tag, "initAllService listHelp=" + listHelp);
            if (listHelp != null && listHelp.size() > 0) {
                for (final PTHelpService help : listHelp) {

                    View view = View.inflate(mActivity, R.layout.view_help_service_for_personal_data, null);
                    all_services_layout.addView(view);
                    View btn_apply_layout = view.findViewById(R.id.btn_apply_layout);

                    // Also picks the price placeholder string below when the price is negative.
                    boolean isMyService = false;
                    HubUser hubUser = HubUser.current();
                    if (hubUser != null && hubUser.getName().equals(help.getUserID())) {
                        isMyService = true;
                        btn_apply_layout.setVisibility(View.GONE);
                    } else {
                        btn_apply_layout.setVisibility(View.VISIBLE);
                        View btn_apply = view.findViewById(R.id.btn_apply);
                        btn_apply.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (help != null) {
                                    Log.d(Tag, help.toString());
                                    Intent i = new Intent(mActivity, ApplyHelpActivity.class);
                                    // The tag is set by refreshHelperList when the viewer already
                                    // applied, so an existing application is passed for editing;
                                    // otherwise no helper extra is sent.
                                    PTHelper myHelper = (PTHelper) v.getTag();
                                    if (myHelper != null) {
                                        i.putExtra("KeyHelper", myHelper);
                                    }
                                    i.putExtra("KeyPrice", help.getPrice());
                                    i.putExtra("KeyHelpID", help.getId());
                                    Log.d(Tag, "helpService.getId()=" + help.getId());
                                    // Request code 116; the result is delivered to mActivity's
                                    // onActivityResult, not to this class.
                                    mActivity.startActivityForResult(i, 116);
                                }
                            }
                        });
                    }

                    TextView tag = (TextView) view.findViewById(R.id.tag);
                    String tagStr = help.getTag();
                    if (tagStr == null || tagStr.length() == 0) {
                        tagStr = mActivity.getString(R.string.empty_input);
                    }
                    tag.setText(tagStr);

                    TextView price = (TextView) view.findViewById(R.id.price);
                    TextView price_unit = (TextView) view.findViewById(R.id.price_unit);
                    // A negative price shows a buyer-defined placeholder and hides the unit; zero
                    // or above prints as currency.
                    if (help.getPrice() >= 0) {
                        price.setText(new DecimalFormat("￥#0.00").format(help.getPrice()));
                        price_unit.setVisibility(View.VISIBLE);
                    } else {
                        // The owner and other viewers see different placeholder strings.
                        price.setText(isMyService ? R.string.buyer_define_price : R.string.buyer_define_price_2);
                        price_unit.setVisibility(View.INVISIBLE);
                    }

                    TextView desc = (TextView) view.findViewById(R.id.desc);
                    desc.setText(help.getDescription());

                    TextView location_address = (TextView) view.findViewById(R.id.location_address);
                    location_address.setText(help.getAddress());

                    // These flags choose the colors below, and isTimeUP also decides whether
                    // service images are greyed.
                    boolean isTimeUP = false;
                    boolean isDraft = false;
                    TextView time_count = (TextView) view.findViewById(R.id.time_count);
                    // Only a future service time registers the label with the countdown; every
                    // other branch removes it, so runTimeUp never overwrites a fixed status.
                    if (help.getStatus() == 2) {//草稿
                        isDraft = true;
                        time_count.setText(R.string.not_publish);
                        mapTimeUp.remove(time_count);
                    } else if (help.getStatus() == 10) {//已关闭
                        time_count.setText(R.string.all_done);
                        mapTimeUp.remove(time_count);
                    } else if (help.getServiceTime() - System.currentTimeMillis() > 0) {
                        // The text stays empty until the next runTimeUp tick fills in "hh:mm:ss".
                        time_count.setText(null);
                        // The TextView is the key, so re-inflated rows add new keys rather than
                        // replacing old ones.
                        mapTimeUp.put(time_count, help);
                    } else {//超时
                        // A status other than 2 or 10 with a service time now or in the past is
                        // shown as overdue and greyed.
                        time_count.setText(R.string.overdue);
                        isTimeUP = true;
                        mapTimeUp.remove(time_count);
                    }

                    TextView apply_tail = (TextView) view.findViewById(R.id.apply_tail);
                    TextView apply_head = (TextView) view.findViewById(R.id.apply_head);
                    TextView apply = (TextView) view.findViewById(R.id.apply);
                    TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);
                    apply.setText("" + help.getApply());
                    apply_2.setText("" + help.getApply());

                    // Expired rows grey every number and label; active rows use red for the
                    // countdown, price and count, except a draft's countdown, which stays grey.
                    if (isTimeUP) {
                        time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        price.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        price_unit.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        apply.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        apply_tail.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        apply_head.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                    } else {
                        if (isDraft) {
                            time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
                        } else {
                            time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
                        }
                        price.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
                        price_unit.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
                        apply.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
                        apply_tail.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
                        apply_head.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
                    }

                    View top_imgs_layout = view.findViewById(R.id.top_imgs_layout);

                    // These images come straight from the service object and carry their own
                    // cached bitmap field.
                    final List<PTServiceImage> images = help.getImages();
                    final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
                    // Captured as final for the pager callbacks, which greyscale images only for
                    // expired services.
                    final boolean fIsTimeUp = isTimeUP;
                    if (images == null || images.size() == 0) {
                        viewPager.setAdapter(null);
                        top_imgs_layout.setVisibility(View.GONE);
                    } else {
                        top_imgs_layout.setVisibility(View.VISIBLE);
                        final View[] imgViewLayouts = new View[images.size()];
                        for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                            View imgView = View.inflate(mActivity, R.layout.publish_list_image_item, null);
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
                            public Object instantiateItem(final View container, final int position) {
                                final ImageView imageView = (ImageView) imgViewLayouts[position]
                                        .findViewById(R.id.image);
                                final PTServiceImage si = images.get(position);
                                // The first load stores its result in si.bitmap, so rebuilding the
                                // row does not reload the image.
                                if (si.bitmap == null) {
                                    loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {

                                        @Override
                                        public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                            if (bitmap != null) {

                                                // For expired services the stored bitmap is the grey
                                                // version.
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
                                    // A cached bitmap for an expired service is passed through
                                    // grey again each time its page is created.
                                    imageView.setImageBitmap(fIsTimeUp ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
                                }
                                ((ViewPager) container).addView(imgViewLayouts[position], 0);
                                return imgViewLayouts[position];
                            }
                        });
                        // The pager view may carry listeners from an earlier build, so they are
                        // cleared before one is attached.
                        viewPager.clearOnPageChangeListeners();
                        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

                            @Override
                            public void onPageSelected(int position) {
                                help.imagePageIndex = position;
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                help.imagePageIndex = position;
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }

                        });
                        // Restores the page last viewed, which imagePageIndex keeps across
                        // rebuilds triggered by the countdown.
                        viewPager.setCurrentItem(help.imagePageIndex);
                    }

                    // Fetches applicants asynchronously; it updates the count labels and may set
                    // the apply button's tag used above.
                    refreshHelperList(help, view);

                    // 点击进入服务详情
                    View item_main_body = (View) view.findViewById(R.id.item_main_body);
                    item_main_body.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, HelpServiceActivity.class);
                            // The service is handed over through a static setter instead of an
                            // intent extra, so it must be set before startActivity.
                            HelpServiceActivity.setHelpService(help);
                            mActivity.startActivity(i);
                        }
                    });
                    View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                    viewPager_mask.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, HelpServiceActivity.class);
                            HelpServiceActivity.setHelpService(help);
                            mActivity.startActivity(i);
                        }
                    });
                }
            }
        }

        // When the loop is already running this is a no-op, which keeps a rebuild started from
        // runTimeUp from starting a second chain.
        startTimeUp();
        // The bottom placeholder is hidden once the rows exist.
        View last_placeholder = topView.findViewById(R.id.last_placeholder);
        last_placeholder.setVisibility(View.GONE);
    }

    /**
     * Labels whose help service is still counting down, mapped to that service; runTimeUp reads
     * this every second.
     */
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<>();
    /**
     * Millisecond units for splitting the remaining time into hours, minutes and seconds.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    /**
     * Posts the one-second ticks; it is bound to the looper of the thread that built the
     * controller.
     */
    private Handler mHander = new Handler();
    /**
     * Guards the tick chain; when false, the next tick returns without rescheduling.
     */
    private boolean isTimeUpRunning = false;

    /**
     * Only clears the flag; a tick already posted still runs once and then exits at its first
     * check.
     */
    public synchronized void stopTimeUp() {
        isTimeUpRunning = false;
    }

    /**
     * Removes any pending ticks before the first run, so exactly one chain is live after starting.
     */
    public synchronized void startTimeUp() {
        if (!isTimeUpRunning) {
            isTimeUpRunning = true;
            // With a null token, every pending callback and message on this handler is dropped.
            mHander.removeCallbacksAndMessages(null);
            runTimeUp();
        }
    }

    /**
     * Rewrites each registered label as zero-padded "hh:mm:ss", rebuilds the service list if any
     * service has reached its time, then reschedules itself 1000 ms later.
     */
    private synchronized void runTimeUp() {
        if (!isTimeUpRunning) {
            return;
        }

        // An empty map ends the loop; startTimeUp has to be called again to resume it.
        if (mapTimeUp.size() == 0) {
            stopTimeUp();
            return;
        }
        // The map is not changed inside this loop; initAllService, which does change it, runs only
        // after the loop has finished.
        Set<TextView> keySet = mapTimeUp.keySet();
        long now = System.currentTimeMillis();
        boolean hasTimeUp = false;
        for (TextView tv : keySet) {
            PTHelpService helpService = mapTimeUp.get(tv);
            long restTime = helpService.getServiceTime() - now;
            if (restTime > 0) {
                // Example: 3,725,000 ms left gives hour 1, min 2, sec 5, shown as "01:02:05".
                // Hours are not wrapped into days, so 30 hours shows as "30:..".
                long hour = restTime / HOUR;
                long min = (restTime - hour * HOUR) / MINUTE;
                long sec = (restTime - hour * HOUR - min * MINUTE) / SECOND;

                StringBuilder sb = new StringBuilder();
                // Each unit below 10 gets a leading zero; hours of 100 or more simply print extra
                // digits.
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
                // Zero or negative time left shows the overdue text and marks the row for a
                // rebuild, which regreys it.
                tv.setText(R.string.overdue);
                hasTimeUp = true;
            }
        }
        // The rebuild moves expired rows to their overdue state; because isTimeUpRunning is still
        // true, the startTimeUp inside initAllService does nothing.
        if (hasTimeUp) {
            initAllService();
        }
        // One tick per run, so each call posts a single follow-up.
        mHander.postDelayed(new Runnable() {

            @Override
            public void run() {
                runTimeUp();
            }
        }, 1000);
    }

    /**
     * Remembers, per service id, whether the user expanded the full list; it is shared by the
     * applicant lists and the comment lists, so an expanded list stays expanded across rebuilds.
     */
    private Map<String, Boolean> isShowAllApplyMap = new HashMap<>();

    // --------------------------大神列表操作----------------------------------
    // 加载大神列表
    private void refreshHelperList(final PTHelpService help, final View view) {
        // Fetches up to 1000 applicants from offset 0 for this help service and fills the row's
        // apply_list; with expansion off, only the first one is shown plus a "see all" button.
        if (help == null || view == null) {
            return;
        }

        // The result updates the service's apply count, so the counters reflect the fetched size
        // rather than the value read at row build time.
        PTHelper.getHelperByHelpServiceID(help.getId(), 0, 1000, true, new PTHelper.GetCallback() {

            @Override
            public void onResult(List<PTHelper> helperList) {
                LinearLayout apply_list = (LinearLayout) view.findViewById(R.id.apply_list);
                apply_list.removeAllViews();
                View btn_see_all = view.findViewById(R.id.btn_see_all);

                // No applicants resets the count to 0 and hides "see all".
                if (helperList == null || helperList.size() == 0) {
                    btn_see_all.setVisibility(View.GONE);
                    help.setApply(0);
                } else {
                    // The count is the fetched size, at most 1000 given the request limit.
                    help.setApply(helperList.size());
                    HubUser hubUser = HubUser.current();
                    // Finds the viewer's own application, if any, to relabel the apply button and
                    // tag it for the edit flow in initAllService.
                    if (hubUser != null && hubUser.getName() != null) {

                        String username = hubUser.getName();
                        for (PTHelper helper : helperList) {
                            if (username.equals(helper.getUserID())) {
                                TextView btn_apply = (TextView) view.findViewById(R.id.btn_apply);
                                btn_apply.setText(R.string.apply_help_edit);
                                // This tag is what the apply click in initAllService reads as the
                                // existing application.
                                btn_apply.setTag(helper);
                                break;
                            }
                        }
                    }

                    // A service already expanded earlier adds every applicant at once.
                    Boolean isShowAllApply = isShowAllApplyMap.get(help.getId());
                    if (isShowAllApply != null && isShowAllApply) {
                        btn_see_all.setVisibility(View.GONE);
                        addHelpersToList(help, helperList, view);
                    } else {
                        // The size is taken before removing the first entry; the removal means
                        // "see all" later appends only the rest, without repeating the first.
                        boolean isOnlyOne = helperList.size() == 1;
                        PTHelper helper = helperList.get(0);
                        addHelperToList(help, helper, view);
                        // Mutates the fetched list in place; the click listener below captures the
                        // shortened list.
                        helperList.remove(helper);

                        if (isOnlyOne) {
                            btn_see_all.setVisibility(View.GONE);
                        } else {
                            btn_see_all.setVisibility(View.VISIBLE);
                            btn_see_all.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Recorded before appending, so the next rebuild of this row
                                    // starts expanded.
                                    isShowAllApplyMap.put(help.getId(), true);
                                    addHelpersToList(help, helperList, view);

                                    btn_see_all.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

                // Runs on both branches, so both count labels always match help.getApply().
                updateApplyNumber(help, view);
            }
        });
    }

    /**
     * Writes the same count into the two labels apply and apply_2.
     */
    private void updateApplyNumber(PTHelpService help, View view) {
        TextView apply = (TextView) view.findViewById(R.id.apply);
        TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);

        apply.setText("" + help.getApply());
        apply_2.setText("" + help.getApply());
    }

    /**
     * 添加申请者列表
     */
    private void addHelpersToList(PTHelpService helpService, List<PTHelper> helperList, View view) {
        // Appends in list order; an empty list adds nothing.
        for (PTHelper helper : helperList) {
            addHelperToList(helpService, helper, view);
        }
    }

    /**
     * 添加申请者
     */
    @SuppressLint("InflateParams")
    private void addHelperToList(final PTHelpService helpService, final PTHelper helper, View mainView) {
        // Appends one applicant row; taps open the purchase screen only when the viewer owns the
        // help service, and the avatar loads asynchronously after the applicant's profile is
        // fetched.
        LinearLayout apply_list = (LinearLayout) mainView.findViewById(R.id.apply_list);
        View view = View.inflate(mActivity, R.layout.apply_list_item, null);
        // For anyone else the click does nothing, because the owner check below fails.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                HubUser hubUser = HubUser.current();
                if (hubUser != null && hubUser.getName() != null && helpService != null) {
                    // Ownership is the logged-in name equal to the service's user id.
                    if (hubUser.getName().equals(helpService.getUserID())) {
                        Intent i = new Intent(mActivity, BuyHelperActivity.class);
                        i.putExtra("KeyHelper", helper);
                        i.putExtra("KeyTag", helpService.getTag());
                        i.putExtra("KeyHelperCount", helpService.getApply());
                        i.putExtra("KeyServiceTime", helpService.getServiceTime());
                        mActivity.startActivity(i);
                    }
                }
            }
        });
        apply_list.addView(view);

        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(helper.getDescription());

        TextView time = (TextView) view.findViewById(R.id.time);
        // The timestamp is taken as epoch milliseconds.
        time.setText(formatter.format(new Date(helper.getTimestamp())));

        final CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        // Two nested async calls, profile then bitmap; a null profile or an empty avatar URL
        // leaves the default image.
        PTProfile.getUserProfile(helper.getUserID(), new PTProfile.GetProfileCallback() {

            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    String avatarURl = profile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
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
     * Sets the follow icon for the shown user and binds the follow or unfollow action; each
     * action's callback calls this method again to redraw. mProfile must be set first.
     */
    private void refreshFavoriteView() {
        ImageView relation_type = (ImageView) topView.findViewById(R.id.relation_type);

        HubUser hubUser = HubUser.current();
        // Viewing one's own profile hides the relation icon entirely.
        if (hubUser != null && hubUser.getName() != null && hubUser.getName().equals(mProfile.getUsername())) {
            relation_type.setVisibility(View.GONE);
        } else {
            relation_type.setVisibility(View.VISIBLE);
            // The returned code picks the icon and action; codes other than 1000 to 1003 leave the
            // icon and any earlier listener unchanged.
            int relationType = PTContactManager.getInstance().RelationThisPerson(mProfile.getUsername());

            // Code 1000 binds an unfollow action that, unlike code 1001, sends no broadcast.
            if (relationType == 1000) {
                relation_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
                relation_type.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PTContactManager mContactManager = PTContactManager.getInstance();
                        // The toast and the redraw run whatever result is passed to the callback.
                        mContactManager.unfollowUser(mProfile.getUsername(), new PTContactManager.ActionCallback() {

                            @Override
                            public void actionCallback(boolean result) {
                                DemoApplication.showToast(mActivity, R.string.cancel_attention_success, true);
                                refreshFavoriteView();
                            }

                        });

                    }
                });
            } else if (relationType == 1001) {
                // Code 1001 shows a different icon but the same unfollow action, followed by the
                // broadcast.
                relation_type.setImageResource(R.drawable.contacts_already_fllow_icon);
                relation_type.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PTContactManager mContactManager = PTContactManager.getInstance();
                        mContactManager.unfollowUser(mProfile.getUsername(), new PTContactManager.ActionCallback() {

                            @Override
                            public void actionCallback(boolean result) {
                                DemoApplication.showToast(mActivity, R.string.cancel_attention_success, true);
                                refreshFavoriteView();
                                // 发广播
                                Intent intent = new Intent("CTtime.broadcast.notify");
                                // The broadcast goes out with a fixed extra after each follow
                                // change for codes 1001 to 1003.
                                intent.putExtra("data", "yes i am data");
                                mActivity.sendBroadcast(intent);
                            }
                        });

                    }
                });
            } else if (relationType == 1002 || relationType == 1003) {
                // Codes 1002 and 1003 share the follow action; a successful follow redraws the
                // icon through refreshFavoriteView.
                relation_type.setImageResource(R.drawable.contacts_add_fllow_icon);
                relation_type.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PTContactManager mContactManager = PTContactManager.getInstance();
                        mContactManager.followUser(mProfile.getUsername(), new PTContactManager.ActionCallback() {

                            @Override
                            public void actionCallback(boolean result) {
                                DemoApplication.showToast(mActivity, R.string.add_friend_success, true);
                                refreshFavoriteView();
                                // 发广播
                                Intent intent = new Intent("CTtime.broadcast.notify");
                                intent.putExtra("data", "yes i am data");
                                mActivity.sendBroadcast(intent);
                            }
                        });
                    }
                });
            }
        }
    }

    // --------------------------评论列表操作----------------------------------
    // 加载评论列表
    private void refreshComments(final PTTimeService timeService, final View topView) {
        // topView here is the service row, not the header field. Up to 200 reviews are fetched,
        // and only the first is shown unless the list was expanded earlier.
        if (timeService != null) {
            // Asynchronous; by the time it returns the row may already have been replaced by a
            // rebuild, and writes then go to the detached view.
            PTReview.getReviews(timeService.getId(), 0, 200, new PTReview.GetCallback() {
                @Override
                public void onReviews(final List<PTReview> commentList) {
                    LinearLayout comment_list = (LinearLayout) topView.findViewById(R.id.comment_list);
                    comment_list.removeAllViews();
                    final View comment_view_all = topView.findViewById(R.id.comment_view_all);

                    int count = 0;
                    if (commentList == null || commentList.size() == 0) {
                        comment_view_all.setVisibility(View.GONE);
                    } else {
                        count = commentList.size();
                        // Uses the same expansion map as the applicant lists, keyed by the
                        // time-service id.
                        Boolean isShowAllApply = isShowAllApplyMap.get(timeService.getId());
                        if (isShowAllApply != null && isShowAllApply) {
                            comment_view_all.setVisibility(View.GONE);
                            addCommentToList(commentList, topView);
                        } else {
                            boolean isOnlyOne = commentList.size() == 1;
                            PTReview comment = commentList.get(0);
                            addCommentToList(comment, topView);
                            // Removing the shown comment lets "view all" append only the remaining
                            // ones.
                            commentList.remove(comment);

                            if (isOnlyOne) {
                                comment_view_all.setVisibility(View.GONE);
                            } else {
                                comment_view_all.setVisibility(View.VISIBLE);
                                comment_view_all.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Recorded before appending, so a later rebuild of this
                                        // row shows every comment.
                                        isShowAllApplyMap.put(timeService.getId(), true);
                                        addCommentToList(commentList, topView);
                                        comment_view_all.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }

                    // The count is the full fetched size, read before the first comment is
                    // removed.
                    updateCommentNumber(count, topView);
                }
            });
        }
    }

    /**
     * Writes the comment count into the apply_2 label of the given row.
     */
    private void updateCommentNumber(int count, final View topView) {
        TextView comment_2 = (TextView) topView.findViewById(R.id.apply_2);
        comment_2.setText("" + count);
    }

    /**
     * 添加评论列表
     */
    private void addCommentToList(List<PTReview> commentList, final View topView) {
        // Overload for lists; appends each comment in order using the single-comment version.
        for (PTReview comment : commentList) {
            addCommentToList(comment, topView);
        }
    }

    /**
     * 添加评论
     */
    @SuppressLint("InflateParams")
    private void addCommentToList(final PTReview comment, final View topView) {
        // Appends one comment row with description, time and the buyer's avatar.
        LinearLayout comment_list = (LinearLayout) topView.findViewById(R.id.comment_list);
        View view = View.inflate(mActivity, R.layout.comment_list_item, null);
        comment_list.addView(view);

        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(comment.getDescription());

        TextView time = (TextView) view.findViewById(R.id.time);
        // Same shared formatter as the applicant rows, fed epoch milliseconds.
        time.setText(formatter.format(new Date(comment.getTimestamp())));

        final CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        // The avatar is the reviewer's, looked up by getBuyer; it loads in two async steps and
        // keeps the default image if either step yields nothing.
        PTProfile.getUserProfile(comment.getBuyer(), new PTProfile.GetProfileCallback() {

            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    String avatarURl = profile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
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

}
