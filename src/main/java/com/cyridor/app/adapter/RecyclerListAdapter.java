/*
 * Shows a RecyclerView adapter inside a ListView. Row counts come straight from the wrapped
 * adapter, and each row is created and bound through its onCreateViewHolder and onBindViewHolder.
 * An observer registered in the constructor turns every change event into a full refresh.
 */
package com.cyridor.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 让 RecyclerView 的适配器（如 WalletAdapter）在 ListView 里显示；数据变化随原适配器通知
 */
public class RecyclerListAdapter extends BaseAdapter {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public RecyclerListAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        // BaseAdapter has only a whole-list refresh, so each range event ignores its positions and
        // counts and calls notifyDataSetChanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return adapter.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call, using the view type for this position; convertView
        // is not passed on.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }
}
