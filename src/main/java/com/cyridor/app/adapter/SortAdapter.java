/*
 * Lists contacts (FriendBean rows) with an initial-letter header, avatar, distance and a
 * relationship icon that depends on the list type passed in. Tapping the head area either returns
 * the chosen contact to the calling activity (picker mode) or opens a user detail screen. Tapping
 * the icon opens a confirmation popup via popWinHint; confirming calls updateData, which follows
 * or unfollows through PTContactManager and then edits the shared persons list and calls
 * notifyDataSetChanged. setPickerEnabled supplies the activity and the coordinator layout that the
 * click paths and toasts use, so it should run before rows are tapped.
 */
package com.cyridor.app.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.UserInfoDetails2Activity;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

/**
 * Rows are FriendBean objects from persons, a list the adapter also removes entries from after a
 * successful unfollow.
 */
public class SortAdapter extends BaseAdapter {

    /**
     * List types passed to the constructor; they choose the icon, the popup status and the
     * "relation" extra.
     */
    public final static int MY_CONCERN = 101;
    public final static int MUTUAL_CONCERN = 102;
    public final static int CONCERN_TO_ME = 103;
    private static final String TAG = "SortAdapter";
    private CoordinatorLayout coordinatorLayout;
    int type;
    /**
     * Popup statuses passed from the icon click handlers to setTextView and updateData; they are
     * only compared with each other, never with the list types.
     */
    private final int statusIsFriend = 100;
    private final int statusIsFollower = 101;
    private final int statusIsFollowing = 102;
    /**
     * Set through setPickerEnabled; when true a head tap returns the contact as an activity result
     * instead of opening details.
     */
    private boolean isPicker = false;
    private PTContactManager mContactManager;
    public Activity mActivity;
    private List<FriendBean> persons;
    private LayoutInflater inflater;
    /**
     * Created on the thread that builds the adapter and used only for the delayed background reset
     * after a tap.
     */
    private Handler myHandler = new Handler();
    private Context mContext;
    /**
     * Milliseconds the pressed background stays on a row before reverting.
     */
    long handlerTime = 300;

    public SortAdapter(Context context, List<FriendBean> persons, int type, PTContactManager contactManager) {
        mContext = context;
        mContactManager = contactManager;
        this.persons = persons;
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Also looks up the coordinator layout used as the anchor for every toast; with a null
     * activity both stay unset.
     */
    public void setPickerEnabled(boolean enabled, Activity activity) {
        mActivity = activity;
        isPicker = enabled;
        if (mActivity != null) {
            coordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout);
        }
    }

    @Override
    public int getCount() {
        // A null list is reported as empty rather than failing.
        return persons == null ? 0 : persons.size();
    }

