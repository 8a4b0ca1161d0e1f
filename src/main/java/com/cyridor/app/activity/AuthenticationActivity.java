/*
 * Shows the signed-in user's identity and job authentication status and lets them open the form
 * for whichever one still needs submitting. init binds the views, fills the header from the
 * PTProfile intent extra, then calls getAuthentication, which fetches both statuses on a
 * background thread. Each fetch callback stores the record and its status in shared fields and
 * sends myHandler a message; the handler redraws the matching row, and the job message also hides
 * the waiting overlay. Tapping a row opens its form only for status 0 or -2, otherwise it shows a
 * toast. A form that returns RESULT_OK makes onActivityResult refetch just that status and send
 * the same message.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTJobAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 个人信息认证界面，包含 个人身份认证和职位认证
 */
public class AuthenticationActivity extends SwipeBackActivity implements View.OnClickListener {

    public static final String TAG = "AuthenticationActivity";
    /**
     * Intent extra key read in init; the caller must put a serializable PTProfile under it, or the
     * header stays as laid out.
     */
    public static final String MY_profile = "myProfile";
    private final int START_UI = 1001;
    /**
     * Message codes handled by myHandler: START_IDENTITY redraws the identity row, START_JOB hides
     * the waiting overlay and redraws the job row.
     */
    private final int START_IDENTITY = 1002;
    private final int START_JOB = 1003;

    /**
     * Only the START_JOB branch of myHandler hides this, so the identity result arriving alone
     * never removes the overlay.
     */
    private RelativeLayout waiting;//默认是可见，等到职位认证信息加载完成就隐藏

    private RelativeLayout rl_identity_authentication;//身份认证的布局(让其可点击)
    private ImageView iv_is_authentication1;//是否身份认证 图片(已通过,审核中,未通过)
    private TextView tv_is_authentication1;//是否身份认证 图片右边的文字
    private ImageView iv_identity_authentication;//身份认证的图标
    private TextView tv_identity_authentication;//身份认证的文字，在图标下面

    private RelativeLayout rl_skills_certification;//职位认证的布局(让其可点击)
    private ImageView iv_skills_certification;//职位认证的图标
    private TextView tv_skills_certification;//职位认证的文字，在图标下面
    private ImageView iv_is_authentication2;//是否职位认证 图片(已通过,审核中,未通过)
    private TextView tv_is_authentication2;//是否职位认证 图片右边的文字

    /**
     * These records and the two status ints are written inside fetch callbacks and read on the
     * main thread by myHandler and onClick. Statuses outside -2, 0, 1, 2 hit the default branches,
     * leave the row unchanged and make its tap do nothing.
     */
    private PTIdentityAuthentication myIdentityAuth;//就是自己的
    private PTJobAuthentication myJobAuth;//就是自己的
    private int statusIDCard = 0;//身份认证的状态，-2 打回来 0 未提交审核 1 等待审核 2 审核通过
    private int statusJobTitle = 0;//职位认证的状态，-2 打回来 0 未提交审核 1 等待审核 2 审核通过

