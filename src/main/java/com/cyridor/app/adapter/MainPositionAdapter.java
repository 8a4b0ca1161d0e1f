/*
 * Shows a list of released orders in a RecyclerView, using one item layout that holds two
 * alternative panels: a detailed task card and a compact red-packet card. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which pass to inflateViewHolder and bindOrder;
 * MyViewHolder looks up every child view once, and bindOrder decides which panel is visible and
 * fills it from the order at that position. Because holders are recycled, bindOrder resets
 * visibility, tags, listeners and the tag row on every bind, so no state from an earlier order
 * stays behind. The join button checks the logged-in user's profile, then records the chosen
 * position in static fields on TimeApplication and FragmentMainPosition before opening the joining
 * screen.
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
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.order.JoiningMsgActivity;
import com.cyridor.app.activity.personinfo.LookImageActivity;
import com.cyridor.app.fragment.FragmentMainPosition;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainPositionAdapter extends RecyclerView.Adapter{
    /**
     * Used for inflating layouts, loading images, reading resources and starting the image viewer
     * and authentication screens.
     */
    Context context;
    /**
     * Backing list, held by reference and not copied; getItemCount and every bind read it
     * directly, so changes made by the caller show after the adapter is notified.
     */
    ArrayList<PTReleaseOrder> orders;
    /**
     * Optional row-click callback; while it is null, row taps do nothing.
     */
    OnRecyclerViewItemClickListener itemClickListener;
    /**
     * Anchor view that the identity-authentication popup is shown against.
     */
    View hostView;

    /**
     * Callback for taps on a whole row; position is the adapter index that bindOrder last stored
     * in the row's tag.
     */
    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view, int position);
    }

    /**
     * Stores the order list and views as given; the item-click listener starts out null until
     * setOnItemClickListener is called.
     */
    public MainPositionAdapter(Context context, ArrayList<PTReleaseOrder> orders, View hostView){
        this.orders = orders;
        this.context = context;
        this.hostView = hostView;
    }

    /**
     * Inflates one main_order_item row without attaching it to the parent, because RecyclerView
     * attaches it itself. The row's click listener reads the position from the view tag rather
     * than capturing it, so a recycled row reports the position of the order it is showing now.
     * This depends on bindOrder having set the tag before the first tap.
     */
    public MyViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(this.context).inflate(R.layout.main_order_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    itemClickListener.onItemClick(v, (int) v.getTag());
                }
            }
        });
        return new MyViewHolder(view);
    }

    /**
     * Fills one row: a task type of 0 gets the full task card, and any other value gets the
     * red-packet card. Each branch hides the panel it does not use, so a recycled row never shows
     * both. In the task card, the description text or the voice bar is shown, then an image, a
     * video or neither, then the tag row, the price, the join button and the distance.
     */
    public void bindOrder(MyViewHolder holder, int position){
        //put position on this view tag
        holder.itemView.setTag(position);
        if(orders.get(position).getTaskType()==0) {
            holder.positionLayout.setVisibility(View.VISIBLE);
            holder.redPacketLayout.setVisibility(View.GONE);
            //set person logo
            if (orders.get(position).getAvator() != null && !"".equals(orders.get(position).getAvator())) {
                SetImgUtil.loadImage(context, orders.get(position).getAvator(), holder.logoImage, R.mipmap.my_personal_img_default);
            } else {
                holder.logoImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_personal_img_default));
            }
            holder.nicknameText.setText(orders.get(position).getNickName());
            // The date is formatted as yyyy-MM-dd, a ten-character string, so substring(5, 10)
            // keeps only the month, hyphen and day, indices 5 to 9.
            holder.dateText.setText(LongToDateUtil.formatDate(orders.get(position).getCreateTime(), "yyyy-MM-dd").substring(5, 10));
            holder.addressText.setText(orders.get(position).getAddress());
            holder.taskNameText.setText(orders.get(position).getTaskName());

            if(orders.get(position).getTaskDec()!=null && !"".equals(orders.get(position).getTaskDec())){
                holder.introduceText.setVisibility(View.VISIBLE);
                holder.voiceLayout.setVisibility(View.GONE);
                holder.introduceText.setText(orders.get(position).getTaskDec());
            }else{
                // With no text description, the voice bar is shown in its place, with the audio
                // length followed by a double-quote mark.
                holder.introduceText.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceLengthText.setText(""+orders.get(position).getAudio_length()+" \'\'");
                holder.voiceLayout.setTag(position);
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            // Images win over video: the first image is loaded as a preview, and the video player
            // is checked only when the image list is null or empty.
            if(orders.get(position).getImageList()!=null && orders.get(position).getImageList().size()>0){
                holder.imageListLayout.setVisibility(View.VISIBLE);
                holder.videoPlayer.setVisibility(View.GONE);
                // A count badge and the viewer link appear only with two or more images; the
                // viewer always opens at index 0.
                if(orders.get(position).getImageList().size()>1){
                    holder.imageNumText.setVisibility(View.VISIBLE);
                    holder.imageNumText.setText(""+orders.get(position).getImageList().size());
                    holder.imageListLayout.setTag(position);
                    holder.imageListLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, LookImageActivity.class);
                            intent.putExtra("image_urls", orders.get(position).getImageList());
                            intent.putExtra("image_index", 0);
                            context.startActivity(intent);
                        }
                    });
                }else {
                    holder.imageNumText.setVisibility(View.GONE);
                    // The listener is cleared for single-image rows so that a recycled row does
                    // not keep a viewer link left from an earlier multi-image order.
                    holder.imageListLayout.setOnClickListener(null);
                }
                SetImgUtil.loadImage(context, orders.get(position).getImageList().get(0), holder.imageView, R.mipmap.default_img);
            }else{
                holder.imageListLayout.setVisibility(View.GONE);
                // With no images, the video player is shown only when a video URL is present, and
                // the video's thumbnail is loaded into the player's own thumb view.
                if(orders.get(position).getVedio_url()!=null && !"".equals(orders.get(position).getVedio_url())){
                    holder.videoPlayer.setVisibility(View.VISIBLE);
                    SetImgUtil.loadImage(context, orders.get(position).getVedio_img_url(),holder.videoPlayer.thumbImageView, R.mipmap.default_img);
                    holder.videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.videoPlayer.setUp(orders.get(position).getVedio_url(), 1, "");
                }else{
                    holder.videoPlayer.setVisibility(View.GONE);
                }
            }

            //设置tag按照位置优先级 线上线下 附近人 指定服务 指定好友 位置任务
            holder.tagLayout.removeAllViews();
            //线上线下
            LayoutInflater mInflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
            // Tags are inflated with no parent, so each one is a fresh view that is added to
            // tagLayout below. The first tag shows offline for an onLine value of 0 and online for
            // any other value.
            View onlineView = mInflater.inflate(R.layout.main_task_tag_item, null);
            TextView onlineTagTv = (TextView) onlineView.findViewById(R.id.main_order_item_position_online);
            if(orders.get(position).getOnLine()==0){
                onlineTagTv.setText("线下");
            }else{
                onlineTagTv.setText("线上");
            }
            holder.tagLayout.addView(onlineView);
            View typeView = mInflater.inflate(R.layout.main_task_tag_item, null);
            TextView typeTagTv = (TextView) typeView.findViewById(R.id.main_order_item_position_online);
            // The second tag is picked by tag type 1, 2 or 3; any other value, including 0, falls
            // through to the last label.
            if (orders.get(position).getTagType() == 1) {
                typeTagTv.setText("附近的人");
            } else if (orders.get(position).getTagType() == 2) {
                typeTagTv.setText("指定服务");
            } else if (orders.get(position).getTagType() == 3) {
                typeTagTv.setText("指定好友");
            } else {
                typeTagTv.setText("位置任务");
            }
            holder.tagLayout.addView(typeView);

            // A positive fee is shown with two decimals, so a fee of 12 becomes ¥12.00; zero or a
            // negative fee shows the not-quoted text.
            if(orders.get(position).getTotal_fee()>0){
                //初始化数字格式控制精度
                DecimalFormat df = new DecimalFormat("#0.00");
                String strPrice = df.format(orders.get(position).getTotal_fee());
                holder.moneyText.setText("¥"+strPrice);
            }else{
                holder.moneyText.setText("未报价");
            }

            holder.joinButton.setTag(position);
            // The listener captures this bind's position rather than reading the button tag. The
            // checks run only when a user is logged in; with no user, the click goes straight to
            // the joining screen.
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(HubUser.current()!=null) {
                        //信誉值过低无法接单
                        if (PTProfile.getLocalCurrentUserProfile().getReputation_index() < 40) {
                            ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "信誉值过低，无法接单");
                            return;
                        }
                        //未实名认证
                        if (orders.get(position).getOnLine() == 0 && PTProfile.getLocalCurrentUserProfile().getAuth_status() != 2) {
                            PopWindowUtil.showCenterPop(hostView, "认证", "身份未认证！", "取消", "去认证", 1, new PopWindowUtil.OnCenterClickListener() {
                                @Override
                                public void onCancelClick() {
                                }

                                @Override
                                public void onOkClick() {
                                    Intent intent = new Intent();
                                    intent.setClass(context, IdentityAuthenticationActivity.class);
                                    context.startActivity(intent);
                                }

                                @Override
                                public void onOkClickText(String person) {

                                }
                            });
                            return;
                        }
                    }
                    // These static fields pass the call mode and the selected row to the screens
                    // that follow, so they must be set before the activity starts.
                    TimeApplication.callMode = 1;
                    FragmentMainPosition.selectedPosition = position;
                    Intent intent = new Intent();
                    intent.setClass(context, JoiningMsgActivity.class);
                    // Starting an activity from the application context, which is not an Activity,
                    // needs FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", orders.get(position).getId());
                    TimeApplication.getInstance().getApplicationContext().startActivity(intent);
                }
            });

            //set distance view
            double distance = orders.get(position).getDistance();
            if (distance > 5000) {
                // Beyond 5000 only offline orders are blocked, with a gray button and an
                // out-of-range message; online orders stay joinable and show their distance, so
                // 7350 shows as 7.35km.
                if (orders.get(position).getOnLine() == 0) {
                    holder.joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_solid_bg));
                    holder.joinButton.setClickable(false);
                    holder.distanceText.setText("不在接单范围内");
                }else{
                    holder.joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                    holder.joinButton.setClickable(true);
                    DecimalFormat df = new DecimalFormat("##0.00");
                    String distanceStr = df.format(distance / 1000);
                    holder.distanceText.setText(distanceStr+"km");
                }
            } else {
                holder.joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                holder.joinButton.setClickable(true);
                // Each lower bound is inclusive, so every distance up to 5000 sets a text in this
                // chain.
                if (distance < 10) {
                    holder.distanceText.setText("10m内");
                } else if (distance >= 10 && distance < 100) {
                    holder.distanceText.setText("100m内");
                } else if (distance >= 100 && distance < 200) {
                    holder.distanceText.setText("200m内");
                } else if (distance >= 200 && distance < 500) {
                    holder.distanceText.setText("500m内");
                } else if (distance >= 500 && distance < 1000) {
                    holder.distanceText.setText("1km内");
                } else if(distance >= 1000 && distance <= 5000){
                    DecimalFormat df = new DecimalFormat("##0.00");
                    String distanceStr = df.format(distance / 1000);
                    holder.distanceText.setText(distanceStr+"km");
                }
            }
            // The join button is hidden on the user's own orders, found by comparing the current
            // user's name with the order's uid. Visibility is set only while a user is logged in.
            if(HubUser.current()!= null){
                if(HubUser.current().getName().equals(orders.get(position).getUid())){
                    holder.joinButton.setVisibility(View.GONE);
                }else{
                    holder.joinButton.setVisibility(View.VISIBLE);
                }
            }
        }else{
            //红包
            holder.positionLayout.setVisibility(View.GONE);
            // The red-packet card shows only the avatar, the task name and the amount.
            holder.redPacketLayout.setVisibility(View.VISIBLE);
            //set person logo
            if (orders.get(position).getAvator() != null && !"".equals(orders.get(position).getAvator())) {
                SetImgUtil.loadImage(context, orders.get(position).getAvator(), holder.redPacketLogo, R.mipmap.my_personal_img_default);
            } else {
                holder.redPacketLogo.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_personal_img_default));
            }
            holder.redPacketIntroText.setText(orders.get(position).getTaskName());
            //set money
            if(orders.get(position).getTotal_fee()>=1000){
                holder.redPacketMoneyText.setVisibility(View.VISIBLE);
                holder.redPacketMoneyView.setVisibility(View.GONE);
                DecimalFormat df = new DecimalFormat("#0.00");
                String strPrice = df.format(orders.get(position).getTotal_fee()/1000);
                holder.redPacketMoneyText.setText(strPrice+"k");
            }else{
                holder.redPacketMoneyText.setVisibility(View.GONE);
                holder.redPacketMoneyView.setVisibility(View.VISIBLE);
                DecimalFormat df = new DecimalFormat("#0.00");
                String strPrice = df.format(orders.get(position).getTotal_fee());
                holder.redPacketMoneyView.setMoneyText(strPrice);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so the view type is passed on but never used to choose a
        // different layout.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns MyViewHolder instances.
        bindOrder((MyViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count follows the live list, so adding or removing orders needs a notify call on
        // the adapter before the list shows it.
        return orders.size();
    }

    /**
     * Can be set or replaced at any time, since each row's listener reads the field when it is
     * tapped, not when the row is inflated.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    /**
     * Holds references to both panels' child views, found once when the row is inflated, so that
     * binding does no view lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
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

        /**
         * Looks up every child view of both the task panel and the red-packet panel, whichever
         * panel the row will end up showing.
         */
        public MyViewHolder(View itemView){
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
        }
    }

}
