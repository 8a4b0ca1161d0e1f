/*
 * Lists PTTimeService entries in a RecyclerView in one of two modes. Mode 0 shows a forward arrow
 * per item. Any other mode shows a checkbox that starts from checkedStates and reports each toggle
 * to MyServiceActivity.setCheckState by position. Each item also shows the service type as a name
 * and a one-character badge, tinted from ConstLabel.COLOR_PALETTE in a repeating cycle. Item
 * clicks reach the registered listener with the position stored in the view's tag.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.myself.MyServiceActivity;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.widget.CircleTextView;

import java.util.ArrayList;

/**
 * Package com.cyridor.app.adapter
 * 服务适配器
 */
public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private int viewMode; // 显示模式，0：正常模式；其他：编辑模式
    /**
     * Must have at least getItemCount() entries, because bindViewHolder indexes it by position.
     * The adapter reads this array but never writes to it.
     */
    private int[] checkedStates; // 选中状态，数组长度为条目数，每个条目值表示选中与否，0：未选中；1：选中
    private OnRecyclerViewItemClickListener itemClickListener;
    private ArrayList<PTTimeService> items;

    public ServiceAdapter(Context context, ArrayList<PTTimeService> items, int viewMode, int[] checkedStates) {
        this.items = items;
        this.context = context;
        this.viewMode = viewMode;
        this.checkedStates = checkedStates;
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
        View convertView = LayoutInflater.from(context).inflate(R.layout.my_service_item, parent, false);
        // The listener reads the tag, so a recycled holder reports its current position rather
        // than the one it was created for.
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

    /**
     * 加载数据
     *
     */
    public void bindViewHolder(final MyViewHolder holder, final int position) {
        holder.itemView.setTag(position);
        // The mode is fixed at construction, so every holder shows the same controls.
        if (viewMode == 0) {
            holder.goView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.goView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // In edit mode this replaces the listener from createItemViewHolder with an equivalent
            // one that also reads the position from the tag.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, (int) view.getTag());
                    }
                }
            });
        }

        // 复用的视图上旧的监听器不应因下面的 setChecked 而触发
        holder.checkBox.setOnCheckedChangeListener(null);
        // Sets the box from the shared state array. Any non-zero value counts as checked.
        if (checkedStates[position] == 0) {
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }

        // The new listener captures this bind's position, so a toggle reports 1 for checked or 0
        // for unchecked to the activity for the correct item.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    MyServiceActivity.setCheckState(position, 1);
                } else {
                    MyServiceActivity.setCheckState(position, 0);
                }
            }
        });

        // The badge shows the first character of the trimmed type. A null, empty or blank type leaves
        // both the badge and the name unset.
        if (items.get(position).getType() != null && !"".equals(items.get(position).getType().trim())) {
            holder.guideView.setNotifiText(items.get(position).getType().trim().charAt(0) + ""); // 设置通知文本
            holder.nameView.setText(items.get(position).getType()); // 设置名称
        }
        // 打散引导栏颜色
        if (position < ConstLabel.COLOR_PALETTE.length) {
            holder.guideView.setBackgroundColor(Color.parseColor(ConstLabel.COLOR_PALETTE[position]));
        } else {
            // Subtracting n full palette cycles gives the position modulo the palette length. For
            // example, with 5 colors, position 12 gives n = 2 and index 12 - 10 = 2; the branch
            // above is the n = 0 case.
            int n = position / ConstLabel.COLOR_PALETTE.length;
            holder.guideView.setBackgroundColor(Color.parseColor(ConstLabel.COLOR_PALETTE[position - n * ConstLabel.COLOR_PALETTE.length]));
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView goView; // 跳转箭头
        private CircleTextView guideView; // 引导栏
        private CheckBox checkBox; // 复选框
        private TextView nameView; // 名称

        public MyViewHolder(View view) {
            super(view);
            guideView = (CircleTextView)view.findViewById(R.id.my_service_item_guide_tv);
            nameView = (TextView)view.findViewById(R.id.my_service_item_name_tv);
            goView = (ImageView)view.findViewById(R.id.my_service_item_go_iv);
            checkBox = (CheckBox)view.findViewById(R.id.my_service_item_check);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener{
        public void onItemClick(View view, int position);
    }

}
