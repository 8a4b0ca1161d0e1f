/*
 * Supplies the image pages for a task's picture list from a list of URL strings, one ImageView per
 * item. A click listener attached when each holder is created reads the position that
 * bindViewHolder stores in the view's tag. It forwards that position to the registered listener.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyridor.app.R;
import com.cyridor.app.utils.SetImgUtil;

import java.util.ArrayList;

/**
 * Package com.cyridor.app.adapter
 * 任务详情显示图片适配器
 */
public class TaskDetailsVpagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnRecyclerViewItemClickListener itemClickListener;
    /**
     * The constructor replaces this with the caller's list, which the item count and the binding
     * read directly.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    public TaskDetailsVpagerAdapter(Context context, ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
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
        return imageUrls.size();
    }

    public MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.task_details_vpager_item, parent, false);
        // A null listener means clicks are ignored. The position comes from the tag, not a
        // captured value, so recycled holders report the item they currently show.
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

    public void bindViewHolder(MyViewHolder holder, final int position) {
        // The tag must be set on every bind, because the click listener above depends on it.
        holder.itemView.setTag(position);
        // A null or empty URL shows default_img without starting a load. Any other URL is loaded
        // with default_img's id passed along.
        if (imageUrls.get(position) != null && !"".equals(imageUrls.get(position)))
            SetImgUtil.displayImage(context, imageUrls.get(position),
                    holder.imageView, R.mipmap.default_img); // 设置图片
        else
            holder.imageView.setImageResource(R.mipmap.default_img);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public MyViewHolder(View convertView) {
            super(convertView);
            this.imageView = (ImageView)convertView.findViewById(R.id.task_details_vpager_item_img);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener{
        public void onItemClick(View view, int position);
    }

}
