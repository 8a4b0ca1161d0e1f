/*
 * Shows the users who took part in a task as RecyclerView rows built from string maps. Each row
 * has an avatar, a display name, a date and an amount, plus an extra line for the entry whose max
 * value is 1. bindViewHolder fills each holder from the map at its position and stores that
 * position in the tag. The click listener created with the holder reads the tag and passes the
 * position to the registered listener.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Package com.cyridor.app.adapter
 * 任务详情显示抢单用户适配器
 */
public class TaskDetailsRedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnRecyclerViewItemClickListener itemClickListener;
    /**
     * Each map is read by the keys logo_url, nickname, uid, date, max, pt and fee.
     */
    private ArrayList<Map<String, String>> items = new ArrayList<>();

    public TaskDetailsRedAdapter(Context context, ArrayList<Map<String, String>> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MyViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.task_details_red_item, parent, false);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, (int)view.getTag());
                }
            }
        });
        return new MyViewHolder(convertView);
    }

    /**
     * A null or empty logo_url shows the bundled default avatar directly. Otherwise the URL is
     * loaded with that same resource id passed along.
     */
    public void bindViewHolder(MyViewHolder holder, final int position) {
        holder.itemView.setTag(position);
        // 设置头像
        if (items.get(position).get("logo_url") != null && !"".equals(items.get(position).get("logo_url")))
            SetImgUtil.displayImage(context, items.get(position).get("logo_url"),
                    holder.logoView, R.mipmap.my_personal_img_default); // 设置图片
        else
            holder.logoView.setImageResource(R.mipmap.my_personal_img_default);

        // 设置用户名称
        if (items.get(position).get("nickname") != null && !"".equals(items.get(position).get("nickname")))
            holder.nicknameView.setText(items.get(position).get("nickname"));
        else
            holder.nicknameView.setText(items.get(position).get("uid"));
        // 设置抢单时间
        holder.dateView.setText(LongToDateUtil.formatDate(Long.parseLong(items.get(position).get("date"))* 1000, "MM-dd"));

        // 是否设置手气最佳
        if ("1".equals(items.get(position).get("max"))) {
            holder.maxLayout.setVisibility(View.VISIBLE);
            // The pt value is inserted as stored, without number formatting.
            holder.maxPtView.setText( "手气最佳+" + items.get(position).get("pt") + "元");
            // The pattern keeps at least one integer digit and exactly two decimals. For example,
            // fee 3.5 shows as 3.50 and 0.5 as 0.50. The fee must parse as a double, or
            // parseDouble throws.
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            holder.moneyView.setText(decimalFormat.format(Double.parseDouble(items.get(position).get("fee"))) +
                    "元(含手气最佳)");
        } else {
            holder.maxLayout.setVisibility(View.GONE);
            // Same two-decimal formatting as the flagged branch, without the extra suffix.
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            holder.moneyView.setText(decimalFormat.format(Double.parseDouble(items.get(position).get("fee"))) + "元");
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView logoView; // 头像
        private TextView nicknameView; // 用户名称
        private TextView moneyView; // 金额
        private TextView dateView; // 时间
        private LinearLayout maxLayout;
        private TextView maxPtView;

        public MyViewHolder(View convertView) {
            super(convertView);
            this.logoView = (CircleImageView) convertView.findViewById(R.id.task_details_red_item_logo);
            this.nicknameView = (TextView) convertView.findViewById(R.id.task_details_red_item_nickname);
            this.moneyView = (TextView) convertView.findViewById(R.id.task_details_red_item_money);
            this.dateView = (TextView) convertView.findViewById(R.id.task_details_red_item_date);
            this.maxLayout = (LinearLayout)convertView.findViewById(R.id.task_details_red_item_max_ll);
            this.maxPtView = (TextView)convertView.findViewById(R.id.task_details_red_item_max_pt_tv);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener{
        public void onItemClick(View view, int position);
    }

}
