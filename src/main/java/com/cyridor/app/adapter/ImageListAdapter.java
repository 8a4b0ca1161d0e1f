/*
 * Shows a list of image URL strings in a RecyclerView, loading each one through SetImgUtil with a
 * default placeholder. Clicks are reported with the item position, which bindViewHolder stores in
 * the item view's tag and the click listener set in onCreateViewHolder reads back.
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

public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This initial empty list is replaced by the constructor argument, so the caller's list is
     * used by reference.
     */
    private ArrayList<String> images = new ArrayList<String>();

    private Context context;

    OnRecyclerViewItemClickListener listener;



    public ImageListAdapter(Context context, ArrayList<String> dates) {
        this.context = context;
        this.images = dates;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_item, viewGroup , false);
        // One listener is attached per created view. It reads the position from the tag written on
        // each bind, so it reports whichever item the view currently shows.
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
        // The position is stored as an Integer tag for the click listener's cast back to int.
        holder.itemView.setTag(i);

        // A null or empty URL skips loading and shows the default image directly.
        if (images.get(i) != null && !"".equals(images.get(i))) {
            SetImgUtil.loadImage(context, images.get(i), holder.image, R.mipmap.default_img);
        } else {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.mipmap.default_img));
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        public MyViewHolder(View view){
            super(view);
            image = (ImageView)view.findViewById(R.id.image_item_img);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnRecyclerViewItemClickListener {
        public void onItemClick(View view, int index);
    }
}
