/*
 * Builds the chat input bar: a text field with a send button, a voice recorder, a paged emoji
 * panel with a tab strip, and a four-column grid of extra functions, each forwarding its result to
 * a listener the host sets. onCreateView reads the arguments, finds the views, builds the
 * EmotionKeyboard bound to the panel, the content view, an edit text and the emoji, plus and voice
 * buttons, then wires listeners and emoji pages. onViewCreated finds title-bar views in the host
 * activity and loads the fee state. That state is cached in shared preferences under keys built
 * from the opposite user id, fetched by a GET request when not cached, and picks the colors and
 * icons that updateChatFeeUi applies. A local broadcast with action frag_update reruns the load.
 */
package com.cyridor.app.fragment.inputoptionsfragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.adapter.HorizontalRecyclerviewAdapter;
import com.cyridor.app.adapter.NoHorizontalScrollerVPAdapter;
import com.cyridor.app.bean.ImageModel;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.utils.EmotionUtils;
import com.cyridor.app.utils.GlobalOnItemClickManagerUtils;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.widget.emotionkeyboardview.EmotionKeyboard;
import com.cyridor.app.widget.emotionkeyboardview.NoHorizontalScrollerViewPager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @类名：InputOptionsFragment
 * @功能：消息发送器 初始化controls
 */
public class InputOptionsFragment extends BaseFragment {
    /**
     * Argument keys read in onCreateView; a missing boolean reads as false.
     */
    public static final String KEY_BIND_TO_EDITTEXT = "bind_to_edittext";
    public static final String KEY_HIDE_BAR_EDITTEXT_AND_BTN = "hide bar's editText and btn";
    public static final String KEY_OPPOSITE_USER_ID = "fra_oppsite_userid";
    public static final String KEY_PUSH_SUBJECT = "push_subject";
    /**
     * Also appended to the opposite user id to form the preference key of the cached fee, e.g. id
     * "u42" gives "u42chat_heart_fee".
     */
    public static final String KEY_CHAT_HEART_FEE = "chat_heart_fee";
    public static final String KEY_CHAT_HEART_STARTER = "chat_heart_starter";
    private EmotionKeyboard emotionKeyboard;
    private View rootView;
    private UpdateBroadCast updateReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Prefix of every per-user preference key used below, such as "u42is_open_chat_fee" and
     * "u42is_opener".
     */
    String oppositeUserId;
    /**
     * Any non-empty value makes loadChatFee do nothing, so the bar keeps its default look.
     */
    private String belonging;
    private TextView chatFeeView;
    private ImageView heartChatView;
    private LinearLayout titleBar;


    /**
     * 是否绑定当前Bar的编辑框
     */
    private boolean bindToEditText = true;

    /**
     * 是否隐藏bar位置的编辑框和发送按钮
     */
    private boolean hideBarAndButtons = false;

    /**
     * 绑定bar中的EditText，然后传到actiivty用于发消息
     */
    EditText messageEditText;

    /**
     * 不绑定bar中的EditText的情况下，绑定contentView里面的EditText
     */
    private View contentView;

    /**
     * 表情面板
     */
    private LinearLayout emotionLayout;

    /**
     * 表情按钮
     */
    private ImageView expressionButton;

    /**
     * 发送按钮
     */
    private Button sendButton;

    /**
     * 语音输入 按钮
     */
    private AudioRecordButton recordButton;

    /**
     * 表情viewPager
     */
    NoHorizontalScrollerViewPager emotionPager;

    /**
     * 表情Fragment list
     */
    List<Fragment> emotionFragments = new ArrayList<>();

    /**
     * 水平滚动条
     */
    private RecyclerView horizontalRecycler;

    /**
     * 显示表情图标adapter
     */
    HorizontalRecyclerviewAdapter horizontalAdapter;

