/*
 * Lists city groups, with each row showing a group title above a non-scrolling grid of city names.
 * cityGroups and groupTitles are parallel lists indexed by row. The row count comes from
 * cityGroups alone, so groupTitles needs at least as many entries. Tapping a city passes its name
 * to the current ChangeCityActivity instance through finishWithCity.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.ChangeCityActivity;
import com.cyridor.app.widget.NoScrollGridView;

import java.util.ArrayList;

/**
 * 描述:选择城市列表
 * 类型:RecyclerViewAdapter
 */
public class ChangeCityAdapter extends RecyclerView.Adapter {

    private Context context;
    ArrayList<ArrayList<String>> cityGroups;
    private ArrayList<String> groupTitles;

    public ChangeCityAdapter(Context context, ArrayList<ArrayList<String>> cityGroups, ArrayList<String> groupTitles) {
        this.context = context;
        this.cityGroups = cityGroups;
        this.groupTitles = groupTitles;
    }

    public MyViweHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.chnage_city_item, viewGroup, false);
        return new MyViweHolder(view);
    }

    public void bindHolder(MyViweHolder myViweHolder, final int position) {
        myViweHolder.tipText.setText(groupTitles.get(position));
        // A new GridAdapter is built on every bind and wraps that group's list directly.
        GridAdapter gridAdapter = new GridAdapter(cityGroups.get(position));
        myViweHolder.gridView.setAdapter(gridAdapter);
        myViweHolder.gridView.setTag(position);
        myViweHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {
                // position is the captured row and index is the grid cell. For example, row 2 and
                // cell 0 select cityGroups.get(2).get(0).
                ChangeCityActivity.getInstance().finishWithCity(cityGroups.get(position).get(index));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((MyViweHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return cityGroups.size();
    }

    public class MyViweHolder extends RecyclerView.ViewHolder {

        TextView tipText;
        NoScrollGridView gridView;

        public MyViweHolder(View itemView) {
            super(itemView);
            tipText = (TextView) itemView.findViewById(R.id.change_city_item_tip);
            gridView = (NoScrollGridView) itemView.findViewById(R.id.change_city_item_gridview);

        }
    }

    /**
     * Holds a grid cell's name TextView so recycled cells skip findViewById.
     */
    class ViewHolder_ {
        TextView nameText;
    }

    private class GridAdapter extends BaseAdapter {

        private ArrayList<String> cities = new ArrayList<>();

        public GridAdapter(ArrayList<String> cities) {
            this.cities = cities;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the index rather than the city name, and the click handler reads names from
            // cityGroups instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder_ viewHolder_ = null;
            // A view is inflated and given a ViewHolder_ only when the grid offers none to reuse.
            // A recycled view already carries its holder in the tag.
            if (view == null) {
                // Inflated with a null parent, so the layout params on the item's root element are
                // not applied.
                view = inflater.inflate(R.layout.change_city_grid_item, null);
                viewHolder_ = new ViewHolder_();
                viewHolder_.nameText = (TextView) view.findViewById(R.id.change_city_grid_item_name);
                view.setTag(viewHolder_);
            } else {
                viewHolder_ = (ViewHolder_) view.getTag();
            }
            viewHolder_.nameText.setText(cities.get(i));
            return view;
        }
    }
}
