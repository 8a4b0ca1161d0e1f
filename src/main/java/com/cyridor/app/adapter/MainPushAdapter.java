/*
 * Displays a list of FollowOrder tasks in a RecyclerView, where each row holds both a normal-task
 * section and a red-packet section, and binding shows one and hides the other according to
 * taskType. A normal task shows its logo, name, date, address, a text or voice description, images
 * or a video, two tags, the price and a join button. The join button checks the user's eligibility
 * and writes the clicked position into static fields of FragmentMainPosition, FragmentMainPush and
 * TimeApplication. It then opens JoiningMsgActivity for the task id. A click anywhere on a row
 * goes to an optional listener, with the position read from the row's tag.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.JoiningMsgActivity;
import com.cyridor.app.activity.personinfo.LookImageActivity;
import com.cyridor.app.bean.FollowOrder;
import com.cyridor.app.fragment.FragmentMainPosition;
import com.cyridor.app.fragment.FragmentMainPush;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.MoneyView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MainPushAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list, stored by reference and read on every count and bind, so changes to it
     * appear only after the caller notifies the adapter.
     */
    List<FollowOrder> orders;
    /**
     * Used to inflate rows, load images and start activities from the click handlers.
     */
    Context context;

    public MainPushAdapter(Context context, List<FollowOrder> orders) {
        this.orders = orders;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but unused, because one layout holds both the task and red-packet
        // sections.
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemView.
        bindItemView((MyViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public MyViewHolder createItemView(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent but not attached to it, so the RecyclerView attaches it and
        // the parent's layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.main_order_item, viewGroup, false);
        // Set once per inflated view, not per bind, so the position must come from the tag that
        // bindItemView rewrites on each bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//这里通过tag也就是position获取对象，在通过接口将点击事件返回回来
                // Until setOnItemClickListener is called, row clicks are ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, (Integer) view.getTag());
                }
            }
        });
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    public void bindItemView(final MyViewHolder holder, final int position) {
        // Read by the row click listener from createItemView.
        holder.itemView.setTag(position);
        // taskType 0 selects the normal section and any other value selects the red-packet
        // section. Both visibilities are set on every bind because a recycled row keeps those of
        // its previous item.
        if (orders.get(position).getTaskType() == 0) {//普通类型任务
            holder.positionLayout.setVisibility(View.VISIBLE);
            holder.redPacketLayout.setVisibility(View.GONE);

            // A null or empty URL gets the default drawable set directly; without the else branch,
            // a recycled row would keep the previous item's logo.
            if (orders.get(position).getLogoUrl() != null && !"".equals(orders.get(position).getLogoUrl())) {//logo
                SetImgUtil.setImage(context, orders.get(position).getLogoUrl(), holder.logoImage, R.mipmap.my_personal_img_default);
            } else {//默认logo
                holder.logoImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_personal_img_default));
            }
            // The uid is shown when it is non-empty; otherwise the user name is shown, even if
            // that is null.
            if (orders.get(position).getUid() != null && !"".equals(orders.get(position).getUid())) {
                holder.nicknameText.setText(orders.get(position).getUid());
            } else {//使用用户名
                holder.nicknameText.setText(orders.get(position).getUserName());
            }

            // Only month and day are shown, separated by a dash.
            holder.dateText.setText(LongToDateUtil.formatDate(orders.get(position).getOrderCreateTime(), "MM-dd"));
            holder.addressText.setText(orders.get(position).getAddress());

            // Both the address icon and the distance stay hidden for every normal task, whatever
            // the order holds.
            holder.addressIcon.setVisibility(View.GONE);
            holder.distanceText.setVisibility(View.GONE);
            holder.taskNameText.setText(orders.get(position).getTaskName());

            // A non-empty text description hides the voice row, and an empty or null one shows it
            // instead.
            if (orders.get(position).getDetail() != null && !"".equals(orders.get(position).getDetail())) {//任务描述
                holder.introduceText.setVisibility(View.VISIBLE);
                holder.voiceLayout.setVisibility(View.GONE);
                holder.introduceText.setText(orders.get(position).getDetail());
            } else {//语音描述
                holder.introduceText.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.VISIBLE);
                // For example, a voiceLength of 12 shows as "12 ''".
                holder.voiceLengthText.setText(orders.get(position).getVoiceLength() + " ''");
                holder.voiceLayout.setTag(position);
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            // Images take precedence over video: the video player is shown only when the image
            // list is null or empty.
            if (orders.get(position).getImgList() != null && orders.get(position).getImgList().size() > 0) {//图片数组处理
                holder.imageListLayout.setVisibility(View.VISIBLE);
                holder.videoPlayer.setVisibility(View.GONE);
                // Only lists of two or more images get the count badge and a click that opens
                // LookImageActivity at index 0 with the whole list. The cast needs getImgList to
                // return an ArrayList.
                if (orders.get(position).getImgList().size() > 1) {
                    holder.imageNumText.setVisibility(View.VISIBLE);
                    holder.imageNumText.setText(orders.get(position).getImgList().size() + "");
                    holder.imageListLayout.setTag(position);
                    holder.imageListLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(context, LookImageActivity.class);
                            intent.putExtra("image_urls", (ArrayList<String>) orders.get(position).getImgList());
                            intent.putExtra("image_index", 0);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    // With exactly one image, the listener is removed and the layout is made
                    // unclickable, because the recycled row may still carry the listener from a
                    // multi-image item.
                    holder.imageNumText.setVisibility(View.GONE);
                    holder.imageListLayout.setOnClickListener(null);
                    holder.imageListLayout.setClickable(false);
                }
                //显示第一张图片
                SetImgUtil.setImage(context, orders.get(position).getImgList().get(0), holder.imageView,
                        R.mipmap.default_img);
            } else {
                holder.imageListLayout.setVisibility(View.GONE);
                // The video is shown only for a non-empty URL. getVideoImgUrl is loaded into the
                // player's al view, and the URL is passed to a with 1 and an empty string.
                if (orders.get(position).getVideoUrl() != null && !"".equals(orders.get(position).getVideoUrl())) {
                    holder.videoPlayer.setVisibility(View.VISIBLE);
                    SetImgUtil.setImage(context, orders.get(position).getVideoImgUrl(), holder.videoPlayer.al,
                            R.mipmap.default_img);
                    holder.videoPlayer.a(orders.get(position).getVideoUrl(), 1, "");
                } else {
                    holder.videoPlayer.setVisibility(View.GONE);
                }
            }

            // A recycled row still holds the previous item's tags, so without this each bind would
            // append two more.
            holder.tagLayout.removeAllViews();//标签数组，可多个显示，此处显示两个
            // Inflated from the application context with no parent, so the tag views are added to
            // tagLayout by hand below.
            LayoutInflater factory = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
            View tagView1 = factory.inflate(R.layout.main_task_tag_item, null);//线下 或者 线上
            TextView textView1 = (TextView) tagView1.findViewById(R.id.main_order_item_position_online);
            // online 0 gives the offline label, and any other value gives the online label.
            if (orders.get(position).getOnline() == 0) {
                textView1.setText("线下");
            } else {
                textView1.setText("线上");
            }
            holder.tagLayout.addView(tagView1);

            View tagView2 = factory.inflate(R.layout.main_task_tag_item, null);
            TextView textView2 = (TextView) tagView2.findViewById(R.id.main_order_item_position_online);
            // tagType 1, 2 and 3 each have a label, and any other value, 0 included, falls to the
            // position-task label.
            if (orders.get(position).getTagType() == 1) {
                textView2.setText("附近的人");
            } else if (orders.get(position).getTagType() == 2) {
                textView2.setText("指定服务");
            } else if (orders.get(position).getTagType() == 3) {
                textView2.setText("指定好友");
            } else {
                textView2.setText("位置任务");
            }
            holder.tagLayout.addView(tagView2);
            // A positive sum is shown after a ¥ sign; zero or a negative sum shows the not-quoted
            // text.
            if (orders.get(position).getSumDmoney() > 0) {
                holder.moneyText.setText("\u00A5" + orders.get(position).getSumDmoney());
            } else {
                holder.moneyText.setText("未报价");
            }

            holder.joinButton.setTag(position);
            // Replaced on every bind, so the handler always uses the position captured by the
            // latest bind.
            holder.joinButton.setOnClickListener(new View.OnClickListener() {//参与处理
                @Override
                public void onClick(View v) {
                    // These static fields are written before any check, so they hold this position
                    // even when a toast rejects the click below.
                    FragmentMainPosition.selectedPosition = position;
                    FragmentMainPush.pushItemClicked = true;
                    FragmentMainPush.clickedPosition = position;
                    // Tasks with tagType 3 skip the login, reputation and certification checks and
                    // set callMode 2.
                    if (orders.get(position).getTagType() == 3) {//指定好友
                        TimeApplication.callMode = 2;
                    } else {
                        // With no current user, the checks are skipped and the click proceeds with
                        // callMode 1.
                        if (HubUser.current() != null) {//登陆了，判断身份信息，信用值
                            // A reputation below 40 blocks every order, for example 39 is rejected
                            // and 40 passes. Only offline orders (online 0) also need auth_status
                            // 2, and online orders skip that test.
                            if (PTProfile.getLocalCurrentUserProfile().getReputation_index() < 40) {
                                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "信誉值过低，无法接单");
                                return;
                            } else if (orders.get(position).getOnline() == 0) {
                                int certifyStatus = PTProfile.getLocalCurrentUserProfile().getAuth_status();
                                if (certifyStatus != 2) {
                                    ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "身份未认证，无法接线下订单");
                                    return;//未认证，无法接单
                                }
                            }
                        }
                        TimeApplication.callMode = 1;
                    }

                    // The NEW_TASK flag lets the activity start even when context is not an
                    // Activity.
                    Intent intent = new Intent();//跳转到抢单详情
                    intent.setClass(context, JoiningMsgActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", orders.get(position).getTid());
                    context.startActivity(intent);
                }
            });
        } else {//红包任务
            // Only the logo, task name and amount are bound for red-packet tasks.
            holder.positionLayout.setVisibility(View.GONE);
            holder.redPacketLayout.setVisibility(View.VISIBLE);

            if (orders.get(position).getLogoUrl() != null && !"".equals(orders.get(position).getLogoUrl())) {
                SetImgUtil.setImage(context, orders.get(position).getLogoUrl(), holder.redPacketLogo, R.mipmap.my_personal_img_default);
            } else {
                holder.redPacketLogo.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_personal_img_default));
            }
            holder.redPacketIntroText.setText(orders.get(position).getTaskName());
            // Only amounts strictly above 1000 use the text view, showing the amount divided by
            // 1000 with a "k" suffix. Exactly 1000 and below go to the MoneyView as the raw sum.
            if (orders.get(position).getSumDmoney() > 1000) {//大于1k
                holder.redPacketMoneyText.setVisibility(View.VISIBLE);
                holder.redPacketMoneyView.setVisibility(View.GONE);
                holder.redPacketMoneyText.setText(orders.get(position).getSumDmoney() / 1000 + "k");
            } else {
                holder.redPacketMoneyText.setVisibility(View.GONE);
                holder.redPacketMoneyView.setVisibility(View.VISIBLE);
                holder.redPacketMoneyView.setMoneyText(orders.get(position).getSumDmoney() + "");
            }
        }
    }

    /**
     * Looks up the views of both sections once per inflated row, and bindItemView then toggles
     * which section is visible.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout positionLayout;

        private CircleImageView logoImage;
        private TextView nicknameText;
        private TextView dateText;
        private TextView addressText;
        private TextView distanceText;
        private TextView taskNameText;
        private TextView introduceText;

        private RelativeLayout voiceLayout;
        private TextView voiceLengthText;

        private RelativeLayout imageListLayout;
        private ImageView imageView;
        private TextView imageNumText;

        private JCVideoPlayerStandard videoPlayer;

        private LinearLayout tagLayout;
        private TextView moneyText;
        private Button joinButton;

        private RelativeLayout redPacketLayout;

        private CircleImageView redPacketLogo;
        private TextView redPacketIntroText;
        private TextView redPacketMoneyText;
        private MoneyView redPacketMoneyView;

        private ImageView addressIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            positionLayout = (LinearLayout) itemView.findViewById(R.id.main_order_item_position_ll);
            logoImage = (CircleImageView) itemView.findViewById(R.id.main_order_item_position_logo);
            nicknameText = (TextView) itemView.findViewById(R.id.main_order_item_position_nickname);
            dateText = (TextView) itemView.findViewById(R.id.main_order_item_position_date);
            addressText = (TextView) itemView.findViewById(R.id.main_order_item_position_address);
            distanceText = (TextView) itemView.findViewById(R.id.main_order_item_position_dis);
            taskNameText = (TextView) itemView.findViewById(R.id.main_order_item_position_taskname);
            introduceText = (TextView) itemView.findViewById(R.id.publish_task_details_introduce);
            voiceLayout = (RelativeLayout) itemView.findViewById(R.id.public_task_details_yuyin_ll);
            voiceLengthText = (TextView) itemView.findViewById(R.id.public_task_details_yuyin_length);
            imageListLayout = (RelativeLayout) itemView.findViewById(R.id.public_task_details_imageList);
            imageView = (ImageView) itemView.findViewById(R.id.public_task_details_image);
            imageNumText = (TextView) itemView.findViewById(R.id.public_task_details_image_num_tv);
            videoPlayer = (JCVideoPlayerStandard) itemView.findViewById(R.id.public_task_deyails_video_view);
            tagLayout = (LinearLayout) itemView.findViewById(R.id.main_order_item_tag_ll);
            moneyText = (TextView) itemView.findViewById(R.id.main_order_item_position_money);
            joinButton = (Button) itemView.findViewById(R.id.main_order_item_posi_join_btn);

            redPacketLayout = (RelativeLayout) itemView.findViewById(R.id.main_order_item_redpaket_rl);
            redPacketLogo = (CircleImageView) itemView.findViewById(R.id.main_order_item_redpaket_logo);
            redPacketIntroText = (TextView) itemView.findViewById(R.id.main_order_item_introduce_red);
            redPacketMoneyText = (TextView) itemView.findViewById(R.id.main_order_item_money_red);
            redPacketMoneyView = (MoneyView) itemView.findViewById(R.id.main_order_item_money_red_0);

            addressIcon = (ImageView) itemView.findViewById(R.id.main_order_item_address_icon);
        }
    }

    //创建一个接口
    public interface OnRecyclerViewItemClickListener {
        /**
         * Gets the clicked row view and the position stored in its tag.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Null until setOnItemClickListener is called; each call replaces the previous listener.
     */
    private OnRecyclerViewItemClickListener onItemClickListener;

    //设置回调接口
    public void setOnItemClickListener(OnRecyclerViewItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
