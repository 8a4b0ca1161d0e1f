/*
 * Shows one red-packet order and lets the current user grab it or see who has already claimed it.
 * onCreate reads the state, flag and id extras, fetches the order by id and passes it to
 * bindOrderData. bindOrderData fills the header and media, then picks a layout from state: state 0
 * shows the grab button, and any other state shows the claim records that loadRecords fetches.
 * Grabbing takes two requests in a row: grabRedPacket asks for a token and submitToken spends it
 * against the order. A successful claim shows a result pop-up whose buttons set state to 1 and
 * bind again. Most of these paths read the order field, which stays null until the fetch succeeds.
 */
package com.cyridor.app.activity.order;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.personinfo.LookImageActivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.activity.publish.PublishTaskPosiActivity;
import com.cyridor.app.activity.publish.PublishTaskRedActivity;
import com.cyridor.app.adapter.ImageListAdapter;
import com.cyridor.app.adapter.TaskDetailsRedAdapter;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.video.JCVideoPlayer;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 红包详情
 */

public class TaskDetailsRedActivity extends BaseAcivity implements View.OnClickListener {

    /**
     * Tag for the Log.d and Log.e messages that loadRecords writes.
     */
    String logTag = "TaskDetailsRedActivity";

    private ImageView backImage;
    private TextView titleText;
    /**
     * Top-right button. Its visibility depends on state and on the pack status from loadRecords,
     * and a click opens the republish pop-up.
     */
    ImageView moreImage;

    /**
     * Circular avatar of the publisher, shown in every layout except the grab layout inside the
     * range threshold.
     */
    private CircleImageView logoCircleImage;
    /**
     * Grab button. A click runs grabRedPacket, but it only accepts clicks once delayHandler
     * enables it.
     */
    ImageView logoImage;

    private TextView nicknameText;
    /**
     * Summary line, for example "10个红包，1分钟被抢光" or "10人红包，已领取3个".
     */
    TextView redNumText;
    private TextView taskNameText;

    ImageView typeImage;
    TextView moneyText;
    /**
     * Holds the claim progress, the credited-to-balance note or the out-of-range notice, depending
     * on the branch taken.
     */
    TextView remainText;

    private TextView introduceText;
    /**
     * Stays null until getCmpOrderByID returns a non-empty list.
     */
    PTReleaseOrder order;
    /**
     * Holds one map per claim, with keys uid, fee, pt, logo_url, nickname, date and max. It is
     * emptied at the start of each loadRecords and shared by the record adapter and its click
     * handler.
     */
    ArrayList<Map<String, String>> redRecords = new ArrayList<>();
    private RelativeLayout imageListLayout;
    private ImageView imagePreview;
    private TextView imageCountText;
    private RecyclerView imageRecyclerView;
    private JCVideoPlayerStandard videoPlayer;
    private RelativeLayout voiceLayout;
    private TextView voiceLengthText;

    private RelativeLayout expandLayout;
    /**
     * mediaLayout and collapseLayout are shown and hidden together by the expand and collapse
     * clicks.
     */
    LinearLayout mediaLayout;
    LinearLayout collapseLayout;
    private RelativeLayout infoLayout;

    RecyclerView recordRecyclerView;
    TaskDetailsRedAdapter recordAdapter;
    private ImageView dropArrowImage;
    /**
     * A value of "1" makes a successful claim also send the FragmentMainPush_notify broadcast.
     */
    String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with the red-packet
        // styling.
        setTheme(R.style.theme_publish_redpacket);
        setContentView(R.layout.act_task_details_red);

