/*
 * Runs a one-to-one chat screen with a peer, optionally tied to an order through the belonging
 * value, and sends text, voice, image, contact-card, location and red-packet messages through the
 * chat SDK. Peer, chat, adapter and fragment live in static fields, so static helpers such as
 * isMessageForThisChat and findInitiator can reach the open screen through instance. Each send
 * first checks the connection and may trigger a relogin, then charges a per-peer fee from the
 * cached balance when this user opened a paid chat. Voice and image files go to object storage
 * first. A pending-ID list keeps one transfer per message ID.
 */
package com.cyridor.app.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.android.sdk.PTCallBack;
import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTLocationMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTPeopleMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTRedPacketMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVoiceMessageBody;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubCallback;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.MessageAdapter;
import com.cyridor.app.fragment.inputoptionsfragment.InputOptionsFragment;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.CommonUtils;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.MqttLoginUtils;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.StringUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.rollerview.LoopView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天页面
 */
public class ChatActivity extends BaseAcivity {
    /**
     * Intent extra keys. The same keys are read back from a contact-picker result in
     * onActivityResult, and EXTRA_IS_OPENER is also used as a preference-key suffix.
     */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_AVATAR = "useravator";
    public static final String EXTRA_IS_OPENER = "is_opener";

    /**
     * Preference-key suffix for the per-peer fee, stored as a decimal string; for peer "u7" the
     * key is "u7chat_heart_fee".
     */
    public static final String PREF_CHAT_HEART_FEE = "chat_heart_fee";

    /**
     * Extend-attribute keys put on each charged message: a true flag and the fee that was taken.
     */
    public static final String EXTRA_HEART_CHAT = "heartChat";
    public static final String EXTRA_FEE = "fee";

    /**
     * Request codes passed back to onActivityResult; 5 through 8 all lead to a resend of the
     * message at the returned position.
     */
    public static final int REQUEST_LOCATION = 4;
    public static final int REQUEST_MESSAGE_ACTION_5 = 5;
    public static final int REQUEST_MESSAGE_ACTION_6 = 6;
    public static final int REQUEST_MESSAGE_ACTION_7 = 7;
    public static final int REQUEST_MESSAGE_ACTION_8 = 8;
    public static final int REQUEST_CONTACT = 9;
    public static final int REQUEST_RED_PACKET = 10;
    public static final int REQUEST_SUBMIT_COMMENT = 11;
    ImageView heartChatIcon;
    /**
     * Object-storage bucket used by both uploadFile and downloadFile.
     */
    public static final String BUCKET_NAME = "timegift";
    /**
     * Window for findInitiator: 3 × 3,600,000 ms = 10,800,000 ms, three hours since the newest
     * message.
     */
    private static final long CHAT_TIMEOUT_MS = 3 * 3600_000L;
    /**
     * Message IDs with a transfer in flight; read and changed only through the synchronized static
     * helpers below, which lock on the class.
     */
    public static final List<String> pendingMessageIds = new ArrayList<>();

    // Audio settings
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Recorder settings probed by canRecordAudio: 44,100 Hz, stereo, 16-bit PCM. minBufferSize is
     * overwritten on each probe.
     */
    public static int sampleRate = 44100;
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 立体声
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 量化精度
    public static int minBufferSize = 0;

    EditText inputEditText;
    String peerAvatar;
    /**
     * Static peer and session state outlives a single activity and is overwritten by the next
     * initViews and loadChat, so a later instance replaces what an earlier one set.
     */
    static String peerUserId;
    static String peerName;
    private static String currentUserName;
    static List<String> heartFeeLabels;

    static List<Double> heartFeeValues;
    /**
     * Set at the end of onCreate and cleared in onDestroy; isMessageForThisChat treats null as "no
     * chat screen open".
     */
    private static ChatActivity instance = null;
    static InputOptionsFragment chatOptionsFragment;
    static MessageAdapter messageAdapter;
    static PTChat currentChat;
    private static PTChatManager chatManager;
    MyHandler handler;
    private ImageView backButton, settingButton;
    /**
     * Business key that ties the chat to an order; null or empty means a plain chat, and in that
     * case loadChat looks the chat up under "".
     */
    private static String belonging = null;

    static ListView messageListView;
    PTCampaigner campaigner;

    private UpdateDataBroadCast updateReceiver;
    int feeIndex = 0;
    private TranslateAnimation slideInAnimation, slideOutAnimation;
    /**
     * Cached account balance that the fee checks read and reduce locally with each charged send.
     */
    static double balance;

