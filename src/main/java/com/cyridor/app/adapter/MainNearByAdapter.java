/*
 * Binds nearby-user records, each a string map, to RecyclerView rows showing an avatar, nickname,
 * position, skills and a bucketed distance. A missing avatar URL is handed to a fallback loader,
 * which shows a gender-dependent image. Empty, null or literal "null" text values are replaced by
 * defaults, with uid standing in for the nickname. As in the other tag-based adapters,
 * bindViewHolder stores the position in the item view's tag, and the click listener created in
 * onCreateViewHolder reads it back.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.RoundCornerImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class MainNearByAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map is read by the keys avator, gender, nickname, uid, position, skills and dis.
     */
    private ArrayList<Map<String, String>> items;

    private Context context;

    OnRecyclerViewItemClickListener listener;

    public MainNearByAdapter(Context context, ArrayList<Map<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.main_nearby_item, viewGroup , false);
        // The position comes from the tag set in bindViewHolder, so a click reports the item
        // currently bound to this view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view, (int)view.getTag());
                }
            }
        });
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((MyViewHolder) viewHolder, i);
    }

    public void bindViewHolder(final MyViewHolder holder, int i) {
        holder.itemView.setTag(i);

        // A non-empty avatar URL is loaded with the default placeholder.
        if (items.get(i).get("avator") != null && !"".equals(items.get(i).get("avator"))) {
            SetImgUtil.loadImage(context, items.get(i).get("avator"), holder.logo, R.mipmap.default_img);
        } else {
            // With no avatar, the fallback loader receives the same empty value. Gender "0" picks
            // one fallback drawable, and any other value, including null, picks the other.
            if ("0".equals(items.get(i).get("gender"))) {
                SetImgUtil.loadImageWithFallback(TimeApplication.getInstance().getApplicationContext(), items.get(i).get("avator"), holder.logo, R.mipmap.default_img, R.mipmap.img_fujin_touxiangnv);
            } else {
                SetImgUtil.loadImageWithFallback(TimeApplication.getInstance().getApplicationContext(), items.get(i).get("avator"), holder.logo, R.mipmap.default_img, R.mipmap.img_fujin_touxiangnan);
            }
        }
        // The literal string "null" counts as missing, so such records show uid instead of a
        // nickname.
        if(items.get(i).get("nickname") != null && !"".equals(items.get(i).get("nickname")) && !"null".equals(items.get(i).get("nickname"))) {
            holder.nick.setText(items.get(i).get("nickname"));
        } else {
            holder.nick.setText(items.get(i).get("uid"));
        }
        if(items.get(i).get("position") != null && !"".equals(items.get(i).get("position")) && !"null".equals(items.get(i).get("position"))) {
            holder.position.setText("职业：" + items.get(i).get("position"));
        } else {
            holder.position.setText("职业：未设置");
        }
        if(items.get(i).get("skills") != null && !"".equals(items.get(i).get("skills")) && !"null".equals(items.get(i).get("skills"))) {
            holder.description.setText("技能：" + items.get(i).get("skills"));
        } else {
            holder.description.setText("技能：未设置");
        }
        // A non-numeric dis value makes Double.parseDouble throw NumberFormatException. A missing
        // value shows "0米".
        if (items.get(i).get("dis") != null && !"".equals(items.get(i).get("dis")) && !"null".equals(items.get(i).get("dis"))) {
            double dis = Double.parseDouble(items.get(i).get("dis"));
            // The thresholds form ascending buckets, with 10 inclusive and 1000 exclusive. For
            // example, 150 falls into the 200m bucket, and 0 or a negative value lands in the
            // first bucket.
            if (dis <= 10) {
                holder.distance.setText("10m内");
            } else if (dis > 10 && dis <= 100) {
                holder.distance.setText("100m内");
            } else if (dis > 100 && dis <= 200) {
                holder.distance.setText("200m内");
            } else if (dis > 200 && dis <= 500) {
                holder.distance.setText("500m内");
            } else if (dis > 500 && dis < 1000) {
                holder.distance.setText("1km内");
            } else {
                // Values of 1000 and above are shown in km with two decimals. For example, 1500
                // gives "1.50km" and 12345 gives "12.35km".
                DecimalFormat df = new DecimalFormat("###.00");
                holder.distance.setText(df.format(dis / 1000) + "km");
            }
        } else {
            holder.distance.setText("0米");
        }
        // Only the last row shows the bottom margin view. The else branch restores it on a
        // recycled view that moves to the end.
        if (i != items.size() -1) {
            holder.bottomMargin.setVisibility(View.GONE);
        } else {
            holder.bottomMargin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RoundCornerImageView logo;
        private TextView nick;
        private TextView position;
        private TextView description;
        private TextView distance;
        private ImageView bottomMargin;

        public MyViewHolder(View view){
            super(view);
            logo = (RoundCornerImageView)view.findViewById(R.id.main_nearby_item_logo);
            nick = (TextView)view.findViewById(R.id.main_nearby_item_nick);
            position = (TextView) view.findViewById(R.id.main_nearby_item_position);
            description = (TextView)view.findViewById(R.id.main_nearby_item_xq);
            distance = (TextView)view.findViewById(R.id.main_nearby_item_distance);
            bottomMargin = (ImageView)view.findViewById(R.id.main_nearby_item_bottom_margin);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnRecyclerViewItemClickListener {
        public void onItemClick(View view, int index);
    }
}