    /**
     * Passed to startActivityForResult in onClick and matched again in onActivityResult to know
     * which status to refetch.
     */
    private final int Request_IDCard = 100;//身份认证
    private final int Request_JobTitle = 101;//职位认证

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view by id and would get
        // null otherwise.
        this.setContentView(R.layout.activity_personal_authentication);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Request_IDCard:
                if (resultCode == RESULT_OK) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
                                @Override
                                public void onAuthenticationResult(PTIdentityAuthentication auth) {
                                    // Unlike the job branch below, a null result here clears
                                    // myIdentityAuth, so the status drops back to 0 and the row
                                    // shows the not-authenticated state.
                                    myIdentityAuth = auth;
                                    if (myIdentityAuth != null) {
                                        statusIDCard = myIdentityAuth.getStatus();
                                    } else {
                                        statusIDCard = 0;
                                    }
                                    myHandler.sendEmptyMessage(START_IDENTITY);
                                }
                            });
                        }
                    });
                }
                break;
            case Request_JobTitle:
                if (resultCode == RESULT_OK) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PTJobAuthentication.getCurrentAuthentication(new PTJobAuthentication.GetCallback() {
                                @Override
                                public void onResult(PTJobAuthentication auth) {
                                    // A null result keeps the previously loaded myJobAuth, so
                                    // statusJobTitle keeps that record's status instead of falling
                                    // to 0.
                                    if (auth != null) {
                                        myJobAuth = auth;
                                    }
                                    if (myJobAuth != null) {
                                        statusJobTitle = myJobAuth.getStatus();
                                    } else {
                                        statusJobTitle = 0;
                                    }
                                    myHandler.sendEmptyMessage(START_JOB);
                                }
                            });
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps statusIDCard to the identity row's big icon, small badge, badge text and colour, and
     * caption. Example: status 2 sets pass_icon_big, pass_icon_small and pass_authentication in
     * friend_invitation_button_bg. Statuses -2, 0 and 1 all use prompt_icon_small with
     * dialog_ok_bg and differ in the big icon and texts. Status 1 shares pass_icon_big with status
     * 2 and is told apart only by its badge and wording.
     */
    private void initIDCard() {
        Log.i(TAG, "initIDCard()  statusIDCard: " + statusIDCard);
        Log.i(TAG, "initIDCard()  myIdentityAuth: " + myIdentityAuth);
        switch (statusIDCard) {
            //身份认证初始化
            case -2:
                iv_identity_authentication.setImageResource(R.drawable.attestation_fail_icon);
                iv_is_authentication1.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication1.setText(getResources().getString(R.string.authentication_fail2));
                tv_is_authentication1.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                tv_identity_authentication.setText(getResources().getString(R.string.identity_authentication));
                break;
            case 0:
                iv_identity_authentication.setImageResource(R.drawable.my_personal_img_add);
                iv_is_authentication1.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication1.setText(getResources().getString(R.string.not_authentication));
                tv_is_authentication1.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                tv_identity_authentication.setText(getResources().getString(R.string.identity_authentication));
                break;
            case 1:
                iv_identity_authentication.setImageResource(R.drawable.pass_icon_big);
                iv_is_authentication1.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication1.setText(getResources().getString(R.string.audit));
                tv_is_authentication1.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                tv_identity_authentication.setText(getResources().getString(R.string.identity_authentication_uploading));
                break;
            case 2:
                iv_identity_authentication.setImageResource(R.drawable.pass_icon_big);
                iv_is_authentication1.setImageResource(R.drawable.pass_icon_small);
                tv_is_authentication1.setText(getResources().getString(R.string.pass_authentication));
                tv_is_authentication1.setTextColor(getResources().getColor(R.color.friend_invitation_button_bg));
                tv_identity_authentication.setText(getResources().getString(R.string.identity_authentication_already));
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping for the job row from statusJobTitle. myHandler calls it only when myJobAuth is
     * non-null, so when no job record was ever loaded the row keeps its layout defaults rather
     * than the case 0 look.
     */
    private void initPositionCertification() {
        Log.i(TAG, "initPositionCertification()  statusJobTitle: " + statusJobTitle);
        Log.i(TAG, "initPositionCertification()  myJobAuth: " + myJobAuth);
        //职位认证初始化
        switch (statusJobTitle) {
            case -2:
                tv_skills_certification.setText(getResources().getString(R.string.position_authentication));
                iv_skills_certification.setImageResource(R.drawable.attestation_fail_icon);
                iv_is_authentication2.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication2.setText(getResources().getString(R.string.authentication_fail2));
                tv_is_authentication2.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                break;
            case 0:
                tv_skills_certification.setText(getResources().getString(R.string.position_authentication));
                iv_skills_certification.setImageResource(R.drawable.my_personal_img_add);
                iv_is_authentication2.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication2.setText(getResources().getString(R.string.not_authentication));
                tv_is_authentication2.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                break;
            case 1:
                iv_skills_certification.setImageResource(R.drawable.pass_icon_big);
                tv_skills_certification.setText(getResources().getString(R.string.position_authentication_uploading));
                iv_is_authentication2.setImageResource(R.drawable.prompt_icon_small);
                tv_is_authentication2.setText(getResources().getString(R.string.audit));
                tv_is_authentication2.setTextColor(getResources().getColor(R.color.dialog_ok_bg));
                break;
            case 2:
                iv_skills_certification.setImageResource(R.drawable.pass_icon_big);
                tv_skills_certification.setText(getResources().getString(R.string.position_authentication_already));
                iv_is_authentication2.setImageResource(R.drawable.pass_icon_small);//审核已通过
                tv_is_authentication2.setText(getResources().getString(R.string.pass_authentication));
                tv_is_authentication2.setTextColor(getResources().getColor(R.color.friend_invitation_button_bg));
                break;
            default:
                break;
        }
    }

    /**
     * Views are bound before getAuthentication starts, so the handler messages it triggers always
     * find non-null fields to update.
     */
    private void init() {
        PTProfile myProfile = (PTProfile) getIntent().getSerializableExtra(MY_profile);
        Button btn_return = (Button) this.findViewById(R.id.btn_return);
        btn_return.setOnClickListener(this);

        waiting = (RelativeLayout) this.findViewById(R.id.waiting);
        // Shown while both fetches run; the START_JOB message hides it.
        waiting.setVisibility(View.VISIBLE);
        rl_identity_authentication = (RelativeLayout) this.findViewById(R.id.rl_identity_authentication);
        rl_identity_authentication.setOnClickListener(this);//身份认证的点击事件
        iv_is_authentication1 = (ImageView) this.findViewById(R.id.iv_is_authentication1);
        tv_is_authentication1 = (TextView) this.findViewById(R.id.tv_is_authentication1);
        iv_identity_authentication = (ImageView) this.findViewById(R.id.iv_identity_authentication);
        tv_identity_authentication = (TextView) this.findViewById(R.id.tv_identity_authentication);

        rl_skills_certification = (RelativeLayout) this.findViewById(R.id.rl_skills_certification);
        rl_skills_certification.setOnClickListener(this);//职位认证的点击事件
        iv_skills_certification = (ImageView) this.findViewById(R.id.iv_skills_certification);//职位认证的图标
        tv_skills_certification = (TextView) this.findViewById(R.id.tv_skills_certification);
        iv_is_authentication2 = (ImageView) this.findViewById(R.id.iv_is_authentication2);
        tv_is_authentication2 = (TextView) this.findViewById(R.id.tv_is_authentication2);
        // Portrait, phone and name are filled once here and never touched again, so they stay
        // local.
        CircleImageView iv_myself_portrait = (CircleImageView) this.findViewById(R.id.iv_myself_portrait);
        TextView tv_phonenumber = (TextView) this.findViewById(R.id.tv_phonenumber);
        TextView tv_myself_name = (TextView) this.findViewById(R.id.tv_myself_name);
        if (myProfile != null) {
            Log.i(TAG, "myProfile :" + myProfile.toString());
            // Avatar loading is delegated to Utils with this activity as context.
            Utils.getUriToView(this, myProfile.getAvator(), iv_myself_portrait);
            String phomeNumber = myProfile.getPhone();
            if (phomeNumber != null) {
                // Masks the middle digits: the first three characters are kept, characters 3 to 6
                // become "****", and the rest from index 7 follows. Example: "12345678901" gives
                // "123" + "****" + "8901" = "123****8901". Seven characters give "abc****" with an
                // empty tail. A null phone or one of six or fewer characters leaves tv_phonenumber
                // untouched, which also keeps substring(0, 3) and substring(7) in range.
                if (phomeNumber.length() > 6) {
                    phomeNumber = phomeNumber.substring(0, 3) + "****" + phomeNumber.substring(7, phomeNumber.length());
                    tv_phonenumber.setText(phomeNumber);
                }
            }
            tv_myself_name.setText(myProfile.getNickname());
        }
        getAuthentication();
    }

    /**
     * Runs both requests from one new thread, identity first, then job. Each callback sends its
     * own message, so the two rows update independently and in whatever order the results arrive.
     * Fields are written from whichever thread runs the callback and are read later on the main
     * thread through myHandler.
     */
    private void getAuthentication() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
                    @Override
                    public void onAuthenticationResult(PTIdentityAuthentication auth) {
                        // A null result keeps any record loaded earlier; with none loaded the
                        // status becomes 0, the not-submitted state.
                        if (auth != null) {
                            myIdentityAuth = auth;
                        }
                        final Message identityMessage = new Message();
                        if (myIdentityAuth != null) {
                            statusIDCard = myIdentityAuth.getStatus();
                        } else {
                            statusIDCard = 0;
                        }
                        identityMessage.what = START_IDENTITY;
                        myHandler.sendMessage(identityMessage);
                    }
                });
                PTJobAuthentication.getCurrentAuthentication(new PTJobAuthentication.GetCallback() {
                    @Override
                    public void onResult(PTJobAuthentication auth) {
                        if (auth != null) {
                            myJobAuth = auth;
                        }
                        // statusJobTitle is set here for onClick's use, and myHandler reads it
                        // again from myJobAuth before drawing.
                        if (myJobAuth != null) {
                            statusJobTitle = myJobAuth.getStatus();
                        } else {
                            statusJobTitle = 0;
                        }
                        final Message jobMessage = new Message();
                        jobMessage.what = START_JOB;
                        myHandler.sendMessage(jobMessage);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(final View v) {
        // The clicked view is disabled and re-enabled 1200 ms later on myHandler, so a quick
        // double tap cannot finish twice or start the same form twice.
        v.setEnabled(false);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 1200);
        switch (v.getId()) {
            //左上角返回
            case R.id.btn_return:
                this.finish();
                break;
            //身份认证
            case R.id.rl_identity_authentication:
                Log.i(TAG, "身份认证  statusIDCard: " + statusIDCard);
                // Statuses 0 (not submitted) and -2 (sent back) open the form. The loaded record,
                // if any, is passed under "IdentityAuthentication". The result returns to
                // onActivityResult with Request_IDCard.
                if (statusIDCard == 0 || statusIDCard == -2) {
                    Intent identityIntent = new Intent();
                    if (myIdentityAuth != null) {
                        identityIntent.putExtra("IdentityAuthentication", myIdentityAuth);
                    }
                    identityIntent.setClass(this, IdentityAuthenticationActivity.class);
                    startActivityForResult(identityIntent, Request_IDCard);
                } else if (statusIDCard == 1) {//审核中
                    // Status 1 (under review) and 2 (passed) only show a toast; there is nothing
                    // to resubmit.
                    DemoApplication.showToast(this, getResources().getString(R.string.you_authentication_review1), true);
                } else if (statusIDCard == 2) {//已通过
                    DemoApplication.showToast(this, getResources().getString(R.string.you_authentication_success1), true);
                }
                break;
            //职位认证
            case R.id.rl_skills_certification:
                Log.i(TAG, "职位认证  statusJobTitle: " + statusJobTitle);
                // Same rule as the identity row: 0 or -2 opens PositionCertificationActivity with
                // any loaded record under "PositionCertification", and 1 or 2 only shows a toast.
                if (statusJobTitle == 0 || statusJobTitle == -2) {
                    Intent positionIntent = new Intent();
                    if (myJobAuth != null) {
                        positionIntent.putExtra("PositionCertification", myJobAuth);
                    }
                    positionIntent.setClass(this, PositionCertificationActivity.class);
                    startActivityForResult(positionIntent, Request_JobTitle);
                } else if (statusJobTitle == 1) {//审核中
                    DemoApplication.showToast(this, getResources().getString(R.string.you_authentication_review2), true);
                } else if (statusJobTitle == 2) {//已通过
                    DemoApplication.showToast(this, getResources().getString(R.string.you_authentication_success2), true);
                }
                break;
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it binds to
     * the main thread's looper. That lets the background fetch callbacks hand UI work here safely.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int id = msg.what;
            switch (id) {
                case START_IDENTITY:
                    initIDCard();
                    break;
                case START_JOB:
                    // The overlay is hidden before the null check, so it goes away even when no
                    // job record exists.
                    waiting.setVisibility(View.GONE);
                    if (myJobAuth != null) {
                        // statusJobTitle is re-read from the record on the main thread, so the
                        // drawn state matches myJobAuth whatever the callback stored.
                        statusJobTitle = myJobAuth.getStatus();
                        initPositionCertification();
                    }
                    break;
            }
        }
    };
}