    /**
     * 表情图标被选中时候的索引
     */
    int currentPosition = 0;
    /**
     * Preference key holding the selected emoji tab index; it is not per user, so every instance
     * reads and writes the same entry.
     */
    private static final String KEY_CURRENT_POSITION_FLAG = "CURRENT_POSITION_FLAG";

    /**
     * Taken from the static ChatActivity.getInstance() in onCreateView; while it is null,
     * requestChatFee sends nothing and updateChatFeeUi changes nothing.
     */
    private ChatActivity chatActivity = null;


    /**
     * Order matters: initViews must find the edit text and send button before the keyboard builder
     * and bindListeners use them. When bindToEditText is false, setContentView must already have
     * been given an EditText, since contentView is cast to EditText here.
     */
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup viewGroup, Bundle bundle) {
        chatActivity = ChatActivity.getInstance();

        rootView = inflate.inflate(R.layout.fragment_input_options, viewGroup, false);
        hideBarAndButtons = arguments.getBoolean(KEY_HIDE_BAR_EDITTEXT_AND_BTN);
        bindToEditText = arguments.getBoolean(KEY_BIND_TO_EDITTEXT);
        oppositeUserId = arguments.getString(KEY_OPPOSITE_USER_ID);
        // The value only decides whether loadChatFee runs.
        belonging = arguments.getString("@#$Beloonging@#$");

        initViews();
        emotionKeyboard = EmotionKeyboard.with(getActivity())
                .setEmotionView(rootView)//绑定表情面板
                .bindToContent(contentView)//绑定内容view
                .bindToEditText(bindToEditText ? messageEditText : (EditText) contentView)//判断绑定那种EditView
                .bindToEmotionButton(rootView.findViewById(R.id.btn_expression))//绑定表情按钮
                .bindToPlusButton(rootView.findViewById(R.id.btn_more))//绑定加号按钮
                .bindToRecordVoiceButton(rootView.findViewById(R.id.btn_voice_mc))
                .build();
        bindListeners();

        initEmotionIcons();
        GlobalOnItemClickManagerUtils globalOnItemClickManager = GlobalOnItemClickManagerUtils.getInstance(getActivity());
        // Points the shared click manager, and in the content case the keyboard again, at the same
        // edit text chosen in the builder above.
        if (bindToEditText) {
            globalOnItemClickManager.setEditText(messageEditText);
        } else {
            globalOnItemClickManager.setEditText((EditText) contentView);
            emotionKeyboard.bindToEditText((EditText) contentView);
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroy; a broadcast with action frag_update
        // reloads the fee state.
        updateReceiver = new UpdateBroadCast();
        IntentFilter filterPhoto = new IntentFilter();
        filterPhoto.addAction("frag_update");
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(updateReceiver, filterPhoto);

        // These three views belong to the host activity's layout, not this fragment's, so the host
        // must contain these ids or updateChatFeeUi will fail on them.
        titleBar = (LinearLayout) getActivity().findViewById(R.id.ll_chat_title_bar);
        chatFeeView = (TextView) getActivity().findViewById(R.id.tv_chat_fee);
        heartChatView = (ImageView) getActivity().findViewById(R.id.iv_heart_chat);
        expressionButton = (ImageView) rootView.findViewById(R.id.btn_expression);
        voiceButton = (ImageView) rootView.findViewById(R.id.btn_voice_mc);
        emotionLayout = (LinearLayout)rootView.findViewById(R.id.ll_emotion_layout);
        // Same id as functionGridViewAlt in initViews; this reference is used only for the
        // visibility test in isEmotionShown.
        functionGridView = (GridView)rootView.findViewById(R.id.gv_chat_function);

        // Must come after the lookups above, because updateChatFeeUi writes to every one of these
        // views.
        loadChatFee();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the recorder whenever the screen leaves the foreground.
        recordButton.release();
    }

    public boolean isEmotionShown() {
        // False before onViewCreated has run; otherwise true when the emoji panel or the function
        // grid is visible on screen, ancestors included.
        return emotionLayout == null? false:(emotionLayout.isShown() || functionGridView.isShown());
    }


    /**
     * Uses the cached state when the open flag is set; otherwise asks the server, which sets the
     * flag on success, so later calls for the same user read only from preferences.
     */
    public void loadChatFee() {

        if (TextUtils.isEmpty(belonging)) {
            boolean isOpenChatFee = SharedPrefsUtil.getBoolean(getContext(),oppositeUserId + "is_open_chat_fee", false);
            if (isOpenChatFee) {
                boolean isSponsor = SharedPrefsUtil.getBoolean(getContext(),oppositeUserId + "is_opener", false);
                String heartFee = SharedPrefsUtil.getString(getContext(), oppositeUserId + KEY_CHAT_HEART_FEE, null);
                updateChatFeeUi(isSponsor, heartFee);
            } else {
                // No flag cached yet, so the state comes from the network and the UI updates in
                // the callback.
                requestChatFee();
            }
        }
    }

    private void requestChatFee() {
        if (chatActivity != null) {
            // GET on the favorite-chat endpoint for the opposite user; the callback thread is
            // decided by ChatActivity.
            chatActivity.favoriteChat(Rest.Method.GET, oppositeUserId, null, new ChatActivity.DealChatHeartCallBack() {
                @Override
                public void onResult(HubResult<JsonObject> result) {
                    // An answer that comes after the chat was left is dropped: the fragment is detached.
                    if (result.isSuccess() && isAdded()) {
                        // The answer's "data" object carries "fee" and "spon" only when heart chat
                        // is open for this pair.
                        HubDocument document = HubDocument.from(result.value().getObject("data"));
                        if (document.contains("fee")) {
                            // Written before the UI runs, because updateChatFeeUi reads this flag
                            // from preferences rather than taking it as a parameter.
                            SharedPrefsUtil.putBoolean(getContext(), oppositeUserId + "is_open_chat_fee", true);

                            final boolean isSponsor = document.getBoolean("spon", false);
                            // The double becomes text, e.g. 5.0 gives "5.0"; updateChatFeeUi
                            // parses it back when formatting.
                            final String heartFee = document.getDouble("fee") + "";

                            // The view changes and the sponsor and fee writes are posted to the
                            // main thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPrefsUtil.putBoolean(getContext(), oppositeUserId + "is_opener", isSponsor);
                                    SharedPrefsUtil.putString(getContext(), oppositeUserId + KEY_CHAT_HEART_FEE, heartFee);
                                    updateChatFeeUi(isSponsor, heartFee);
                                }
                            });
                        } else {
                            //本次聊天未产生心聊费用
                            updateChatFeeUi(true, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks one of three looks from the cached open flag and isSponsor: open and sponsor shows the
     * fee text with the blue theme; open and not sponsor shows the heart icon with the yellow
     * theme; closed shows the heart icon with the blue theme.
     */
    private void updateChatFeeUi(boolean isSponsor, String heartFee) {
        boolean isOpenChatFee = SharedPrefsUtil.getBoolean(TimeApplication.getInstance().getApplicationContext(), oppositeUserId + "is_open_chat_fee", false);
        if (chatActivity != null) {
            //心聊入口显示
            chatActivity.setOptionsVisible(isOpenChatFee);
            if (isOpenChatFee) {
                //心聊对外开放
                if (isSponsor) {
                    //发起人
                    chatFeeView.setVisibility(View.VISIBLE);
                    heartChatView.setVisibility(View.GONE);
                    String chat_unit = getString(R.string.chat_msg_pay_unit);

                    // The unit string is a literal prefix of the pattern, so fee "5.0" prints as
                    // the unit followed by "5.00"; "#0.00" keeps at least one integer digit and
                    // exactly two decimals.
                    DecimalFormat decimalFormat = new DecimalFormat(chat_unit + "#0.00");
                    String s = decimalFormat.format(Double.valueOf(heartFee));
                    chatFeeView.setText(s);

                    // Resources come from the application context, so this works without reading
                    // the fragment's own context.
                    titleBar.setBackgroundColor(TimeApplication.getInstance().getApplicationContext().getResources().getColor(R.color.main_blue));
                    voiceButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_chat_yuyin));
                    expressionButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_biaoqing));
                    moreButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_chat_gengduo));
                    sendButton.setBackground(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.shape_bg_button_reply_normal));
                } else {
                    //非发起人
                    chatFeeView.setVisibility(View.GONE);
                    // Non-sponsor look: heart icon instead of the fee, and yellow heart-themed
                    // buttons.
                    heartChatView.setVisibility(View.VISIBLE);

                    titleBar.setBackgroundColor(TimeApplication.getInstance().getApplicationContext().getResources().getColor(R.color.sub_yellow));
                    voiceButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_yuyin_xinyi));
                    expressionButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_biaoqing_xinyi));
                    moreButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_gengduo_xinyi));
                    sendButton.setBackground(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.shape_bg_button_reply_heart));
                }
            } else {
                //心聊未对外开放
                chatFeeView.setVisibility(View.GONE);
                // Closed look uses the same heart icon but the default blue buttons.
                heartChatView.setVisibility(View.VISIBLE);

                titleBar.setBackgroundColor(TimeApplication.getInstance().getApplicationContext().getResources().getColor(R.color.main_blue));
                voiceButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_chat_yuyin));
                expressionButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_biaoqing));
                moreButton.setImageDrawable(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.mipmap.btn_chat_gengduo));
                sendButton.setBackground(TimeApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.shape_bg_button_reply_normal));
            }

        }
    }


    /**
     * 绑定内容区域的View，作为contentView对象
     *
     */
    public void setContentView(View bindView) {
        this.contentView = bindView;
    }

    /**
     * Must run before the EmotionKeyboard is built and before bindListeners, which both use views
     * found here.
     */
    protected void initViews() {
        sendButton = (Button) rootView.findViewById(R.id.btn_send);
        recordButton = (AudioRecordButton) rootView.findViewById(R.id.recordButton);
        emotionPager = (NoHorizontalScrollerViewPager) rootView.findViewById(R.id.vp_emotionview_layout);
        horizontalRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_horizontal);
        containerLayout = (FrameLayout)rootView.findViewById(R.id.fl_container);
        moreButton = (ImageView) rootView.findViewById(R.id.btn_more);
        messageEditText = (EditText) rootView.findViewById(R.id.et_sendmessage);
        functionGridViewAlt = (GridView) rootView.findViewById(R.id.gv_chat_function);
        // A transparent selector hides the grid's default press highlight.
        functionGridViewAlt.setSelector(new ColorDrawable(Color.TRANSPARENT));
        functionGridViewAlt.setAdapter(new ChatFuncAdapter());

        functionGridViewAlt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Forwards each function click to the host; the listener must be set before the
                // first tap.
                optionItemClickListener.onOptionItemClick(parent, view, position, id);


            }
        });

    }

    /**
     * 绑定各项监听事件
     */
    protected void bindListeners() {
        // Without a content view no touch listener is set, so taps outside the bar do not close
        // the panel.
        if (contentView != null) {
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Closes the panel and keyboard only when the finger lifts, not on each move.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideEmotionPanel();
                    }
                    // Returning false leaves the touch unconsumed, so the content view still
                    // scrolls and clicks.
                    return false;
                }
            });
        }
        //输入文本发送
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always hands over the bar's edit text, even when the keyboard is bound to the
                // content view.
                sendClickListener.onSend((Button) v, messageEditText);//发送消息
            }
        });

        recordButton.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinished(float seconds, String filePath) {
                // Passes the length in seconds and the file path on to the host once recording
                // ends.
                recordVoiceClickListener.onVoiceRecorded(seconds, filePath);//voice recorded
            }
        });
    }

    /**
     * 隐藏键盘和表情 动作
     */
    public void hideEmotionPanel() {
        // Hides the whole container frame, then the soft keyboard.
        containerLayout.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * 用于获去发送消息内容,中间处理管理类
     */
    SendClickLitener sendClickListener;

    /**
     * 用于获去语音内容
     */
    RecordVoiceClickLitener recordVoiceClickListener;

    /**加号的点击事件**/
    OptionOnitemClickListener optionItemClickListener;

    /**
     * Set by the host through setSendClickListener; the host reads and sends the text itself.
     */
    public interface SendClickLitener {
        public void onSend(Button sendBtn, EditText editTextView);
    }

    /**
     * Receives each finished recording.
     */
    public interface RecordVoiceClickLitener {
        public void onVoiceRecorded(float recordTime, String filePath);
    }

    /**
     * Receives clicks on the function grid items.
     */
    public interface OptionOnitemClickListener {
        public void onOptionItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * 隐藏软件盘
     */
    private void hideKeyboard() {

        ((InputMethodManager) TimeApplication.getInstance().getApplicationContext().
                getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * Found in onViewCreated and used for theming in updateChatFeeUi.
     */
    private ImageView voiceButton;
    private GridView functionGridView;
    private FrameLayout containerLayout;
    /**
     * The reference that owns the adapter, selector and click listener of the function grid.
     */
    private GridView functionGridViewAlt;
    private ImageView moreButton;
    private ImageView unusedImageView;
    private Button unusedButton;
    private LinearLayout unusedLinearLayout;

    /**
     * Builds one tab model per emoji page, so the tab strip and the pager keep matching indexes;
     * with the two pages added, that gives tab 0 "经典笑脸" and tab 1 "其他笑脸1".
     */
    protected void initEmotionIcons() {
        initEmotionPages();
        List<ImageModel> horizontalDatas = new ArrayList<>();
        // 贴图表情circle水平数据
        for (int i = 0; i < emotionFragments.size(); i++) {
            // Only the first tab starts selected, matching the pager's first page.
            if (i == 0) {
                ImageModel model = new ImageModel();
                model.drawable = getResources().getDrawable(R.drawable.ic_emotion);
                model.imagePath = "经典笑脸";
                model.selected = true;
                horizontalDatas.add(model);
            } else {
                ImageModel model = new ImageModel();
                model.drawable = getResources().getDrawable(R.drawable.lxh);
                model.imagePath = "其他笑脸" + i;
                model.selected = false;
                horizontalDatas.add(model);
            }
        }

        // 默认选中第一个
        currentPosition = 0;
        // Stores the start index so the first tab click can clear the right model.
        SharedPrefsUtil.putInt(getActivity(), KEY_CURRENT_POSITION_FLAG, currentPosition);
        // 初始化表情水平viewpager图标列表
        horizontalAdapter = new HorizontalRecyclerviewAdapter(getActivity(), horizontalDatas);
        horizontalRecycler.setHasFixedSize(true);
        horizontalRecycler.setAdapter(horizontalAdapter);
        // One row laid out horizontally gives a single scrolling strip of icons.
        horizontalRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false));
        // 图标选中点击监听
        horizontalAdapter.setOnClickItemListener(new HorizontalRecyclerviewAdapter.OnClickItemListener() {
            @Override
            public void onItemClick(View v, int pos, List<ImageModel> choiceList) {
                // 获取上次选中的内容
                int beforeFlag = SharedPrefsUtil.getInt(getActivity(), KEY_CURRENT_POSITION_FLAG, 0);
                // 把上诉索引所对应的model数据源更改状态即可
                choiceList.get(beforeFlag).selected = false;

                // 刷新表情页面item、指定绑定的emotionPager
                currentPosition = pos;
                choiceList.get(currentPosition).selected = true;
                SharedPrefsUtil.putInt(getActivity(), KEY_CURRENT_POSITION_FLAG, currentPosition);
                // 刷新图标
                horizontalAdapter.notifyItemChanged(beforeFlag);
                horizontalAdapter.notifyItemChanged(currentPosition);
                // 刷新表情pager内容
                emotionPager.setCurrentItem(pos, false);
            }

            @Override
            public void onItemLongClick(View v, int pos, List<ImageModel> choiceList) {

            }
        });

    }

    /**
     * 初始化表情内容 Pager
     */
    private void initEmotionPages() {
        // Types 1 and 2 from the factory become pages 0 and 1; the tab strip is sized from this
        // list.
        FragmentFactory instence = FragmentFactory.getInstance();
        EmotiomComplateFragment emotionNullBaseFragment = (EmotiomComplateFragment) instence.createEmotionFragment(1);
        EmotiomComplateFragment emotionLxhBaseFragment = (EmotiomComplateFragment) instence.createEmotionFragment(2);
        // 经典笑脸 pager
        emotionFragments.add(emotionNullBaseFragment);
        emotionFragments.add(emotionLxhBaseFragment);
        // 脸谱 pager
        NoHorizontalScrollerVPAdapter adapter = new NoHorizontalScrollerVPAdapter(getActivity().getSupportFragmentManager(), emotionFragments);
        // The adapter uses the activity's fragment manager, not this fragment's child manager.
        emotionPager.setAdapter(adapter);

    }

    /**
     * 将返回键交给表情键盘处理
     */
    public boolean handleBackPress() {
        // The keyboard decides whether Back only closes its panel; true means the press was used.
        return emotionKeyboard.interceptBackPress();
    }

    /**
     * 注册 点击"发送"的监听
     */
    public void setSendClickListener(SendClickLitener sendClickListener) {
        this.sendClickListener = sendClickListener;
    }

    /**
     * 注册 语音记录完成的监听
     */
    public void setRecordVoiceClickListener(RecordVoiceClickLitener recordVoiceClickListener) {
        //每次回话开始清空上次录音
        AudioRecordButton.recordTime = 0;
        // Static fields, so this reset applies to every recorder and runs each time a new listener
        // is set.
        AudioRecordButton.recordState = 0;

        this.recordVoiceClickListener = recordVoiceClickListener;
    }

    /**
     * 注册 加号功能项的点击监听
     */
    public void setOptionOnitemClickListener(OptionOnitemClickListener optionOnitemClickListener) {
        this.optionItemClickListener = optionOnitemClickListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // updateReceiver is set only in onViewCreated, so a null means nothing was registered.
        if (updateReceiver != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
        }
    }

    private class UpdateBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and repeats the full load, including a network request when
            // nothing is cached.
            loadChatFee();
        }
    }

    /**
     * 加号下功能Adapter
     **/
    private class ChatFuncAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Icons and labels come from two parallel lists; functionLabels must hold at least as
            // many items as functionIcons.
            return EmotionUtils.functionIcons.size();
        }

        @Override
        public Object getItem(int position) {
            return EmotionUtils.functionIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are never used, so every item returns 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when offered; inflating with a null parent drops the layout's
            // own size, which the params below replace.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gv_chat_function, null);
            }
            // calculate item width and height which depended on containerView.
            int childWidth = (parent.getWidth() - functionGridViewAlt.getHorizontalSpacing() * 3) / 4;
            // Four columns with three gaps and two rows; e.g. width 1080 with spacing 12 gives
            // (1080 - 36) / 4 = 261, and height 500 with spacing 10 gives (500 - 30) / 2 = 235.
            int childHeight = (parent.getHeight() - functionGridViewAlt.getVerticalSpacing() * 3) / 2;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(childWidth, childHeight);
            convertView.setLayoutParams(params);


            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_chat_function);//chat_function
            TextView textView = (TextView) convertView.findViewById(R.id.tv_chat_function);

            // Icon and label share the position index from the two lists in EmotionUtils.
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),EmotionUtils.functionIcons.get(position),null));
            textView.setText(EmotionUtils.functionLabels.get(position));

            return convertView;
        }
    }

}
