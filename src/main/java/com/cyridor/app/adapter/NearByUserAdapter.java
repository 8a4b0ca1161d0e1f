/*
 * Lists nearby users as rows with an avatar, a name, a position and a checkbox. Each user is a map
 * of string fields, and checkedStates is a parallel array, indexed by the same position, that sets
 * each checkbox. Row clicks are forwarded with the position that bindItem tags on the row; this
 * code only reads the checkbox states and never changes them.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

public class NearByUserAdapter extends RecyclerView.Adapter{
    private Context context;
    OnRecyclerViewItemClickListener listener;
    private ArrayList<Map<String, String>> users;
    /**
     * Must have at least users.size() entries; 0 means unchecked and any other value means
     * checked.
     */
    private int[] checkedStates;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 给条目中的控件设置数据
        bindItem((MyViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }
    /**
     * The list and the array are both kept by reference, so changes the caller makes appear on the
     * next bind.
     */
    public NearByUserAdapter(Context context , ArrayList<Map<String, String>> users, int[] checkedStates) {
        this.context = context;
        this.users = users;
        this.checkedStates=checkedStates;
    }

    public MyViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // 实例化展示的view
        View view = LayoutInflater.from(context).inflate(R.layout.condition_nearby_item, parent, false);
        // Reads the position tag that bindItem sets on the root view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v,(int) v.getTag());
                }

            }
        });
        return new MyViewHolder(view);
    }

    // 最后一步将控件和数据绑定
    public void bindItem(MyViewHolder holder, int position) {
        holder.itemView.setTag(position);
        // With a missing or empty avatar URL, the default image depends on gender: "0" gets
        // default_women_img, and any other or missing gender gets default_men_img, each passed
        // with default_img.
        if(users.get(position).get("avator") == null||"".equals(users.get(position).get("avator"))) {
            if ("0".equals(users.get(position).get("gender"))) {
                //设置默认头像
                SetImgUtil.setImageWithFallback(TimeApplication.getInstance().getApplicationContext(), users.get(position).get("avator"), holder.logoView, R.mipmap.default_img, R.mipmap.default_women_img);
            } else {
                SetImgUtil.setImageWithFallback(TimeApplication.getInstance().getApplicationContext(), users.get(position).get("avator"), holder.logoView, R.mipmap.default_img, R.mipmap.default_men_img);
            }
        }else {
            // Otherwise the URL is loaded, with my_personal_img_default passed along.
            SetImgUtil.setImage(context,users.get(position).get("avator"),holder.logoView,R.mipmap.my_personal_img_default);
        }


        // A missing or empty nickname falls back to the uid field.
        if(users.get(position).get("nickname")==null|| "".equals(users.get(position).get("nickname"))){
            holder.nameView.setText(users.get(position).get("uid"));
        }else{
            holder.nameView.setText(users.get(position).get("nickname"));
        }
        // A missing or empty position shows "未设置".
        if(users.get(position).get("position")==null|| "".equals(users.get(position).get("position"))){
            holder.positionView.setText("未设置");
        }else{
            holder.positionView.setText(users.get(position).get("position"));
        }
        // The checkbox is set on every bind, because holders are reused for other positions.
        if(checkedStates[position]==0){
            holder.checkBox.setChecked(false);
        }else{
            holder.checkBox.setChecked(true);
        }
    }

    //这里返回的数量就是需要填充的item个数
    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }
    /**
     *
     *
     * 定义一个ViewHolder类，继承自RecyclerView.ViewHolder。在这个ViewHolder中定义需要用到的组件，
     * 比如ImageView和TextView等。其中的视图交给RecyclerView来回收利用。
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView logoView;
        private TextView nameView;
        private TextView positionView;
        private CheckBox checkBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            logoView = (CircleImageView) itemView.findViewById(R.id.condition_nearby_item_logo);
            nameView = (TextView) itemView.findViewById(R.id.condition_nearby_item_uname);
            positionView = (TextView) itemView.findViewById(R.id.condition_nearby_item_posi);
            checkBox = (CheckBox) itemView.findViewById(R.id.condition_nearby_item_checkbox);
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
