/*
 * Shows the orders the user has joined as rows in a RecyclerView, adding one footer row in a
 * single case. getItemCount and getItemViewType together decide on the footer: it is added only
 * when the list holds more than five entries and its size is a multiple of five.
 * createMyViewHolder inflates either the order row or the footer layout. bindViewHolder fills
 * order rows from the list by status code and points each row's button at a delete, cancel or
 * submit-for-acceptance listener. Those listeners read the row index from the button's tag, write
 * the order's HubDocument in the task_order collection and report the result with a toast.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * 参加的任务
 */
public class MyJoinAdapter extends RecyclerView.Adapter {
    /**
     * Activity context used to inflate row layouts and read colours and drawables; the tag views
     * are inflated from the application context instead.
     */
    private Context context;
    private static final int TYPE_ITEM = 0;  //普通Item View
    private static final int TYPE_FOOT=1; //底部itemview
    /**
     * Holds the view type last passed to createMyViewHolder. The MyViewHolder constructor reads it
     * to decide whether to look up the row's child views, so it must be set before a holder is
     * built.
     */
    private int viewType;
    /**
     * Optional receiver for row taps; while it is null, tapping a row does nothing.
     */
    OnRecyclerViewItemClickListener itemClickListener;// 声明自定义的接口

    /**
     * List shared with the caller and indexed directly by adapter position; a successful delete
     * removes entries from it in place.
     */
    ArrayList<PTCampaigner> campaigners;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both view types, because createMyViewHolder builds a MyViewHolder for
        // the footer as well.
        bindViewHolder((MyViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMyViewHolder(parent,viewType);
    }

    public MyJoinAdapter(Context context, ArrayList<PTCampaigner> campaigners) {
        this.campaigners = campaigners;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 entries getItemCount returns 11 and position 10 is the footer. With 7
        // entries, or with 3, every position is an ordinary row.
        if (campaigners.size()<=5) {
            return TYPE_ITEM;
        } else if (campaigners.size()%5==0) {
            if (position + 1 == getItemCount()) {
                return TYPE_FOOT;
            } else {
                return TYPE_ITEM;
            }
        }else {
            return TYPE_ITEM;
        }
    }

    public MyViewHolder createMyViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = null;
        // Stored before new MyViewHolder is called, because the holder's constructor reads this
        // field to choose which views to look up.
        this.viewType = viewType;
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.my_join_item, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The itemView tag holds the position set in bindViewHolder, so the listener
                    // receives the index into campaigners.
                    if(itemClickListener!=null){
                        //注意这里使用getTag方法获取数据
                        itemClickListener.onItemClick( v,(int)v.getTag());
                    }
                }
            });
            // 这里使用逻辑是：每个item的点击事件(动作反馈)由自己处理
            // 对外提供OnRecyclerViewItemClickListener接口，传出点击的Item是第几个。
            holder = new MyViewHolder(view);
        } else if(viewType == TYPE_FOOT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_foot, parent, false);
            // Footer holder: viewType is TYPE_FOOT here, so all of its child-view fields stay null
            // and bindViewHolder must leave this position alone.
            holder = new MyViewHolder(view);
        }
        return holder;
    }

    public void bindViewHolder(MyViewHolder holder, int position) {
        // isTure repeats the branching of getItemViewType so that only positions backed by a list
        // entry are filled. With 10 entries, positions 0 to 9 give true and position 10, the
        // footer, gives false. With 7 entries every position below 7 gives true.
        boolean  isTure = false;
        if (campaigners.size()<=5) {
           isTure = campaigners.size()<=5;
        } else if (campaigners.size()%5==0) {
            if (position + 1 == getItemCount()) {
                isTure = false;
            } else {
               isTure = position < getItemCount() - 1;
            }
        } else {
            isTure = position < getItemCount();
        }
        if(isTure){
            // The tag gives the row click listener the index into campaigners.
            holder.itemView.setTag(position);
            holder.moneyView.setMoneyText("" + campaigners.get(position).getTaskPrice());
            holder.taskNameView.setText(campaigners.get(position).getTaskTitle());
            // Each status code picks the status label, the button text, whether the button is
            // shown, its listener, and which timestamp feeds the relative time. A code not listed
            // in these branches leaves those views as they were set on the holder's last bind.
            if (campaigners.get(position).getOrderStatus() == 1) {
                holder.statusView.setText("新订单");
                holder.doButton.setText("取消竞单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getStartTime()));
                holder.doButton.setOnClickListener(cancelClickListener);
            } else if (campaigners.get(position).getOrderStatus() == -1) {
                holder.statusView.setText("取消竞单");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            } else if (campaigners.get(position).getOrderStatus() == 2) {
                holder.statusView.setText("竞单成功");
                holder.doButton.setVisibility(View.GONE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getChoosedTime()));
            }else if(campaigners.get(position).getOrderStatus()==-2){
                holder.statusView.setText("被淘汰");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            }else if(campaigners.get(position).getOrderStatus()==3){
                holder.statusView.setText("任务执行中");
                holder.doButton.setText("提交验收");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getStartTaskTime()));
                holder.doButton.setOnClickListener(acceptClickListener);
            } else if(campaigners.get(position).getOrderStatus()==-4){
                holder.statusView.setText("已取消");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            } else if(campaigners.get(position).getOrderStatus()==7 ){
                holder.statusView.setText("验收中");
                holder.doButton.setVisibility(View.GONE);
                // The accept time is an array and only its first element is shown. When the array
                // is null or empty, the time view is not written.
                if(campaigners.get(position).getAcceptTime()!=null&&campaigners.get(position).getAcceptTime().length>0) {
                    holder.timeView.setText(formatTimeAgo(campaigners.get(position).getAcceptTime()[0]));
                }
            } else if(campaigners.get(position).getOrderStatus()==8){
                holder.statusView.setText("验收通过");
                holder.doButton.setVisibility(View.GONE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getPassedTime()));
            } else if(campaigners.get(position).getOrderStatus()== 9){
                holder.statusView.setText("申诉中");
                holder.doButton.setVisibility(View.GONE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getAppealTime()));
            }else if(campaigners.get(position).getOrderStatus()== -9){
                holder.statusView.setText("申诉失败");
                holder.doButton.setVisibility(View.GONE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
            } else if(campaigners.get(position).getOrderStatus()== 10){
                holder.statusView.setText("已取消");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            }else if(campaigners.get(position).getOrderStatus()== 11){
                holder.statusView.setText("已关闭");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getJoinTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            } else if(campaigners.get(position).getOrderStatus()== 12){
                holder.statusView.setText("任务完成");
                holder.doButton.setText("删除订单");
                holder.doButton.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTimeAgo(campaigners.get(position).getReviewTime()));
                holder.doButton.setOnClickListener(deleteClickListener);
            }
            // The button tag carries the list index that the delete, cancel and accept listeners
            // read back with getTag.
            holder.doButton.setTag(position);
            // Holders are recycled, so the old tags are cleared first. Without this, each rebind
            // would append two more tag views.
            holder.tagLayout.removeAllViews();
            LayoutInflater inflater=LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
            // Inflated with a null parent, so the layout params from the XML root are not applied
            // when the view is added to tagLayout.
            View view=inflater.inflate(R.layout.main_task_tag_item,null);
            TextView tagView=(TextView)view.findViewById(R.id.main_order_item_position_online);
            // An online value of 0 shows 线下; any other value shows 线上.
            if(campaigners.get(position).getOnLine()==0){
                tagView.setText("线下");
            }else {
                tagView.setText("线上");
            }
            tagView.setTextColor(context.getResources().getColor(R.color.hint_color));
            tagView.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
            holder.tagLayout.addView(view);

            View view2=inflater.inflate(R.layout.main_task_tag_item,null);
            TextView tagView2=(TextView)view2.findViewById(R.id.main_order_item_position_online);
            // Entries that use a map location show 指定位置; others show their own task tag text.
            if(campaigners.get(position).isMap()){
                tagView2.setText("指定位置");
            }else {
                tagView2.setText(campaigners.get(position).getTask_tag());
            }
            tagView2.setTextColor(context.getResources().getColor(R.color.hint_color));
            tagView2.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
            holder.tagLayout.addView(view2);

            // Loading happens only for a non-empty URL, with the default avatar resource passed to
            // SetImgUtil.
            if (campaigners.get(position).getLogo_url() != null && !"".equals(campaigners.get(position).getLogo_url())) {
                SetImgUtil.loadImage(context, campaigners.get(position).getLogo_url(), holder.userLogoView, R.mipmap.my_personal_img_default);
            }
            // Falls back to the uid when the nickname is null or empty.
            if (campaigners.get(position).getNickname() != null && !"".equals(campaigners.get(position).getNickname())) {
                holder.nicknameView.setText(campaigners.get(position).getNickname());
            } else {
                holder.nicknameView.setText(campaigners.get(position).getUid());
            }
            // A null or empty address is replaced by a fixed 没有获取到地址 message.
            if (campaigners.get(position).getTaskAddress() != null && !"".equals(campaigners.get(position).getTaskAddress())) {
                holder.addressView.setText(campaigners.get(position).getTaskAddress());
            }else {
                holder.addressView.setText("没有获取到地址");
            }
        }
    }

    @Override
    public int getItemCount() {
        // One slot is added for the footer only when the size is above 5 and a multiple of 5. For
        // example, 5 entries give 5, 10 give 11, and 12 give 12.
        if(campaigners.size()<=5){
            return campaigners.size();
        }else {
            if(campaigners.size()%5==0){
                return campaigners.size()+1;
            }else {
                return campaigners.size();
            }
        }
    }

    /**
     * Holds the child views of an order row. For a footer every field stays null, because the
     * constructor checks the adapter's viewType field.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private MoneyView moneyView;
        private TextView taskNameView;
        private TextView statusView;
        private CircleImageView userLogoView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView addressView;
        private LinearLayout tagLayout;
        private TextView doButton;

        public MyViewHolder(View view) {
            super(view);
            if (viewType == TYPE_ITEM) {
                moneyView = (MoneyView) view.findViewById(R.id.my_join_item_money);
                taskNameView = (TextView) view.findViewById(R.id.my_join_item_taskname_tv);
                statusView = (TextView) view.findViewById(R.id.my_join_item_status_tv);
                userLogoView = (CircleImageView) view.findViewById(R.id.my_join_item_userLogo);
                nicknameView = (TextView) view.findViewById(R.id.my_join_item_nickname);
                timeView = (TextView) view.findViewById(R.id.my_join_item_time);
                addressView = (TextView) view.findViewById(R.id.my_join_item_address);
                tagLayout = (LinearLayout) view.findViewById(R.id.my_join_item_tag_ll);
                doButton = (TextView) view.findViewById(R.id.my_join_item_do_btn);
            }
        }
    }

    /**
     * 参加任务的删除订单
     */
    private View.OnClickListener deleteClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The index is taken when the button is tapped and used later when the popup is
            // confirmed.
            final  int position=(int)v.getTag();
            // A centred confirmation popup; the delete request is sent only from onOkClick, and
            // cancelling does nothing.
            PopWindowUtil.showCenterPop(v, "删除订单", "删除后，将不再列表里显示", "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {
                @Override
                public void onCancelClick() {

                }

                @Override
                public void onOkClick() {

                    // The entry is taken from the list when the user confirms, and the list holds
                    // that object reference until the request returns. After a successful server
                    // delete it is removed by object, not by index, and notifyDataSetChanged then
                    // rebinds every row so the position tags match the shifted indexes.
                    final PTCampaigner campaigner=campaigners.get(position);
                    HubDocument doc= HubDocument.create("task_order",campaigner.getId());
                    doc.delete(new HubHandler<Void>() {
                        @Override
                        public void handle(HubResult<Void> hubResult) {
                            if(hubResult.isSuccess()){
                                campaigners.remove(campaigner);
                                notifyDataSetChanged();
                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除成功");
                            }else {
                                // On failure the list is left untouched; the error message is
                                // logged and a failure toast is shown.
                                Log.i("MyJoinAdapter_sc", hubResult.error().getMessage());
                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "删除失败");
                            }
                        }
                    });

                }

                @Override
                public void onOkClickText(String s) {

                }
            });

        }
    };

    /**
     * 取消竞单button监听
     */
    private View.OnClickListener cancelClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int  position=(int)v.getTag();
            // Same confirmation flow as delete, but confirming writes a new status value instead
            // of removing the document.
            PopWindowUtil.showCenterPop(v, "取消订单", "取消竞单后，将视为自动放弃竞选任务资格", "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {
                @Override
                public void onCancelClick() {

                }

                @Override
                public void onOkClick() {
                    HubDocument doc= HubDocument.create("task_order",campaigners.get(position).getId());

                    // -1 is the same code that bindViewHolder shows as 取消竞单. Only the server
                    // document is changed here; the local entry and the row keep their current
                    // status.
                    doc.put("s",-1L);
                    doc.save(new  HubHandler<HubDocument>(){
                        @Override
                        public void handle(HubResult<HubDocument> hubResult) {
                            if(hubResult.isSuccess()){
                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "订单已被取消");
                            }else {
                                Log.i("MyJoinAdapter_quxiao", hubResult.error().getMessage());
                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "取消失败");
                            }
                        }
                    });
                }

                @Override
                public void onOkClickText(String s) {

                }
            });
        }
    };

    /**
     * 提交验收
     */
    private View.OnClickListener acceptClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike delete and cancel, this listener sends the update at once, with no
            // confirmation popup.
            final int position=(int)v.getTag();

            HubDocument doc= HubDocument.create("task_order",campaigners.get(position).getId());
            // 7 is the code that bindViewHolder shows as 验收中. As with cancel, the local list is
            // not updated after saving.
            doc.put("s",7L);
            doc.save(new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> hubResult) {
                    if(hubResult.isSuccess()){
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "已提交验收，请等待对方确认验收");

                    }else {
                        // A failed save logs the error message and shows 验收失败, leaving the order
                        // as it was.
                        Log.i("MyJoinAdapter_yanshou",hubResult.error().getMessage());
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(),"验收失败");
                    }
                }
            });
        }
    };

    /**
     * Replaces any earlier listener; passing null turns off row-tap callbacks.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.itemClickListener=listener;
    }

    public interface OnRecyclerViewItemClickListener{
        /**
         * The position passed in is the index read from the tapped row's itemView tag.
         */
        void onItemClick(View view, int position);// 创建点击事件需要的方法
    }

    /**
     * 距离当前时间多久
     */
    private String formatTimeAgo(long time) {

        // The difference from now in milliseconds picks a single unit, and integer division rounds
        // down. For example, 90,000 ms gives 1分钟前, 7,200,000 gives 2小时前 and 172,800,000 gives 2天前.
        // A difference of 1000 ms or less, including a timestamp in the future, falls through
        // every branch and returns the empty string.
        String result = "";
        long middle = System.currentTimeMillis() - time;
        if (middle > 1000 && middle < 60000)  //6W毫秒
        {
            result = (middle / 1000 + "秒前");
        } else if (middle >= 60000 && middle < 3600000)    //60M
        {
            result = (middle / 60000 + "分钟前");
        } else if (middle >= 3600000 && middle < 24 * 60 * 60 * 1000)
        {
            result = (middle / (60 * 60 * 1000) + "小时前");
        } else if (middle >= (24 * 60 * 60 * 1000))
        {
            // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int, so the constant does not
            // overflow before it is widened for the long division.
            result = (middle / (60 * 60 * 1000 * 24)) + "天前";
        }

        return result;
    }
}
