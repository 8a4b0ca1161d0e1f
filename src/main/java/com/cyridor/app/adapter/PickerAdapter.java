/*
 * Lists nearby points of interest in a RecyclerView for location picking. Each row shows only the
 * title, with the address view hidden. The row equal to the static
 * LocationPickerActivity.selectedIndex gets the selected state and a light blue background. The
 * click listener is attached once per created view and reads the row position from the view's tag,
 * which onBindViewHolder rewrites on every bind.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.LocationPickerActivity;

import java.util.List;

/**
 * 选位置时附近地点的列表：每行是地点名，LocationPickerActivity.selectedIndex 那一行标成选中。
 */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.MyViewHolder> {

    private final Context context;
    private final List<PoiItem> items;
    private OnRecyclerViewItemClickListener itemClickListener;

    public PickerAdapter(Context context, List<PoiItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_search_address_item, parent, false);
        // Attached once at creation rather than on each bind; the tag supplies the current
        // position when the row is clicked.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The cast unboxes the Integer position stored by onBindViewHolder.
                    itemClickListener.onItemClick(v, (int) v.getTag());
                }
            }
        });
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Must be rewritten on every bind because recycled views move between positions.
        holder.itemView.setTag(position);
        PoiItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.addressView.setVisibility(View.GONE);
        // Reads a static field, so the highlight moves only when rows are rebound, e.g. after
        // notifyDataSetChanged.
        boolean selected = position == LocationPickerActivity.selectedIndex;
        holder.itemView.setSelected(selected);
        // Selected state and background are both set on every bind, clearing any highlight a
        // recycled view carried over.
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#E8F1FD") : Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView addressView;

        MyViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.activity_search_address_item_title);
            addressView = (TextView) view.findViewById(R.id.activity_search_address_item_address);
        }
    }
}
