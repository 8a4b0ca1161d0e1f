/*
 * Shows address search results in a RecyclerView; each item is a map read by the keys name and
 * address. Each holder gets one click listener when it is created. That listener reads the
 * position from the item view's tag, which bindViewHolder rewrites on every bind, and passes it to
 * the listener registered through setOnItemClickListener.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Package com.cyridor.app.adapter
 * 地址适配器
 */
public class SearchAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnRecyclerViewItemClickListener itemClickListener;
    /**
     * The constructor replaces this with the caller's list, which the adapter keeps and reads
     * directly. The caller has to use RecyclerView's notify methods after changing it.
     */
    private ArrayList<Map<String, String>> items = new ArrayList<>();

    public SearchAddressAdapter(Context context, ArrayList<Map<String, String>> items) {
        this.context = context;
        this.items = items;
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
        View convertView = LayoutInflater.from(context)
                .inflate(R.layout.activity_search_address_item, parent, false);
        // Registered once per holder. The position comes from the tag instead of a captured
        // variable, so the listener stays correct when the holder is rebound to another item. A
        // null listener turns clicks into no-ops.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, (int) view.getTag());
                }
            }
        });
        return new MyViewHolder(convertView);
    }

    public void bindViewHolder(MyViewHolder holder, final int position) {
        // Stores the position for the click listener created in createItemViewHolder.
        holder.itemView.setTag(position);
        // Concatenating with an empty string turns a missing name into the text null instead of
        // passing null to setText.
        holder.titleView.setText(items.get(position).get("name") + "");
        holder.addressView.setText(items.get(position).get("address"));
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView; // 标题
        private TextView addressView; // 地址

        public MyViewHolder(View view) {
            super(view);
            this.titleView = (TextView)view.findViewById(R.id.activity_search_address_item_title);
            this.addressView = (TextView)view.findViewById(R.id.activity_search_address_item_address);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener{
        public void onItemClick(View view, int position);
    }

}
