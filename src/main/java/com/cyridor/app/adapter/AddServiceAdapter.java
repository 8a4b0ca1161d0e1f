/*
 * Shows each SecondTag's name as one cell and reports taps, with the tapped position, to an
 * optional listener.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.bean.SecondTag;

import java.util.ArrayList;

/**
 * 描述:服务类型
 * 类型:RecyclerViewAdapter
 */
public class AddServiceAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<SecondTag> tags;

    public AddServiceAdapter(Context context, ArrayList<SecondTag> tags) {
        this.context = context;
        this.tags = tags;
    }

    public MyViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.service_grid_item, viewGroup, false);

        // One handler is created per inflated view and reads the position from the tag set in
        // bindHolder, so a recycled view reports the row it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, (Integer) v.getTag());
                }
            }
        });
        return new MyViewHolder(view);
    }

    public void bindHolder(MyViewHolder myViewHolder, int position) {
        // The tag must be refreshed on every bind. Without it the click handler's Integer cast
        // would read a stale or missing position.
        myViewHolder.itemView.setTag(position);
        myViewHolder.nameText.setText(tags.get(position).getName());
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
        // Reads the caller's list directly, so the count follows changes to it once the adapter is
        // notified.
        return tags.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;

        public MyViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.service_grid_item_name);
        }
    }

    //      ----------点击监听-----------
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    OnRecyclerViewItemClickListener itemClickListener;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener clickListener) {
        itemClickListener = clickListener;
    }
}
