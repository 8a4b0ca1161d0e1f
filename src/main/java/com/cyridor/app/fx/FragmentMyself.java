/*
 * Shows the signed-in user's avatar, nickname and job title, with rows that open other screens,
 * and handles app-wide reload and logout broadcasts. onActivityCreated registers two receivers and
 * calls init, which binds views and listeners and requests the profile asynchronously. The profile
 * callback fills the header and sets the static USERINFO_STATUS and systemTimeOffset. init runs
 * again on every resume after the first and on each reload broadcast, so each of those fetches the
 * profile anew. The root view starts invisible and is shown only when onHiddenChanged reports the
 * fragment visible.
 */
package com.cyridor.app.fx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.AlertUserInfoActivity;
import com.cyridor.app.activity.AuthenticationActivity;
import com.cyridor.app.activity.FriendInvitationActivity;
import com.cyridor.app.activity.MyFavoriteActivity;
import com.cyridor.app.activity.LoginActivity;
import com.cyridor.app.activity.UserinfoDetails1Activity;
import com.cyridor.app.db.PhotoDataHelper;
import com.cyridor.app.utils.LoadUserAvatar;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.ui.publish.PublishManagementActivity;
import com.cyridor.app.ui.wallet.WalletActivity;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

@SuppressLint("SdCardPath")
public class FragmentMyself extends BaseMainFragment implements View.OnClickListener {

    public static final String TAG = "FragmentMyself";
    /** loader for avatar loading */
    private LoadUserAvatar avatarLoader;
    private String currentUserName;
    private String currentUserJobTitle;
    /**
     * Last non-null profile from the callback; stays null until one arrives, so the authentication
     * and invite rows must check it.
     */
    private PTProfile myProfile;
    /** userinfo的状态 */
    public  static boolean USERINFO_STATUS=false;
    /**
     * Assigned at the end of init, so it is null until init has run once.
     */
    public ScrollView scrollView;
    /**
     * Only assigned inside the logout receiver.
     */
    private PTChatManager chatManager;
    /**
     * Root view returned by onCreateView; onHiddenChanged toggles its visibility.
     */
    private View fragment_myself;

    /**
     * Static, so every instance shares it; 0 until a profile has loaded, then overwritten on each
     * load.
     */
    public static long systemTimeOffset = 0;

    /**
     * Inflated without attaching to the container, which the fragment manager attaches itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment_myself = inflater.inflate(R.layout.fragment_myself, container,false);
        // Starts hidden; it becomes visible only through onHiddenChanged(false).
        fragment_myself.setVisibility(View.INVISIBLE);
        return fragment_myself;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 广播过来，重新加载用户信息
        IntentFilter intentFilter = new IntentFilter("CTtime.broadcast.imageactionmain");
        // Registered on the hosting activity, so onDestroy must unregister both receivers from
        // that same activity.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // 广播过来，退出回到登录界面
        IntentFilter intentFilter2 = new IntentFilter("CTtime.broadcast.quit");
        getActivity().registerReceiver(broadcastReceiver2, intentFilter2);

        // getView() is the view from onCreateView; init keeps it in view1 for later re-runs.
        init(getView());

    }

    /**
     * The result of the edit screen (request 200) is not read here; the header refreshes because
     * onResume re-runs init.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * main_view anchors the logout failure snackbar; view1 is the root view that init re-runs on.
     */
    private View main_view,view1;
    /** 头像 */
    private CircleImageView iv_myself_portrait;
    /** 名字 */
    private TextView tv_myself_name;
    /** 职业 */
    private TextView tv_myself_profession;

    private ImageView iv_avator;
    TextView tv_fxid;
    private TextView tv_name;
    String fxid;
    String nick;
    private String avator = "";
    private PhotoDataHelper dataHelper;
    private RelativeLayout layout_guide_userinfo;
    private RelativeLayout layout_guide_alert;
    private RelativeLayout layout_guide;

