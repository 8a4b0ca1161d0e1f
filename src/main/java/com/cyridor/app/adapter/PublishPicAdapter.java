/*
 * Shows a list of picture paths in a RecyclerView and adds one empty trailing slot unless the list
 * holds exactly six. At bind time each row view and each delete icon stores its position as a tag.
 * The click listeners attached in onCreateViewHolder and onBindViewHolder read that tag back and
 * pass it to the optional item or delete listener. Both listeners are checked for null only at
 * click time, so they may be set before or after the adapter is attached.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.cyridor.app.R;
import com.cyridor.app.utils.SetImgUtil;

import java.util.ArrayList;

public class PublishPicAdapter extends RecyclerView.Adapter<PublishPicAdapter.MyViewholder> {

    private Context context;
    /**
     * This holds the caller's list by reference, so the caller's later edits show up once the
     * adapter is notified.
     */
    private ArrayList<String> picList;
    PublishPicAdapter.OnRecyclerViewItemClickListener onItemClickListener;
    OnDelClickListener onDelClickListener;

    public PublishPicAdapter(Context context, ArrayList<String> picList){
        this.context = context;
        this.picList = picList;
    }


    @Override
    public PublishPicAdapter.MyViewholder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(context).inflate(R.layout.releaseitem,
                parent, false);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view,
                            (int) view.getTag());
                }
            }
        });
        PublishPicAdapter.MyViewholder viewholder = new PublishPicAdapter.MyViewholder(inflate);

        return viewholder;
    }

    @Override
    public void onBindViewHolder(PublishPicAdapter.MyViewholder holder, final int position) {

        // The click listener is attached once per view, so the current position must be re-tagged
        // on every bind for a recycled view to report the right row.
        holder.itemView.setTag(position);
        // A position equal to the list size is the extra slot added by getItemCount. For example,
        // with 2 pictures the count is 3 and position 2 lands here with no picture and no delete
        // icon.
        if (position == picList.size()){
            holder.deleteView.setVisibility(View.GONE);
            holder.picView.setImageDrawable(null);
        }else {
            if (picList.get(position) != null && !"".equals(picList.get(position))) {
                SetImgUtil.loadImage(context, picList.get(position), holder.picView, R.mipmap.default_img);
            }
            // && binds tighter than ||, so the icon is shown for position 3 of a 4-item list or
            // position 2 of a 3-item list.
            if (picList.size() == 4 && position == 3 || picList.size() == 3 && position == 2){
                holder.deleteView.setVisibility(View.VISIBLE);
            }
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDelClickListener != null) {
                        onDelClickListener.onDelClick((int) view.getTag());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        int size;
        // With fewer than six pictures one slot is appended (5 pictures give 6 items), while
        // exactly six gives 6 items with no extra slot.
        if (picList.size() != 6){
            size = picList.size() + 1;
        }else {
            size = 6;
        }
        return size;
    }

    public class MyViewholder extends RecyclerView.ViewHolder {

        private RoundedImageView picView;
        private ImageView deleteView;

        public MyViewholder(View itemView) {
            super(itemView);
            picView = (RoundedImageView) itemView.findViewById(R.id.iv_reladd);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);

        }
    }

    /** item点击事件 */
    public void setOnItemClickListener(PublishPicAdapter.OnRecyclerViewItemClickListener l) {
        this.onItemClickListener = l;
    }
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, int position);
    }

    /** 删除事件 */
    public void setOndelClickListener(OnDelClickListener l) {
        this.onDelClickListener = l;
    }
    public interface OnDelClickListener {
        void onDelClick(int position);
    }

}
