/*
 * Shows one applicant's details for an order, all built from a serialized PTCampaigner passed in
 * the launching Intent under "order". An int "flag" decides what the confirm button does. onCreate
 * reads the extras, registers a receiver, looks up the views, and then bindData fills the fixed
 * fields and starts three asynchronous loads: services, reviews and identity authentication. Each
 * load's callback fills only its own section. The bottom button opens a confirm popup. On OK, mode
 * 1 saves the applicant with order status 2 and broadcasts that choice, while any other mode opens
 * PaymentActivity. A successful save and the registered receiver both put the button in the same
 * chosen, unclickable state.
 */
package com.cyridor.app.activity.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.pay.PaymentActivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTTagReview;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.StarBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 参加用户详情
 */
public class JoinManDetailsActivity extends BaseAcivity implements View.OnClickListener{


    private View topView;
    private RelativeLayout titleBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView userPic;
    private CircleImageView logo;
    private TextView nickname;
    private ImageView sexIcon;
    private ProgressBar creditProgress;
    private TextView scoreText;
    private TextView messageText;
    /**
     * Rebuilt by loadProfile as service rows separated by 1-pixel divider views.
     */
    LinearLayout serviceLayout;
    TextView serviceNum;
    LinearLayout reviewLayout;
    TextView reviewNum;
    TextView reviewMore;
    /**
     * Bottom button that opens the confirm popup; it is switched to "已选择" and made unclickable
     * after a successful selection or on the choose broadcast.
     */
    Button actionButton;
    private LinearLayout bottomLayout;

    /**
     * Visible only when the loaded review list is null or empty.
     */
    TextView noReviewText;

    /**
     * 	       认证
     */
    TextView authText;
    /**
     * Set together with authText in loadAuthentication, and only when authText was found.
     */
    ImageView authIcon;

    // 志愿者
    PTCampaigner campaigner;
    //时间服务列表
    List<PTTimeService> services = new ArrayList<>();
    // 评价列表
    ArrayList<PTTagReview> reviews = new ArrayList<PTTagReview>();

