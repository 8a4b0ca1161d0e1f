/*
 * Binds a list of ImageModel entries to fixed-width image cells, one sixth of the screen wide, in
 * a RecyclerView. A cell's background shows whether its model is selected. When a listener is set,
 * taps and long presses report the cell's current position along with the whole list.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyridor.app.R;
import com.cyridor.app.bean.ImageModel;
import com.cyridor.app.utils.ScreenUtils;

import java.util.List;

public class HorizontalRecyclerviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    /**
     * The list is held by reference, so changes made by the caller are seen on the next bind.
     */
    List<ImageModel> images;

    private Context context;
    OnClickItemListener listener;

    public HorizontalRecyclerviewAdapter(Context context, List<ImageModel> images) {
        this.images = images;
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_recyclerview_horizontal, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        bindViewHolder((ViewHolder) viewHolder, i);

    }

    public void bindViewHolder(final ViewHolder holder, int i) {

        final ImageModel model = images.get(i);
        // Listeners are attached only if one is set at bind time. Cells bound before
        // setOnClickItemListener get no listeners until they are bound again.
        if (null != listener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time, so it stays
                    // correct after items move.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, pos, images);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, pos, images);
                    // Returning false leaves the long press unconsumed, so the view can still
                    // deliver its regular click.
                    return false;
                }
            });
        }

        // Each cell is one sixth of the screen width. For example, a width of 1080 gives 180 px.
        float imgLen = ScreenUtils.getScreenWidth(context) / 6;
        holder.image.getLayoutParams().width = (int)imgLen;

        holder.image.setImageDrawable(model.drawable);
        // Both branches set a color so a recycled cell does not keep the previous item's
        // highlight.
        if (model.selected) {
            holder.image.setBackgroundColor(context.getResources().getColor(R.color.bg_horizontal_btn_selected));
        } else {
            holder.image.setBackgroundColor(context.getResources().getColor(R.color.gray));
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image_btn);
        }
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        this.listener = listener;
    }

    public interface OnClickItemListener {
        public void onItemClick(View view, int pos, List<ImageModel> images);
        public void onItemLongClick(View view, int pos, List<ImageModel> images);

    }
}
