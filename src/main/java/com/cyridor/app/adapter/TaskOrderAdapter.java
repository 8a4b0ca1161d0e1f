/*
 * Binds the applicants (PTCampaigner) of one release order into RecyclerView rows that show an
 * avatar, a name, a message and either a start date or a price. onCreateViewHolder adds a row
 * click listener that reads the position tag set in onBindViewHolder and passes it to an optional
 * OnRecyclerViewItemClickListener. Each row's choose button opens a confirmation popup. On
 * confirm, the order's total fee picks one of two paths: chooseUser saves the campaigner's
 * task_order document and broadcasts on success, and startPayment writes the position to
 * TaskCtrActivity.selectedIndex and opens PaymentActivity. The balance given at construction never
 * changes and, with each campaigner's status, decides how a row is laid out.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.TaskCtrActivity;
import com.cyridor.app.activity.pay.PaymentActivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TaskOrderAdapter extends RecyclerView.Adapter<TaskOrderAdapter.MyViewHolder>{


    /**
     * Used for inflating rows, reading colors, loading images, sending the broadcast and starting
     * PaymentActivity.
     */
    Context context;

    /**
     * Kept by reference from the constructor and read by index on every bind and callback.
     */
    ArrayList<PTCampaigner> campaigners;

    OnRecyclerViewItemClickListener itemClickListener;

    /**
     * Fixed at construction; a row shows its price only when this is zero or below and the
     * campaigner's order status is 1.
     */
    private double balance;

    PTReleaseOrder releaseOrder;

    public TaskOrderAdapter(Context context,ArrayList<PTCampaigner> campaigners,PTReleaseOrder releaseOrder,double balance){
        this.context = context;
        this.campaigners = campaigners;
        this.releaseOrder = releaseOrder;
        this.balance = balance;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_ctr_item,parent,false);
        // The listener is made once per inflated view, so it reads the position from the view's
        // tag, which each bind rewrites as the view is reused.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the click is dropped; the tag cast relies on
                // onBindViewHolder having run for this view first.
                if(itemClickListener != null)
                    itemClickListener.onItemClick(view, (Integer) view.getTag());
            }
        });
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Lets the row listener from onCreateViewHolder report the position this view currently
        // shows.
        holder.itemView.setTag(position);

        // A null or empty URL shows the default image; the same default is also passed to the
        // loader.
        if(campaigners.get(position).getLogo_url() != null && !"".equals(campaigners.get(position).getLogo_url())) {
            SetImgUtil.loadImage(context, campaigners.get(position).getLogo_url(), holder.logo, R.mipmap.my_personal_img_default);
        }else {
            holder.logo.setImageResource(R.mipmap.my_personal_img_default);
        }
        // Without a nickname the raw user id is shown instead.
        if(campaigners.get(position).getNickname() != null && !"".equals(campaigners.get(position).getNickname())) {
            holder.nickname.setText(campaigners.get(position).getNickname());
        }else {
            holder.nickname.setText(campaigners.get(position).getUserId());
        }
        // Both message views get the same text, or the same fixed placeholder text when none was
        // submitted; the visibility below picks which one is seen.
        if(campaigners.get(position).getMessage() != null && !"".equals(campaigners.get(position).getMessage())) {
            holder.message.setText(campaigners.get(position).getMessage());
            holder.secondMessage.setText(campaigners.get(position).getMessage());
        }else{
            holder.message.setText("未提交留言");
            holder.secondMessage.setText("未提交留言");
        }

        // Status 1 with balance 0 puts the start date in timeText and the price in dateText, for
        // example a price of 12.5 shown as "12.50元"; any other case hides timeText and puts the
        // start date in dateText.
        if(campaigners.get(position).getOrderStatus() == 1 && balance <=0){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(LongToDateUtil.formatDate(campaigners.get(position).getStartTime(),"MM-dd"));
            holder.secondMessage.setVisibility(View.VISIBLE);
            holder.message.setVisibility(View.GONE);
            holder.dateText.setTextColor(context.getResources().getColor(R.color.black));
            // "##0.00" gives at least one integer digit and exactly two decimals, so 0.5 becomes
            // "0.50".
            DecimalFormat format = new DecimalFormat("##0.00");
            holder.dateText.setText(format.format(campaigners.get(position).getTaskPrice())+"元");
        }else{
            // This branch sets each view's visibility and color because a recycled holder may
            // still carry the other branch's state.
            holder.timeText.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.secondMessage.setVisibility(View.GONE);
            holder.message.setVisibility(View.VISIBLE);
            holder.dateText.setTextColor(context.getResources().getColor(R.color.black_q));
            holder.dateText.setText(LongToDateUtil.formatDate(campaigners.get(position).getStartTime(),"MM-dd"));
        }

        // A new listener is set on each bind and captures the position at bind time.
        holder.chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the OK callback acts; the text and cancel callbacks do nothing here.
                PopWindowUtil.showCenterPop(view, "选人", "确认要选择该用户吗", "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {
                    @Override
                    public void onOkClickText(String message) {

                    }

                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onOkClick() {
                        // A positive total fee selects the user right away; a fee of zero or less
                        // sends the user to payment first.
                        if (releaseOrder.getTotal_fee() > 0) {
                            chooseUser(position);
                        } else {
                            startPayment(position);
                        }
                    }
                });
            }
        });

    }

    @Override
    public int getItemCount() {
        return campaigners.size();
    }

    /**
     * Can be set at any time; row clicks before then are ignored.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        itemClickListener = listener;
    }

    /**
     * Looks up each row view once per inflated layout so that binding does not search the view
     * tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        private CircleImageView logo;

        private TextView nickname;

        private TextView message;

        private TextView secondMessage;

        private TextView dateText;

        private TextView chooseButton;

        private TextView timeText;

        public MyViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.task_ctr_item_logo);
            nickname = (TextView) itemView.findViewById(R.id.task_ctr_item_nickname);
            message = (TextView) itemView.findViewById(R.id.task_ctr_item_message);
            secondMessage = (TextView) itemView.findViewById(R.id.task_ctr_item_message2);
            dateText = (TextView) itemView.findViewById(R.id.task_ctr_item_date_tv);
            chooseButton = (TextView) itemView.findViewById(R.id.task_ctr_item_choose_btn);
            timeText = (TextView) itemView.findViewById(R.id.task_ctr_item_time_tv);
        }
    }

    /**
     * Gets the clicked row view and the position read from its tag.
     */
    public interface OnRecyclerViewItemClickListener{
        void  onItemClick(View v,int position);
    }


    /**
     * Opens the task_order document keyed by the campaigner's id, sets field "s" to 2 and saves it
     * asynchronously; the handler shows a toast with the result and, only on success, broadcasts
     * the "TaskCtrActivity_choose2" action.
     */
    final void chooseUser(final int position){
        HubDocument hubDocument = HubDocument.create("task_order", campaigners.get(position).getId());
        hubDocument.put("s", 2L);
        hubDocument.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> hubResult) {
                if(hubResult.isSuccess()){
                    // The position is read again inside the callback, so the name comes from the
                    // list as it is when the save completes.
                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(),"你选择了"+campaigners.get(position).getNickname(),Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setAction("TaskCtrActivity_choose2");
                    context.sendBroadcast(intent);
                }else{
                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(),"操作失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    final void startPayment(int position){
        // Static field on TaskCtrActivity, so this choice is state shared outside the adapter.
        TaskCtrActivity.selectedIndex = position;

        Intent intent = new Intent();
        intent.setClass(context, PaymentActivity.class);
        // The extras carry flag "2", the campaigner's id, title, price and address, and the start
        // date in the same month-day pattern as the row.
        intent.putExtra("flag","2");
        intent.putExtra("id",campaigners.get(position).getId());
        intent.putExtra("taskname",campaigners.get(position).getTaskTitle());
        intent.putExtra("totalfee",campaigners.get(position).getTaskPrice());
        intent.putExtra("address",campaigners.get(position).getTaskAddress());
        intent.putExtra("createTime", LongToDateUtil.formatDate(campaigners.get(position).getStartTime(),"MM-dd"));
        context.startActivity(intent);

    }
}