    /**
     * Each call looks up views again, re-attaches every listener and issues a new profile request;
     * the callback writes into whatever views this call bound.
     */
    private void init(View view) {
        view1=view;
        // The guide overlays are looked up on the activity, not the fragment view, so they must
        // exist in the activity layout.
        layout_guide=(RelativeLayout) getActivity().findViewById(R.id.fragment_myself_guide);
        layout_guide_alert=(RelativeLayout) getActivity().findViewById(R.id.myself_guide_alert_layout);
        layout_guide_userinfo=(RelativeLayout) getActivity().findViewById(R.id.myself_guide_userinfo_layout);
        //此处设置新手指引
        layout_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_guide.setVisibility(View.GONE);
                layout_guide_userinfo.setVisibility(View.GONE);
                layout_guide_alert.setVisibility(View.GONE);
            }
        });

        // 初始化数据
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        // Passed as the anchor to the logout failure snackbar.
        main_view = view.findViewById(R.id.main_view);

        Button btn_compile = (Button) view.findViewById(R.id.btn_compile);
        // btn_compile and all the rows below share this fragment's onClick, which dispatches by
        // view id.
        btn_compile.setOnClickListener(this);

        iv_myself_portrait = (CircleImageView) view.findViewById(R.id.iv_myself_portrait);
        iv_myself_portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_myself_portrait.setOnClickListener(this);

        RelativeLayout rl_setting = (RelativeLayout) view.findViewById(R.id.rl_setting);
        rl_setting.setOnClickListener(this);

        RelativeLayout rl_order = (RelativeLayout) view.findViewById(R.id.rl_order);
        rl_order.setOnClickListener(this);

        RelativeLayout rl_publish = (RelativeLayout) view.findViewById(R.id.rl_publish);
        rl_publish.setOnClickListener(this);

        RelativeLayout rl_wallet = (RelativeLayout) view.findViewById(R.id.rl_wallet);
        rl_wallet.setOnClickListener(this);

        RelativeLayout rl_collect = (RelativeLayout) view.findViewById(R.id.rl_collect);
        rl_collect.setOnClickListener(this);

        RelativeLayout rl_authentication = (RelativeLayout) view.findViewById(R.id.rl_authentication);
        rl_authentication.setOnClickListener(this);

        RelativeLayout rl_invite_friend = (RelativeLayout) view.findViewById(R.id.rl_invite_friend);
        rl_invite_friend.setOnClickListener(this);

        tv_myself_name = (TextView) view.findViewById(R.id.tv_myself_name);

        tv_myself_profession = (TextView) view.findViewById(R.id.tv_myself_profession);

        // 获取当前用户信息
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile myProfile) {
                // A null profile leaves the current header text as it is and only shows a toast.
                if (myProfile != null) {
                    FragmentMyself.this.myProfile = myProfile;
                    Log.e(TAG, "getProfileCallback " + myProfile);
                    Log.e(TAG, myProfile.toString());
                    // Copied into the static field so other code can read the offset without the
                    // profile.
                    systemTimeOffset = myProfile.getSystemTimeOffset();
                    // An avatar string of 3 characters or fewer counts as none, e.g. "abc" gives
                    // the default image and USERINFO_STATUS false, while "a.png" goes to
                    // Utils.getUriToView.
                    if (myProfile != null && myProfile.getAvator() != null && myProfile.getAvator().length() > 3) {
                        USERINFO_STATUS = true;
                        String avator = myProfile.getAvator();
                        Utils.getUriToView(DemoApplication.getInstance(), avator, iv_myself_portrait);
                    } else {
                        USERINFO_STATUS = false;
                        Picasso.with(getActivity()).load(R.drawable.my_login_img_default).into(iv_myself_portrait);
                    }

                    if (myProfile != null && myProfile.getJobTitle() != null && myProfile.getJobTitle().length() > 0) {
                        String JobTitle = myProfile.getJobTitle();
                        tv_myself_profession.setText(JobTitle);
                    } else {
                        // An empty or null job title shows a fixed placeholder string instead of
                        // the profile value.
                        tv_myself_profession.setText("未设置");
                    }

                    if (myProfile != null && myProfile.getNickname()!=null && myProfile.getNickname().length() > 0) {
                        currentUserName = myProfile.getNickname();
                        tv_myself_name.setText(currentUserName);
                    } else {
                        // A missing nickname falls back to a string resource; currentUserName
                        // keeps its previous value.
                        tv_myself_name.setText(getActivity().getResources().getString(R.string.not_disturb_mode_not_set));
                    }
                } else {
                    Log.e(TAG, "getProfileCallback    null");

                    // The toast is skipped once the fragment is detached or being removed, because
                    // getResources() needs an attached fragment.
                    if (!isDetached() && !isRemoving()) {
                        DemoApplication.showToast(getActivity(), getResources().getString(R.string.order_again_operate), true);
                    }
                }
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.fragment_myself_scrollview);
    }

    /**
     * A null avatar sets the default background and loads nothing; an empty string also loads
     * nothing but sets no default. A bitmap that comes back at once is shown directly, and
     * otherwise the download callback shows it later.
     */
    private void showUserAvatar(ImageView iamgeView, String avatar) {

        if (avatar == null) {
            iamgeView.setBackgroundResource(R.drawable.default_useravatar);
        }

        final String url_avatar = avatar;

        // The tag holds this exact String object; the callback compares by reference, so a
        // download whose view has since been tagged with another avatar is dropped.
        iamgeView.setTag(url_avatar);

        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader.loadAvatar(iamgeView, url_avatar,
                    new LoadUserAvatar.ImageDownloadedCallBack() {

                        @Override
                        public void onImageDownloaded(ImageView imageView,
                                                      Bitmap bitmap) {
                            if (imageView.getTag() == url_avatar) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });

            if (bitmap != null) {
                iamgeView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Counts resumes: the first onResume follows onActivityCreated, which has already run init, so
     * only later resumes re-run it.
     */
    int flag = 1;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the wallet hint reflects changes made on other screens.
        updateNotify();

        // 第一次显示时已在onActivityCreated中初始化
        if( flag == 1){
            flag++;
        }else{
            // Re-fetches the profile when the user comes back, e.g. from the edit screen.
            init(view1);
        }

    }

    /**
     * Shows the wallet hint dot exactly when PTSettings.isWalletNotify() is true; getView() means
     * it only works while the view exists.
     */
    private void updateNotify() {
        View iv_wallet_hint = getView().findViewById(R.id.iv_wallet_hint);
        if (PTSettings.isWalletNotify()) {
            iv_wallet_hint.setVisibility(View.VISIBLE);
        } else {
            iv_wallet_hint.setVisibility(View.GONE);
        }
    }

    /**
     * Bound to the looper of the thread that builds the fragment; used to re-enable clicked views
     * after a delay.
     */
    private Handler myHandler = new Handler();

    @Override
    public void onClick(final View view) {
        // 防止快速点击
        view.setEnabled(false);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        },1200L);
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.iv_myself_portrait:
                intent.setClass(getActivity(), UserinfoDetails1Activity.class);
                startActivity(intent);
                break;

            case R.id.btn_compile:
                intent.setClass(getActivity(), AlertUserInfoActivity.class);
                // Started with request code 200, though onActivityResult only calls super.
                startActivityForResult(intent, 200);
                break;

            case R.id.rl_order:
                intent.setClass(getActivity(), OrderFormActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_publish:
                intent.setClass(getActivity(), PublishManagementActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_wallet:
                intent.setClass(getActivity(), WalletActivity.class);
                startActivity(intent);
                // Clearing the flag and refreshing at once hides the hint dot before the user
                // returns from the wallet.
                PTSettings.setWalletNotify(false);
                updateNotify();
                break;

            case R.id.rl_collect:
                intent.setClass(getActivity(), MyFavoriteActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_authentication:
                Log.i("AuthenticationActivity", " myProfile 跳转前 ："+myProfile);
                if (myProfile != null){
                    // Sent only once a profile has loaded; before that the screen opens with no
                    // "myProfile" extra.
                    intent.putExtra("myProfile", myProfile);
                }
                intent.setClass(getActivity(), AuthenticationActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_invite_friend:
                if (myProfile!=null) {
                    // The phone goes under the key "myPhoneMumber"; the receiver must read that
                    // exact key.
                    intent.putExtra("myPhoneMumber", myProfile.getPhone());
                }
                intent.setClass(getActivity(), FriendInvitationActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_setting:
                intent.setClass(getActivity(), MyselfSettingActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Reload broadcast: re-runs init on the stored root view, which re-fetches the profile.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            init(view1);
        }
    };

    /**
     * Quit broadcast: logs out of chat first, then logs out the HubUser asynchronously; with no
     * current user, nothing further happens and no screen changes.
     */
    BroadcastReceiver broadcastReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            chatManager = PTChatManager.getInstance(getActivity());
            chatManager.logout();

            HubUser user = HubUser.current();
            if (user != null) {
                user.logout(new HubHandler<Void>() {
                    @Override
                    public void handle(HubResult<Void> result) {
                        Log.e(TAG, "logout r=" + result.isSuccess());
                        // The user may have left before the logout returned; the fragment then has
                        // no activity to close or show the snackbar in.
                        if (getActivity() == null) {
                            return;
                        }
                        if (result.isSuccess()) {
                            // The activity is finished before the login screen is started;
                            // getActivity() was checked just above, so both calls have an
                            // activity.
                            getActivity().finish();
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        } else {
                            // On failure the user stays here and sees a snackbar anchored on
                            // main_view.
                            ToastUtil.showSnackbar(getResources().getString(R.string.error_out_user), main_view);
                        }
                    }
                });
            }
        }
    };


    /**
     * True once the page has been shown; until then a hide event leaves the view as it is.
     */
    private boolean look = false;

    @Override
    public void onHiddenChanged(boolean hidden) {

        Log.e(TAG, "FragmentMyself hidden=" + hidden);
        if (!hidden){
            // Refreshes the wallet hint each time the tab becomes visible, since onResume does not
            // run on tab switches.
            updateNotify();
          look = true;
            fragment_myself.setVisibility(View.VISIBLE);
        }else {
           if (look) {//本页显示过之后，隐藏时才设为不可见
            fragment_myself.setVisibility(View.INVISIBLE);
           }

        }
    }

    /**
     * Unregisters both receivers registered in onActivityCreated; this needs getActivity() to
     * still be non-null here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(broadcastReceiver2);
    }


}