    private View decorView;
    boolean optionsVisible = false;
    TextView feeTextView;
    private FrameLayout feeLayout;
    PopupWindow feePopup;
    /**
     * Visible window height from the last layout pass; 0 means onLayoutChanged has no baseline
     * yet.
     */
    private int lastWindowHeight = 0;
    int sendingCount = 0, retryCount = 0, sentCount = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras. Views are not
        // rebuilt here, so peer fields keep the values read in initViews.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.theme_normal_chat);
        setContentView(R.layout.act_chat);
        // Views must exist before initFragment, which hands messageListView to the fragment, and
        // before initListeners, which wires the buttons.
        initViews();
        initFragment();
        initListeners();
        chatManager = PTChatManager.getInstance(getApplicationContext());
        // Offline start: feeds and chat are not loaded here, and the relogin runs only while
        // MqttLoginUtils.connecting is set. Later, a "push_data_update" broadcast to the receiver
        // from initViews calls initFeeOptions and loadChat.
        if (!chatManager.isConnected()) {
            ToastUtil.show(getApplicationContext(), "网络异常，获取聊天记录失败");
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
        } else {
            initFeeOptions();
            loadChat();
        }
        instance = this;
        // Raised here and lowered in onDestroy, so the flag tracks whether this screen exists.
        TimeApplication.callActive = true;
    }

    private void loadOrder() {
        // Order details are only fetched for order chats; CampaignerCallback gets the result.
        if (!TextUtils.isEmpty(belonging)) {
            PTCampaigner.getCmpOrderByID(belonging, new CampaignerCallback(this));
        }
    }

    void showOrderNotify(final PTCampaigner cmp) {
        // Status is read once, before the views are filled, and handed to the click listener, so a
        // later change on cmp does not reach that listener.
        final int status = cmp.getOrderStatus();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_order_notify);
        RelativeLayout rlOrderDetails = (RelativeLayout) findViewById(R.id.rl_order_details);
        // setAnimation attaches the slide-in, which moves down from one own height above, to the
        // banner as it becomes visible.
        linearLayout.setAnimation(slideInAnimation);
        linearLayout.setVisibility(View.VISIBLE);
        TextView tvTitle = (TextView) findViewById(R.id.tv_chat_jobtitle_complete);
        TextView tvState = (TextView) findViewById(R.id.tv_order_state);
        MoneyView mvFee = (MoneyView) findViewById(R.id.mv_order_fee);
        tvTitle.setText(cmp.getTaskTitle());
        mvFee.setMoneyText(String.valueOf(cmp.getTaskPrice()));

        // The false argument selects one of the text forms that getStringState offers for the
        // status.
        tvState.setText(PTCampaigner.getStringState(cmp.getOrderStatus(), false));

        rlOrderDetails.setOnClickListener(new OrderClickListener(this, status, cmp));
    }

    /**
     * Returns the live screen or null; callers must check for null because onDestroy clears it.
     */
    public static ChatActivity getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Media playback follows the lifecycle: resume here, pause in onPause, release in
        // onDestroy.
        MediaManager.resume();
        refreshOnResume();
        loadOrder();
        // Redraws rows in case messages changed while the screen was hidden.
        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
        chatManager = PTChatManager.getInstance(getApplicationContext());
        // Unlike onCreate, a reconnect here shows no toast and loads nothing.
        if (!chatManager.isConnected() && MqttLoginUtils.connecting) {
            if (HubUser.current() == null) {
                MqttLoginUtils.autoLogin();
            } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                MqttLoginUtils.loginHxUser(HubUser.current());
            } else {
                MqttLoginUtils.autoLogin();
            }
        }
    }

    /**
     * The open chat's messages count as read.
     */
    private void refreshOnResume() {
        // Skipped until loadChat has set currentChat.
        if (currentChat != null) currentChat.resetAllUnreadMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaManager.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so static callers stop treating this screen as open while teardown runs.
        instance = null;
        MediaManager.release();
        TimeApplication.callActive = false;
        // Balances the registerReceiver in initViews.
        if (updateReceiver != null) unregisterReceiver(updateReceiver);
        // Stops the adapter's worker threads, since the static adapter field keeps the adapter
        // after this instance goes.
        if (messageAdapter != null) messageAdapter.stopThreadPool();
    }

    private class UpdateDataBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same load order as onCreate's online path: fee options first, then the chat and
            // adapter.
            initFeeOptions();
            loadChat();
        }
    }

    private void initViews() {
        // Built early because loadChat passes it to the adapter and onActivityResult posts delayed
        // work on it.
        handler = new MyHandler();
        decorView = getWindow().getDecorView();
        Intent intent = getIntent();
        peerName = intent.getStringExtra(EXTRA_USERNAME);
        peerUserId = intent.getStringExtra(EXTRA_USER_ID);
        peerAvatar = intent.getStringExtra(EXTRA_AVATAR);
        // The order key arrives under this literal extra name; the same literal is used for the
        // fragment bundle, call extras and message attributes.
        belonging = intent.getStringExtra("@#$Beloonging@#$");
        LinearLayout llRight = (LinearLayout) findViewById(R.id.publish_title_bar_right_ll);
        // Order chats hide the right-side title-bar controls, which include the settings button.
        if (belonging != null && !TextUtils.isEmpty(belonging)) {
            llRight.setVisibility(View.GONE);
        } else {
            llRight.setVisibility(View.VISIBLE);
        }
        backButton = (ImageView) findViewById(R.id.btn_back);
        settingButton = (ImageView) findViewById(R.id.iv_personal_setting);
        feeLayout = (FrameLayout) findViewById(R.id.fl_chat_fee);
        heartChatIcon = (ImageView) findViewById(R.id.iv_heart_chat);
        feeTextView = (TextView) findViewById(R.id.tv_chat_fee);
        messageListView = (ListView) findViewById(R.id.lv_chat_mesaage);
        TextView titleTextView = (TextView) findViewById(R.id.title_text);

        if (peerName != null) {
            // An empty name shows the peer ID instead; a null name leaves the title untouched.
            if (TextUtils.isEmpty(peerName)) peerName = peerUserId;
            titleTextView.setText(peerName);
        }
        updateReceiver = new UpdateDataBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("push_data_update");
        if (updateReceiver != null && intentFilter != null) {
            registerReceiver(updateReceiver, intentFilter);
        }
        // Slide-in moves the view vertically from −1 to 0 of its own height, and slide-out from 0
        // to −1. Only the slide-in gets a 500 ms duration and keeps its end position.
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        if (slideInAnimation != null) {
            slideInAnimation.setDuration(500);
            slideInAnimation.setFillAfter(true);
        }

    }

    /**
     * Setter for optionsVisible; no method shown here reads the flag.
     */
    public void setOptionsVisible(boolean va) {
        optionsVisible = va;
    }

    final void initFragment() {
        // Bundle keys are read by the input fragment; the order key rides along so the fragment
        // knows the business context.
        Bundle bundle = new Bundle();
        bundle.putBoolean("bind_to_edittext", true);
        bundle.putBoolean("hide bar's editText and btn", false);
        bundle.putString("fra_oppsite_userid", peerUserId);
        bundle.putString("@#$Beloonging@#$", belonging);
        chatOptionsFragment = InputOptionsFragment.createFragment(InputOptionsFragment.class, bundle);
        if (chatOptionsFragment != null && messageListView != null) {
            // Gives the fragment the message list so it can act on it, such as when the input
            // panels open.
            chatOptionsFragment.setContentView(messageListView);
        }
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        if (mFragmentTransaction != null) {
            try {
                mFragmentTransaction.replace(R.id.fl_keyboard_options, chatOptionsFragment);
                // commitAllowingStateLoss lets the replace go through even after the activity's
                // state has been saved, at the cost of the transaction being lost on restore.
                mFragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void initListeners() {
        if (decorView != null) {
            // Every layout pass of the window calls onLayoutChanged, which keeps the list scrolled
            // to the newest message when the keyboard opens.
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this));
        }

        if (chatOptionsFragment == null) {
            initFragment();
        }
        // The three listeners route fragment events back here: typed text, option-grid taps, and
        // finished voice recordings.
        chatOptionsFragment.setSendClickListener(new SendTextClickListener(this));
        if (chatOptionsFragment == null) {
            initFragment();
        }
        chatOptionsFragment.setOptionOnitemClickListener(new InputOptionItemClickListener(this));

        if (chatOptionsFragment == null) {
            initFragment();
        }
        chatOptionsFragment.setRecordVoiceClickListener(new VoiceRecordedListener(this));
        backButton.setOnClickListener(new BackClickListener(this));
        // Without the fee area in the layout the method returns, so the settings button is left
        // without a listener.
        if (feeLayout == null) {
            feeLayout = (FrameLayout) findViewById(R.id.fl_chat_fee);
            if (feeLayout == null) {
                return;
            }
        }
        feeLayout.setOnClickListener(new HeartFeeClickListener(this));
        settingButton.setOnClickListener(new ChatSettingClickListener(this));

    }

    final void showFeeDialog(String fee) {
        // Dims the window behind the popup.
        setWindowAlpha(0.5f);
        final PopupWindow popupWindow = new PopupWindow(getApplicationContext());
        View content = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_chat_with_fee_dialog, null);
        TextView tvPrice = (TextView) content.findViewById(R.id.tv_chat_fee);
        if (!TextUtils.isEmpty(fee)) {
            // Shows the fee as "￥" plus the given string, e.g. "0.25" becomes "￥0.25"; with an
            // empty fee the layout's own text stays.
            tvPrice.setText(String.format("￥%s", fee));
        }
        if (popupWindow != null) {
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Focusable and outside-touchable together let a tap outside or Back close the popup.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setContentView(content);
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_scale_in);
            content.startAnimation(animation);
            popupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
            // PopupDismissListener runs when the popup closes.
            popupWindow.setOnDismissListener(new PopupDismissListener(this));
        }

    }

    public void startCall() {
        // Calls start only when the chat connection is up; the order key goes along in the call's
        // extend map under the same literal key.
        if (PTChatManager.getInstance(getApplicationContext()).isConnected()) {
            PTCallManager callManager = PTCallManager.getInstance(getApplicationContext());
            Map<String, String> consultationExtend = new HashMap<>();
            consultationExtend.put("@#$Beloonging@#$", belonging);
            callManager.init(true, peerUserId, consultationExtend);
        } else {
            ToastUtil.showRes(this, R.string.you_are_offline_please_login_again);
        }
    }

    /**
     * Sends the given REST method to "/chat/favo/" plus the peer ID, e.g. "/chat/favo/u7"; the
     * peerUserId parameter hides the static field. ChatHeartHubHandler gets the response and
     * callBack.
     */
    public void favoriteChat(Rest.Method method, String peerUserId, JsonObject body, final DealChatHeartCallBack callBack) {
        Hub.rest().async(method, "/chat/favo/" + peerUserId, body, new ChatHeartHubHandler(this, callBack));
    }

    /**
     * Callback that receives the REST result of favoriteChat.
     */
    public interface DealChatHeartCallBack {
        void onResult(HubResult<JsonObject> hubResult);
    }

    final void initFeeOptions() {
        // Rebuilds both lists from scratch on each call, so repeated broadcasts do not stack
        // entries.
        heartFeeValues = new ArrayList<>();
        heartFeeLabels = new ArrayList<>();
        // Nineteen steps of 0.05 from 0.10: step i holds 0.10 + 0.05·i, so the last, i = 18, is
        // 1.00. Float sums drift slightly, which the two-decimal format below hides; step 2 may
        // hold 0.20000000000000004 yet prints "￥0.20".
        double t = 0.1;
        for (int i = 0; i < 19; i++) {
            heartFeeValues.add(t);
            t += 0.05;
        }

        for (Double fee : heartFeeValues) {
            // Labels line up index by index with heartFeeValues: "￥0.10", "￥0.15", … "￥1.00".
            DecimalFormat format = new DecimalFormat("￥" + "#0.00");
            heartFeeLabels.add(format.format(fee));
        }
    }

    final void loadChat() {
        // Asks for the account balance; the charge checks in the send methods use the cached
        // balance.
        PTProfile.getAccountBalanceByChat(new BalanceCallback(this));
        currentUserName = HubUser.current().getName();
        // The current account name is both the SDK's user ID and the from field of every outgoing
        // message.
        chatManager.setCurrentUserID(currentUserName);
        // Chats are keyed by peer plus belonging, with null mapped to "", so one peer can have
        // separate plain and order chats; a missing chat is created.
        currentChat = chatManager.getchat(peerUserId, belonging == null ? "" : belonging);
        if (currentChat == null) {
            currentChat = chatManager.createChat(peerUserId, belonging == null ? "" : belonging);
        }
        // A new adapter is built on each load and replaces the old one in the static field.
        messageAdapter = new MessageAdapter(ChatActivity.this, handler, peerUserId, peerAvatar, peerName, belonging);
        if (messageAdapter != null && messageListView != null) {
            messageListView.setAdapter(messageAdapter);
        }
        int size = messageListView.getCount();
        // Scrolls to the newest row; an empty list is left alone.
        if (size > 0) {
            messageListView.setSelection(size - 1);
        }
    }


    final void showFeePicker() {
        // Restores the peer's saved fee so the wheel opens on it.
        String savedFee = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, null);
        if (!TextUtils.isEmpty(savedFee)) {
            // Pads one-decimal values so they match the labels: "0.5" becomes "0.50". The label is
            // then looked up as the pay-unit string plus that value; indexOf gives −1 when nothing
            // matches, for example when the unit string differs from the "￥" prefix.
            if (savedFee.length() == 3) {
                savedFee = String.format("%s%s", savedFee, "0");
            }
            feeIndex = heartFeeLabels.indexOf(getString(R.string.chat_msg_pay_unit) + savedFee);
        }
        feePopup = new PopupWindow(getApplicationContext());
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.choose_heart_chat_fee, null);
        TextView btnCancel = (TextView) contentView.findViewById(R.id.chat_msg_pay_picker_cancel);
        TextView btnDone = (TextView) contentView.findViewById(R.id.chat_msg_pay_picker_done);
        final LoopView loopView = (LoopView) contentView.findViewById(R.id.loopview_chat_pay_fee);
        LinearLayout llBottom = (LinearLayout) contentView.findViewById(R.id.ll_bottom_chat_fee);

        btnCancel.setOnClickListener(new FeePopupCloseListener(this));

        // The Done listener gets the wheel and the saved fee string.
        btnDone.setOnClickListener(new FeeOptionClickListener(this, loopView, savedFee));

        if (loopView != null) {
            // The wheel stops at both ends instead of wrapping round.
            loopView.setNotLoop();
            loopView.setItems(heartFeeLabels);
            loopView.setTextSize(22);
            loopView.setViewPadding(10, 2, 10, 2);
            loopView.setInitPosition(feeIndex);

            if (null == feePopup) {
                feePopup = new PopupWindow(getApplicationContext());
            }
            feePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Full-screen popup that stays open on outside taps; only the cancel or done buttons
            // close it.
            feePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            feePopup.setBackgroundDrawable(new BitmapDrawable());
            feePopup.setFocusable(true);
            feePopup.setOutsideTouchable(false);
            feePopup.setContentView(contentView);
            final Animation ainm = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_translate_in);
            // Only the bottom panel animates in; the rest of the full-screen popup appears at
            // once.
            llBottom.startAnimation(ainm);
            feePopup.showAtLocation(getWindow().getDecorView()
                    .getRootView(), Gravity.BOTTOM, 0, 0);
        }
    }

    final void sendText(String content) {
        // Empty or null text is refused with a toast before any connection or fee work.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(ChatActivity.this, "不能发送空内容", Toast.LENGTH_LONG).show();
            return;
        }
        // Offline: the user is told to retry, a relogin may start, and nothing is sent or charged.
        if (!chatManager.isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        final PTChatMessage textMessage = new PTChatMessage(PTChatMessage.BodyType.TXT);
        PTTextMessageBody txtBody = new PTTextMessageBody(content);
        if (textMessage != null && txtBody != null) {
            textMessage.setBody(txtBody);
            textMessage.setTo(peerUserId);
            textMessage.setFrom(currentUserName);
            // Only the side that opened the chat pays; the opener flag and fee are stored per peer
            // under keys prefixed by the peer ID. A stored fee that is not a number makes
            // Double.valueOf throw.
            boolean isOpener = SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + EXTRA_IS_OPENER, false);
            SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + "is_open_chat_fee", false);
            if (isOpener) {
                String feeAvavilable = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, "0");
                double fee = Double.valueOf(feeAvavilable);
                // A remainder of zero or less after the fee refuses the send, and the fee is taken
                // off the cached balance only when the send goes ahead. Example: balance 0.35 with
                // fee 0.35 leaves 0, which is refused; balance 0.40 leaves 0.05, which is sent. The
                // negated comparison also refuses NaN.
                if (!(balance - fee > 0)) {
                    PopWindowUtil.showCenterPop(getWindow().getDecorView(), null,
                            getString(R.string.balance_not_enough),
                            getString(R.string.cancel),
                            getString(R.string.recharge),
                            1, new RechargePromptListener(this));
                    return;
                }
                balance = balance - fee;
                textMessage.addExtendAttribute(EXTRA_HEART_CHAT, true);
                textMessage.addExtendAttribute(EXTRA_FEE, fee);
            }
            // Every text message carries the order key so the receiver can file it under the right
            // chat.
            textMessage.addExtendAttribute("@#$Beloonging@#$", belonging);
            // Loads the chat on demand when onCreate ran offline and no broadcast has loaded it
            // since.
            if (currentChat == null) {
                initFeeOptions();
                loadChat();
            }

            // TextMessageDeliveryCallback gets the message to handle the send's result.
            currentChat.sendMessage(textMessage, true, new TextMessageDeliveryCallback(this, textMessage));
            inputEditText.setText("");
        }

    }

    /**
     * Static entry that forwards to the private instance method on the given activity.
     */
    static void sendVoice(ChatActivity activity, String filePath, int length) {
        activity.sendVoice(filePath, length);
    }

    private void sendVoice(String filePath, int length) {
        // Takes a fresh manager instead of the static field, which is set only in onCreate and
        // onResume.
        PTChatManager chatManager = PTChatManager.getInstance(this.getApplicationContext());
        // Both names come from the path. Example: ".../voice/rec123.amr" gives remoteUrl
        // "rec123.amr", the object key, and fileName "rec123".
        String remoteUrl = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        // Needs a "." after the last "/"; without one, lastIndexOf(".") gives −1 and substring
        // throws before the try below is reached.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
        if (!chatManager.isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }

        File file = new File(filePath);
        // A missing recording file ends the method without a message or toast.
        if (file.exists()) {
            try {
                final PTChatMessage voiceMessage = new PTChatMessage(PTChatMessage.BodyType.VOICE);
                voiceMessage.setTo(peerUserId);
                voiceMessage.setReceived(false);
                PTVoiceMessageBody messageBody = new PTVoiceMessageBody();
                voiceMessage.setBody(messageBody);
                voiceMessage.setFrom(currentUserName);
                voiceMessage.addExtendAttribute("fileName", fileName);
                voiceMessage.addExtendAttribute("remoteUrl", remoteUrl);
                // The recording length travels as an extend attribute, with the storage key and
                // bare name.
                voiceMessage.addExtendAttribute("length", length);
                boolean isOpener = SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + EXTRA_IS_OPENER, false);
                SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + "is_open_chat_fee", false);
                if (isOpener) {
                    String feeAvavilable = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, "0");
                    double fee = Double.valueOf(feeAvavilable);
                    if (!(balance - fee > 0)) {
                        PopWindowUtil.showCenterPop(getWindow().getDecorView(), null,
                                getString(R.string.balance_not_enough),
                                getString(R.string.cancel),
                                getString(R.string.recharge),
                                1, new RechargePromptListener(this));
                        return;
                    }
                    balance = balance - fee;
                    voiceMessage.addExtendAttribute(EXTRA_HEART_CHAT, true);
                    voiceMessage.addExtendAttribute(EXTRA_FEE, fee);
                }
                // Marked Sending before the upload. It is not added to the chat here;
                // VoiceUploadCallback gets the message once the upload ends.
                voiceMessage.setStatus(PTMessage.MessageStatus.Sending);
                if (currentChat == null) {
                    initFeeOptions();
                    loadChat();
                }
                // Voice uploads report no progress, so null is passed as the progress callback.
                uploadFile(getApplicationContext(), voiceMessage, remoteUrl, filePath, null, new VoiceUploadCallback(this, voiceMessage));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void sendImage(String path) {
        PTChatManager chatManager = PTChatManager.getInstance(getApplicationContext());
        if (!chatManager.isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        // Builds a unique target from the image dir, account name and current millis; name "u1" at
        // millis 42 gives ".../u142.jpg". The compressed copy, not the picked file, is what gets
        // uploaded.
        String fileName = PathUtil.getInstance().getImageDir() + HubUser.current().getName() + System.currentTimeMillis() + ".jpg";
        ImageUtils.compressImage(this, path, fileName);
        // remoteUrl is the object key "u142.jpg"; the bare name "u142" is stored as fileName.
        final String remoteUrl = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        String thumRemoteUrl = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
        final PTChatMessage imageMessage = new PTChatMessage(PTChatMessage.BodyType.IMAGE);
        if (imageMessage != null) {
            imageMessage.setReceived(false);
            imageMessage.setTo(peerUserId);
            imageMessage.setFrom(currentUserName);
            imageMessage.addExtendAttribute("fileName", thumRemoteUrl);
            // Keeps the picked file's path so the row can show the local image before the upload
            // ends.
            imageMessage.addExtendAttribute("localurl", path);
            imageMessage.addExtendAttribute("remoteUrl", remoteUrl);
            boolean isOpener = SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + EXTRA_IS_OPENER, false);
            SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + "is_open_chat_fee", false);
            if (isOpener) {
                String feeAvavilable = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, "0");
                double fee = Double.valueOf(feeAvavilable);
                if (!(balance - fee > 0)) {
                    PopWindowUtil.showCenterPop(getWindow().getDecorView(), null,
                            getString(R.string.balance_not_enough),
                            getString(R.string.cancel),
                            getString(R.string.recharge),
                            1, new RechargePromptListener(this));
                    return;
                }
                balance = balance - fee;
                imageMessage.addExtendAttribute(EXTRA_HEART_CHAT, true);
                imageMessage.addExtendAttribute(EXTRA_FEE, fee);
            }
            final PTImageMessageBody imageBody = new PTImageMessageBody();
            imageMessage.setBody(imageBody);
            imageMessage.setStatus(PTMessage.MessageStatus.Sending);
            if (currentChat == null) {
                initFeeOptions();
                loadChat();
            }
            // Unlike voice, the image row is added to the chat before the upload so it shows at
            // once; progress goes to imageBody, and ImageUploadCallback gets the message.
            currentChat.addMessage(imageMessage);
            uploadFile(getApplicationContext(), imageMessage, remoteUrl, fileName, new UploadProgressCallback(this, imageBody), new ImageUploadCallback(this, imageMessage));
        }
    }

    /**
     * Finds who started the current exchange: walks messages from newest to oldest, stops with
     * null at a message whose "relation" is 3, or returns the first "initiator" attribute it
     * meets, but only while the newest message is under three hours old. With forExtBar the answer
     * is the newest message's own "initiator" attribute instead.
     */
    public static String findInitiator(PTChat chat, boolean forExtBar, PTProfile profile) {
        String invitorId = null;
        long lastTime = 0;

        if (chat != null) {
            List<PTChatMessage> messageList = chat.getMessages();
            if (messageList != null && messageList.size() > 0)
                for (int i = messageList.size() - 1; i >= 0; i -= 1) {
                    PTChatMessage item = messageList.get(i);
                    // Age is taken from the newest message with a non-zero time, normally the
                    // first one visited.
                    if (lastTime == 0) lastTime = item.getTime();

                    if (item.hasExtendAttribute("relation") && item.getExtendIntAttribute("relation") == 3) {
                        invitorId = null;
                        break;
                    }
                    if (item.hasExtendAttribute("initiator")) {
                        invitorId = item.getExtendStringAttribute("initiator");
                        break;
                    }
                }

            // Age = now − lastTime, plus the profile's server clock offset. A message 3,600,000 ms
            // old with offset 0 is within the window; with no messages lastTime stays 0, the age
            // is the whole clock value, and null comes back.
            long dis = -lastTime + System.currentTimeMillis();
            if (profile != null) {
                dis += profile.getSystemTimeOffset();
            }

            if (dis < CHAT_TIMEOUT_MS) {
                if (!forExtBar) return invitorId;
                else {
                    PTChatMessage lastMsg = chat.getLastMessage();
                    if (lastMsg != null) return lastMsg.getExtendStringAttribute("initiator");
                }
            }

        }
        return null;
    }

    /**
     * Sends the chosen user's ID, name and avatar URL as extend attributes on an empty people
     * body.
     */
    private void sendContactCard(String avatar, String usernameID, String username) {
        if (!PTChatManager.getInstance(getApplicationContext()).isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        PTChatMessage message = new PTChatMessage(PTChatMessage.BodyType.PEOPLE);
        PTPeopleMessageBody body = new PTPeopleMessageBody();
        message.setBody(body);
        message.setTo(peerUserId);
        message.setFrom(currentUserName);
        message.addExtendAttribute("id", usernameID);
        message.addExtendAttribute("name", username);
        message.addExtendAttribute("avatarUrl", avatar);
        boolean isOpener = SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + EXTRA_IS_OPENER, false);
        SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + "is_open_chat_fee", false);
        // Here the chat is loaded before the fee check, unlike text, voice and image, where the
        // check comes first.
        if (currentChat == null) {
            initFeeOptions();
            loadChat();
        }
        if (isOpener) {
            String feeAvavilable = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, "0");
            double fee = Double.valueOf(feeAvavilable);
            if (!(balance - fee > 0)) {
                PopWindowUtil.showCenterPop(getWindow().getDecorView(), null,
                        getString(R.string.balance_not_enough),
                        getString(R.string.cancel),
                        getString(R.string.recharge),
                        1, new RechargePromptListener(this));
                return;
            }
            balance = balance - fee;
            message.addExtendAttribute(EXTRA_HEART_CHAT, true);
            message.addExtendAttribute(EXTRA_FEE, fee);
        }
        // Refreshes and scrolls right after handing the message to the SDK.
        currentChat.sendMessage(message, true, new ContactCardDeliveryCallback(this));
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        messageListView.setSelection(messageListView.getCount() - 1);


    }

    private void sendLocation(double latitude, double longitude, String address) {
        if (!PTChatManager.getInstance(getApplicationContext()).isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        PTChatMessage message = new PTChatMessage(PTChatMessage.BodyType.LOCATION);
        PTLocationMessageBody body = new PTLocationMessageBody();
        message.setBody(body);
        message.setTo(peerUserId);
        message.setFrom(currentUserName);
        // Coordinates and address travel as extend attributes; the location body itself is empty.
        message.addExtendAttribute("latitude", latitude);
        message.addExtendAttribute("longitude", longitude);
        message.addExtendAttribute("address", address);
        boolean isOpener = SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + EXTRA_IS_OPENER, false);
        SharedPrefsUtil.getBoolean(getApplicationContext(), peerUserId + "is_open_chat_fee", false);
        if (currentChat == null) {
            initFeeOptions();
            loadChat();
        }
        if (isOpener) {
            String feeAvavilable = SharedPrefsUtil.getString(getApplicationContext(), peerUserId + PREF_CHAT_HEART_FEE, "0");
            double fee = Double.valueOf(feeAvavilable);
            if (!(balance - fee > 0)) {
                PopWindowUtil.showCenterPop(getWindow().getDecorView(), null,
                        getString(R.string.balance_not_enough),
                        getString(R.string.cancel),
                        getString(R.string.recharge),
                        1, new RechargePromptListener(this));
                return;
            }
            balance = balance - fee;
            message.addExtendAttribute(EXTRA_HEART_CHAT, true);
            message.addExtendAttribute(EXTRA_FEE, fee);
        }
        currentChat.sendMessage(message, true, new LocationDeliveryCallback(this));
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        messageListView.setSelection(messageListView.getCount() - 1);

    }

    /**
     * Red packets skip the per-message chat fee: the amount, count and tip text go as attributes,
     * with "t" set to "fee".
     */
    private void sendRedPacket(double price, int numbers, String tipsPsd) {
        if (!PTChatManager.getInstance(getApplicationContext()).isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        PTChatMessage message = new PTChatMessage(PTChatMessage.BodyType.RedPacket);
        PTRedPacketMessageBody body = new PTRedPacketMessageBody();
        message.setBody(body);
        message.setTo(peerUserId);
        message.setFrom(currentUserName);
        // Stores the tip text from the red-packet screen under "pwd", the count under "paid" and
        // the amount under "fee".
        message.addExtendAttribute("pwd", tipsPsd);
        message.addExtendAttribute("t", "fee");
        message.addExtendAttribute("paid", numbers);
        message.addExtendAttribute("fee", price);
        if (currentChat == null) {
            initFeeOptions();
            loadChat();
        }
        currentChat.sendMessage(message, true, new RedPacketDeliveryCallback(this));
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        messageListView.setSelection(messageListView.getCount() - 1);

    }

    /**
     * Resends the stored message at a list position after a message-action screen returns;
     * position arrives from the intent with −1 as its default.
     */
    private void resendMessage(int position) {
        if (!PTChatManager.getInstance(getApplicationContext()).isConnected()) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            if (MqttLoginUtils.connecting) {
                if (HubUser.current() == null) {
                    MqttLoginUtils.autoLogin();
                } else if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                    MqttLoginUtils.loginHxUser(HubUser.current());
                } else {
                    MqttLoginUtils.autoLogin();
                }
            }
            return;
        }
        if (currentChat == null) {
            initFeeOptions();
            loadChat();
        }
        PTChatMessage currentMessage = currentChat.getMessage(position);
        // Status goes back to None before the send; new messages pass true for the boolean, a
        // resend passes false.
        currentMessage.setStatus(PTMessage.MessageStatus.None);
        currentChat.sendMessage(currentMessage, false, new DeliveryRefreshCallback(this));
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        // Scrolls to the resent row rather than to the bottom.
        messageListView.setSelection(position);
    }

    /**
     * Adds an ID once; duplicates and null are ignored, so the list holds each ID at most once.
     */
    public static synchronized void addPendingMessage(String msgId) {
        if (msgId != null && !pendingMessageIds.contains(msgId)) {
            pendingMessageIds.add(msgId);
        }
    }

    /**
     * Null is never pending, so transfers for messages without an ID are never blocked.
     */
    public static synchronized boolean isPendingMessage(String msgId) {
        return msgId != null && pendingMessageIds.contains(msgId);
    }

    /**
     * Clears an ID so the next upload or download for that message may start.
     */
    public static synchronized void removePendingMessage(String msgId) {
        if (msgId != null && pendingMessageIds.contains(msgId)) {
            pendingMessageIds.remove(msgId);
        }
    }

    /**
     * Starts an async object-storage download of remoteUrl, handing localPath and the other
     * arguments to DownloadCompletedCallback. A message whose ID is already pending returns at
     * once, so a second request for it does nothing.
     */
    public static void downloadFile(final Context context, final String remoteUrl, final String localPath, final PTChatMessage message, final boolean isThumbnail, final OSSCompletedCallback<GetObjectRequest, GetObjectResult> callBack) {
        if (message != null) {
            String msgId = message.getMessageID();
            if (isPendingMessage(msgId)) return;
            addPendingMessage(msgId);
        }
        // A fresh client is built on each call.
        OSS oss = new OSSInitialize(context).createClient();
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, remoteUrl);
        oss.asyncGetObject(get, new DownloadCompletedCallback(localPath, message, isThumbnail, callBack, context, remoteUrl));
    }

    /**
     * Starts an async upload of localPath under key remoteUrl. The same pending-ID check as
     * downloadFile means a message already uploading is skipped without calling either callback.
     */
    public static void uploadFile(final Context context, final PTChatMessage chatMessage, final String remoteUrl, final String localPath, final OSSProgressCallback<PutObjectRequest> progressCallBack, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callBack) {
        if (chatMessage != null) {
            String msgId = chatMessage.getMessageID();
            if (isPendingMessage(msgId)) return;
            addPendingMessage(msgId);
        }
        OSS oss = new OSSInitialize(context).createClient();
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, remoteUrl, localPath);
        // Progress reaches the caller through ForwardingProgressCallback, which is built even when
        // progressCallBack is null.
        put.setProgressCallback(new ForwardingProgressCallback(progressCallBack));
        oss.asyncPutObject(put, new UploadCompletedCallback(chatMessage, callBack, context, remoteUrl, localPath, progressCallBack));
    }

    /**
     * Probes the microphone by starting a real recording with the static settings; an
     * IllegalStateException on create or start returns false, and other exceptions are not caught.
     */
    public static boolean canRecordAudio(Context context) {
        AudioRecord audioRecord = null;
        boolean canRecorder = true;
        try {

            minBufferSize = 0;
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);
            audioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, minBufferSize);
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            canRecorder = false;
        }

        // The recorder is released on both paths so the microphone is freed for the real
        // recording.
        if (null != audioRecord) {
            // Stop is called only on a recorder that actually started.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                audioRecord.stop();

            }

            audioRecord.release();
        }
        return canRecorder;

    }

    /**
     * Adds nothing to Handler; it serves as a main-thread queue for delayed posts and is passed to
     * the adapter.
     */
    public class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment closes an open input panel first; only when it reports nothing to close
        // does Back finish the screen.
        if (chatOptionsFragment.handleBackPress())
            return;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code first; RESULT_OK is then split by request code.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_MESSAGE_ACTION_5 || requestCode == REQUEST_MESSAGE_ACTION_6 || requestCode == REQUEST_MESSAGE_ACTION_7 || requestCode == REQUEST_MESSAGE_ACTION_8) {
                    // All four message-action codes lead to the same resend at the returned
                    // position.
                    int position = data.getIntExtra("position", -1);
                    resendMessage(position);
                } else if (requestCode == REQUEST_CONTACT) {
                    String id = data.getStringExtra(EXTRA_USER_ID);
                    String username = data.getStringExtra(EXTRA_USERNAME);
                    String avatar = data.getStringExtra(EXTRA_AVATAR);
                    sendContactCard(avatar, id, username);
                } else if (requestCode == REQUEST_LOCATION) {
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longitude", 0);
                    String locationAddress = data.getStringExtra("address");
                    sendLocation(latitude, longitude, locationAddress);
                } else if (requestCode == REQUEST_RED_PACKET) {
                    if (data != null) {
                        double price = data.getDoubleExtra("KeyRedPacket", 0);
                        int numbers = data.getIntExtra("paid", 0);
                        String tipsPsd = data.getStringExtra("chat_tip_psd");
                        // A zero or missing amount sends nothing.
                        if (price > 0) {
                            sendRedPacket(price, numbers, tipsPsd);
                        }
                    }
                } else if (requestCode == REQUEST_SUBMIT_COMMENT) {
                    // The comment result is stored as an empty text message flagged
                    // KeySubmitComment and filed under the chat's belonging; it is written through
                    // the DAO and added to the open chat, not sent to the peer.
                    final PTChatMessage commentMessage = new PTChatMessage(PTChatMessage.BodyType.TXT);
                    PTTextMessageBody txtBody = new PTTextMessageBody("");
                    if (commentMessage != null && txtBody != null) {
                        commentMessage.setBody(txtBody);
                        commentMessage.setTo(peerUserId);
                        commentMessage.setFrom(currentUserName);
                        commentMessage.addExtendAttribute("KeySubmitComment", true);
                        commentMessage.setBelonging(currentChat.getBelonging());
                        PTChatMessageDao chatMessageDao = new PTChatMessageDao(getApplicationContext());
                        if (chatMessageDao != null) {
                            // The DAO is opened only around the single insert and closed right
                            // after.
                            chatMessageDao.open();
                            chatMessageDao.addMessage(commentMessage);
                            chatMessageDao.close();
                            currentChat.addMessage(commentMessage);
                            messageAdapter.notifyDataSetChanged();
                            messageListView.setSelection(messageListView.getCount() - 1);

                        }
                    }
                }
                break;

            case 66:

                // Result code 66 carries a list of strings under "foid"; a loading dialog shows
                // and SendImagesRunnable runs 200 ms later on the handler.
                final ArrayList<String> uris = data.getStringArrayListExtra("foid");
                DialogUtils.showLoading(this, "图片加载中...");
                handler.postDelayed(new SendImagesRunnable(this, uris), 200);

                break;
            default:

                break;
        }

    }

    /**
     * True only when a chat screen is open, the sender is the current peer, and the belongings
     * match. Null matches only null, so a message with belonging "" does not match a screen whose
     * belonging is null.
     */
    public static boolean isMessageForThisChat(PTChatMessage msg) {
        if (instance == null || msg == null) {
            return false;
        }
        String from = msg.getFrom();

        //消息不是当前聊天对象发来的
        if (from == null || !from.equals(peerUserId)) {
            return false;
        }

        //检查业务标识是否一致
        String belonging = msg.getBelonging();
        if (belonging == null) {
            return belonging == ChatActivity.belonging;
        }
        return belonging.equals(ChatActivity.belonging);
    }

    /**
     * Any alpha other than exactly 1 sets the dim-behind flag, and 1 clears it; setAttributes
     * applies the change.
     */
    void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        if (alpha == 1f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    /**
     * Runs on every layout pass; it keeps the list at the bottom when the emotion panel first
     * opens or the keyboard shrinks the window.
     */
    final void onLayoutChanged() {
        boolean emotionViewVisible = chatOptionsFragment.isEmotionShown();
        // pushEnabled acts as a one-shot: the first pass that sees the emotion panel clears it and
        // scrolls; later passes skip this until it is set again.
        if (emotionViewVisible && TimeApplication.pushEnabled) {
            TimeApplication.pushEnabled = false;
            messageListView.setSelection(messageListView.getCount() - 1);
        }

        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int curWindowHeight = rect.height();

        // The first pass only records a baseline height.
        if (lastWindowHeight == 0) {
            lastWindowHeight = curWindowHeight;
        } else {
            if (lastWindowHeight != curWindowHeight) {
                // A negative delta means the visible area shrank, such as 1800 to 1100 giving −700
                // when the keyboard opens; then the list jumps to the newest row unless the
                // emotion panel is showing. Growth only updates the baseline.
                int deltaHeight = curWindowHeight - lastWindowHeight;
                if (deltaHeight < 0 && !emotionViewVisible) {
                    messageListView.setSelection(messageListView.getCount() - 1);
                }

                lastWindowHeight = curWindowHeight;
            }
        }
    }


    // 其他版本的页面（fx/ 与 activity/ 下）所用的成员

    /**
     * 上传文件所用的随机对象名
     */
    public static String UUID() {
        // Delegates to the SDK's generator.
        return com.zenmeza.android.sdk.network.ClientManager.generateUUID();
    }

    /**
     * 与该用户的聊天由本方付费开启（开启者且存有费用）时不免费
     */
    public static boolean isChatFree(String userId) {
        TimeApplication app = TimeApplication.getInstance();
        // Free unless both hold: this user opened the chat, and the stored fee is above 0. Opener
        // with fee "0.25" gives false; a non-opener gives true whatever the fee; opener with fee
        // "0" gives true.
        return !SharedPrefsUtil.getBoolean(app, userId + EXTRA_IS_OPENER, false)
                || Double.valueOf(SharedPrefsUtil.getString(app, userId + PREF_CHAT_HEART_FEE, "0")) <= 0;
    }

    /**
     * 聊天页不保存草稿，没有草稿
     */
    public static String getChatDraft(String userId, String belonging) {
        // Always null for any user and belonging.
        return null;
    }
}
