/*
 * Binds a list of user maps to rows that show an avatar, a display name and a job position, and
 * passes taps to two optional listeners. Each row stores its adapter position in the item view's
 * tag at bind time. The click handler created once in createHolder reads that tag back, so a
 * recycled view reports the row it currently shows. Taps on the option area go to the separate
 * follow listener, using the position captured when the row was bound.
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
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

/**
 * 描述:添加好友列表
 * 类型:RecyclerViewAdapter
 */
public class AddFriendAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Each map is read by the keys "avator", "nickname", "uid" and "position". The adapter keeps
     * the caller's list itself and reads it live on each bind.
     */
    private ArrayList<Map<String, String>> data;

    public AddFriendAdapter(Context context, ArrayList<Map<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    public MyViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.add_friend_item, viewGroup, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // Reads the position that bindHolder stored in the tag.
                    itemClickListener.onItemClick(view, (Integer) view.getTag());
                }
            }
        });
        return new MyViewHolder(view);
    }

    public void bindHolder(MyViewHolder myViewHolder, final int position) {
        myViewHolder.itemView.setTag(position);

        // A missing or empty "avator" value shows the default image instead of loading one.
        if (data.get(position).get("avator") != null && !"".equals(data.get(position).get("avator"))) {
            SetImgUtil.loadImage(context, data.get(position).get("avator"), myViewHolder.iconImage);
        } else {
            myViewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.default_men_img));
        }
        // The display name falls back to the "uid" value when "nickname" is missing or empty.
        if (data.get(position).get("nickname") != null && !"".equals(data.get(position).get("nickname"))) {
            myViewHolder.nameText.setText(data.get(position).get("nickname"));
        } else {
            myViewHolder.nameText.setText(data.get(position).get("uid"));
        }

        if (data.get(position).get("position") != null && !"".equals(data.get(position).get("position"))) {
            myViewHolder.positionText.setText(data.get(position).get("position"));
        } else {
            // Rows without a "position" value show the literal placeholder text.
            myViewHolder.positionText.setText("未设置");
        }

        // A new listener is attached on every bind so that its captured position matches the row
        // being shown.
        myViewHolder.optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (guanzhuClickListener != null) {
                    guanzhuClickListener.onGuanzhuClick(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((MyViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView iconImage;
        TextView nameText;
        TextView positionText;
        LinearLayout optionLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            iconImage = (CircleImageView) itemView.findViewById(R.id.iv_user_icon);
            nameText = (TextView) itemView.findViewById(R.id.tv_contact_username);
            positionText = (TextView) itemView.findViewById(R.id.tv_person_job);
            optionLayout = (LinearLayout) itemView.findViewById(R.id.ll_contact_option);
        }
    }

    //      ----------点击监听-----------
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Both listener fields may stay null, and clicks are then ignored.
     */
    OnRecyclerViewItemClickListener itemClickListener;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * 描述:关注点击监听
     * 类型:OnGuanzhuClickListener接口
     */
    public interface OnGuanzhuClickListener {
        void onGuanzhuClick(int position);
    }

    OnGuanzhuClickListener guanzhuClickListener;

    public void setOnGuanZhuClickListener(OnGuanzhuClickListener clickListener){
        guanzhuClickListener = clickListener;
    }
}
