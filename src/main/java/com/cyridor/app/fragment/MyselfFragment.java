/*
 * Shows the current user's profile page: avatar, display name, published and order counts, wallet
 * balance and identity-verification status, and opens an activity for each tappable row. initViews
 * looks the views up once, then loadProfile asks PTProfile for the current user's profile, and its
 * callback fills the views and stores the balance in the static wallet field. Filling the profile
 * chains into loadIdentityAuth, whose result is kept in identityAuthentication so onClick can
 * choose which verification screen to open. Both loads run again in onResume, so returning from
 * another screen refreshes the page.
 */
package com.cyridor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.SettingActivity;
import com.cyridor.app.activity.myself.MyRedpacketActivity;
import com.cyridor.app.activity.myself.MyServiceActivity;
import com.cyridor.app.activity.order.MyJoinActivity;
import com.cyridor.app.activity.order.MyPublishActivity;
import com.cyridor.app.activity.personinfo.IdAuthenResultActivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.activity.personinfo.UserHelpActivity;
import com.cyridor.app.activity.wallet.MyWalletActivity;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.IdentityAuthUtils;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

public class MyselfFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout authenticationLayout;
    private CircleImageView avatarImage;
    private TextView nameText;
    TextView authStatusText;
    ImageView authStatusIcon;
    private RelativeLayout serviceLayout;
    private RelativeLayout publishLayout;
    private RelativeLayout joinLayout;
    private RelativeLayout redpacketLayout;
    private RelativeLayout helpLayout;
    TextView moneyText;
    private TextView orderNumText;
    private TextView publishNumText;
    private RelativeLayout myselfLayout;
    /**
     * Balance from the latest profile response. It is static, so it can be read without a
     * reference to this fragment and is shared by every instance; it stays 0 until a profile
     * arrives.
     */
    public static double wallet = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to container here, because the fragment manager attaches it.
        return inflater.inflate(R.layout.myself_info_layout, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because the profile and verification callbacks write straight
        // into the fields it assigns.
        initViews(view);
        loadProfile();
    }

    /****
     * 获取用户信息
     */
    private void loadProfile() {
        // Without a current user or user name, nothing is requested and the views keep their
        // layout defaults.
        if (HubUser.current() == null || HubUser.current().getName() == null) {
            return;
        }
        PTProfile.getUserProfile(HubUser.current().getName(), new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    updateProfile(profile);
                    wallet = profile.getWallett();
                    // Balances under 1000 show in full with two decimals, so 12.5 becomes "12.50".
                    // Larger ones keep only the first four characters plus an ellipsis: 1234.5
                    // formats as "1234.50" and shows "1234...", and 12345.6 also shows "1234...".
                    if (profile.getWallett() < 1000) {
                        DecimalFormat tDecimalFormat = new DecimalFormat("#0.00");
                        String showNumber = tDecimalFormat.format(profile.getWallett());
                        moneyText.setText(showNumber);
                    } else {
                        DecimalFormat tDecimalFormat = new DecimalFormat("#0.00");
                        String showNumber = tDecimalFormat.format(profile.getWallett());
                        // 使用字符串加省略号来实现
                        moneyText.setText(showNumber.substring(0, 4) + "...");
                    }

                }
            }
        });

    }

    /**
     * Last verification record delivered to loadIdentityAuth. It is null until that callback runs
     * or when the callback delivers null, and onClick treats both cases the same.
     */
    PTIdentityAuthentication identityAuthentication;

    /***
     * 更新个人信息
     */
    private void updateProfile(PTProfile profile) {
        if (profile != null) {
            // A non-empty avatar URL loads with default_img as the placeholder. Otherwise a
            // gender-specific default is passed: the women's image for gender 0 and the men's
            // image for any other value.
            if (profile.getAvator() != null && !profile.getAvator().isEmpty()) {
                SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), profile.getAvator(), avatarImage, R.mipmap.default_img);
            } else {
                if (profile.getGender() == 0) {
                    SetImgUtil.loadImageWithDefault(TimeApplication.getInstance().getApplicationContext(), profile.getAvator(), avatarImage, R.mipmap.default_img, R.mipmap.default_women_img);
                } else {
                    SetImgUtil.loadImageWithDefault(TimeApplication.getInstance().getApplicationContext(), profile.getAvator(), avatarImage, R.mipmap.default_img, R.mipmap.default_men_img);
                }

            }
            // The nickname is shown unless it is null, empty or the literal text "null", in which
            // case the username is shown.
            if (profile.getNickname() != null && !"".equals(profile.getNickname()) && !"null".equals(profile.getNickname())) {
                nameText.setText(profile.getNickname());
            } else {
                nameText.setText(profile.getUsername());
            }
            // Appending "" turns the counts into strings, since setText with an int argument would
            // treat it as a resource id.
            publishNumText.setText(profile.getTask_num() + "");
            orderNumText.setText(profile.getOrder_num() + "");
            // Refreshes verification each time a profile arrives, in addition to the direct call
            // in onResume.
            loadIdentityAuth();
        }
    }


    /****
     * 根据认证状态显示相应内容
     */
    private void loadIdentityAuth() {
        // Null, 0 and -2 show "unverified" with the unverified icon. Status 1 shows "under review"
        // and 2 shows "verified", both with the other icon. Any other status leaves the text and
        // icon unchanged.
        IdentityAuthUtils.loadAuthentication(new IdentityAuthUtils.GetIdResult() {
            @Override
            public void onResult(PTIdentityAuthentication identityAuth) {
                identityAuthentication = identityAuth;
                // Exceptions thrown while setting the label or icon, such as getResources failing
                // once the fragment is detached, are printed, and the rest of that update is
                // skipped.
                try {
                    if (identityAuth == null) {
                        authStatusText.setText("身份未认证");
                        authStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                    } else if (identityAuth.getStatus() == 0) {
                        authStatusText.setText("身份未认证");
                        authStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                    } else if (identityAuth.getStatus() == 1) {
                        authStatusText.setText("身份审核中");
                        authStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_s));
                    } else if (identityAuth.getStatus() == 2) {
                        authStatusText.setText("身份已认证");
                        authStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_s));
                    } else if (identityAuth.getStatus() == -2) {
                        authStatusText.setText("身份未认证");
                        authStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_renzheng_us));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /*****
     * 获取控件
     */
    private void initViews(View rootView) {
        authenticationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_authentication);
        avatarImage = (CircleImageView) rootView.findViewById(R.id.civ_myself_info);
        nameText = (TextView) rootView.findViewById(R.id.tv_name_myself_info);
        authStatusText = (TextView) rootView.findViewById(R.id.tv_myself_info_auth);
        authStatusIcon = (ImageView) rootView.findViewById(R.id.iv_myself_info_auth);
        serviceLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_service);
        helpLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_help);
        publishLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_publish);
        joinLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_join);
        myselfLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself);
        redpacketLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myself_redpacket);
        redpacketLayout.setOnClickListener(this);
        moneyText = (TextView) rootView.findViewById(R.id.tv_myself_moneynum);
        orderNumText = (TextView) rootView.findViewById(R.id.tv_myself_ordernum);
        publishNumText = (TextView) rootView.findViewById(R.id.tv_myself_publishnum);
        // The wallet row is needed only for its click listener, so it stays a local variable.
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.lv_myself_wallet);
        layout.setOnClickListener(this);

        joinLayout.setOnClickListener(this);
        publishLayout.setOnClickListener(this);
        authenticationLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        // Every row and the avatar share this fragment as listener, and onClick tells them apart
        // by view id.
        avatarImage.setOnClickListener(this);
        myselfLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // Each case opens one activity; MyPublishActivity and MyRedpacketActivity also receive
        // "page" 0.
        switch (v.getId()) {
            case R.id.civ_myself_info://个人信息
                intent = new Intent(getActivity(), MyselfInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.lv_myself_wallet:
                intent = new Intent(getActivity(), MyWalletActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_myself_join:
                intent = new Intent(getActivity(), MyJoinActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_myself_publish:
                intent = new Intent(getActivity(), MyPublishActivity.class);
                intent.putExtra("page", 0);
                startActivity(intent);
                break;
            case R.id.rl_myself_redpacket:
                intent = new Intent(getActivity(), MyRedpacketActivity.class);
                intent.putExtra("page", 0);
                startActivity(intent);
                break;
            case R.id.rl_myself_service:
                intent = new Intent(getActivity(), MyServiceActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_myself_authentication://身份认证
                // With no verification record yet, the submission screen opens. Statuses 0 and -2
                // open it too, 1 and 2 open the result screen, and any other status opens nothing.
                if (identityAuthentication == null) {
                    intent = new Intent(getActivity(), IdentityAuthenticationActivity.class);
                    startActivity(intent);
                    return;
                }
                if (identityAuthentication.getStatus() == 0 || identityAuthentication.getStatus() == -2) {
                    intent = new Intent(getActivity(), IdentityAuthenticationActivity.class);
                    startActivity(intent);
                } else if (identityAuthentication.getStatus() == 1 || identityAuthentication.getStatus() == 2) {
                    intent = new Intent(getActivity(), IdAuthenResultActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.rl_myself_help:// 帮助中心
                intent = new Intent(getActivity(), UserHelpActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_myself:
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display onViewCreated has already requested the profile, so whichever response
        // arrives last sets the views. loadProfile also triggers another loadIdentityAuth once its
        // profile comes back.
        loadIdentityAuth();
        loadProfile();
    }
}
