/*
 * Shows one task order fetched by id and lets a visitor complain about it, contact its poster, or
 * start taking it. onCreate registers a refresh receiver, binds views in initViews, then loads the
 * order; the callback stores it in the shared order field, calls refreshView to fill every
 * section, and centers the map with a marker at the order's coordinates. refreshView decides which
 * header media to show, which buttons the current user sees, and which tag and description views
 * apply, and it also starts the poster's identity lookup. Clicks are ignored until order is set,
 * except the back button, and the map view's lifecycle is forwarded from each activity callback.
 */
package com.cyridor.app.activity.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.message.ComplaintActivity;
import com.cyridor.app.activity.message.LocationPickerActivity;
import com.cyridor.app.activity.personinfo.LookImageActivity;
import com.cyridor.app.adapter.TaskDetailsVpagerAdapter;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.video.JCVideoPlayer;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.ObservableScrollView;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.ScrollViewListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TaskDetailsPosiActivity extends BaseAcivity implements View.OnClickListener {

    private RelativeLayout topbar;
    private LinearLayout topBarContainer;
    private ImageView backButton;
    TextView titleText;
    private ImageView rightImage;


    private ImageView coverImage;
    private JCVideoPlayerStandard videoPlayer;
    private TextView taskNameText,dateText;
    private LinearLayout tagLayout;
    private CircleImageView logoImage;
    private TextView nicknameText;
    TextView authText;
    ImageView authIcon;

    private ImageView contactButton;
    Button commitButton;

    /**
     * One indicator per pager image; only built when the order has more than one image, and stays
     * null otherwise.
     */
    private ImageView[] dots = null;
    private MoneyView moneyView;
    private RecyclerViewPager imagePager;
    private TaskDetailsVpagerAdapter pagerAdapter;
    private LinearLayout guideLayout;

    /**
     * Set only by the fetch callback in onCreate; onClick relies on it being non-null before
     * acting on any button other than back.
     */
    PTReleaseOrder order;
    /**
     * Only read from the intent when entryFlag is 3, and only passed on to the chat screen in that
     * same case.
     */
    private String taskId;
    /**
     * Taken from the intent's "flag" extra; 3 enables forwarding taskId to chat, and any value
     * other than 1 hides the commit button at the end of refreshView.
     */
    private int entryFlag;

    private ObservableScrollView scrollView;
    RelativeLayout topBarLayout;
    ImageView topMaskImage;
    FrameLayout contentFrame;
    /**
     * Height of the media header, measured after layout; the scroll listener compares the scroll
     * offset against it to switch the top bar style. It stays 0 until the posted measurement runs.
     */
    double headerHeight;
    private TextureMapView mapView;
    private TextView introduceText,voiceLengthText;
    private RelativeLayout imageListLayout,voiceLayout;

    AMap aMap;

    private TextView moneyTipText;

    /**
     * Static callback handed to the video player so it can stop voice playback, which it does by
     * pausing the shared MediaManager player.
     */
    private static final JCVideoPlayer.StopVoicePlay STOP_VOICE_PLAY = new JCVideoPlayer.StopVoicePlay() {
        @Override
        public void onStopVoicePlay() {
            MediaManager.pause();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_task_details_posi);

        // Listens for the refresh broadcast so a successful order-taking elsewhere can relabel the
        // commit button; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("TaskDetailsPosiActivity_refresh");
        if (refreshReceiver != null && intentFilter != null) {
            registerReceiver(refreshReceiver, intentFilter);
        }

        initViews();
        // The map view must receive onCreate with the saved state before getMap is called, so
        // views have to be bound first.
        mapView.onCreate(savedInstanceState);

        if(aMap == null) {
            aMap = mapView.getMap();
        }
        // Assumes the launching intent always carries extras; the flag decides later button
        // visibility and chat extras.
        entryFlag = getIntent().getExtras().getInt("flag");
        if(entryFlag == 3){
            taskId = getIntent().getExtras().getString("t_id");
        }

        if (getIntent().getExtras().getString("id") != null) {
            // The order is fetched asynchronously; until onSuccess runs, order is null and the
            // page shows only its layout defaults. An empty result list or an error leaves it that
            // way.
            PTReleaseOrder.getCmpOrderByID(getIntent().getExtras().getString("id"), new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTReleaseOrder> data) {
                    if (data != null && data.size() > 0) {
                        // Only the first returned order is used.
                        order = data.get(0);
                        refreshView();

                        LatLng startLocation = new LatLng(order.getLat(), order.getLng());



                        // Zooms to two levels below the map's maximum over 500 ms, so the location
                        // is shown close up but not at the tightest zoom.
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startLocation, aMap.getMaxZoomLevel() - 2), 500L, null);
                        aMap.getUiSettings().setZoomControlsEnabled(false);


                        // Tapping the map opens the location picker in display-only mode with this
                        // order's coordinates and address.
                        mapView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TaskDetailsPosiActivity.this,LocationPickerActivity.class);
                                intent.putExtra("isOnlyDisplay",true);
                                intent.putExtra("latitude",order.getLat());
                                intent.putExtra("longitude",order.getLng());
                                intent.putExtra("address",order.getAddress());

                                startActivity(intent);
                            }
                        });

                        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.icon_dingweimarker));
                        MarkerOptions locationMarker = new MarkerOptions();
                        locationMarker.icon(des);
                        // Anchoring at 0.5, 0.5 puts the icon's center, not its bottom edge, on
                        // the order's coordinates.
                        locationMarker.anchor(0.5f,0.5f);
                        locationMarker.position(startLocation);

                        aMap.addMarker(locationMarker);
                    }
                }

                @Override
                public void onError(int code) {

                }
            });
        }
    }



    /**
     * Binds every view and click listener; must run before mapView is used in onCreate. The header
     * starts in its transparent style with an empty title, and the scroll listener switches it
     * later.
     */
    private void initViews() {

        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.title_text);


        rightImage = (ImageView)findViewById(R.id.publish_title_bar_right_img);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setImageDrawable(getResources().getDrawable(R.mipmap.btn_gengduo_task));
        rightImage.setOnClickListener(this);

        topbar = (RelativeLayout) findViewById(R.id.act_task_details_posi_top_t_ll);
        topMaskImage = (ImageView)findViewById(R.id.act_task_details_posi_top_v);
        commitButton = (Button)findViewById(R.id.act_task_details_posi_commit_btn);
        commitButton.setOnClickListener(this);

        coverImage = (ImageView)findViewById(R.id.act_task_details_posi_image);
        videoPlayer = (JCVideoPlayerStandard)findViewById(R.id.act_task_details_posi_video);
        imageListLayout = (RelativeLayout)findViewById(R.id.act_task_details_posi_imglist_rl);
        imagePager = (RecyclerViewPager)findViewById(R.id.act_task_details_posi_vpager);
        guideLayout = (LinearLayout)findViewById(R.id.act_task_details_posi_guide_ll);

        moneyView =(MoneyView)findViewById(R.id.act_task_details_posi_money);
        taskNameText =(TextView)findViewById(R.id.act_task_details_posi_taskname);
        dateText = (TextView)findViewById(R.id.act_task_details_posi_date);
        tagLayout = (LinearLayout)findViewById(R.id.act_task_details_posi_tag_ll);
        logoImage = (CircleImageView)findViewById(R.id.act_task_details_posi_logo);
        nicknameText = (TextView)findViewById(R.id.act_task_details_posi_nickname);
        authText = (TextView)findViewById(R.id.act_task_details_posi_renzheng);
        authIcon = (ImageView) findViewById(R.id.act_task_details_posi_rz_iv);
        contactButton = (ImageView)findViewById(R.id.act_task_details_posi_lianxi_btn);
        contactButton.setOnClickListener(this);
        moneyTipText = (TextView)findViewById(R.id.act_task_details_money);

        mapView =(TextureMapView) findViewById(R.id.act_task_details_posi_mapview);
        introduceText = (TextView)findViewById(R.id.publish_task_details_introduce);
        voiceLayout = (RelativeLayout)findViewById(R.id.public_task_details_yuyin_ll);
        voiceLengthText = (TextView)findViewById(R.id.public_task_details_yuyin_length);

        scrollView = (ObservableScrollView)findViewById(R.id.act_task_details_posi_scrollview);
        scrollView.setScrollViewListener(scrollListener);
        contentFrame = (FrameLayout)findViewById(R.id.act_task_details_posi_fl);
        // Height is read in a posted runnable because the frame has no measured size until after
        // the first layout pass.
        contentFrame.post(new Runnable() {
            @Override
            public void run() {

                headerHeight = contentFrame.getHeight();



            }
        });

        topbar.setBackgroundResource(R.drawable.act_task_detail_posi_shap);
        titleText.setText("");

        topBarContainer = (LinearLayout)findViewById(R.id.act_task_details_posi_top_bar_rl);



    }


    /**
     * Fills all sections from order; it must only run after order is set. Header media is chosen
     * by priority: image list first, then video, then a plain blue bar with the media frame
     * hidden. In this class it runs once per successful fetch, so the two tag views are appended
     * once.
     */
    final void refreshView() {
        if (HubUser.current() != null){
            // When the viewer is the poster, the commit, more and contact buttons are all hidden,
            // since none of them apply to one's own order.
            if (HubUser.current().getName().equals(order.getUid())){
                commitButton.setVisibility(View.GONE);
                rightImage.setVisibility(View.GONE);
                contactButton.setVisibility(View.INVISIBLE);
            }else {
                commitButton.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                contactButton.setVisibility(View.VISIBLE);
                // Offline orders (getOnLine() == 0) become untakeable when
                // ConstLabel.currentDistance exceeds 5000: e.g. 6000 with an offline order gives a
                // gray, unclickable "不在接单范围内" button, while 6000 with an online order, or 4000
                // with any order, gives the blue "接单" button.
                if(ConstLabel.currentDistance > 5000.0){
                    if(order.getOnLine() == 0){
                        commitButton.setBackground(getResources().getDrawable(R.drawable.shape_gray_solid_bg));
                        commitButton.setClickable(false);
                        commitButton.setText("不在接单范围内");
                    }else{
                        commitButton.setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                        commitButton.setClickable(true);
                        commitButton.setText("接单");
                    }
                }else{
                    commitButton.setBackground(getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                    commitButton.setClickable(true);
                    commitButton.setText("接单");
                }
            }
        }
        if (order.getImageList() != null && order.getImageList().size() > 0) {
            //初始化小圆点
            videoPlayer.setVisibility(View.GONE);
            topBarContainer.setVisibility(View.GONE);


            // With two or more images a paging carousel with indicator dots is built; with exactly
            // one, a single cover image is shown instead and no dots exist.
            if (order.getImageList().size() > 1) {
                imageListLayout.setVisibility(View.VISIBLE);
                coverImage.setVisibility(View.GONE);
                dots = new ImageView[order.getImageList().size()];
                for (int i = 0; i < dots.length; i++) {
                    View view = new ImageView(this);
                    // Each dot is a 10 by 10 pixel image; the first starts selected to match the
                    // pager's first page.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
                    view.setLayoutParams(params);
                    dots[i] = (ImageView) view;
                    if (i == 0) {
                        dots[i].setBackgroundResource(R.mipmap.icon_s);
                    } else {
                        dots[i].setBackgroundResource(R.mipmap.icon_us);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutParams.leftMargin = 5;
                    layoutParams.rightMargin = 5;

                    guideLayout.addView(view, layoutParams);
                }

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TimeApplication.getInstance().getApplicationContext());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                imagePager.setLayoutManager(linearLayoutManager);
                pagerAdapter = new TaskDetailsVpagerAdapter(this, order.getImageList());
                imagePager.setAdapter(pagerAdapter);
                imagePager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                    @Override
                    public void OnPageChanged(int i, int i1) {
                        // The second argument is the new page index, which selects the matching
                        // dot.
                        highlightDot(i1);
                    }
                });
                pagerAdapter.setOnItemClickListener(new TaskDetailsVpagerAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent();
                        intent.setClass(TaskDetailsPosiActivity.this, LookImageActivity.class);
                        // Tapping any image opens the full-screen viewer over the whole list,
                        // starting at the tapped position.
                        intent.putExtra("image_urls", (ArrayList) order.getImageList());
                        intent.putExtra("image_index", position);
                        startActivity(intent);
                    }
                });

            } else if (order.getImageList().size() == 1) {
                imageListLayout.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                SetImgUtil.loadImageWithDefault(this, (String) order.getImageList().get(0), coverImage, R.mipmap.default_img);
            }

        } else if (order.getVedio_url() != null && !"".equals(order.getVedio_url())) {
            videoPlayer.setVisibility(View.VISIBLE);
            topBarContainer.setVisibility(View.GONE);


            guideLayout.setVisibility(View.GONE);
            imageListLayout.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            SetImgUtil.loadImage(this,order.getVedio_img_url(),videoPlayer.thumbImageView);
            videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Used only when there are no images and the video URL is non-empty; the thumbnail is
            // loaded separately and cropped to fill the player.
            videoPlayer.setUp(order.getVedio_url(), 1,"");
        } else {
            topBarContainer.setVisibility(View.VISIBLE);
            guideLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            imageListLayout.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);

            // With no media the header frame is hidden, so the top bar is set to its solid style
            // immediately; the scroll listener keeps it solid because it checks this frame's
            // visibility.
            contentFrame.setVisibility(View.GONE);
            topbar.setBackgroundColor(getResources().getColor(R.color.main_blue));
            titleText.setText("任务详情");
            topMaskImage.setBackgroundColor(getResources().getColor(R.color.main_blue));



        }

        // A positive fee is formatted with two decimals, e.g. 5 becomes "5.00"; zero or negative
        // fees hide the amount and show the stay_offer text instead.
        if (order.getTotal_fee() > 0) {
            DecimalFormat df =  new DecimalFormat("#0.00");
            moneyView.setMoneyText(df.format(order.getTotal_fee()));
            moneyTipText.setVisibility(View.GONE);
            moneyView.setVisibility(View.VISIBLE);
        } else {
            moneyView.setMoneyText("0.00");
            moneyTipText.setText(getResources().getString(R.string.stay_offer));
            moneyTipText.setVisibility(View.VISIBLE);
            moneyView.setVisibility(View.GONE);
        }
        taskNameText.setText(order.getTaskName());
        dateText.setText(LongToDateUtil.formatDate(order.getCreateTime(),"yyyy-MM-dd  HH:mm:ss"));
        // Falls back to the default avatar when the URL is null or empty, and to the poster's uid
        // when the nickname is missing.
        if (order.getAvator() != null && !"".equals(order.getAvator())) {
            SetImgUtil.loadImageWithDefault(TimeApplication.getInstance().getApplicationContext(), order.getAvator(), logoImage, R.mipmap.my_personal_img_default);
        } else {
            logoImage.setImageDrawable(getResources().getDrawable(R.mipmap.my_personal_img_default));
        }
        if (order.getNickName() != null && !"".equals(order.getNickName())) {
            nicknameText.setText(order.getNickName());
        } else {
            nicknameText.setText(order.getUid());
        }

        //文字描述优先级大于语音
        if(order.getTaskDec() != null && !"".equals(order.getTaskDec())){
            introduceText.setVisibility(View.VISIBLE);
            voiceLayout.setVisibility(View.GONE);
            introduceText.setText(order.getTaskDec());
        }else{
            introduceText.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.VISIBLE);
            voiceLengthText.setText(order.getAudio_length()+"''");
        }

        // Two tag chips are inflated from the same layout: the first shows online (线上) or offline
        // (线下), the second the tag type.
        LayoutInflater layoutInflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
        View onlineTagView = layoutInflater.inflate(R.layout.main_task_tag_item,null);
        TextView onlineTagText = (TextView)onlineTagView.findViewById(R.id.main_order_item_position_online);
        onlineTagText.setTextColor(getResources().getColor(R.color.sub_text_color));
        onlineTagText.setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));
        if(order.getOnLine() == 0){
            onlineTagText.setText("线下");
        }else {
            onlineTagText.setText("线上");
        }
        View tagView = layoutInflater.inflate(R.layout.main_task_tag_item,null);
        TextView tagText = (TextView)tagView.findViewById(R.id.main_order_item_position_online);
        if(tagLayout != null){
            tagLayout.addView(onlineTagView);
        }
        tagText.setTextColor(getResources().getColor(R.color.sub_text_color));
        tagText.setBackground(getResources().getDrawable(R.drawable.shape_gray_round_bg));

        // Tag types 1, 2 and 3 get their own labels; 0 and any other value fall through to the
        // location-task label.
        if(order.getTagType() == 1){
            tagText.setText("附近的人");
        }else if(order.getTagType() == 2){
            tagText.setText("指定服务");
        }else if(order.getTagType() == 3){
            tagText.setText("指定好友");
        }else{
            tagText.setText("位置任务");
        }
        if(tagLayout != null){
            tagLayout.addView(tagView);
        }
        // Runs asynchronously; the auth text and icon update when the lookup returns.
        loadAuthentication();

        JCVideoPlayerStandard.setStopVoicePlay(STOP_VOICE_PLAY);
        voiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing the voice clip also releases every video player so the two never sound
                // at once; the completion listener does nothing.
                MediaManager.playUrl(order.getAudio_url(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                    }
                });

                JCVideoPlayer.releaseAllVideos();
            }
        });
        // The map is shown only for tag type 0 or below, matching the location-task label above.
        if(order.getTagType()>0){
            mapView.setVisibility(View.GONE);
        }else {
            mapView.setVisibility(View.VISIBLE);
        }
        // Applied last so it overrides the earlier visibility choices: only entry flag 1 keeps the
        // commit button.
        if(entryFlag != 1){
            commitButton.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up the poster's identity record by uid and sets the auth label and icon. Status 0, -2
     * or no record shows unverified, 1 shows under review, 2 shows verified; any other status
     * leaves the label unchanged. Exceptions inside the callback are printed and swallowed.
     */
    private void loadAuthentication() {
        PTIdentityAuthentication.getAuthenticationByUserName(order.getUid(), new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication data) {
                try {
                    if (data == null) {
                        authText.setText("身份未认证");
                        authIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                    } else {
                        int status = data.getStatus();
                        if (status == 0) {
                            authText.setText("身份未认证");
                            authIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                        } else if (status == 1) {
                            authText.setText("身份审核中");
                            authIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_s));
                        } else if (status == 2) {
                            authText.setText("身份已认证");
                            authIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_s));
                        } else if (status == -2) {
                            authText.setText("身份未认证");
                            authIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }




    @Override
    public void onClick(View v) {
        // Until the order has loaded, every button except back is ignored, since each branch below
        // reads order.
        if (order == null && v.getId() != R.id.btn_back) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.publish_title_bar_right_img:
                // The more button opens a bottom menu whose single action starts the complaint
                // screen with the poster's uid and the whole order.
                PopWindowUtil.showBottomPop(nicknameText, "投诉", R.color.main_blue, new PopWindowUtil.OnBottomListener() {
                    @Override
                    public void onOkClick() {
                        Intent intent = new Intent();
                        intent.setClass(TaskDetailsPosiActivity.this, ComplaintActivity.class);
                        intent.putExtra(ComplaintActivity.EXTRA_COMPLAINT_USER_ID, order.getUid());
                        intent.putExtra("order", order);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
                break;
            case R.id.act_task_details_posi_commit_btn:
                // Tag type 3 skips all eligibility checks and sets call mode 2; other types must
                // pass the checks below and set call mode 1.
                if(order.getTagType() == 3){
                    TimeApplication.callMode = 2;
                }else {
                    if(HubUser.current() != null ){
                        // Reputation below 40 blocks taking the order: 39 shows the toast and
                        // returns, 40 passes. These checks only run when a user is logged in.
                        if(PTProfile.getLocalCurrentUserProfile().getReputation_index() < 40){
                            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(),"信誉值过低，无法接单");
                            return;
                        }
                        // Offline orders also require auth status 2; otherwise a dialog offers to
                        // open identity authentication and the order is not taken.
                        if(order.getOnLine() == 0 && PTProfile.getLocalCurrentUserProfile().getAuth_status() != 2){
                            PopWindowUtil.showCenterPop(nicknameText, "认证", "身份未认证！", "取消", "去认证",
                                    1, new PopWindowUtil.OnCenterClickListener() {
                                        @Override
                                        public void onOkClick() {
                                            Intent intent = new Intent();
                                            intent.setClass(TaskDetailsPosiActivity.this, IdentityAuthenticationActivity.class);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onCancelClick() {

                                        }
                                        @Override
                                        public void onOkClickText(String message){

                                        }
                                    });
                            return;
                        }
                    }

                    TimeApplication.callMode = 1;
                }
                Intent intent = new Intent();
                intent.setClass(TaskDetailsPosiActivity.this,JoiningMsgActivity.class);
                // The joining screen receives only the order id and loads anything else it needs
                // itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", order.getId());
                startActivity(intent);

                break;
            case R.id.act_task_details_posi_lianxi_btn:
                Intent sendIntent = new Intent();

                sendIntent.setClass(TaskDetailsPosiActivity.this,ChatActivity.class);
                sendIntent.putExtra("useravator",order.getAvator());
                sendIntent.putExtra("userId",order.getUid());
                sendIntent.putExtra("username",order.getNickName());
                // The chat screen gets the poster's avatar, uid and nickname; the task id is added
                // only when the page was opened with entry flag 3.
                if(entryFlag == 3){
                    sendIntent.putExtra("@#$Beloonging@#$",taskId);
                }

                startActivity(sendIntent);
                break;
            default:
                break;
        }

    }

    /**
     * Switches the top bar between two styles: solid blue with the title once scrolled past the
     * header or when the header is hidden, otherwise the transparent gradient with no title.
     * Before the header height is measured it is 0, so any positive scroll gives the solid style.
     */
    private ScrollViewListener scrollListener = new ScrollViewListener() {
        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
            if (y > headerHeight || contentFrame.getVisibility() == View.GONE) {
                topbar.setBackgroundColor(getResources().getColor(R.color.main_blue));
                titleText.setText("任务详情");
                topMaskImage.setBackgroundColor(getResources().getColor(R.color.main_blue));

            } else {
                topbar.setBackgroundResource(R.drawable.act_task_detail_posi_shap);
                titleText.setText("");
                topMaskImage.setBackgroundColor(Color.parseColor("#66000000"));
            }
        }
    };

    /**
     * Marks the dot at position as selected and every other dot as unselected; only called from
     * the pager listener, which exists only when dots was built.
     */
    final void highlightDot(int position) {
        for (int i = 0; i < dots.length; i++) {
            if (i == position) {
                dots[i].setBackgroundResource(R.mipmap.icon_s);
            } else {
                dots[i].setBackgroundResource(R.mipmap.icon_us);
            }
        }
    }


    /**
     * On the refresh broadcast the commit button is made unclickable and relabeled to show the
     * order was taken; the null check covers a broadcast arriving before views are bound.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (commitButton != null) {
                commitButton.setClickable(false);
                commitButton.setText("接单成功");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The map view must receive the activity's resume, pause, save and destroy calls to manage
        // its rendering and state.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Voice playback is paused first so audio does not continue after the page closes; the
        // receiver registered in onCreate is unregistered here.
        MediaManager.pause();
        mapView.onDestroy();
        super.onDestroy();
        if (refreshReceiver != null){
            unregisterReceiver(refreshReceiver);
        }
    }

}
