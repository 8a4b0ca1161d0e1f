/*
 * Shows one user's profile screen: a collapsing header whose pager holds the avatar and icon
 * images, the profile fields, a playable audio description, follow controls and rows for that
 * user's time and help services. onCreate reads the user name, nickname and relation code from the
 * intent. It then wires the toolbar and views and starts the profile and authentication lookups,
 * whose callbacks fill those views. initData builds the image URL list and starts myThread to load
 * bitmaps off the main thread, then calls initAllService, which rebuilds the service rows and
 * starts a one-second countdown that runTimeUp drives over mapTimeUp. Follow actions pass through
 * a confirm popup into updateData, and onDestroy stops the loader thread, the countdown and
 * playback, unregisters the receiver and sends a broadcast.
 */
package com.cyridor.app.fx;

import com.cyridor.app.activity.message.ChatActivity;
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles clicks for its own return, follow and sound buttons, and listens to the header pager so
 * that the round portrait shows only while the first page is selected.
 */
public class PersonalDataActivity extends SwipeBackAppcompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TAG = "PersonalDataActivity";
    /**
     * Message code that myHandler answers only by logging userName and mUserName.
     */
    protected static final int PEOPLE_IS_DEMAXIYA = 769;
    /**
     * Message code myThread sends with the finished bitmap list as obj; myHandler then installs
     * that list in the header pager.
     */
    protected static final int GUIUPDATEIDENTIFIER = 0x101;
    /**
     * Duration of the profile's audio description, set by initData; while it is zero the sound
     * button shows the no_record_voice snackbar instead of playing.
     */
    private int voicelength = 0;
    /**
     * Header image URLs: the avatar first when its URL is longer than three characters, then each
     * user icon. It stays null until a profile loads and is set to null again in onDestroy, and
     * the same list is handed to LookImageActivity on a page click.
     */
    private ArrayList<String> images;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * One entry per URL in images, with index 0 blurred and failed loads as null; only myHandler
     * assigns it, so it changes on the main thread.
     */
    private ArrayList<Bitmap> bitmaps;

    private CollapsingToolbarLayout collapsingToolbar;
    private View main_view;
    private TextView tv_personal_name, tv_myself_describe, tv_personal_msgcost, tv_personal_voicecost, tv_personal_year;
    private TextView tv_myself_school, tv_myself_major, tv_myself_company, tv_myself_position, tv_authentication_sum, tv_authentication;
    private ImageView iv_personal_gender_symbol, iv_authentication;
    private ImageView iv_addfllow, iv_edit, im;
    private CircleImageView iv_personal_portrait;
    private TextView tv_year, tv_location;
    /**
     * Label text the layout gave tv_year, kept so initData can put it back after it has shown the
     * no-record text.
     */
    private CharSequence tv_year_text;
    private Button btn_addfllow, btn_sound;
    private String nickName;
    private boolean isMe;
    /**
     * Relation code from the intent; it is never reassigned here, so the follow button combines it
     * with the flags declared further down to know the current state.
     */
    private int relation;
    /**
     * User whose profile is shown; null, or three characters or fewer, makes initProfile load the
     * signed-in user's profile instead.
     */
    private String userName;
    /**
     * Name of the signed-in user, compared with userName to decide whether this is the viewer's
     * own profile.
     */
    private String mUserName;
    /**
     * Progress overlay shown by init and hidden once a profile arrives or its load fails.
     */
    private View waiting;
    private CoordinatorLayout main_content;
    /**
     * Created once in init() and filled in by myThread, which sends a copy, since the looper
     * recycles a message once it is handled.
     */
    private Message message;
    /**
     * File name after the last slash of the audio URL; together with voicePath it is what the
     * sound button checks and plays.
     */
    private String voiceName;
    private String voicePath;
    /**
     * Replaced by a new manager on each fresh play through showRecordPlayingView; the stopPlaying
     * callback and onDestroy set it back to null.
     */
    private PTVoicePlayManager voicePlayManager;
    /**
     * Last profile passed to initData; initAllService builds the service rows from it.
     */
    private PTProfile myProfile;
    private PTContactManager contactManager;

    private boolean isMyself;
    /**
     * 图片加载线程是否继续运行
     */
    private boolean isRunnable = true;
    /**
     * Intent extra keys used by callers: RELATION carries one of the codes 1000 to 1003, NICK_NAME
     * the nickname and EXTRA_NAME the user name.
     */
    public static final String RELATION = "relation";
    public static final String NICK_NAME = "nick_name";
    public static final String EXTRA_NAME = "user_name";
    /**
     * Shared by helper and review rows: four-digit year, month and day with slashes, three spaces,
     * then 24-hour time with seconds.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss");
    /**
     * Created on the main thread without a looper argument, so it binds to that thread's looper,
     * and handleMessage runs there even when myThread sends from its worker.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PEOPLE_IS_DEMAXIYA:
                    Log.i(TAG, "userName =" + userName + "  ,mUserName=" + mUserName);
                    break;
                // Sent by myThread with all bitmaps loaded. myHandler was created on the main
                // thread, so bitmaps is replaced and setAdapter runs there, and the pager's count
                // is re-read from bitmaps.
                // viewPager and adapter must already exist, which initImage ensures before this
                // message can matter.
                case GUIUPDATEIDENTIFIER:
                    bitmaps = (ArrayList<Bitmap>) msg.obj;
                    viewPager.setAdapter(adapter);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Registered in init and unregistered in onDestroy. Each broadcast clears the current image
     * list and reloads through initData from PTProfile.getLocalCurrentUserProfile(), the signed-in
     * user's locally stored profile.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // images is still null until a profile has arrived, or when its load failed. initData
            // then replaces the list with a new one.
            if (images != null) {
                images.clear();
            }
            PTProfile newPTProfile = PTProfile.getLocalCurrentUserProfile();
            initData(newPTProfile);
        }
    };
    /**
     * Track follow changes made on this screen. Example: relation 1003 with isNoRelation true
     * offers popup 1003 (follow); a successful follow sets isNoRelation false, so the next tap
     * offers 1001 (unfollow), and a successful unfollow sets it back. The pairs
     * isFriend/isUnFollower and isUnFollowing/isNoRelation flip the same way for the other
     * starting codes.
     */
    private boolean isNoRelation = true, isFriend = true, isUnFollowing = true, isUnFollower = true;
    /**
     * Set when playback starts and cleared by the stopPlaying callback; the sound button uses it
     * to choose between starting and stopping.
     */
    private boolean isClick = false;
    /**
     * Static, so a profile handed over here is seen by the next instance whose user name matches;
     * initAllService uses it once in place of the loaded profile and then clears it.
     */
    public static void setStaticProfile(PTProfile profile) {
        staticProfile = profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);

        // Supplies the signed-in name that both identity flags below compare against.
        HubUser user = HubUser.current();
        mUserName = user.getName();

        Intent mIntent = getIntent();
        userName = mIntent.getStringExtra(EXTRA_NAME);
        nickName = mIntent.getStringExtra(NICK_NAME);
        // A missing extra gives 0x000003eb, which is 1003, the code the toolbar's log labels as no
        // relation, so the follow button then offers to follow.
        relation = mIntent.getIntExtra(RELATION, 0x000003eb);
        Log.i(TAG, "userName=" + userName + "  ,nickName=" + nickName + "  ,relation=" + relation);
        // isMe and isMyself are both true only when the shown profile is the signed-in user's.
        // Both stay false when there is no signed-in name.
        if (mUserName != null && mUserName.equals(userName)) {
            isMe = true;
        } else {
            isMe = false;
        }
        if (mUserName != null) {
            isMyself = mUserName.equals(userName);
        }
        // init must run before initProfile and initAuth because their callbacks write into the
        // views init looks up, and initToolbar must run before any follow change because
        // updateData's callbacks set iv_addfllow.
        initToolbar();
        init();
        initProfile();
        initAuth();
        initImage();
    }

    public static final String action = "CTtime.broadcast.imageactionmain";
    /**
     * Used only to re-enable a tapped view 1200 ms after onClick disabled it.
     */
    private Handler myHandler2 = new Handler();

    private void initToolbar() {

        // The chat button is hidden on the viewer's own profile and for names shorter than three
        // characters; otherwise its click opens ChatActivity with userName as the user id. The
        // follow controls below need a name longer than three, so a three-character name keeps
        // chat but hides following.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (isMyself) {
            fab.setVisibility(View.GONE);
        } else {
            if (userName != null && userName.length() >= 3 && !isMe) {
                if (userName != null && userName.length() >= 3) {
                } else {
                    fab.setVisibility(View.GONE);
                }

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PersonalDataActivity.this, ChatActivity.class);
                        intent.putExtra("@#$Beloonging@#$", "");
                        intent.putExtra(ChatActivity.EXTRA_USER_ID, userName);
                        startActivity(intent);
                    }
                });
            } else {
                fab.setVisibility(View.GONE);
            }

        }
        // The support toolbar becomes the action bar, and DISPLAY_SHOW_CUSTOM is its only display
        // option, so the return and follow buttons come from actionbar_personal_data in place of
        // the standard title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.actionbar_personal_data);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View customView = actionBar.getCustomView();

        Button btn_return = (Button) customView.findViewById(R.id.btn_return);

        btn_return.setOnClickListener(this);
        iv_addfllow = (ImageView) customView.findViewById(R.id.iv_addfllow);

        btn_addfllow = (Button) customView.findViewById(R.id.btn_addfllow);
        btn_addfllow.setOnClickListener(this);

        // Follow controls are made visible only for a non-zero relation on another user's profile.
        // Relation 0 leaves their visibility as inflated, and a non-zero code outside 1000 to 1003
        // shows them without changing the icon.
        if (isMyself) {
            iv_addfllow.setVisibility(View.INVISIBLE);
            btn_addfllow.setVisibility(View.INVISIBLE);
        } else {
            if (userName != null && userName.length() > 3 && !isMe) {
                if (userName != mUserName) {
                    if (relation != 0) {
                        iv_addfllow.setVisibility(View.VISIBLE);
                        btn_addfllow.setVisibility(View.VISIBLE);

                        // The log text names the codes: 1000 mutual friends, 1001 someone the
                        // viewer follows, 1002 someone following the viewer and 1003 no relation.
                        // The last two share the add icon.
                        switch (relation) {
                            case 1000:
                                iv_addfllow.setImageResource(R.drawable.each_fllow_icon);
                                Log.i(TAG, " 和我的关系是：" + "好友");
                                break;
                            case 1001:
                                iv_addfllow.setImageResource(R.drawable.alrea_fllow_icon);
                                Log.i(TAG, " 和我的关系是：" + "我关注的人");
                                break;
                            case 1002:
                                iv_addfllow.setImageResource(R.drawable.add_fllow_icon);
                                Log.i(TAG, " 和我的关系是：" + "关注我的人");
                                break;
                            case 1003:
                                iv_addfllow.setImageResource(R.drawable.add_fllow_icon);
                                Log.i(TAG, " 和我的关系是：" + "无关系");
                                break;
                        }
                    }
                }
            } else {
                iv_addfllow.setVisibility(View.GONE);
                btn_addfllow.setVisibility(View.GONE);
            }
        }

    }

    // 只用执行一次的方法放这个方法里
    private void init() {
        // Listens for CTtime.broadcast.imageaction, which differs from the action constant that
        // onDestroy sends; init runs once per onCreate, matching the single unregisterReceiver in
        // onDestroy.
        IntentFilter filter = new IntentFilter("CTtime.broadcast.imageaction");
        registerReceiver(broadcastReceiver, filter);
        message = new Message();
        main_view = findViewById(R.id.main_view);
        waiting = findViewById(R.id.waiting);
        // The overlay stays up until initData or a failed profile callback hides it.
        waiting.setVisibility(View.VISIBLE);
        main_content = (CoordinatorLayout) findViewById(R.id.main_content);

        tv_personal_name = (TextView) findViewById(R.id.tv_personal_name);

        tv_myself_describe = (TextView) findViewById(R.id.tv_myself_describe);
        iv_personal_gender_symbol = (ImageView) findViewById(R.id.iv_personal_gender_symbol);
        tv_personal_msgcost = (TextView) findViewById(R.id.tv_personal_msgcost);

        tv_personal_voicecost = (TextView) findViewById(R.id.tv_personal_voicecost);
        tv_personal_year = (TextView) findViewById(R.id.tv_personal_year);
        iv_authentication = (ImageView) findViewById(R.id.iv_authentication);
        tv_myself_school = (TextView) findViewById(R.id.tv_myself_school);
        tv_myself_major = (TextView) findViewById(R.id.tv_myself_major);
        tv_myself_company = (TextView) findViewById(R.id.tv_myself_company);
        tv_myself_position = (TextView) findViewById(R.id.tv_myself_position);
        tv_authentication = (TextView) findViewById(R.id.tv_authentication);

        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_authentication_sum = (TextView) findViewById(R.id.tv_authentication_sum);
        tv_year = (TextView) findViewById(R.id.tv_year);
        // Captured before initData can replace the text with no_record_now.
        tv_year_text = tv_year.getText();

        btn_sound = (Button) findViewById(R.id.btn_sound);
        btn_sound.setOnClickListener(this);

        // Singleton used by updateData to follow and unfollow.
        contactManager = PTContactManager.getInstance();

    }


    // 只用执行一次的方法放这个方法里
    private void initProfile() {
        // Both branches end the same way: a profile goes to initData, while null hides the waiting
        // overlay and shows the order_again_operate snackbar over main_view.
        if (userName != null && userName.length() > 3) {
            PTProfile.getUserProfile(userName, new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile pTProfile) {
                    Log.e(TAG, "getProfileCallback " + pTProfile);
                    if (pTProfile != null) {
                        initData(pTProfile);
                    } else {
                        waiting.setVisibility(View.GONE);
                        ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), main_view);
                    }
                }
            });
        } else {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile) {
                    Log.e(TAG, "getProfileCallback " + profile);
                    if (profile != null) {
                        initData(profile);
                    } else {
                        waiting.setVisibility(View.GONE);
                        ToastUtil.showSnackbar(getResources().getString(R.string.order_again_operate), main_view);
                    }
                }
            });
        }
    }

    // 只用执行一次的方法放这个方法里
    private void initAuth() {

        // The count view stays hidden. Only status 2 earns the authorized icon and the yes text;
        // any other status, or no record at all, shows the safe icon with the not-verified text.
        tv_authentication_sum.setVisibility(View.GONE);

        PTIdentityAuthentication.getAuthenticationByUserName(userName, new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(final PTIdentityAuthentication profile) {
                if (profile != null) {
                    if (profile.getStatus() == 2) {
                        iv_authentication.setImageResource(R.drawable.my_personal_icon_authorized);
                        tv_authentication.setText(getResources().getString
                                (R.string.personal_data_authentication_real_name_yes));
                    } else {
                        iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                        tv_authentication.setText(getResources().getString
                                (R.string.personal_data_authentication_real_name_not));
                    }
                } else {
                    iv_authentication.setImageResource(R.drawable.index_safe_small_icon);
                    tv_authentication.setText(getResources().getString
                            (R.string.personal_data_authentication_real_name_not));
                }
            }
        });

    }

    // 需要获取数据才会走的方法放这个方法里
    private void initData(PTProfile profile) {
        if (profile != null) {
            // A new list on every call rather than a cleared one: a myThread started earlier keeps
            // its old reference, and its identity check before sending then fails, so stale
            // bitmaps never reach the pager.
            images = new ArrayList<>();
            myProfile = profile;
            String avator = myProfile.getAvator();
            HubUser user = HubUser.current();
            user.getName();
            List<String> userIcon = myProfile.getUserIcon();
            nickName = myProfile.getNickname();
            String timeID = myProfile.getTimeID();
            int gender = myProfile.getGender();
            String birthday = myProfile.getBirthday();
            String description = myProfile.getDescription();
            String voiceUrl = myProfile.getDesAudioUrl();
            long voiceLength = myProfile.getDesAudioDuration();
            String school = myProfile.getSchool();
            // Major entries are joined with spaces, so entries A and B show as "A B"; a null list
            // stays null and falls through to the placeholder further down.
            String major = myProfile.getMajor() == null ? null : android.text.TextUtils.join(" ", myProfile.getMajor());
            String company = myProfile.getCompany();
            String jobTitle = myProfile.getJobTitle();
            double distance = myProfile.getDistance();
            // The cast truncates toward zero, so a distance of 3.7 shows as 3.
            tv_location.setText("" + (int) distance);

            // The pattern keeps two decimals and at least one integer digit, so a fee of 12.5
            // shows as 12.50 and 0.5 as 0.50.
            tv_personal_msgcost.setText(new DecimalFormat("#0.00").format(myProfile.getMessageFee()));
            tv_personal_voicecost.setText(new DecimalFormat("#0.00").format(myProfile.getCallFee()));

            // Only genders 1 and 0 set an icon; any other value leaves the image the view already
            // has.
            if (myProfile.getGender() == 1) {
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_male);
            }
            if (myProfile.getGender() == 0) {
                iv_personal_gender_symbol.setImageResource(R.drawable.index_icon_female);
            }

            // The avatar goes in first, so it is index 0, which myThread blurs for the header and
            // onPageScrolled loads into the round portrait. Without an avatar, the first icon
            // takes both roles.
            if (myProfile.getAvator() != null && myProfile.getAvator().length() > 3) {
                images.add(avator);
            }

            if (myProfile.getUserIcon() != null && myProfile.getUserIcon().size() > 0) {
                for (String userItem : userIcon) {
                    images.add(userItem);
                }
            }
            Log.i(TAG, "images = " + images.toString());

            if (myProfile.getNickname() != null) {
                tv_personal_name.setText(myProfile.getNickname());
            }
            // Age is the year difference, minus one when this year's birthday is still ahead. With
            // a 30-year gap, a birth month later than the current month, or the same month with a
            // later day, shows 29; anything else shows 30. Calendar.MONTH counts from zero on both
            // sides, so the comparison holds.
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH);
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);

            if (myProfile.getBirthday() != null && myProfile.getBirthday().length() > 3) {
                tv_year.setVisibility(View.VISIBLE);
                tv_year.setText(tv_year_text);
                tv_personal_year.setVisibility(View.VISIBLE);

                // The birthday must be in yyyy-MM-dd form. A ParseException is only printed, which
                // leaves tv_personal_year visible with whatever text it already had.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = format.parse(birthday);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    Log.i(TAG, "我生日为：" + year + "年" + (month + 1) + "月" + day + "日");
                    Log.i(TAG, "今天日期为：" + currentYear + "年" + (currentMonth + 1) + "月" + currentDay + "日");
                    int yearNum = currentYear - year;
                    int yearSum = yearNum;
                    if (currentMonth < month) {
                        yearSum -= 1;
                    } else if (currentMonth == month) {
                        if (currentDay < day) {
                            yearSum -= 1;
                        }
                    }
                    Log.i(TAG, "今天年龄为：" + yearSum);

                    tv_personal_year.setText(yearSum + "");

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a birthday longer than three characters, the age number is hidden and
                // tv_year itself carries the no_record_now text.
                tv_year.setVisibility(View.VISIBLE);
                tv_personal_year.setVisibility(View.GONE);
                tv_year.setText(getResources().getString(R.string.no_record_now));

            }

            // Audio needs a URL longer than three characters and a positive duration. A URL ending
            // in /a/b.amr caches as b.amr under getCacheDir(). When that file doesn't exist yet,
            // its name and path are passed to Utils.saveOOSFile.
            if (myProfile.getDesAudioUrl() != null && myProfile.getDesAudioUrl().length() > 3 && myProfile.getDesAudioDuration() > 0) {
                String voiceUrl1 = myProfile.getDesAudioUrl();
                int voiceLength1 = myProfile.getDesAudioDuration();
                String voiceName = voiceUrl1.substring(voiceUrl1.lastIndexOf("/") + 1);
                String cacheVoicePath = getCacheDir() + "/" + voiceName;
                Log.i(TAG, "cacheVoicePath=" + cacheVoicePath + "  ,voiceName=" + voiceName);
                voicelength = voiceLength1;
                voicePath = cacheVoicePath;
                // The local voiceName shadows the field, so the this prefix is what stores it for
                // the sound button.
                this.voiceName = voiceName;
                boolean voiceExists = isExistsFile(cacheVoicePath);
                if (!voiceExists) {
                    Utils.saveOOSFile(this, this.voiceName, this.voicePath);
                }
            }

            // A description needs at least two characters. The greeting is prefixed, and style0
            // covers the first three characters of the joined text, counted from the start of the
            // greeting.
            if (myProfile.getDescription() != null && myProfile.getDescription().length() > 1) {
                String hello_everyone = getResources().getString(R.string.personal_data_hello_everyone);
                SpannableString styledText = new SpannableString(hello_everyone + description);
                styledText.setSpan(new TextAppearanceSpan(PersonalDataActivity.this, R.style.style0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_myself_describe.setText(styledText, TextView.BufferType.SPANNABLE);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_describe.setText(hello_everyone_mo);
            }

            // Each of these four fields also needs more than one character; a single-character
            // value counts as empty and gets the same placeholder string as the description.
            if (myProfile.getSchool() != null && myProfile.getSchool().length() > 1) {
                tv_myself_school.setText(school);
            } else {
                String hello_everyone_mo = getResources().getString(R.string.personal_data_hello_everyone_mo);
                tv_myself_school.setText(hello_everyone_mo);
            }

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

            // initAllService runs only on this branch, after myProfile has been stored above.
            waiting.setVisibility(View.GONE);
            initAllService();
        } else {
            waiting.setVisibility(View.GONE);
        }

        // Only a non-empty list starts a loader thread, and every such initData call starts a new
        // one, including reloads from the broadcast receiver.
        if (images != null && images.size() > 0) {
            new Thread(new myThread()).start();
        }

    }

    // 只用执行一次的方法放这个方法里
    private void initImage() {
        // getCount and instantiateItem read the bitmaps field at call time, so this adapter is
        // built once and only reattached; until a load arrives, the header has no pages.
        iv_personal_portrait = (CircleImageView) findViewById(R.id.iv_personal_portrait);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);
        adapter = new PagerAdapter() {
            public int getCount() {
                return bitmaps != null && bitmaps.size() > 0 ? bitmaps.size() : 0;
            }

            // 断这种试图（View）是否等于对象（Object）
            @Override
            public boolean isViewFromObject(View v, Object obj) {
                return v == obj;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new ImageView, and im keeps only the latest one.
                im = new ImageView(PersonalDataActivity.this);
                im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                im.setBackgroundResource(R.drawable.actionbar_bg_shadows);

                // A null entry, left by a load that threw IOException, shows the default login
                // image.
                if (bitmaps != null && bitmaps.size() > 0) {
                    if (bitmaps.get(position) != null) {
                        im.setImageBitmap(bitmaps.get(position));
                    } else {
                        im.setImageResource(R.drawable.my_login_img_default);
                    }
                } else {
                    im.setImageResource(R.drawable.my_login_img_default);
                }
                im.setOnClickListener(new View.OnClickListener() {// 点击图片跳转到放大图片界面进行图片的加载展示
                    @Override
                    public void onClick(View v) {
                        // The click passes the whole URL list and the page position; the two line
                        // up because myThread only sends a bitmap list whose size equals the list
                        // it loaded.
                        if (images.size() > 0) {
                            imageBrower(position, images);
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
     * LookImageActivity receives the list under image_urls and the start index under image_index.
     */
    protected void imageBrower(int position, ArrayList<String> urls2) {
        Intent intent = new Intent(this, LookImageActivity.class);
        intent.putExtra("image_urls", urls2);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    /**
     * A non-null view reports success, worded as added or removed following according to isFollow;
     * a null view reports operation_failed. All three messages appear over main_content.
     */
    private void showSnackbar(View convertView, boolean isFollow) {
        if (convertView != null) {

            if (isFollow) {
                ToastUtil.showSnackbar(getResources().getString(R.string.add_attention_success), main_content);
            } else {
                ToastUtil.showSnackbar(getResources().getString(R.string.cancel_attention_success), main_content);
            }
        } else {
            ToastUtil.showSnackbar(getResources().getString(R.string.operation_failed), main_content);
        }
    }

    /**
     * 给每一个地方的文本框赋值
     */
    private void setTextView(int relation, TextView tv_title, TextView tv_bady1) {
        // Codes 1000 and 1001 get the cancel-follow title and 1002 and 1003 the follow title, each
        // with its own body text; any other code leaves both views as inflated.
        switch (relation) {
            case 1000:
                tv_title.setText(getResources().getString(R.string.cancel_follow));
                tv_bady1.setText(getResources().getString(R.string.follow_body3));
                break;
            case 1001:
                tv_title.setText(getResources().getString(R.string.cancel_follow));
                tv_bady1.setText(getResources().getString(R.string.follow_body1));
                break;
            case 1002:
                tv_title.setText(getResources().getString(R.string.follow_they));
                tv_bady1.setText(getResources().getString(R.string.follow_body2));
                break;
            case 1003:
                tv_title.setText(getResources().getString(R.string.follow_they));
                tv_bady1.setText(getResources().getString(R.string.follow_body4));
                break;
        }
    }

    /**
     * Takes no argument and calls the inherited sendBroadcast with a CTtime.broadcast.notify
     * intent carrying a data extra; updateData calls it after each successful follow change.
     */
    private void sendBroadcast() {
        Intent intent = new Intent("CTtime.broadcast.notify");
        String data = "yes i am data";
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    /**
     * The code picks the call: 1000 and 1001 unfollow, 1002 and 1003 follow. On success, the icon
     * becomes add for both unfollows, mutual for 1002 and followed for 1003, and the flags change
     * so the next tap offers the reverse action. On failure, only the operation_failed snackbar
     * appears.
     */
    private void updateData(int relation) {
        switch (relation) {
            case 1000:
                contactManager.unfollowUser(userName, new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean isSuccess) {
                        Log.i(TAG, "取消关注是否成功 = " + isSuccess);
                        if (isSuccess) {
                            iv_addfllow.setImageResource(R.drawable.add_fllow_icon);
                            isFriend = false;
                            isUnFollower = true;
                            sendBroadcast();
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.cancel_attention_success),
                                    main_content);
                        } else {
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.operation_failed),
                                    main_content);
                        }
                    }
                });
                break;
            case 1001:
                contactManager.unfollowUser(userName, new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean isSuccess) {
                        Log.i(TAG, "取消关注是否成功 = " + isSuccess);
                        if (isSuccess) {
                            iv_addfllow.setImageResource(R.drawable.add_fllow_icon);
                            isUnFollowing = false;
                            isNoRelation = true;
                            sendBroadcast();
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.cancel_attention_success),
                                    main_content);
                        } else {
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.operation_failed),
                                    main_content);
                        }
                    }
                });
                break;
            case 1002:
                contactManager.followUser(userName, new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean isSuccess) {
                        Log.i(TAG, "添加关注是否成功 = " + isSuccess);
                        if (isSuccess) {
                            iv_addfllow.setImageResource(R.drawable.each_fllow_icon);
                            isFriend = true;
                            isUnFollower = false;
                            sendBroadcast();
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.add_friend_success),
                                    main_content);
                        } else {
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.operation_failed),
                                    main_content);
                        }
                    }
                });
                break;
            case 1003:
                contactManager.followUser(userName, new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean isSuccess) {
                        Log.i(TAG, "添加关注是否成功 = " + isSuccess);
                        if (isSuccess) {
                            iv_addfllow.setImageResource(R.drawable.alrea_fllow_icon);
                            isUnFollowing = true;
                            isNoRelation = false;
                            sendBroadcast();
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.add_attention_success),
                                    main_content);
                        } else {
                            ToastUtil.showSnackbar(
                                    getResources().getString(R.string.operation_failed),
                                    main_content);
                        }
                    }
                });
                break;
        }
    }

    /**
     * relation here is the code onClick derived from the flags, not the field. The focusable popup
     * fills the screen: confirm runs updateData with that code before dismissing, cancel only
     * dismisses, and both clear the slide-in animation started on ll_popup.
     */
    private void popWinHint(View convertView, final int relation) {
        final PopupWindow popQuit = new PopupWindow(this);
        final View viewQuit = LayoutInflater.from(this).inflate(
                R.layout.friend_hint_popupwindows, null);
        TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
        TextView tv_bady1 = (TextView) viewQuit.findViewById(R.id.tv_bady1);
        setTextView(relation, tv_title, tv_bady1);

        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        popQuit.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popQuit.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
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
                updateData(relation);
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });

    }

    /**
     * Shared by every instance of this screen and cleared by initAllService or onDestroy once the
     * matching user has used it.
     */
    private static PTProfile staticProfile;

    @Override
    public void onClick(final View view) {
        int id = view.getId();

        // The tapped view is disabled for 1200 ms to absorb repeated taps that would open a second
        // popup or restart playback.
        view.setEnabled(false);
        myHandler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1200);

        switch (id) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_addfllow:
                // relation stays as the intent gave it, and the matching flag tells whether a
                // change made on this screen has flipped it. Relation values outside 1000 to 1003,
                // including 0, make this button do nothing.
                switch (relation) {
                    case 1000:
                        if (isFriend) {
                            popWinHint(main_content, 1000);
                        } else {
                            popWinHint(main_content, 1002);
                        }
                        break;
                    case 1001:
                        if (isUnFollowing) {
                            popWinHint(main_content, 1001);
                        } else {
                            popWinHint(main_content, 1003);
                        }
                        break;
                    case 1002:
                        if (isUnFollower) {
                            popWinHint(main_content, 1002);
                        } else {
                            popWinHint(main_content, 1000);
                        }
                        break;
                    case 1003:
                        if (isNoRelation) {
                            popWinHint(main_content, 1003);
                        } else {
                            popWinHint(main_content, 1001);
                        }
                        break;
                }
                break;
            case R.id.btn_sound:
                // Playback needs a non-zero length and a path and name longer than three
                // characters, all set by initData when the profile had audio.
                if (voicelength != 0 && voicePath != null && voicePath.length() > 3 && voiceName != null && voiceName.length() > 3) {
                    // First tap: isClick is set and showRecordPlayingView swaps in a new manager.
                    // Playback then starts from voicePath, unless that manager already reports
                    // playing, in which case it resumes.
                    if (!isClick) {
                        isClick = true;
                        showRecordPlayingView(voicelength, voicePath, voiceName);
                        if (!voicePlayManager.isPlaying()) {
                            voicePlayManager.playVoice(voicePath);
                        } else {
                            voicePlayManager.resume();
                        }
                    } else {
                        // Tap while playing: resume and then stopPlayVoice, after which the
                        // stopPlaying callback resets isClick and the icon.
                        if (!voicePlayManager.isPlaying()) {
                        } else {
                            voicePlayManager.resume();
                            voicePlayManager.stopPlayVoice();
                        }
                    }
                } else {
                    // Without audio, a short snackbar anchored on the tapped view shows
                    // no_record_voice, its text recoloured through the support library's
                    // snackbar_text view.
                    Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.no_record_voice), Snackbar.LENGTH_SHORT);
                    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                    TextView tv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.parseColor("#FFF7F7F7"));
                    snackbar.show();
                }
                break;
        }
    }

    /**
     * 显示录音播放View
     */
    private void showRecordPlayingView(final int second, final String voicePath, final String voiceName) {
        // The field holds one manager at a time, so any previous one is paused before being
        // replaced. The new one's callbacks switch btn_sound between the stop and play icons;
        // stopPlaying also nulls the field and clears isClick, so the next tap starts over with a
        // fresh manager.
        if (voicePlayManager != null) {
            voicePlayManager.pause();
        }
        voicePlayManager = new PTVoicePlayManager(this, new PTVoicePlayManager.OnPlayCallback() {

            @Override
            public void startPlaying() {
                Log.i(TAG, "startPlaying");
                btn_sound.setBackgroundResource(R.drawable.voice_icon_stop);
            }

            @Override
            public void stopPlaying() {
                Log.i(TAG, "stopPlaying");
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
     * Last state passed to onPageScrollStateChanged.
     */
    private int currentPageScrollStatus;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.e(TAG, "position" + position + "positionOffset" + positionOffset + "positionOffsetPixels=" + positionOffsetPixels);
        // Runs on every scroll callback: the round portrait is reloaded from the first URL through
        // Utils.getUriToView, or gets the default image when there are no URLs.
        if (images != null && images.size() > 0) {
            Utils.getUriToView(this, images.get(0), iv_personal_portrait);
        } else {
            iv_personal_portrait.setImageResource(R.drawable.my_login_img_default);
        }


        // pos follows onPageSelected. The portrait is shown on page 0 and hidden on any other
        // page, except one equal to maxPos, where its visibility is left as it was; maxPos stays 0
        // until setMaxPage is called.
        if (pos == 0) {
            iv_personal_portrait.setVisibility(View.VISIBLE);
        } else if (pos == maxPos) {
            if (positionOffsetPixels == 0 && currentPageScrollStatus == ViewPager.SCROLL_STATE_DRAGGING) {
            }

        } else {
            iv_personal_portrait.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.e(TAG, "position" + position);
        setCurrentPos(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.e(TAG, "state===" + state);
        currentPageScrollStatus = state;
    }

    /**
     * Sets maxPos, the page that onPageScrolled handles separately.
     */
    public void setMaxPage(int position) {
        maxPos = position;
    }

    private int pos = 0;
    private int maxPos = 0;

    public void setCurrentPos(int position) {
        pos = position;
    }

    /**
     * Returns File.exists() for the path; any exception, such as the NullPointerException from a
     * null path, yields false.
     */
    public boolean isExistsFile(String IconPath) {

        boolean isExist = false;
        try {
            File dd = new File(IconPath);
            if (dd.exists()) {
                isExist = true;

            } else {
                isExist = false;
            }
        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * Configures the singleton ImageLoader with worker priority NORM_PRIORITY - 2, which is 3, and
     * one cached size per image in memory. It also uses MD5-named disk files, 50 * 1024 * 1024 =
     * 52,428,800 bytes of disk cache, last-in-first-out task order and debug logs.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);  //缓存硬盘空间(50 M)
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        //初始化ImageLoader.
        ImageLoader.getInstance().init(config.build());


    }

    /**
     * Written only by myThread; it holds whatever bitmap was last added, starting with the blurred
     * first one.
     */
    private Bitmap bmBlur;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // staticProfile is cleared only when it belongs to this screen's user, so a profile handed
        // over for another user is kept.
        if (userName != null && staticProfile != null && userName.equals(staticProfile.getUsername())) {
            staticProfile = null;
        }
        // With images set to null, a loader already past its isRunnable checks fails the identity
        // check in myThread and posts nothing.
        isRunnable = false;
        unregisterReceiver(broadcastReceiver);
        images = null;
        if (voicePlayManager != null) {
            voicePlayManager.stopPlayVoice();
            voicePlayManager = null;
        }

        // stopTimeUp only clears the flag; the tick already posted on mHander runs once more,
        // finds it false and ends.
        stopTimeUp();

        // Announces the close with the action constant and the same data extra that sendBroadcast
        // uses.
        Intent intent1 = new Intent(action);
        String data = "yes i am data";
        intent1.putExtra("data", data);
        sendBroadcast(intent1);
    }

    /**
     * Loads the header bitmaps on a worker thread, because Picasso's get() blocks while it loads
     * and is not allowed on the main thread, then hands the finished list to myHandler.
     */
    class myThread implements Runnable {
        @Override
        public void run() {
            // The list is captured once, so initData swapping in a new list, or onDestroy nulling
            // the field, doesn't change what this run loads.
            final ArrayList<String> images = PersonalDataActivity.this.images;

            while (isRunnable) {
                // A fresh list is built each pass. It replaces the field only when
                // GUIUPDATEIDENTIFIER resets the adapter, so the pager never sees it half filled.
                ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                if (images != null && images.size() > 0 && images != null) {
                    if (!isRunnable) {
                        return;
                    }
                    for (int i = 0; i < (images == null ? 0 : images.size()); i++) {
                        if (!isRunnable) {
                            return;
                        }
                        // The cache name is the URL's last path segment plus .jpg, so a URL ending
                        // in /p/abc looks for abc.jpg in getCacheDir().
                        String photoName = images.get(i).substring(images.get(i).lastIndexOf("/") + 1);
                        String cachePath = getCacheDir() + "/" + photoName + ".jpg";
                        Log.i(TAG, "cachePath=" + cachePath + "  ,photoName=" + photoName);

                        Bitmap bitmap = null;
                        try {
                            // A cached file is read first. Otherwise a URL longer than three
                            // characters is fetched, and a shorter one loads the default drawable;
                            // an IOException leaves the bitmap null.
                            if (isExistsFile(cachePath)) {
                                Log.i(TAG, "从cache文件中加载");
                                bitmap = Picasso.with(PersonalDataActivity.this).load(new File(cachePath)).get();
                            } else {
                                Log.i(TAG, "从网上中加载");
                                if (images.get(i) != null && images.get(i).length() > 3) {
                                    bitmap = Picasso.with(PersonalDataActivity.this).load(images.get(i)).get();
                                } else {
                                    bitmap = Picasso.with(PersonalDataActivity.this).load(R.drawable.my_login_img_default).get();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Entry 0 becomes the header background and goes through
                        // NativeStackBlur.process with 70. Every later entry is added as loaded,
                        // so a failed one adds null, which the adapter shows as the default image.
                        if (i == 0) {
                            if (bitmap != null) {
                                bmBlur = NativeStackBlur.process(bitmap, 70);
                            }
                        } else {
                            bmBlur = bitmap;
                        }
                        bitmaps.add(bmBlur);
                    }
                }

                // Sends only while the list is still the activity's current one and every URL
                // produced an entry; three URLs, for example, need three bitmaps.
                if (bitmaps != null && bitmaps.size() > 0 && images != null && images == PersonalDataActivity.this.images && images.size() > 0 && bitmaps.size() == images.size()) {
                    message.what = GUIUPDATEIDENTIFIER;
                    message.obj = bitmaps;
                    myHandler.sendMessage(Message.obtain(message));
                }
                // This loop makes only one pass, because it breaks at the end, so a later reload
                // runs again. onDestroy clears isRunnable, and the checks inside the loop then
                // return before the next image loads.
                break;
            }
        }
    }

    /**
     * Maps each countdown label to its help service. initAllService fills it for open services
     * with time left and clears it on each rebuild, and runTimeUp reads it every second.
     */
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<>();

    private void initAllService() {
        // Nothing is built until initData has stored a profile.
        if (myProfile == null) return;
        // A profile handed over through setStaticProfile for this same user wins over the loaded
        // one and is consumed, so only the first build uses it.
        PTProfile myProfile = this.myProfile;
        if (userName != null && staticProfile != null && userName.equals(staticProfile.getUsername())) {
            myProfile = staticProfile;
            staticProfile = null;
        }
        final LinearLayout all_services_layout = (LinearLayout) findViewById(R.id.all_services_layout);
        // Each call rebuilds from scratch; without removing old rows and countdown entries first,
        // a rebuild from runTimeUp or from the fetch callback would duplicate them.
        all_services_layout.removeAllViews();
        mapTimeUp.clear();

        listTime = myProfile.getListTimeService();
        if (listTime == null || listTime.size() <= 0) {
            // Runs only when the profile carries no time services. The loop below has nothing to
            // build yet, so a fetched list is stored in the profile and the rows are rebuilt once;
            // that second run finds the list and fetches nothing.
            PTTimeService.getServiceByUserID(userName, true, 0, 1000, new PTTimeService.GetCallback() {
                @Override
                public void onServicesLoaded(List<PTTimeService> listTimeService) {
                    Log.i(TAG, "initAllService getServiceByUserID  listTime=" + listTimeService);
                    listTime = listTimeService;
                    if (listTimeService != null && listTimeService.size() > 0) {
                        PersonalDataActivity.this.myProfile.setListTimeService(listTimeService);
                        initAllService();
                    }
                }
            });
        }
        Log.i(TAG, "initAllService listTime=" + listTime);

        if (listTime != null && listTime.size() > 0) {
            for (final PTTimeService timeItem : listTime) {

                // Each listed service is fetched again in full, and its row is added inside the
                // callback, so time-service rows follow the order in which the callbacks run.
                PTTimeService.getServiceByID(timeItem.getId(), new PTTimeService.GetOneCallback() {
                    @Override
                    public void onServiceLoaded(final PTTimeService time) {
                        if (time != null) {
                            final View view = View.inflate(PersonalDataActivity.this, R.layout.view_time_service_for_peronal_data, null);
                            all_services_layout.addView(view);
                            final View btn_apply = view.findViewById(R.id.btn_apply);
                            HubUser hubUser = HubUser.current();
                            // The apply button is hidden when the signed-in user owns the service;
                            // otherwise it opens BuyTimeServiceActivity with the whole service
                            // under KeyTimeService.
                            if (hubUser != null && hubUser.getName().equals(time.getUserID())) {
                                btn_apply.setVisibility(View.GONE);
                            } else {
                                btn_apply.setVisibility(View.VISIBLE);
                                btn_apply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (time != null) {
                                            Intent i = new Intent(PersonalDataActivity.this, BuyTimeServiceActivity.class);
                                            i.putExtra("KeyTimeService", time);
                                            startActivity(i);
                                        }
                                    }
                                });
                            }
                            TextView tag = (TextView) view.findViewById(R.id.tag);
                            String tagStr = time.getTag();
                            // A missing or empty tag shows the empty_input string.
                            if (tagStr == null || tagStr.length() == 0) {
                                tagStr = getString(R.string.empty_input);
                            }
                            tag.setText(tagStr);

                            TextView price = (TextView) view.findViewById(R.id.price);
                            // The price shows with the ￥ sign and two decimals, so 8 becomes
                            // ￥8.00.
                            price.setText(new DecimalFormat("￥#0.00").format(time.getPrice()));

                            final List<PTServiceImage> imagesOfTimeService = PTServiceImage.fromUrls(time.getImages());
                            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);

                            // No images clears the adapter. Otherwise one page view per image is
                            // inflated up front, and the same views are removed and re-added as
                            // pages come and go.
                            if (imagesOfTimeService == null || imagesOfTimeService.size() == 0) {
                                viewPager.setAdapter(null);
                            } else {
                                final View[] imgViewLayouts = new View[imagesOfTimeService.size()];
                                for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                                    View imgView = View.inflate(PersonalDataActivity.this, R.layout.publish_list_image_item, null);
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

                                    // ViewPager calls the ViewGroup overloads, whose default
                                    // bodies forward to these View ones.
                                    @Override
                                    public void destroyItem(View container, int position, Object object) {
                                        ((ViewPager) container).removeView(imgViewLayouts[position]);
                                    }

                                    @Override
                                    public Object instantiateItem(View container, int position) {
                                        final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);
                                        final PTServiceImage si = imagesOfTimeService.get(position);
                                        // Time-service images are loaded again each time a page is
                                        // instantiated; unlike help images, they aren't stored on
                                        // the PTServiceImage.
                                        loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {
                                            @Override
                                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                                if (bitmap != null) {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        }, null);
                                        ((ViewPager) container).addView(imgViewLayouts[position], 0);
                                        return imgViewLayouts[position];
                                    }
                                });
                            }
                            // Reviews fill this row's comment list and its count fields.
                            refreshComments(time, view);

                            // The mask over the pager opens TimeServiceActivity with the service
                            // id.
                            View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                            viewPager_mask.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(PersonalDataActivity.this, TimeServiceActivity.class);
                                    i.putExtra("KeyTimeServiceID", time.getId());
                                    startActivity(i);
                                }
                            });
                        }
                    }
                });

            }
        }

        List<PTHelpService> listHelp = myProfile.getListHelpService();
        Log.i(TAG, "initAllService listHelp=" + listHelp);

        if (listHelp != null && listHelp.size() > 0) {


            for (final PTHelpService help : listHelp) {

                // Help rows are built synchronously, one per service in list order.
                final View view = View.inflate(this, R.layout.view_help_service_for_personal_data, null);
                all_services_layout.addView(view);
                boolean isMyService = false;
                View btn_apply_layout = view.findViewById(R.id.btn_apply_layout);
                HubUser hubUser = HubUser.current();
                // Ownership hides the apply area and switches the negative-price text further down
                // to the owner's wording.
                if (hubUser != null && hubUser.getName().equals(help.getUserID())) {
                    isMyService = true;
                    btn_apply_layout.setVisibility(View.GONE);
                } else {
                    btn_apply_layout.setVisibility(View.VISIBLE);
                    View btn_apply = view.findViewById(R.id.btn_apply);
                    btn_apply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (help != null) {
                                Log.d(TAG, help.toString());
                                Intent i = new Intent(PersonalDataActivity.this, ApplyHelpActivity.class);
                                // refreshHelperList tags this button with the viewer's own
                                // PTHelper when they have already applied. ApplyHelpActivity then
                                // gets it as KeyHelper together with the price and id, under
                                // request code 0x74.
                                PTHelper myHelper = (PTHelper) v.getTag();
                                if (myHelper != null) {
                                    i.putExtra("KeyHelper", myHelper);
                                }
                                i.putExtra("KeyPrice", help.getPrice());
                                i.putExtra("KeyHelpID", help.getId());
                                Log.d(TAG, "helpService.getId()=" + help.getId());
                                startActivityForResult(i, 0x74);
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
                // Zero or more shows a formatted price with its unit. A negative price shows
                // buyer_define_price for the owner or buyer_define_price_2 for others, and
                // INVISIBLE keeps the unit's space.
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
                boolean isTimeUP = false;
                TextView time_count = (TextView) view.findViewById(R.id.time_count);
                // Status 2 shows not_publish and status 10 shows all_done, and neither counts
                // down. Other statuses compare getServiceTime() with now: with time left, the
                // label stays blank until runTimeUp's next tick fills it; with none, it shows
                // overdue and the row is greyed.
                if (help.getStatus() == 2) {
                    isDraft = true;
                    time_count.setText(R.string.not_publish);
                    mapTimeUp.remove(time_count);
                } else if (help.getStatus() == 10) {
                    time_count.setText(R.string.all_done);
                    mapTimeUp.remove(time_count);
                } else {
                    long restTime = help.getServiceTime() - System.currentTimeMillis();
                    if (restTime > 0) {
                        time_count.setText(null);
                        mapTimeUp.put(time_count, help);
                    } else {
                        time_count.setText(R.string.overdue);
                        mapTimeUp.remove(time_count);
                        isTimeUP = true;
                    }
                }


                TextView apply_tail = (TextView) view.findViewById(R.id.apply_tail);
                TextView apply_head = (TextView) view.findViewById(R.id.apply_head);
                TextView apply = (TextView) view.findViewById(R.id.apply);

                TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);
                TextView apply_tail_2 = (TextView) view.findViewById(R.id.apply_tail_2);
                TextView apply_head_2 = (TextView) view.findViewById(R.id.apply_head_2);


                // The count stored on the service shows at once; refreshHelperList later replaces
                // it with the fetched helper count through updateApplyNumber.
                apply.setText("" + help.getApply());
                apply_2.setText("" + help.getApply());
                if (help.getApply() <= 0) {
                    apply_head_2.setText(getResources().getString(R.string.temporary_not_evaluate));
                    apply_2.setVisibility(View.GONE);
                    apply_tail_2.setVisibility(View.GONE);
                } else {
                    apply_2.setText(help.getApply() + "");
                    apply_head_2.setText(getResources().getString(R.string.comment_2));
                    apply_2.setVisibility(View.VISIBLE);
                    apply_tail_2.setVisibility(View.VISIBLE);
                }


                // Expired rows grey the countdown, price and apply labels; a draft greys only its
                // countdown, and open rows use red for the countdown, price and count, with black
                // labels.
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

                // Final copies for the adapter and its callbacks; images here is the service's own
                // image list and shadows the field.
                final boolean fIsTimeUp = isTimeUP;
                final List<PTServiceImage> images = help.getImages();
                ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);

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
                            // A loaded bitmap is stored on the PTServiceImage, greyed first for an
                            // expired service, so later pages and rebuilds need no new load.
                            if (si.bitmap == null) {
                                loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {
                                    @Override
                                    public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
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

                    // The listener records the visible page on the service, and setCurrentItem
                    // restores it, so a rebuild triggered by runTimeUp keeps each row on the same
                    // image.
                    viewPager.clearOnPageChangeListeners();
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            help.imagePageIndex = position;
                        }

                        @Override
                        public void onPageSelected(int position) {
                            help.imagePageIndex = position;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    viewPager.setCurrentItem(help.imagePageIndex);
                }

                // Helper rows, the apply-button text and the count arrive from the network after
                // the row is already in place.
                refreshHelperList(help, view);

                // Both the body and the pager mask open HelpServiceActivity, which receives the
                // service through a static setter instead of the intent.
                View item_main_body = view.findViewById(R.id.item_main_body);
                item_main_body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PersonalDataActivity.this, HelpServiceActivity.class);
                        HelpServiceActivity.setHelpService(help);
                        startActivity(i);
                    }
                });

                View viewPager_mask = view.findViewById(R.id.viewPager_mask);
                viewPager_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PersonalDataActivity.this, HelpServiceActivity.class);
                        HelpServiceActivity.setHelpService(help);
                        startActivity(i);
                    }
                });

            }
        }

        // Does nothing when a countdown is already running, as it is when runTimeUp itself
        // triggered this rebuild.
        startTimeUp();
    }

    /**
     * Read and written only inside synchronized methods; true while a tick is scheduled.
     */
    private boolean isTimeUpRunning = false;

    public synchronized void stopTimeUp() {
        isTimeUpRunning = false;
    }

    /**
     * Only the first call starts the loop; later calls while it runs return at once.
     */
    public synchronized void startTimeUp() {
        if (!isTimeUpRunning) {
            isTimeUpRunning = true;
            runTimeUp();
        }
    }

    /**
     * Main-thread handler for countdown ticks, since the activity and its fields are created on
     * that thread.
     */
    private Handler mHander = new Handler();

    /**
     * Each tick writes every tracked label as HH:MM:SS and reposts itself after 1000 ms, and an
     * empty map stops the loop. For 3,725,000 ms left: hour 1, min 125,000 / 60,000 = 2, sec 5,000
     * / 1000 = 5, giving 01:02:05. Hours aren't wrapped, so 90,000,000 ms shows 25:00:00.
     */
    private synchronized void runTimeUp() {
        if (isTimeUpRunning) {
            if (mapTimeUp.size() == 0) {
                stopTimeUp();
            } else {
                Set<TextView> keySet = mapTimeUp.keySet();
                long now = System.currentTimeMillis();
                boolean hasTimeUp = false;
                for (TextView tv : keySet) {
                    PTHelpService helpService = mapTimeUp.get(tv);
                    long restTime = helpService.getServiceTime() - now;
                    if (restTime > 0) {
                        long hour = restTime / (60 * 60 * 1000);
                        long min = (restTime - (60 * 60 * 1000) * hour) / (60 * 1000);
                        long sec = (restTime - (60 * 60 * 1000) * hour - (60 * 1000) * min) / 1000;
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
                        hasTimeUp = true;
                    }
                }
                // Any expiry rebuilds every row through initAllService, which refills mapTimeUp
                // without the expired service. Its startTimeUp returns because the flag is still
                // set, so this tick posts the next one, which stops if nothing is left.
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
     * Shared by every service-image and avatar load on this screen.
     */
    private PTAsyncImageLoader loader = new PTAsyncImageLoader();
    /**
     * Keyed by service id. refreshHelperList stores true when See all is tapped, so later rebuilds
     * list every helper; refreshComments reads it with the time-service id.
     */
    private Map<String, Boolean> isShowAllApplyMap = new HashMap<>();

    /**
     * Fetches up to 1000 helpers from offset 0 and rebuilds the row's list; an empty result hides
     * See all and sets the count to 0. Otherwise the count becomes the list size, and the viewer's
     * own entry, if present, renames and tags btn_apply. Example: four helpers show one row,
     * leaving three in the list for See all to append.
     */
    private void refreshHelperList(final PTHelpService help, final View view) {
        if (help != null && view != null) {
            PTHelper.getHelperByHelpServiceID(help.getId(), 0, 1000, true, new PTHelper.GetCallback() {
                @Override
                public void onResult(List<PTHelper> helperList) {
                    LinearLayout apply_list = (LinearLayout) view.findViewById(R.id.apply_list);
                    apply_list.removeAllViews();
                    final View btn_see_all = view.findViewById(R.id.btn_see_all);
                    if (helperList == null || helperList.size() == 0) {
                        btn_see_all.setVisibility(View.GONE);
                        help.setApply(0);
                    } else {
                        help.setApply(helperList.size());
                        HubUser hubUser = HubUser.current();
                        if (hubUser != null && hubUser.getName() != null) {
                            String username = hubUser.getName();
                            for (PTHelper helper : helperList) {
                                if (username.equals(helper.getUserID())) {
                                    TextView btn_apply = (TextView) view.findViewById(R.id.btn_apply);
                                    btn_apply.setText(R.string.apply_help_edit);
                                    // This tag is what the apply click forwards as KeyHelper.
                                    btn_apply.setTag(helper);
                                    break;
                                }
                            }
                        }
                        Boolean isShowAllApply = isShowAllApplyMap.get(help.getId());
                        if (isShowAllApply != null && isShowAllApply) {
                            btn_see_all.setVisibility(View.GONE);
                            addHelpersToList(help, helperList, view);
                        } else {
                            boolean isOnlyOne = helperList.size() == 1;
                            PTHelper helper = helperList.get(0);
                            addHelperToList(help, helper, view);
                            // The first helper is removed so that See all appends only the rest.
                            helperList.remove(helper);
                            if (isOnlyOne) {
                                btn_see_all.setVisibility(View.GONE);
                            } else {
                                btn_see_all.setVisibility(View.VISIBLE);
                                btn_see_all.setOnClickListener(new View.OnClickListener() {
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
                    updateApplyNumber(help, view);
                }
            });
        }
    }

    /**
     * The same counter logic initAllService applies when the row is built, run again with the
     * fetched count.
     */
    private void updateApplyNumber(PTHelpService help, View view) {
        TextView apply = (TextView) view.findViewById(R.id.apply);
        TextView apply_2 = (TextView) view.findViewById(R.id.apply_2);
        TextView apply_tail_2 = (TextView) view.findViewById(R.id.apply_tail_2);
        TextView apply_head_2 = (TextView) view.findViewById(R.id.apply_head_2);
        apply.setText("" + help.getApply());
        if (help.getApply() <= 0) {
            apply_head_2.setText(getResources().getString(R.string.temporary_not_evaluate));
            apply_2.setVisibility(View.GONE);
            apply_tail_2.setVisibility(View.GONE);
        } else {
            apply_2.setText(help.getApply() + "");
            apply_head_2.setText(getResources().getString(R.string.comment_2));
            apply_2.setVisibility(View.VISIBLE);
            apply_tail_2.setVisibility(View.VISIBLE);
        }
    }

    private void addHelpersToList(PTHelpService helpService, List<PTHelper> helperList, View view) {
        for (PTHelper helper : helperList) {
            addHelperToList(helpService, helper, view);
        }
    }

    /**
     * Only a click by the service owner does anything: it opens BuyHelperActivity with the helper,
     * tag, helper count and service time. The avatar fills in once the helper's profile and image
     * have loaded.
     */
    private void addHelperToList(final PTHelpService helpService, final PTHelper helper, final View mainView) {
        LinearLayout apply_list = (LinearLayout) mainView.findViewById(R.id.apply_list);
        View view = View.inflate(this, R.layout.apply_list_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HubUser hubUser = HubUser.current();
                if (hubUser != null && hubUser.getName() != null && helpService != null && hubUser.getName().equals(helpService.getUserID())) {
                    Intent i = new Intent(PersonalDataActivity.this, BuyHelperActivity.class);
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
        // Timestamps are epoch milliseconds, formatted by the shared formatter.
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
     * Fetches up to 100 reviews from offset 0. Three or fewer are all listed; more show the first
     * three plus a view-all that opens CommentsActivity by id. count takes the full size before
     * any clearing, so five reviews list three rows but report 5.
     */
    private void refreshComments(final PTTimeService timeService, final View topView) {
        if (timeService != null) {
            PTReview.getReviews(timeService.getId(), 0, 100, new PTReview.GetCallback() {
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
                        Boolean isShowAllApply = isShowAllApplyMap.get(timeService.getId());
                        if (isShowAllApply != null && isShowAllApply) {
                            comment_view_all.setVisibility(View.GONE);
                            addCommentToList(commentList, topView);
                        } else {
                            boolean isOnlyOne = commentList.size() <= 3;
                            if (isOnlyOne) {
                                for (PTReview item : commentList) {
                                    addCommentToList(item, topView);
                                }
                                commentList.clear();
                                comment_view_all.setVisibility(View.GONE);
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    addCommentToList(commentList.get(i), topView);
                                }
                                comment_view_all.setVisibility(View.VISIBLE);
                                comment_view_all.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("HelpOrServiceID", timeService.getId());
                                        intent.setClass(PersonalDataActivity.this, CommentsActivity.class);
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
     * Writes into the row's apply_2 fields, which time-service rows use for their review count;
     * zero shows temporary_not_evaluate and hides the number and its tail.
     */
    private void updateCommentNumber(int count, View topView) {
        TextView view = (TextView) topView.findViewById(R.id.apply_2);
        TextView apply_2 = (TextView) topView.findViewById(R.id.apply_2);
        TextView apply_tail_2 = (TextView) topView.findViewById(R.id.apply_tail_2);
        TextView apply_head_2 = (TextView) topView.findViewById(R.id.apply_head_2);
        if (count <= 0) {
            apply_head_2.setText(getResources().getString(R.string.temporary_not_evaluate));
            apply_2.setVisibility(View.GONE);
            apply_tail_2.setVisibility(View.GONE);
        } else {
            apply_2.setText(count + "");
            apply_head_2.setText(getResources().getString(R.string.comment_2));
            apply_2.setVisibility(View.VISIBLE);
            apply_tail_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends one row per review in list order.
     */
    private void addCommentToList(List<PTReview> commentList, View topView) {
        for (PTReview comment : commentList) {
            addCommentToList(comment, topView);
        }
    }

    /**
     * Set by initAllService from the profile and by its fetch callback, even when the fetched list
     * is empty.
     */
    private List<PTTimeService> listTime;

    /**
     * Each review becomes a row with its description, formatted time and the buyer's avatar, which
     * loads after the buyer's profile arrives.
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
     * Full-screen popup built on the application context, with a red title and a single button
     * that finishes the activity before dismissing.
     */
    private void popWin(String title, String btnTitle) {
        final PopupWindow popUpdate = new PopupWindow(getApplicationContext());
        View viewUpdate = getLayoutInflater().inflate(R.layout.time_update_popupwindows, null);

        final LinearLayout time_ll_popup2 = (LinearLayout) viewUpdate.findViewById(R.id.ll_popup);
        TextView tv_determine = (TextView) viewUpdate.findViewById(R.id.tv_determine);
        TextView tv_update_title = (TextView) viewUpdate.findViewById(R.id.tv_update_title);
        tv_update_title.setText(title);
        tv_determine.setText(btnTitle);
        tv_update_title.setTextColor(Color.parseColor("#fa4533"));
        popUpdate.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popUpdate.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popUpdate.setBackgroundDrawable(new BitmapDrawable());
        popUpdate.setFocusable(true);
        popUpdate.setOutsideTouchable(false);
        popUpdate.setContentView(viewUpdate);
        time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_translate_in));
        popUpdate.showAtLocation(main_view, Gravity.CENTER, 0, 0);

        tv_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalDataActivity.this.finish();
                popUpdate.dismiss();
                time_ll_popup2.clearAnimation();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged" + "   hasFocus:" + hasFocus);
        // Runs on every focus gain, so each return to this window while DemoApplication reports no
        // network shows the offline popup again.
        if (hasFocus && !DemoApplication.isNetworkConnected()) {
            popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(R.string.understand));
        }

    }
}
