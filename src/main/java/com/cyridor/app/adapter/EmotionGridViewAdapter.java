/*
 * Fills one grid page of emotions. Each name is turned into a drawable by EmotionUtils according
 * to the map type, and one extra trailing cell shows the system delete icon. Cells are square
 * ImageViews sized by itemWidth and reused when the grid passes a convertView.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyridor.app.utils.EmotionUtils;

import java.util.List;

/**
 * 一页表情格子：各表情的图片，最后一格是删除键（它的 getItem 为 null）。
 */
public class EmotionGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> emotionNames;
    private final int itemWidth;
    private final int emotionMapType;

    public EmotionGridViewAdapter(Context context, List<String> emotionNames, int itemWidth, int emotionMapType) {
        this.context = context;
        this.emotionNames = emotionNames;
        this.itemWidth = itemWidth;
        this.emotionMapType = emotionMapType;
    }

    @Override
    public int getCount() {
        // One extra cell for the delete key; e.g. 20 names give 21 cells, with the delete key at
        // position 20.
        return emotionNames.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < emotionNames.size() ? emotionNames.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This adapter has only one view type, so any recycled cell is an ImageView built below.
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(context);
            // itemWidth sets both width and height, keeping the cells square.
            image.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        }
        if (position < emotionNames.size()) {
            image.setImageResource(EmotionUtils.getImgByName(emotionMapType, emotionNames.get(position)));
        } else {
            image.setImageResource(android.R.drawable.ic_input_delete);
        }
        return image;
    }
}
