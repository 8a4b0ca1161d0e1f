/*
 * Displays the current user's published task orders in a RecyclerView, turning each order's
 * status, fee, tags and age into a row and choosing from the order status which of three action
 * buttons (delete/evaluate, pay/choose, cancel) is visible. When the list has more than five
 * orders and its size is a multiple of five, one extra footer row is appended after the orders.
 * The three button listeners are single shared instances. Each one recovers its row from the
 * position stored as the button's tag during binding, then either opens another activity or
 * confirms through a popup and saves a change to the order's "task" document. createItemHolder
 * must set the viewType field before building a MyViewHolder, because the holder's constructor
 * reads it to decide whether to look up the row's views.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.TaskCtrActivity;
import com.cyridor.app.activity.pay.PaymentActivity;
import com.cyridor.app.fragment.FragmentMyPublishChoose;
import com.cyridor.app.fragment.FragmentMyPublishExecutory;
import com.cyridor.app.fragment.FragmentMyPublishPay;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import java.util.ArrayList;

public class MyPublishAdapter extends RecyclerView.Adapter {
   /**
    * Returned by getItemViewType for order rows; MyViewHolder resolves its child views only for
    * this type.
    */
   private static final int TYPE_ITEM = 0; //普通类型的条目

   /**
    * Type of the extra footer row that getItemCount adds; it inflates item_foot and bindItem skips
    * it.
    */
   private static final int TYPE_FOOT = 1;//底部刷新按钮布局类型
    /**
     * Used to inflate rows, read colors and drawables, start activities and send the refresh
     * broadcast.
     */
    Context context;
    /**
     * Optional; the row click handler checks it for null before calling it.
     */
    OnRecyclerViewItemClickListener listener;
    /**
     * The caller's list itself is kept, so the cancel handler's setOrderStatus(-1) changes that
     * list too; every position read from a tag indexes into it.
     */
    ArrayList<PTReleaseOrder> orders;
    /**
     * Written by createItemHolder just before it constructs a holder and read by the MyViewHolder
     * constructor, so its value only matters during that call.
     */
    private int viewType;
    //自定义删除事件
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        // Shared by every row's deleteButton, with the position taken from the tag set in
        // bindItem. Rows with status 8 label this button "评价", so for them it opens
        // TaskCtrActivity with the order id instead of deleting.
        @Override
        public void onClick(View v) {
            final int position = (int) v.getTag();
            if (orders.get(position).getOrderStatus() == 8) {
                Intent intent = new Intent();
                intent.setClass(context,TaskCtrActivity.class);
                intent.putExtra("id",orders.get(position).getId());
                context.startActivity(intent);
            } else {
                // Every other status asks for confirmation first; nothing changes unless onOkClick
                // runs.
                PopWindowUtil.showCenterPop(v, "删除订单", "确认要删除该订单吗", "取消", "确认", 1, new PopWindowUtil.OnCenterClickListener() {
                    @Override
                    public void onOkClick() {
                        //pay接口中保存position的值，再执行删除操作
                        FragmentMyPublishPay.selectedPosition = position;
                        //点击删除按钮是隐藏任务，而不是删除
                        HubDocument doc = HubDocument.create("task", orders.get(position).getId());
                        // Only the server document changes here; unlike the cancel handler, this
                        // code neither edits the local orders list nor calls notifyDataSetChanged.
                        doc.put("shw", false);
                        // The save completes asynchronously; position was captured as final when
                        // the button was clicked, so the handler uses that index.
                        doc.save(new HubHandler<HubDocument>() {
                            @Override
                            public void handle(final HubResult<HubDocument> result) {
                                if (result.isSuccess()) {
                                    //通知接口更新列表数据
                                    Intent intent = new Intent();
                                    // An action-only intent, so every receiver registered for this
                                    // action string receives it.
                                    intent.setAction("FragmentMyPublishPay_notify");
                                    context.sendBroadcast(intent);
                                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // On failure the error message is logged under this tag and a
                                    // failure toast is shown; the order is left as it was.
                                    Log.i("MyPbulishAdapter_sc", result.error().getMessage());
                                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onOkClickText(String text) {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        }
    };
    //自定义继续支付点击事件
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        // Shared by every payButton. Rows with status 1 show "选人" on this button, so it opens
        // TaskCtrActivity with the order id; the other status bindItem shows the button for is 0,
        // which goes to payment.
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (orders.get(position).getOrderStatus() == 1) {
                Intent intent = new Intent();
                intent.setClass(context,TaskCtrActivity.class);
                intent.putExtra("id",orders.get(position).getId());
                context.startActivity(intent);
            } else {
                // PaymentActivity receives the order id, name, fee and address, plus the creation
                // time already formatted with the pattern MM-dd.
                Intent intent = new Intent(context, PaymentActivity.class);
                intent.putExtra("flag", "3");
                intent.putExtra("id", orders.get(position).getId());
                intent.putExtra("taskname", orders.get(position).getTaskName());
                intent.putExtra("totalfee", orders.get(position).getTotal_fee());
                intent.putExtra("address", orders.get(position).getAddress());
                String createTimeString = LongToDateUtil.formatDate(orders.get(position).getCreateTime(), "MM-dd");
                intent.putExtra("createTime", createTimeString);
                context.startActivity(intent);
                // Set after the payment screen is started; the static field on the application
                // class is overwritten with 1, not incremented.
                TimeApplication.unreadCount = 1;
            }
        }
    };
    //自定义取消按钮事件
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by every cancelButton, which bindItem makes visible for status 1. The popup
            // text warns of a credit deduction when the status is 2 or more and otherwise asks for
            // plain confirmation.
            final int position = (int) v.getTag();
            PopWindowUtil.showCenterPop(v, "取消订单", orders.get(position).getOrderStatus() >= 2 ? "执行中取消订单会扣除信誉" : "确认要取消该订单吗", "取消", "确认", 1, new PopWindowUtil.OnCenterClickListener() {
                @Override
                public void onOkClick() {
                    // Both fragments' static selectedPosition fields are set before the save, so
                    // they hold this index whether or not the save succeeds.
                    FragmentMyPublishExecutory.selectedPosition = position;
                    FragmentMyPublishChoose.selectedPosition = position;
                    HubDocument doc = HubDocument.create("task", orders.get(position).getId());
                    // Cancelling writes status -1, as a long, to the server document's "s" field.
                    doc.put("s", -1L);
                    doc.save(new HubHandler<HubDocument>() {
                        @Override
                        public void handle(final HubResult<HubDocument> result) {
                            if (result.isSuccess()) {
                                // On success the local order is also set to -1 and the whole list
                                // is rebound. The row then redraws as "已关闭" with a visible "删除"
                                // button and hidden pay and cancel buttons.
                                orders.get(position).setOrderStatus(-1);
                                notifyDataSetChanged();
                                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),"取消成功");
                            } else {
                                Log.i("MyPbulishAdapter_quxiao", result.error().getMessage());
                                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "取消失败");
                            }
                        }
                    });
                }

                @Override
                public void onOkClickText(String text) {

                }

                @Override
                public void onCancelClick() {

                }
            });
        }
    };

    /**
     * Keeps the list by reference without copying it; nothing here checks it for null.
     */
    public MyPublishAdapter(Context context, ArrayList<PTReleaseOrder> orders) {
        this.context = context;
        this.orders = orders;
    }


    //获取条目类型
    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount: the last position is the footer only when size > 5 and size % 5 ==
        // 0. For example, 10 orders give 11 items and position 10 is TYPE_FOOT, while 7 orders
        // give only TYPE_ITEM.
        if (orders.size()>5&&(orders.size()%5)==0) {
            if (position + 1 == getItemCount()) {
                return TYPE_FOOT;
            } else {
                return TYPE_ITEM;
            }
        } else {
            return TYPE_ITEM;
        }
    }
    /**
     * Inflates my_publish_item for order rows and item_foot for the footer; any other viewType
     * returns null.
     */
    public MyViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // 实例化展示的view
        MyViewHolder holder = null;
        // Must come before new MyViewHolder below, because the holder constructor branches on this
        // field.
        this.viewType = viewType;
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.my_publish_item, parent, false);
            // The row click reads the position tag that bindItem puts on itemView, so the listener
            // receives the position from the most recent binding.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, (int) v.getTag());
                    }
                }
            });
            holder = new MyViewHolder(view);
        } else if (viewType == TYPE_FOOT) {
            // The footer gets no click listener, and because viewType is TYPE_FOOT its holder's
            // view fields stay null.
            View foot = LayoutInflater.from(context).inflate(R.layout.item_foot, parent, false);
            holder = new MyViewHolder(foot);
        }
        return holder;
    }

    // 最后一步将控件和数据绑定
    public void bindItem(MyViewHolder holder, int position) {

        boolean type;
        // type is false only at the footer position, which equals orders.size(). With 5 or fewer
        // orders there is no footer, so every position binds; with 10 orders, position 10 is
        // skipped.
        if (orders.size()<=5) {
            type = true;
        } else {
            if ((position < orders.size())) {
                type = true;
            } else {
                type = false;
            }
        }
        // Only order rows are bound; the footer keeps the contents it was inflated with.
        if (type) {
            //清除旧的标签
            holder.tagLayout.removeAllViews();
            //显示支付金额
            if (orders.get(position).getTotal_fee() > 0) {
                // A fee above 0 is shown in the MoneyView as the number's string form; a zero or
                // negative fee shows noMoneyView instead.
                holder.moneyView.setMoneyText(orders.get(position).getTotal_fee() + "");
                holder.moneyView.setVisibility(View.VISIBLE);
                holder.noMoneyView.setVisibility(View.GONE);
            } else {
                holder.moneyView.setVisibility(View.GONE);
                holder.noMoneyView.setVisibility(View.VISIBLE);
            }
            holder.taskNameView.setText(orders.get(position).getTaskName());
            // Status 0 shows "付款处理中" when payStatus is 1 and "待付款" otherwise, with delete and pay
            // visible and cancel hidden.
            if (orders.get(position).getOrderStatus() == 0) {
                if (orders.get(position).getPayStatus() == 1) {
                    holder.statusView.setText("付款处理中");
                } else {
                    holder.statusView.setText("待付款");
                }
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.VISIBLE);
                // payLabel is the pay button's text from the layout; restoring it undoes a "选人"
                // label left on a recycled holder by a status 1 row.
                holder.payButton.setText(holder.payLabel);
                holder.payButton.setClickable(true);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 1) {
                // Status 1 splits on the candidate count. An empty list shows "无人接单" and hides
                // pay; a non-empty list shows "有人接单" and relabels pay as "选人", which
                // payClickListener turns into opening TaskCtrActivity.
                if (orders.get(position).getCandidate() != null) {
                    if ((orders.get(position).getCandidate().size()) == 0) {
                        holder.statusView.setText("无人接单");
                        holder.payButton.setVisibility(View.GONE);
                    } else {
                        holder.statusView.setText("有人接单");
                        holder.payButton.setVisibility(View.VISIBLE);
                        holder.payButton.setText("选人");
                    }
                }
                holder.deleteButton.setVisibility(View.GONE);
                // Status 1 is the only branch that makes cancel visible, so cancelClickListener is
                // reached from such rows.
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getOrderStatus() == 2) {
                holder.statusView.setText("执行中");
                holder.deleteButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 3) {
                holder.statusView.setText("执行中");
                holder.deleteButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 5) {
                holder.statusView.setText("竞选完成");
                holder.deleteButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 8) {
                // Relabels the delete button "评价"; deleteClickListener checks the same status 8
                // and opens TaskCtrActivity instead of hiding the task.
                holder.statusView.setText("已验收");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("评价");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);

            } else if (orders.get(position).getOrderStatus() == 10) {
                // Statuses 10, 12, -9, 11, -1, -4 and -2 all leave only the button labelled "删除"
                // visible.
                holder.statusView.setText("已过期");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 12) {
                holder.statusView.setText("已评价");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 7) {
                holder.statusView.setText("验收中");
                holder.deleteButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 9) {
                holder.statusView.setText("申诉中");
                holder.deleteButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == -9) {
                holder.statusView.setText("申诉失败");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == 11) {
                holder.statusView.setText("申诉成功");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == -1 || orders.get(position).getOrderStatus() == -4) {
                holder.statusView.setText("已关闭");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                holder.payButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if (orders.get(position).getOrderStatus() == -2) {
                holder.statusView.setText("已过期");
                //设置删除按钮的字样
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("删除");
                //隐藏付款按钮
                holder.payButton.setVisibility(View.GONE);
                //隐藏取消按钮
                holder.cancelButton.setVisibility(View.GONE);
            }

            //动态加入标签
            LayoutInflater inflater = LayoutInflater.from(TimeApplication.getInstance()
                    .getApplicationContext());
            //是否线上标签的加入
            View onLineMainTaskItemView = inflater.inflate(R.layout.main_task_tag_item, null);
            // Each row rebuilds its tags by inflating main_task_tag_item. The online tag is always
            // added, showing "线下" when onLine is 0 and "线上" for any other value.
            TextView onLineExistView = (TextView) onLineMainTaskItemView
                    .findViewById(R.id.main_order_item_position_online);
            if (orders.get(position).getOnLine() == 0) {
                onLineExistView.setText("线下");
            } else {
                onLineExistView.setText("线上");
            }
            onLineExistView.setTextColor(context.getResources().getColor(R.color.hint_color));
            onLineExistView.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
            holder.tagLayout.addView(onLineMainTaskItemView);

            //任务类型标签
            View taskTypeMainTaskItemView = inflater.inflate(R.layout.main_task_tag_item, null);
            TextView taskTypeExistView = (TextView) taskTypeMainTaskItemView
                    .findViewById(R.id.main_order_item_position_online);
            // The second tag is added only for tag types 1, 2 and 3; any other type leaves just
            // the online tag.
            if (orders.get(position).getTagType() == 1) {
                taskTypeExistView.setText("附近的人");
                taskTypeExistView.setTextColor(context.getResources().getColor(R.color.hint_color));
                taskTypeExistView.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
                holder.tagLayout.addView(taskTypeMainTaskItemView);
            } else if (orders.get(position).getTagType() == 2) {
                taskTypeExistView.setText("指定服务");
                taskTypeExistView.setTextColor(context.getResources().getColor(R.color.hint_color));
                taskTypeExistView.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
                holder.tagLayout.addView(taskTypeMainTaskItemView);
            } else if (orders.get(position).getTagType() == 3) {
                taskTypeExistView.setText("指定好友");
                taskTypeExistView.setTextColor(context.getResources().getColor(R.color.hint_color));
                taskTypeExistView.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_round_bg));
                holder.tagLayout.addView(taskTypeMainTaskItemView);
            }

            // Milliseconds elapsed since creation, shown in the largest fitting unit by integer
            // division. For example, 90,000 ms gives 90000/60000 = 1, "1分钟前", and 10,000,000 ms
            // gives 2 "小时前".
            long time = System.currentTimeMillis() - orders.get(position).getCreateTime();
            if (time > 1000 && time < 60000) {
                holder.timeView.setText((time / 1000) + "秒前");
            } else if (time > 60000 && time < 3600000) {
                holder.timeView.setText((time / 60000) + "分钟前");
            } else if (time > 3600000 && time < 86400000) {
                holder.timeView.setText((time / 3600000) + "小时前");
            } else if (time > 86400000) {
                holder.timeView.setText((time / 86400000) + "天前");
            } else {
                // Elapsed times of 1000 ms or less, including negative values from a creation time
                // ahead of the device clock, show "1秒前".
                holder.timeView.setText("1秒前");
            }


            //每个点击事件后面带上当前位置，类似android listview的设置点击监听事件
            holder.payButton.setTag(position);
            // Tags are reset on every bind so the shared listeners read the row's current
            // position.
            holder.deleteButton.setTag(position);
            holder.cancelButton.setTag(position);

            //取消按钮的点击事件
            holder.cancelButton.setOnClickListener(cancelClickListener);
            //删除按钮点击事件
            holder.deleteButton.setOnClickListener(deleteClickListener);
            //支付按钮的点击事件
            holder.payButton.setOnClickListener(payClickListener);

            // Read by the row click handler set in createItemHolder.
            holder.itemView.setTag(position);
        }

    }

    /**
     * The cast holds for both row types, because footer holders are also MyViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 给条目中的控件设置数据
        bindItem((MyViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Can return null for a viewType other than the two defined here.
        return createItemHolder(parent, viewType);
    }
    //这里返回的数量就是需要填充的item个数
    @Override
    public int getItemCount() {
        // For example, 10 orders give 11, 12 give 12 and 5 give 5. Only multiples of 5 above 5 get
        // the footer, and getItemViewType must apply the same rule.
        if(orders.size() > 5){
            if((orders.size()%5)==0){
                //当数量超过5条之后，并且数据条数对5取余为0时候，要有一条额外的承载按钮
                return orders.size()+1;
            }else{
                return  orders.size();
            }
        }else{
            //当数量小于5条的时候，不需要存在最后一条的刷新按钮，所以这里用总条数
            return orders.size();
        }
    }

    /**
     * Replaces any earlier listener; passing null makes row clicks do nothing.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    /**
     *
     * 定义一个ViewHolder类，继承自RecyclerView.ViewHolder。在这个ViewHolder中定义需要用到的组件，
     * 比如ImageView和TextView等。其中的视图交给RecyclerView来回收利用。
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView taskNameView;
        private MoneyView moneyView;
        private TextView noMoneyView;
        private TextView statusView;
        private TextView timeView;
        private LinearLayout tagLayout;
        private TextView payButton;
        private TextView cancelButton;
        private TextView deleteButton;
        private ImageView dividerView;
        /**
         * The pay button's text from the layout, captured once so that status 0 rows can restore
         * it.
         */
        private CharSequence payLabel;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Views are looked up only when the adapter's viewType field is TYPE_ITEM at
            // construction time. Footer holders keep every field null, so bindItem must not touch
            // them.
            if (viewType == TYPE_ITEM) {
                moneyView = (MoneyView) itemView.findViewById(R.id.my_publish_item_money);
                taskNameView = (TextView) itemView.findViewById(R.id.my_publish_item_taskname_tv);
                statusView = (TextView) itemView.findViewById(R.id.my_publish_item_status_tv);
                tagLayout = (LinearLayout) itemView.findViewById(R.id.my_publish_item_tag_ll);
                timeView = (TextView) itemView.findViewById(R.id.my_publish_item_time);
                cancelButton = (TextView) itemView.findViewById(R.id.my_publish_item_cancel_btn);
                payButton = (TextView) itemView.findViewById(R.id.my_publish_item_pay_btn);
                payLabel = payButton.getText();
                deleteButton = (TextView) itemView.findViewById(R.id.my_publish_item_del_btn);
                dividerView = (ImageView) itemView.findViewById(R.id.my_publish_item_divider);
                noMoneyView = (TextView) itemView.findViewById(R.id.my_publish_item_no_money);
            }
        }

    }

    /**
     * 需要在RecyclerView的子条目的点击事件中回调的方法
     */
    public interface OnRecyclerViewItemClickListener {
        /**
         * Receives the clicked row view and the position taken from its tag.
         */
        void onItemClick(View view, int position);
    }
}
