/*
 * Shows place-search tips in the platform's two-line list layout, with the tip's name on the first
 * line and its district on the second.
 */
package com.cyridor.app.fx.others;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入提示的列表：每行是提示的名称和所在区域，getItem 为 Tip。
 */
public class SearchAdapter extends ArrayAdapter<Tip> {

    public SearchAdapter(Context context, List<Tip> tips) {
        // The tips are copied into a new ArrayList, so add or clear on this adapter leaves the
        // caller's list alone. ArrayAdapter first fills text1 with toString, and getView then
        // overwrites it with the name.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Tip>(tips));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Tip tip = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(tip.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(tip.getDistrict());
        return view;
    }
}