    //进入模式
    // 1 选人模式
    // 其他 支付模式
    int mode =0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_joining_man_details);

        // getExtras() must be non-null and hold a PTCampaigner under "order"; without extras this
        // line throws a NullPointerException, and every later method reads campaigner.
        campaigner = (PTCampaigner) getIntent().getExtras().getSerializable("order");
        // getInt returns 0 when "flag" is absent, so the default is payment mode, not selection
        // mode.
        mode = getIntent().getExtras().getInt("flag");

        // Any "TaskCtrActivity_choose3" broadcast from this app marks this screen's action button
        // as chosen, whatever the Intent holds.
        IntentFilter intentFilter = new IntentFilter("TaskCtrActivity_choose3");
        AppUtils.registerAppReceiver(this, chooseReceiver, intentFilter);

        // initViews must run before bindData, because bindData and the asynchronous callbacks it
        // starts write to the view fields initViews assigns.
        initViews();
        bindData();
    }

    private void initViews(){
        {
            // 身份认证状态：身份未认证、身份审核中、身份已认证
            authText = (TextView) findViewById(R.id.act_task_details_posi_renzheng);
            authIcon = (ImageView) findViewById(R.id.act_task_details_posi_rz_iv);
        }

        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.title_text);
        titleBar = (RelativeLayout) findViewById(R.id.act_joining_man_details_title_bar);
        topView = findViewById(R.id.act_joining_man_details_top_v);
        userPic = (ImageView) findViewById(R.id.act_joining_man_details_user_pic);
        logo = (CircleImageView) findViewById(R.id.act_joining_man_details_logo);
        nickname = (TextView) findViewById(R.id.act_joining_man_details_nickname);
        sexIcon = (ImageView) findViewById(R.id.act_joining_man_details_sex_iv);
        creditProgress = (ProgressBar) findViewById(R.id.act_joining_man_details_xy_pb);
        scoreText = (TextView) findViewById(R.id.act_joining_man_details_sorce_tv);
        messageText = (TextView) findViewById(R.id.act_joining_man_details_msg_tv);
        serviceLayout = (LinearLayout) findViewById(R.id.act_joining_man_details_service_ll);
        serviceNum = (TextView) findViewById(R.id.act_joining_man_details_service_num);
        reviewLayout = (LinearLayout) findViewById(R.id.act_joining_man_details_pj_ll);
        reviewNum = (TextView) findViewById(R.id.act_joining_man_details_pj_num);
        reviewMore = (TextView) findViewById(R.id.act_joining_man_details_pj_more);
        actionButton = (Button) findViewById(R.id.act_joining_man_details_bottom_do_btn);
        bottomLayout = (LinearLayout) findViewById(R.id.act_joining_man_details_bottom_ll);
        noReviewText = (TextView) findViewById(R.id.act_join_man_details_pj_no);

        // Both clicks go to onClick, which dispatches on the view id.
        backButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        titleBar.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * 绑定数据
     */
    private void bindData(){
        // The same URL is loaded into both the circular logo and the large picture; when the URL
        // is null or empty, neither is loaded and both keep what the layout sets.
        if (campaigner.getLogo_url() != null && !"".equals(campaigner.getLogo_url())) {
            SetImgUtil.loadImage(this, campaigner.getLogo_url(),  logo,
                    R.mipmap.my_personal_img_default);
            SetImgUtil.loadImage(this,  campaigner.getLogo_url(), userPic,
                    R.mipmap.my_personal_img_default);
        }

        /**
         * 设置昵称
         */

        if (campaigner.getNickname() != null && !"".equals(campaigner.getNickname())) {
            nickname.setText(campaigner.getNickname());
        } else {
            // Falls back to the user id when the nickname is null or empty.
            nickname.setText(campaigner.getUserId());
        }
        if (campaigner.getMessage()!=null&&!"".equals(campaigner.getMessage())){
            messageText.setText(campaigner.getMessage());
        }else{
            messageText.setText("未提交留言");
        }
        // Only bindData sets this, so the bottom bar, and with it selection or payment, is offered
        // only when the order status is 1.
        if(campaigner.getOrderStatus()==1){
            bottomLayout.setVisibility(View.VISIBLE);
        }else{
            bottomLayout.setVisibility(View.GONE);
        }

        // Only the exact string "0" selects icon_nv; any other value, including null, gets
        // icon_nan.
        if("0".equals(campaigner.getSex())){
            sexIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_nv));
        }else{
            sexIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_nan));
        }
        if (creditProgress != null && scoreText != null) {
            // The same score drives the bar and the label: 85 gives progress 85 and the text
            // "85分". ProgressBar clamps the value to its own 0..max range.
            creditProgress.setProgress(campaigner.getCr_sorce());
            scoreText.setText(campaigner.getCr_sorce() + "分");
        }

        {
            // The three requests are issued back to back and their callbacks may arrive in any
            // order; each writes only to its own views, so no ordering is needed.
            loadProfile();
            loadReviews();
            loadAuthentication();
        }
    }

    /**
     * 加载认证信息
     */
    private void loadAuthentication(){
        // A null result, status 0 or status -2 shows "身份未认证" with icon_renzheng_us; status 1 shows
        // "身份审核中" and status 2 shows "身份已认证", both with icon_renzheng_s; any other status leaves
        // both views as they were.
        PTIdentityAuthentication.getAuthenticationByUserName(campaigner.getUserId(), new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication authentication) {
                // Any exception thrown while updating the views is caught and only printed, so the
                // screen keeps its previous auth display.
                try {
                    if (authentication == null) {
                        if (authText != null) {
                            authText.setText("身份未认证");
                            authIcon.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.icon_renzheng_us));
                        }
                    } else {

                        int authStatus = authentication.getStatus();
                        // 身份未认证
                        if (authStatus == 0) {
                            if (authText != null) {
                                authText.setText("身份未认证");
                                authIcon.setImageDrawable(getResources()
                                        .getDrawable(R.mipmap.icon_renzheng_us));
                            }
                        } else if (authStatus == 1) { // 审核中
                            if (authText != null) {
                                authText.setText("身份审核中");
                                authIcon.setImageDrawable(getResources()
                                        .getDrawable(R.mipmap.icon_renzheng_s));
                            }
                        } else if (authStatus == 2) { // = 2 已经认证
                            if (authText != null) {
                                authText.setText("身份已认证");
                                authIcon.setImageDrawable(getResources()
                                        .getDrawable(R.mipmap.icon_renzheng_s));
                            }
                        } else if (authStatus == -2) { // 身份未认证
                            if (authText != null) {
                                authText.setText("身份未认证");
                                authIcon.setImageDrawable(getResources()
                                        .getDrawable(R.mipmap.icon_renzheng_us));
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 加载服务项目
     */
    private void loadProfile() {
        PTProfile.getUserProfile(campaigner.getUserId(), new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile profile) {
                // A null profile, a null list or an empty list leaves serviceLayout and serviceNum
                // exactly as the layout inflated them.
                if (profile != null && profile.getListTimeService() != null && profile.getListTimeService().size() > 0) {

                    LayoutInflater inflater = LayoutInflater.from(JoinManDetailsActivity.this);

                    if (serviceLayout != null) {
                        serviceLayout.removeAllViews();
                    }
                    // The click handlers below read this field when clicked, so the stored
                    // positions index into this latest list.
                    services = profile.getListTimeService();
                    if (serviceNum != null) {
                        serviceNum.setText(services.size() + "");
                    }

                    // Three services produce row, divider, row, divider, row, which is five
                    // children in serviceLayout.
                    for (int i = 0; i < profile.getListTimeService().size(); i++) {
                        PTTimeService item = profile.getListTimeService().get(i);

                        View view = inflater.inflate(R.layout.join_man_service_item, null);
                        TextView name = (TextView) view.findViewById(R.id.join_man_servcie_item_name);

                        name.setText(item.getType());

                        // The row's index is stored as a String tag and parsed back in onClick, so
                        // the tag must stay a numeric string.
                        view.setTag(i + "");

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = Integer.parseInt(v.getTag().toString());

                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), ServiceDetailsActivity.class);
                                // Sends the tapped PTTimeService to ServiceDetailsActivity under
                                // the key "tag".
                                intent.putExtra("tag", services.get(pos));
                                startActivity(intent);
                            }
                        });

                        if (serviceLayout != null) {
                            serviceLayout.addView(view);
                        }

                        // A divider follows every row except the last.
                        if (i != profile.getListTimeService().size() - 1) {
                            View line = new View(getApplicationContext());

                            int height = 1;
                            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                            line.setBackgroundColor(getResources().getColor(R.color.line_h));

                            if (serviceLayout != null) {
                                serviceLayout.addView(line);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 加载评论信息
     */
    private void loadReviews() {
        PTTagReview.getTagReviews(campaigner.getUserId(), new PTTagReview.GetCallback() {
            @Override
            public void onReviewsLoaded(ArrayList<PTTagReview> results) {


                // With at least one review, the "no review" text is hidden and the list is shown
                // before it is rebuilt.
                if (results != null && results.size() > 0) {
                    noReviewText.setVisibility(View.GONE);
                    reviewLayout.setVisibility(View.VISIBLE);
                    reviews = results;
                    {
                        // The count shows the full result size even when fewer rows are drawn.
                        reviewNum.setText(results.size() + "");
                        if (reviewLayout != null) {
                            reviewLayout.removeAllViews();
                        }

                        int number = 0;
                        // More than three reviews draw only the first three and show the "more"
                        // link, which opens EvaluateListActivity with the user id under "pj". For
                        // example, 5 reviews show "5", then 3 rows and 2 dividers.
                        if (results.size() > 3) {

                            if (reviewMore != null) {
                                number = 3;
                                reviewMore.setVisibility(View.VISIBLE);
                                reviewMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), EvaluateListActivity.class);
                                        intent.putExtra("pj", campaigner.getUserId());
                                        startActivity(intent);

                                    }
                                });
                            }
                        } else {
                            if (reviewMore != null) {
                                reviewMore.setVisibility(View.GONE);
                            }
                            // Three or fewer reviews are all drawn and the "more" link is hidden.
                            number = results.size();
                        }

                        for (int i = 0; i < number; i++) {

                            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.join_main_pj_item, null);

                            TextView name = (TextView) view.findViewById(R.id.join_man_pj_item_name);
                            TextView msg = (TextView) view.findViewById(R.id.join_man_pj_item_msg);
                            StarBar ratingBar = (StarBar) view.findViewById(R.id.join_man_pj_item_rb);

                            ratingBar.setStarMark(results.get(i).getRating_sorce());
                            ratingBar.setActivated(false);
                            final PTTagReview comment = results.get(i);

                            name.setText(results.get(i).getNickname());
                            msg.setText(results.get(i).getIntroduce());

                            if (reviewLayout != null) {
                                reviewLayout.addView(view);
                            }

                            // Dividers go between drawn rows, so `number` rows get `number - 1`
                            // dividers.
                            if (i != number - 1) {
                                View line = new View(getApplicationContext());

                                int height = 1;
                                line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                                line.setBackgroundColor(getResources().getColor(R.color.line_h));

                                if (reviewLayout != null) {
                                    reviewLayout.addView(line);
                                }
                            }
                        }

                    }
                } else {
                    // A null or empty result hides the list and the link and shows the "no review"
                    // text, but only when all three views were found.
                    if (reviewLayout != null && reviewMore != null && noReviewText != null) {
                        reviewLayout.setVisibility(View.GONE);
                        reviewMore.setVisibility(View.GONE);
                        noReviewText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_joining_man_details_bottom_do_btn:
                // Only onOkClick acts; cancelling or the text callback does nothing, so the button
                // stays usable.
                PopWindowUtil.showCenterPop(v,"选人","确认要选择该用户吗","取消","确定",1,new PopWindowUtil.OnCenterClickListener() {
                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onOkClick() {
                        // mode comes from the "flag" extra read in onCreate.
                        if(mode==1){
                            selectUser();
                        }else{
                            openPayment();
                        }
                    }

                    @Override
                    public void onOkClickText(String msg) {

                    }
                });
                break;
        }
    }

    /**
     * 选人模式
     */
    final void selectUser(){
        // The saved object is built fresh and carries only the id, order id, user id, message and
        // order status 2, not the whole loaded campaigner.
        PTCampaigner campaigner1 = new PTCampaigner();
        campaigner1.setOrderStatus(2);
        campaigner1.setId(campaigner.getId());
        campaigner1.setOrderId(campaigner.getOrderId());
        campaigner1.setUserId(campaigner.getUserId());
        campaigner1.setMessage(campaigner.getMessage());
        campaigner1.save(new PTCampaigner.SaveCallback() {
            @Override
            public void onSaved(boolean result) {
                if(result){
                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(),"你选择了"+campaigner.getNickname(),Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent();
                    // The broadcast action is "TaskCtrActivity_choose2", not the
                    // "TaskCtrActivity_choose3" this screen listens for, so the button is updated
                    // directly here instead.
                    intent.setAction("TaskCtrActivity_choose2");
                    sendBroadcast(intent);
                    if(actionButton!=null){
                        actionButton.setText("已选择");
                        // Once unclickable, the button no longer reaches onClick, so the popup
                        // cannot be opened again on this screen.
                        actionButton.setClickable(false);
                    }
                }else{
                    // On failure the button stays clickable, so the user can retry.
                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(),"操作失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 支付模式
     */
    final void openPayment(){
        Intent intent = new Intent();
        intent.setClass(this, PaymentActivity.class);
        // The flag is sent as the String "2", unlike the int "flag" this screen reads.
        intent.putExtra("flag", "2");
        intent.putExtra("id", campaigner.getId());
        intent.putExtra("taskname", campaigner.getTaskTitle());//任务名称
        intent.putExtra("totalfee", campaigner.getTaskPrice());//总费用
        intent.putExtra("address", campaigner.getTaskAddress());//地址
        // The extra is keyed "createTime" but carries the campaigner's start time, formatted by
        // LongToDateUtil with the pattern "MM-dd".
        intent.putExtra("createTime", LongToDateUtil.formatDate(
                campaigner.getStartTime(), "MM-dd"));//开始时间
        startActivity(intent);
    }

    /**
     * Ignores the Intent's contents and applies the same button change as a successful selectUser.
     */
    private BroadcastReceiver chooseReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(actionButton!=null){
                actionButton.setText("已选择");
                actionButton.setClickable(false);
            }
        }
    };
}