    @Override
    public Object getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.i(TAG, "getItemId" + position);
        // Ids equal positions, so they shift when persons changes.
        return position;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        final FriendBean person = persons.get(position);
        // ViewHolder pattern: finds the child views once per inflated row and reuses them when the
        // row is recycled.
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.friend_list_item, null);
            viewholder.tv_tag = (TextView) convertView
                    .findViewById(R.id.tv_lv_item_tag);
            viewholder.iv_concerned_type = (ImageView) convertView
                    .findViewById(R.id.iv_concerned_type);
            viewholder.iv_lv_item_head = (CircleImageView) convertView
                    .findViewById(R.id.iv_lv_item_head);
            viewholder.tv_last_name = (TextView) convertView
                    .findViewById(R.id.tv_last_name);
            viewholder.tv_location = (TextView) convertView
                    .findViewById(R.id.tv_location);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        // These two layouts are looked up on every bind rather than cached in the holder.
        LinearLayout ll_item_head = (LinearLayout) convertView.findViewById(R.id.ll_item_head);
        final LinearLayout ll_item_main = (LinearLayout) convertView.findViewById(R.id.ll_item_main);

        ImageView view = (ImageView) convertView.findViewById(R.id.iv_concerned_type);

        // The section header is shown only on the first item of each initial letter
        int selection = person.getFirstPinYin().charAt(0);
        // Looks up the first row whose upper-cased initial equals this row's initial; e.g.
        // initials A, A, B give headers at positions 0 and 2 only.
        int positionForSelection = getPositionForSelection(selection);
        if (position == positionForSelection) {
            viewholder.tv_tag.setVisibility(View.VISIBLE);
            viewholder.tv_tag.setText(person.getFirstPinYin());
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so rows stay the same height.
            viewholder.tv_tag.setVisibility(View.INVISIBLE);
        }

        // Stores the bound index on the bean; it is only read for logging in the click handler
        // below.
        person.setPosition(position);
        // The distance is cast to int, so 12.7 shows as "12".
        viewholder.tv_location.setText("" + (int) person.getDistance());

        // A new listener is attached on every bind so it captures the current person and position.
        ll_item_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_item_main.setBackgroundResource(R.color.option_body_click);
                // Flashes the pressed color and restores the normal background after handlerTime.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ll_item_main.setBackgroundResource(R.color.option_main_bg);
                    }
                }, handlerTime);

                if (isPicker) {
                    if (mActivity != null) {
                        // Resolves the user from the contact manager's local cache, then loads the
                        // profile asynchronously; the result intent is built and the activity
                        // finished only inside the callback.
                        PTContactManager contactManager = PTContactManager.getInstance();
                        HubUser hubUser = contactManager.getHubUserFromLocalCache(person.getUsername());
                        PTProfile.getProfile(hubUser, new PTProfile.GetProfileCallback() {
                            @Override
                            public void getProfileCallback(PTProfile profile) {
                                Intent intent = new Intent();
                                intent.putExtra("KeyTitle", profile.getJobTitle());
                                intent.putExtra("KeyName", profile.getNickname());
                                intent.putExtra("KeyAvatarUrl", profile.getAvator());
                                intent.putExtra("KeyPeopleID", profile.getUsername());
                                mActivity.setResult(Activity.RESULT_OK, intent);
                                mActivity.finish();
                            }
                        });
                    }
                } else {
                    Log.i(TAG, "position=" + person.getPosition());
                    Log.i(TAG, "position 2=" + position);
                    Log.i(TAG, "persons.get(i)=" + persons.get(person.getPosition()).toString());
                    Context context = v.getContext();
                    Intent intent = new Intent(context, UserInfoDetails2Activity.class);
                    intent.putExtra("user_name", person.getUsername());
                    intent.putExtra("nick_name", person.getName());
                    // The "relation" extra is 1000 for mutual lists and for followed persons, 1001
                    // or 1002 for non-followed persons in MY_CONCERN or CONCERN_TO_ME, and 1003
                    // for any other type.
                    if (SortAdapter.this.type == MUTUAL_CONCERN) {
                        intent.putExtra("relation", 1000);
                    } else if (SortAdapter.this.type == MY_CONCERN) {
                        if (person.isfollow()) {
                            intent.putExtra("relation", 1000);
                        } else {
                            intent.putExtra("relation", 1001);
                        }
                    } else if (SortAdapter.this.type == CONCERN_TO_ME) {
                        if (person.isfollow()) {
                            intent.putExtra("relation", 1000);
                        } else {
                            intent.putExtra("relation", 1002);
                        }
                    } else {
                        intent.putExtra("relation", 1003);
                    }
                    // Uses mActivity, so this path needs setPickerEnabled to have been given an
                    // activity.
                    mActivity.startActivity(intent);
                }
            }
        });

        // Final copy so the click listeners can anchor the popup on this row.
        final View finalConvertView = convertView;
        // Chooses the icon and popup status: mutual rows always use statusIsFriend; other lists
        // use statusIsFriend when person.isfollow() is true and otherwise statusIsFollowing or
        // statusIsFollower.
        if (type == MUTUAL_CONCERN) {
            viewholder.iv_concerned_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
            viewholder.iv_concerned_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_item_main.setBackgroundResource(R.color.option_body_click);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_item_main.setBackgroundResource(R.color.option_main_bg);
                        }
                    }, handlerTime);
                    popWinHint(person, finalConvertView, statusIsFriend, position);
                }
            });
        } else if (type == MY_CONCERN) {
            if (person.isfollow()) {
                viewholder.iv_concerned_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
            } else {
                // MY_CONCERN rows without a follow-back get the already-followed icon; the popup
                // then offers to unfollow.
                viewholder.iv_concerned_type.setImageResource(R.drawable.contacts_already_fllow_icon);
            }
            viewholder.iv_concerned_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_item_main.setBackgroundResource(R.color.option_body_click);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_item_main.setBackgroundResource(R.color.option_main_bg);
                        }
                    }, handlerTime);
                    if (person.isfollow()) {
                        popWinHint(person, finalConvertView, statusIsFriend, position);
                    } else {
                        popWinHint(person, finalConvertView, statusIsFollowing, position);
                    }
                }
            });
        } else if (type == CONCERN_TO_ME) {
            if (person.isfollow()) {
                viewholder.iv_concerned_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
            } else {
                // CONCERN_TO_ME rows not yet followed get the add icon; the popup then offers to
                // follow.
                viewholder.iv_concerned_type.setImageResource(R.drawable.contacts_add_fllow_icon);
            }
            viewholder.iv_concerned_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_item_main.setBackgroundResource(R.color.option_body_click);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_item_main.setBackgroundResource(R.color.option_main_bg);
                        }
                    }, handlerTime);
                    if (!person.isfollow()) {
                        popWinHint(person, finalConvertView, statusIsFollower, position);
                    } else {
                        popWinHint(person, finalConvertView, statusIsFriend, position);
                    }
                }
            });
        }

        // A null name clears the text; an empty name sets an empty spannable, since spanning 0..1
        // would fail on it.
        String name = person.getName();
        if (name == null) {
            viewholder.tv_last_name.setText(null);
        } else if (name.length() > 0) {
            // The first character gets one text style and the rest another, e.g. "Lee" styles "L"
            // and "ee"; a one-character name gives an empty second span.
            SpannableString span = new SpannableString(name);
            span.setSpan(new TextAppearanceSpan(mContext, R.style.stylefirst_name),
                    0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new TextAppearanceSpan(mContext, R.style.stylelast_name),
                    1, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewholder.tv_last_name.setText(span, TextView.BufferType.SPANNABLE);
        } else {
            viewholder.tv_last_name.setText(
                    "", TextView.BufferType.SPANNABLE);
        }

        // Avatars longer than three characters are treated as URLs; the cache file name is derived
        // the same way as in saveOOSImage's callers.
        if (person.getAvator() != null && person.getAvator().length() > 3) {
            final String photoName = person.getAvator().substring(person.getAvator().lastIndexOf("/") + 1);
            final String cachePath = mContext.getCacheDir() + "/" + photoName + ".jpg";
            if (isExistsFile(cachePath)) {
                // A cached file is preferred; otherwise the URL is loaded without a fade, and no
                // cache download is started here.
                Picasso.with(mContext).load(new File(cachePath)).placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).into(viewholder.iv_lv_item_head);
            } else {
                Picasso.with(mContext).load(person.getAvator()).placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).noFade().into(viewholder.iv_lv_item_head);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.my_personal_img_default).into(viewholder.iv_lv_item_head);

        }

        return convertView;
    }


    /**
     * Linear scan returning the first index whose upper-cased first pinyin character equals
     * selection, or -1 when none does.
     */
    public int getPositionForSelection(int selection) {
        for (int i = 0; i < persons.size(); i++) {
            String Fpinyin = persons.get(i).getFirstPinYin();
            // Only the list entry is upper-cased, not selection, so a lowercase initial finds no
            // match and its header stays hidden.
            char first = Fpinyin.toUpperCase().charAt(0);
            if (first == selection) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the child views found at inflation so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tv_tag, tv_last_name, tv_location;
        ImageView iv_concerned_type;
        CircleImageView iv_lv_item_head;
    }

    // 判断文件是否存在
    public boolean isExistsFile(String url) {
        // Exceptions are swallowed, so any failure reads as "file absent".
        boolean isExists = false;
        try {
            File f = new File(url);
            if (f.exists()) {
                isExists = true;
            }

        } catch (Exception e) {

        }
        return isExists;
    }

    // 进行离线保存
    public void saveOOSImage(String photoName, String cachePath) {
        // Requests the object into cachePath through Utils.ossAsyncGetObject; the callback only
        // logs and does not rebind any row.
        Utils.ossAsyncGetObject(mContext, photoName, cachePath,
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                        Log.e(TAG, "oos保存本地  onSuccess________getObjectRequest1=" + getObjectRequest.toString() + "    ,getObjectResult2=" + getObjectResult.toString());
                    }

                    @Override
                    public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                        Log.e(TAG, "oos保存本地 onFailure________getObjectRequest=" + getObjectRequest.toString() +
                                "    ,e=" + e + "    ,e1=" + e1);
                    }
                });
    }

    /**
     * Fills the popup title and body text for the given status; an unknown status leaves both
     * views as inflated.
     */
    private void setTextView(int setStatus, TextView tv_title, TextView tv_bady1) {

        switch (setStatus) {
            case statusIsFriend:
                tv_title.setText(mContext.getResources().getString(R.string.cancel_follow));
                tv_bady1.setText(mContext.getResources().getString(R.string.follow_body3));
                break;
            case statusIsFollower:
                tv_title.setText(mContext.getResources().getString(R.string.follow_they));
                tv_bady1.setText(mContext.getResources().getString(R.string.follow_body2));
                break;
            case statusIsFollowing:
                tv_title.setText(mContext.getResources().getString(R.string.cancel_follow));
                tv_bady1.setText(mContext.getResources().getString(R.string.follow_body1));
                break;
        }
    }

    /**
     * position is the index captured when the row was bound. Rows are removed by their person, so
     * the list may have shifted before the callback runs.
     */
    private void updateData(final FriendBean person, int setStatus, final int position) {
        // Each branch calls the contact manager and updates the list only inside its callback,
        // after the server answers.
        switch (setStatus) {
            case statusIsFriend:
                mContactManager.unfollowUser(person.getUsername(), new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean success) {
                        if (success) {
                            person.setIsfollow(false);
                            // On a successful unfollow, mutual and my-concern lists drop the row,
                            // while CONCERN_TO_ME keeps it and the cleared follow flag switches
                            // its icon to add.
                            if (type == MUTUAL_CONCERN || type == MY_CONCERN) {
                                persons.remove(person);
                            }
                            notifyDataSetChanged();
                            DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.cancel_attention_success), true);
                        } else {
                            DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.operation_failed), true);
                        }
                    }
                });
                break;
            case statusIsFollower:
                // An already-followed person only gets a toast and no request is sent.
                if (!person.isfollow()) {
                    mContactManager.followUser(person.getUsername(), new PTContactManager.ActionCallback() {
                        @Override
                        public void actionCallback(boolean success) {
                            if (success) {

                                person.setIsfollow(true);
                                notifyDataSetChanged();
                                DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.add_friend_success), true);
                                // After a successful follow, a broadcast with Adapter_Refresh 202
                                // lets other registered receivers react.
                                final Intent broadCastIntnet = new Intent("CTtime.broadcast.notify");
                                broadCastIntnet.putExtra("Adapter_Refresh", 202);
                                broadCastIntnet.putExtra("data", "yes i am data");
                                mContext.sendBroadcast(broadCastIntnet);
                            } else {
                                person.setIsfollow(false);
                                DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.operation_failed), true);
                            }
                        }
                    });
                } else {
                    DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.is_friend_success), true);
                }
                break;
            case statusIsFollowing:
                mContactManager.unfollowUser(person.getUsername(), new PTContactManager.ActionCallback() {
                    @Override
                    public void actionCallback(boolean success) {
                        Log.i(TAG, "取消关注 是否成功： " + success);
                        if (success) {
                            // The unfollowed person is removed by object, then a broadcast without
                            // the Adapter_Refresh extra is sent.
                            persons.remove(person);
                            notifyDataSetChanged();
                            DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.cancel_attention_success), true);
                            final Intent broadCastIntnet = new Intent("CTtime.broadcast.notify");
                            broadCastIntnet.putExtra("data", "yes i am data");
                            mContext.sendBroadcast(broadCastIntnet);
                        } else {
                            DemoApplication.showToast(coordinatorLayout, mContext.getResources().getString(R.string.operation_failed), true);
                        }
                    }
                });
                break;
        }
    }

    private void popWinHint(final FriendBean person, View convertView, final int setStatus, final int position) {
        // Builds a full-screen, focusable popup holding the confirmation text for setStatus.
        final PopupWindow popQuit = new PopupWindow(mContext);
        View viewQuit = inflater.inflate(R.layout.friend_hint_popupwindows, null);
        TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
        TextView tv_bady1 = (TextView) viewQuit.findViewById(R.id.tv_bady1);
        setTextView(setStatus, tv_title, tv_bady1);

        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        //设置popup窗口
        popQuit.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popQuit.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is set so the popup window has a background to draw and handle
        // touches against.
        popQuit.setBackgroundDrawable(new BitmapDrawable());
        popQuit.setFocusable(true);
        // Touches outside the content do not dismiss it; only the cancel and confirm buttons close
        // it.
        popQuit.setOutsideTouchable(false);
        popQuit.setContentView(viewQuit);

        // The slide-in animation starts on the inner panel before the popup is shown.
        time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));

        //设置POP窗口的显示窗口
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
                // Confirm starts the follow or unfollow request first, then closes the popup
                // without waiting for the result.
                updateData(person, setStatus, position);
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();

            }
        });

    }
}