        // Views are looked up first, so the fields are ready when the asynchronous fetch callback
        // binds data into them.
        initViews();
        // getExtras() is used without a null check, so this activity must be started with extras.
        // A missing "state" key reads as 0, which selects the grab layout.
        state = this.getIntent().getExtras().getInt("state");
        flag = this.getIntent().getExtras().getString("flag");
        // Without an id nothing is fetched, and the screen keeps only the defaults set in
        // initViews.
        if (this.getIntent().getExtras().getString("id") != null) {
            PTReleaseOrder.getCmpOrderByID(this.getIntent().getExtras().getString("id"), new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTReleaseOrder> orders) {
                    // Only the first returned order is used. A null or empty list leaves the
                    // screen unbound.
                    if (orders != null && orders.size() > 0) {
                        order = orders.get(0);
                        bindOrderData();
                    }
                }

                // Errors are ignored, so the screen stays as initViews left it.
                @Override
                public void onError(int error_code) {

                }
            });
        }
    }

    /**
     * Looks up every view, wires the click listeners and sets both recycler views up as vertical
     * lists. Both logo views start non-clickable, so nothing can be grabbed before an order is
     * bound.
     */
    private void initViews() {
        dropArrowImage = (ImageView) findViewById(R.id.act_task_details_red_xiala_iv);
        imageRecyclerView = (RecyclerView) findViewById(R.id.public_task_deyails_recyclerview);
        moreImage = (ImageView) findViewById(R.id.publish_title_bar_right_img);
        moreImage.setOnClickListener(this);

        backImage = (ImageView) findViewById(R.id.btn_back);
        backImage.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("红包详情");

        logoCircleImage = (CircleImageView) findViewById(R.id.act_task_details_red_logo2);
        logoImage = (ImageView) findViewById(R.id.act_task_details_red_logo);

        nicknameText = (TextView) findViewById(R.id.act_task_details_red_nickname);
        typeImage = (ImageView) findViewById(R.id.act_task_details_red_type_iv);
        moneyText = (TextView) findViewById(R.id.act_task_details_red_money_tv);
        taskNameText = (TextView) findViewById(R.id.act_task_details_red_xiala_taskname);
        voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_ll);
        voiceLengthText = (TextView) findViewById(R.id.public_task_details_yuyin_length);
        introduceText = (TextView) findViewById(R.id.publish_task_details_introduce);
        imageListLayout = (RelativeLayout) findViewById(R.id.public_task_details_imageList);
        // Clicking the image strip opens the viewer at index 0. The strip starts hidden, and
        // nothing in this class shows it again.
        imageListLayout.setOnClickListener(this);
        imageListLayout.setVisibility(View.GONE);
        imagePreview = (ImageView) findViewById(R.id.public_task_details_image);
        imageCountText = (TextView) findViewById(R.id.public_task_details_image_num_tv);
        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.public_task_deyails_video_view);

        collapseLayout = (LinearLayout) findViewById(R.id.act_task_details_red_sq_ll);
        redNumText = (TextView) findViewById(R.id.act_task_details_red_num);
        recordRecyclerView = (RecyclerView) findViewById(R.id.act_task_details_red_recycleview);
        // The claim record list scrolls vertically, one row per entry in redRecords.
        LinearLayoutManager layoutManager0 = new LinearLayoutManager(this);
        layoutManager0.setOrientation(OrientationHelper.VERTICAL);//线性
        recordRecyclerView.setLayoutManager(layoutManager0);
        recordRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // The order's attached images are also stacked vertically.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);//线性
        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setItemAnimator(new DefaultItemAnimator());

        expandLayout = (RelativeLayout) findViewById(R.id.act_task_details_red_zk_rl);
        mediaLayout = (LinearLayout) findViewById(R.id.act_task_details_red_media_ll);

        logoImage.setOnClickListener(this);

        infoLayout = (RelativeLayout) findViewById(R.id.act_task_details_red_info_rl);
        remainText = (TextView) findViewById(R.id.act_task_details_red_sy_tv);

        // Both avatar views stay disabled until bindOrderData decides which one may be clicked.
        logoImage.setClickable(false);
        logoCircleImage.setClickable(false);
    }


    /**
     * Can run more than once, because showResultPop calls it again after changing state. For that
     * reason it resets visibility, clickability and listeners every time instead of assuming the
     * initViews defaults.
     */
    final void bindOrderData() {
        // Falls back to the publisher uid when the nickname is null or empty.
        if (order.getNickName() != null && !"".equals(order.getNickName())) {
            nicknameText.setText(order.getNickName());
        } else {
            nicknameText.setText(order.getUid());
        }
        taskNameText.setText(order.getTaskName());
        introduceText.setText(order.getTaskDec());

        // An image adapter is built only for a non-empty list. Otherwise the recycler view keeps
        // whatever visibility and adapter it already had.
        if (order.getImageList() != null && order.getImageList().size() > 0) {
            imageRecyclerView.setVisibility(View.VISIBLE);
            // Tapping an image passes the whole URL list plus the tapped position, so the viewer
            // can page through all images.
            final ImageListAdapter adapter = new ImageListAdapter(TimeApplication.getInstance().getApplicationContext(), order.getImageList());
            imageRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new ImageListAdapter.OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Intent intent = new Intent();
                    intent.setClass(TaskDetailsRedActivity.this, LookImageActivity.class);
                    intent.putExtra("image_urls", order.getImageList());
                    intent.putExtra("image_index", position);
                    startActivity(intent);
                }
            });
        }

        // The voice row appears only for a non-empty audio URL. The length gets a '' suffix, so 12
        // is shown as 12''.
        if (order.getAudio_url() != null && !"".equals(order.getAudio_url())) {
            voiceLayout.setVisibility(View.VISIBLE);
            voiceLengthText.setText(order.getAudio_length() + "''");
        } else {
            voiceLayout.setVisibility(View.GONE);
        }

        // The video player is shown and prepared, with its thumbnail, only for a non-empty video
        // URL.
        if (order.getVedio_url() != null && !"".equals(order.getVedio_url())) {
            videoPlayer.setVisibility(View.VISIBLE);
            SetImgUtil.loadImage(TaskDetailsRedActivity.this, order.getVedio_img_url(), videoPlayer.thumbImageView, R.mipmap.default_img);
            videoPlayer.setUp(order.getVedio_url(), 1, "");
        } else {
            videoPlayer.setVisibility(View.GONE);
        }

        // Starting a video pauses voice playback, and tapping voice releases every video, so the
        // two never play at once. These listeners are attached even when the views are hidden.
        videoPlayer.setStopVoicePlay(new JCVideoPlayer.StopVoicePlay() {
            @Override
            public void stopVoicePlay() {
                MediaManager.pause();
            }
        });
        voiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The completion callback is empty, so nothing on screen changes when the audio
                // ends.
                MediaManager.playUrl(order.getAudio_url(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
                JCVideoPlayer.releaseAllVideos();
            }
        });

        // State 0 is the grab layout: the record section, the summary line, the collapse bar and
        // the drop arrow are hidden, and the media stays visible.
        if (state == 0) {
            infoLayout.setVisibility(View.GONE);
            redNumText.setVisibility(View.GONE);
            mediaLayout.setVisibility(View.VISIBLE);
            collapseLayout.setVisibility(View.GONE);
            dropArrowImage.setVisibility(View.INVISIBLE);

            // The branch is chosen by ConstLabel.ZERO_VALUE against 5000.0, the same threshold
            // that loadRecords applies to order.getDistance(). Above it, the screen shows the
            // avatar, the total fee and a red out-of-range notice, and no grab button.
            if (ConstLabel.ZERO_VALUE > 5000.0) {

                logoImage.setVisibility(View.GONE);
                logoCircleImage.setVisibility(View.VISIBLE);
                logoCircleImage.setClickable(true);
                logoImage.setClickable(false);
                SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), order.getAvator(), logoCircleImage);

                moneyText.setText(order.getTotal_fee() + "");
                remainText.setText("次红包超出领取范围");
                remainText.setTextColor(getResources().getColor(R.color.red));
            } else {
                // Inside the threshold, the animated grab image is shown instead of the avatar.
                logoImage.setVisibility(View.VISIBLE);
                logoCircleImage.setVisibility(View.GONE);
                logoCircleImage.setClickable(false);
                logoImage.setClickable(true);

                // Loads the red_djs drawable through Glide with a loop count of 1, so the
                // animation plays through a single time.
                Glide.with(TimeApplication.getInstance().getApplicationContext())
                        .load(R.drawable.red_djs)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new GlideDrawableImageViewTarget(logoImage, 1));
                // This overrides the setClickable(true) above, so the grab button stays disabled
                // until delayHandler turns it back on.
                logoImage.setClickable(false);

                //倒计时消失
                Message message = new Message();
                // arg1 1 is the only value delayHandler acts on. After 6000 ms it makes the grab
                // button clickable.
                message.arg1 = 1;
                delayHandler.sendMessageDelayed(message, 6000);
            }
            // The grab layout never shows the top-right button.
            moreImage.setVisibility(View.GONE);
        } else {
            // Non-zero states show the record layout, collapsed by default. loadRecords may expand
            // it again when the pack reports remaining money.
            infoLayout.setVisibility(View.VISIBLE);
            mediaLayout.setVisibility(View.GONE);
            collapseLayout.setVisibility(View.GONE);
            dropArrowImage.setVisibility(View.VISIBLE);

            // The avatar loads only for a non-empty URL. Otherwise the circular view keeps its
            // current image.
            if (order.getAvator() != null && !"".equals(order.getAvator())) {
                SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), order.getAvator(), logoCircleImage, R.mipmap.my_personal_img_default);
            }

            logoImage.setVisibility(View.INVISIBLE);
            logoCircleImage.setVisibility(View.VISIBLE);
            logoCircleImage.setClickable(true);
            logoImage.setClickable(false);

            // The expand and collapse listeners are attached only in this layout, so those clicks
            // do nothing in the grab layout.
            expandLayout.setOnClickListener(this);
            collapseLayout.setOnClickListener(this);
            loadRecords();

            // State 1 hides the top-right button, and any other non-zero state shows it with the
            // btn_gengduo01 icon. The pack status handled in loadRecords can change this again
            // later.
            if (state == 1) {
                moreImage.setVisibility(View.GONE);
            } else {
                moreImage.setVisibility(View.VISIBLE);
                moreImage.setImageDrawable(getResources().getDrawable(R.mipmap.btn_gengduo01));
            }
        }
    }

    /**
     * The request asks for page 0 with at most 20 records, and the pack summary is read only when
     * the page is 0.
     */
    int pageIndex = 0;//初始
    private int pageSize = 20;

    /**
     * Fetches one page of claim records plus the pack summary for this order and the current user.
     * It rebuilds the record adapter and fills the money, progress, type icon and summary views
     * from the response.
     */
    private void loadRecords() {
        // Emptied before the request so that a second bind does not append duplicate rows.
        if (redRecords != null) {
            redRecords.clear();
        }

        // For order 42 and user u1, the path is "/document/redpack/42/u1/0/20".
        Hub.rest().async(
                Rest.Method.GET,
                "/document/redpack/" + order.getId() + "/" + HubUser.current().getName() + "/" + pageIndex + "/" + pageSize,
                new HubHandler<JsonObject>() {
                    @Override
                    public void handle(HubResult<JsonObject> result) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                JsonArray arrays = result.value().getArray("data");
                                if (arrays != null && arrays.size() > 0) {
                                    for (int i = 0; i < arrays.size(); i++) {
                                        JsonObject object = arrays.getObject(i);

                                        Map<String, String> map = new HashMap<>();
                                        map.put("uid", object.getString("uid"));
                                        // Amounts arrive in hundredths, so money 150 is stored as
                                        // "1.5".
                                        double m = (double) object.getInt("money") / 100.0;
                                        map.put("fee", "" + m);
                                        if (object.contains("pt")) {
                                            // When "pt" is present, fee becomes the sum of money
                                            // and pt. For example, money 150 and pt 50 give fee
                                            // "2.0" and pt "0.5".
                                            double p = (double) object.getInt("money") / 100.0 + (double) object.getInt("pt") / 100.0;
                                            map.put("fee", p + "");
                                            map.put("pt", "" + (double) object.getInt("pt") / 100.0);
                                        }
                                        // Without a "u" object, the map has no logo_url or
                                        // nickname keys.
                                        if (object.getObject("u") != null) {
                                            map.put("logo_url", object.getObject("u").getString("avator"));
                                            map.put("nickname", object.getObject("u").getString("nickname"));
                                        }
                                        // ctime is kept as the raw long value, and max as an
                                        // integer string.
                                        map.put("date", "" + object.getLong("ctime"));
                                        map.put("max", "" + object.getInt("max"));

                                        redRecords.add(map);
                                    }

                                    //适配器
                                    recordAdapter = new TaskDetailsRedAdapter(TaskDetailsRedActivity.this, redRecords);
                                    recordRecyclerView.setAdapter(recordAdapter);
                                    recordAdapter.setOnItemClickListener(new TaskDetailsRedAdapter.OnRecyclerViewItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            Intent intent = new Intent();
                                            intent.setClass(TaskDetailsRedActivity.this, MyselfInfoActivity.class);
                                            intent.putExtra("userId", redRecords.get(position).get("uid"));
                                            startActivity(intent);
                                        }
                                    });

                                } else {
                                    Log.d(logTag, "getRedRecord list = null");
                                }

                                // The summary is read only on the first page, and only when the
                                // order distance is not above 5000.0.
                                if (pageIndex == 0 && !(order.getDistance() > 5000.0)) {
                                    JsonObject object = result.value().getObject("pack");
                                    if (object != null) {
                                        if (object.contains("money")) {
                                            // The total pack money, in hundredths, replaces the
                                            // fee set earlier.
                                            moneyText.setText("" + (double) object.getLong("money") / 100.0);
                                        }

                                        // The presence of "rm" selects the progress text and
                                        // expands the media. For example, rc 3, count 10, money
                                        // 1000 and rm 300 give "已领取3/10，剩7.0元".
                                        if (object.contains("rm")) {
                                            remainText.setText("已领取" + object.getInt("rc") + "/" + object.getInt("count") + "，剩" + ((double) (object.getLong("money") - object.getLong("rm")) / 100) + "元");
                                            redNumText.setVisibility(View.GONE);
                                            mediaLayout.setVisibility(View.VISIBLE);
                                            collapseLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            // Without "rm", the summary line shows and the note
                                            // says the money went to the balance.
                                            redNumText.setVisibility(View.VISIBLE);
                                            remainText.setText("已存入余额，可直接消费");
                                        }

                                        // Type 0 gets the fixed-amount icon, and any other value
                                        // gets the random-amount icon.
                                        if (object.getLong("type") == 0) {
                                            //固定
                                            typeImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_gu));
                                        } else {
                                            //拼手气
                                            typeImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pin));
                                        }

                                        //操作按钮
                                        if (object.getLong("status") == 1) {
                                            // Status 1 and status 2 both reveal the top-right
                                            // button, but only in state 2.
                                            if (state == 2) {
                                                moreImage.setVisibility(View.VISIBLE);
                                            }

                                            // ftime and ctime are in seconds, and the difference
                                            // is scaled to milliseconds. A gap of 90 s gives
                                            // 90000, which falls in the minute branch and yields
                                            // "1分钟被抢光". Gaps of exactly 1 s, 60 s or 3600 s, and
                                            // any gap of at least 24 hours, match no branch and
                                            // leave the text unchanged.
                                            long times = object.getLong("ftime") * 1000 - object.getLong("ctime") * 1000;

                                            if (times > 1000 && times < 60 * 1000) {
                                                redNumText.setText(order.getPeopleNum() + "个红包，" + times / 1000 + "秒被抢光");
                                            } else if (times > 1000 * 60 && times < 3600 * 1000) {
                                                redNumText.setText(order.getPeopleNum() + "个红包，" + times / (60 * 1000) + "分钟被抢光");
                                            } else if (times > 3600 * 1000 && times < 24 * 3600 * 1000) {
                                                redNumText.setText(order.getPeopleNum() + "个红包，" + times / (3600 * 1000) + "小时被抢光");
                                            }
                                        } else if (object.getLong("status") == 2) {
                                            if (state == 2) {
                                                moreImage.setVisibility(View.VISIBLE);
                                            }
                                            // The claimed count is redRecords.size(), so it counts
                                            // only the records on this page, at most 20.
                                            redNumText.setText(order.getPeopleNum() + "人红包，已领取" + redRecords.size() + "个");
                                        } else {
                                            // Any other status hides the top-right button,
                                            // whatever the state is.
                                            moreImage.setVisibility(View.GONE);
                                            redNumText.setText(order.getPeopleNum() + "人红包，已领取" + redRecords.size() + "个");
                                        }
                                    }
                                }
                            } else {
                                // A failure is only logged, and the views keep their previous
                                // contents.
                                Log.e(logTag, "getRedRecord Error", result.error());
                            }
                        }
                    }
                });
    }

    /**
     * The default of 1 is overwritten in onCreate. 0 selects the grab layout, 1 the record layout
     * without the top-right button, and other values the record layout with it.
     */
    int state = 1;//红包状态

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case is reachable only after delayHandler has made logoImage clickable.
            case R.id.act_task_details_red_logo://抢红包
                grabRedPacket();
                break;

            // Expand and collapse toggle the media and the collapse bar together.
            case R.id.act_task_details_red_zk_rl://展开
                mediaLayout.setVisibility(View.VISIBLE);
                collapseLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.act_task_details_red_sq_ll://收起
                mediaLayout.setVisibility(View.GONE);
                collapseLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_back:
                this.finish();
                break;

            case R.id.publish_title_bar_right_img://右上角
                // The pop-up is anchored on imageCountText. OK sets pushMode 1 and opens
                // PublishTaskPosiActivity, No sets pushMode 2 and opens PublishTaskRedActivity,
                // and both pass flag 2 and the order id as red_id. Cancel does nothing.
                PopWindowUtil.showBottomPop2(imageCountText, new PopWindowUtil.OnBottomClickListener() {
                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onOkClick() {
                        TimeApplication.pushMode = 1;
                        Intent intent = new Intent();
                        intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskPosiActivity.class);
                        intent.putExtra("flag", 2);
                        intent.putExtra("red_id", order.getId());
                        startActivity(intent);
                    }

                    @Override
                    public void onNoClick() {
                        TimeApplication.pushMode = 2;
                        Intent intent = new Intent();
                        intent.putExtra("flag", 2);
                        intent.putExtra("red_id", order.getId());
                        intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskRedActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            // Opens the image viewer at the first image of the order.
            case R.id.public_task_details_imageList:
                Intent intent = new Intent();
                intent.setClass(this, LookImageActivity.class);
                intent.putExtra("image_index", 0);
                intent.putExtra("image_urls", order.getImageList());
                startActivity(intent);
                break;
        }
    }


    /**
     * First step of a grab: it sends only the current user name and receives a code. The loading
     * dialog opened here is closed either by the error branches below or by submitToken's handler.
     */
    private void grabRedPacket() {
        DialogUtils.showLoading(this, "数据提交中...");
        JsonObject object = new JsonObject();
        object.put("uid", HubUser.current().getName());
        Hub.rest().async(
                Rest.Method.PUT,
                "/document/redpack",
                object,
                new HubHandler<JsonObject>() {
                    @Override
                    public void handle(HubResult<JsonObject> result) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                JsonObject object = result.value();
                                // Code "0" or "-1" ends the grab with a toast. Any other code
                                // string is treated as the token and passed to submitToken.
                                if ("0".equals(object.getString("code"))) {//无用户
                                    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "数据异常，检查用户是否登录");
                                    DialogUtils.dismissLoading();

                                } else if ("-1".equals(object.getString("code"))) {
                                    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "抢红包失败");
                                    DialogUtils.dismissLoading();
                                } else {
                                    String token = object.getString("code");
                                    submitToken(token);

                                }
                            } else {
                                // A failed request closes the dialog and shows the login hint.
                                DialogUtils.dismissLoading();

                                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "数据异常，检查用户是否登录");
                            }
                        }
                    }
                });
    }


    /**
     * Second step of a grab: it posts the user name and the token to this order's endpoint and
     * reports the outcome.
     */
    final void submitToken(String token) {
        JsonObject object = new JsonObject();
        object.put("uid", HubUser.current().getName());
        object.put("token", token);

        Hub.rest().async(
                Rest.Method.POST,
                "/document/redpack/" + order.getId(),
                object,
                new HubHandler<JsonObject>() {
                    @Override
                    public void handle(HubResult<JsonObject> result) {
                        // The dialog is dismissed before any check, so it closes even when result
                        // is null or the request failed.
                        DialogUtils.dismissLoading();

                        if (result != null) {
                            if (result.isSuccess()) {
                                JsonObject object = result.value();
                                if (object != null) {
                                    // Codes "0", "-1", "-2", "-3" and "-5" each show their own
                                    // toast. Any other code means the claim succeeded.
                                    if ("0".equals(object.getString("code"))) {//无用户
                                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "数据异常，检查用户是否登录");
                                    } else if ("-1".equals(object.getString("code"))) {//领用过
                                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), " 该用户已经领取过");
                                    } else if ("-2".equals(object.getString("code"))) {//领完
                                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), " 红包已领完");
                                    } else if ("-3".equals(object.getString("code"))) {//已领取
                                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), " 红包已被领取");
                                    } else if ("-5".equals(object.getString("code"))) {//已过期
                                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), " 红包已过期");
                                    } else {
                                        // The amount won, in hundredths, is formatted with two
                                        // decimals, so 5 becomes "0.05" and 1234 becomes "12.34".
                                        int fee = object.getInt("money");
                                        double m = (double) fee / 100.0;
                                        DecimalFormat df = new DecimalFormat("##0.00");
                                        showResultPop(df.format(m));
                                        // The push-notify broadcast goes out only when flag is
                                        // "1". The list-refresh and bottom-notify broadcasts go
                                        // out on every success.
                                        if ("1".equals(flag)) {
                                            Intent intent = new Intent();
                                            intent.setAction("FragmentMainPush_notify");
                                            sendBroadcast(intent);
                                        }
                                        Intent intent1 = new Intent();
                                        intent1.setAction("FragmentMainPosition_list_refresh2");
                                        sendBroadcast(intent1);

                                        Intent intent2 = new Intent();
                                        intent2.setAction("action_bottom_notify_red");
                                        sendBroadcast(intent2);
                                    }
                                }
                            } else {
                                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "数据异常，失败");
                            }
                        }
                    }
                });
    }


    /**
     * Shows the claim result with the publisher's name, falling back to the uid when the nickname
     * is empty. Both pop-up buttons set state to 1 and bind again, which switches the screen to
     * the record layout and reloads the records, including the new claim.
     */
    final void showResultPop(String fee) {
        String name = null;
        if (order.getNickName() != null && !"".equals(order.getNickName())) {
            name = order.getNickName();
        } else {
            name = order.getUid();
        }
        // The pop-up is anchored on introduceText.
        PopWindowUtil.pop_red_details(introduceText, order.getAvator(), name, fee, new PopWindowUtil.OnBottomListener() {
            @Override
            public void onCancelClick() {
                state = 1;
                bindOrderData();
            }

            @Override
            public void onOkClick() {
                state = 1;
                bindOrderData();

            }
        });
    }

    /**
     * Runs on the main thread because it is created during activity construction. Only messages
     * with arg1 1 matter: they re-enable the grab button once the delay posted in bindOrderData
     * has passed.
     */
    private Handler delayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                logoImage.setClickable(true);
            }
        }
    };

}
