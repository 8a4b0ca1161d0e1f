/*
 * Shows the service tags near the map position as a single-choice list, lets the user narrow that
 * list by category from a pop-up, and broadcasts the chosen tag before closing the activity.
 * loadNearbyTags asks PTServeTag for tags around FragmentMap's coordinates, keeps a full copy in
 * allTags and puts the shown rows in tags, which the adapter renders. The checked row is tracked
 * in two places: the static selectedFlags array, built by the adapter's constructor, and
 * selectedPosition, which item clicks, the filter and the confirm button all read. A broadcast
 * with action "FragmentPubConditionService_pop" opens the filter pop-up; its receiver is
 * registered in onViewCreated and unregistered in onDestroy.
 */
package com.cyridor.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTServeTag;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.widget.BlankPageView;
import com.cyridor.app.widget.CircleTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布任务：服务标签
 */
public class FragmentPubConditionService extends Fragment {
    String logTag = "FragmentPubConditionService";
    LinearLayout blankPageLayout;
    RelativeLayout contentLayout;
    RecyclerView recyclerView;

    private double latitude;
    private double longitude;
    private Button confirmButton;
    NearByTagAdapter adapter;
    ArrayList<Map<String, String>> tags = new ArrayList<>();
    /**
     * Filtering rebuilds tags from this list, so it must stay a separate list object from tags.
     */
    ArrayList<Map<String, String>> allTags = new ArrayList<>(); // 供筛选用（按 id 前两位）
    /**
     * Index into both tags and selectedFlags.
     */
    int selectedPosition = 0; // 当前选中的位置
    /**
     * Static, so this list is shared by every instance. It is emptied when the nearby tags are
     * loaded again and when the fragment is destroyed.
     */
    private static ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * One entry per tag from the last load: 1 for the checked row and 0 for the rest. It is static
     * so the static adapter class can read it, and it is replaced whenever a new adapter is built.
     */
    static int[] selectedFlags;

    /**
     * tagIds[k - 1] is the id prefix for tagLabels[k], so label 1 filters on "00" and label 4 on
     * "04"; label 0 has no prefix and reloads everything instead.
     */
    String[] tagIds = {"00", "01", "02", "04"};
    /**
     * Static view references; onDestroy sets both to null.
     */
    static LinearLayout topLayout;
    private static LinearLayout popList;
    private String[] tagLabels = {"全部", "生活服务", "休闲娱乐", "专业服务", "其他"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_condition_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadNearbyTags();

        // 注册广播，收到后显示筛选条件弹窗
        IntentFilter filter = new IntentFilter("FragmentPubConditionService_pop");
        // Must stay paired with the unregisterReceiver call in onDestroy.
        getActivity().registerReceiver(popReceiver, filter);
    }

    private void initViews(View view) {
        blankPageLayout = (LinearLayout) view.findViewById(R.id.fragment_condition_service_blank_page_ll);
        contentLayout = (RelativeLayout) view.findViewById(R.id.fragment_condition_service_content_rl);
        topLayout = (LinearLayout) view.findViewById(R.id.fragment_condition_service_top_ll);
        popList = (LinearLayout) view.findViewById(R.id.top_screen_pop_list);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_condition_service);
        confirmButton = (Button) view.findViewById(R.id.btn_service_condition_queding);
        confirmButton.setOnClickListener(confirmListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * 获取周边服务标签
     */
    final void loadNearbyTags() {
        // The lists are emptied and the adapter is told right away, so the old rows are not shown
        // while the request runs.
        tags.clear();
        allTags.clear();
        checkBoxes.clear();
        // adapter is null until the first load that returns data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Reads FragmentMap's static coordinates at call time; note that the call below takes
        // longitude before latitude.
        latitude = FragmentMap.latitude;
        longitude = FragmentMap.longitude;
        PTServeTag.getNearbyTag(longitude, latitude, 5.0, new PTServeTag.GetCallback2() {
            @SuppressLint("LongLogTag")
            @Override
            public void onNearbyTags(ArrayList<Map<String, String>> ptServeTags) {
                Log.i(logTag, "ptServeTags    " + ptServeTags);
                if (ptServeTags != null) {
                    blankPageLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    // The adapter is given this same list object, so the filter's later edits to
                    // tags change what it shows after notifyDataSetChanged.
                    tags = ptServeTags;
                    // A separate copy, so clearing tags while filtering leaves the full set in
                    // place.
                    allTags.addAll(tags);
                    // Building the adapter resets selectedFlags to [1, 0, 0, ...], so
                    // selectedPosition is set back to 0 to match.
                    adapter = new NearByTagAdapter(getActivity(), tags);
                    selectedPosition = 0;
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new NearByTagAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Clear the old flag before setting the new one. selectedPosition
                            // always names the row flagged 1.
                            selectedFlags[selectedPosition] = 0;
                            selectedFlags[position] = 1;
                            adapter.notifyDataSetChanged();
                            selectedPosition = position;
                        }
                    });
                } else {
                    // A null result shows the blank page; tapping it calls loadNearbyTags again.
                    contentLayout.setVisibility(View.GONE);
                    blankPageLayout.setVisibility(View.VISIBLE);
                    blankPageLayout.removeAllViews();
                    final BlankPageView pageView = new BlankPageView("附近还没有服务，等待其他人添加", R.mipmap.icon_fuwukong);
                    pageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            loadNearbyTags();
                            blankPageLayout.setVisibility(View.GONE);
                            blankPageLayout.removeAllViews();
                        }
                    });
                    blankPageLayout.setVisibility(View.VISIBLE);
                    blankPageLayout.addView(pageView.getBlankView());
                }
            }
        });
    }

    // 确定
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops on an empty list. For example, if a filter leaves tags empty, 0 >= 0 and
            // nothing is sent.
            if (selectedPosition >= tags.size()) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction("PublishTaskPosiActivity_action_tag");
            // The receiver of "PublishTaskPosiActivity_action_tag" gets flag 3, the tag name and a
            // one-element list: [{id, tag}].
            intent.putExtra("flag", 3);
            ArrayList<Map<String, String>> service = new ArrayList<>();
            service.add(new HashMap<String, String>());
            service.get(0).put("id", tags.get(selectedPosition).get("id"));
            service.get(0).put("tag", tags.get(selectedPosition).get("tag_name"));
            intent.putExtra("service", service);
            intent.putExtra("name", tags.get(selectedPosition).get("tag_name"));
            getActivity().sendBroadcast(intent);
            // The activity is closed only after the broadcast has been sent.
            getActivity().finish();
        }
    };

    /**
     * Index into tagLabels of the active filter, used to place the check mark in the pop-up. 0
     * means all tags.
     */
    int filterIndex = 0;

    // 全部、生活服务、休闲娱乐、专业服务、其他
    public void showTopScreenPop() {
        topLayout.setVisibility(View.VISIBLE);
        // 加载筛选弹窗
        popList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
        for (int j = 0; j < tagLabels.length; j++) {
            View popview = inflater.inflate(R.layout.top_screen_pop_item, null);
            TextView itemTv = (TextView) popview.findViewById(R.id.top_screen_pop_item_tv);
            ImageView itemImg = (ImageView) popview.findViewById(R.id.top_screen_pop_item_img);
            if (j == filterIndex) {
                itemImg.setVisibility(View.VISIBLE);
                // The check mark is blue when TimeApplication.pushMode is 1 and red for any other
                // value.
                if (TimeApplication.pushMode == 1) {
                    itemImg.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.icon_gou_blue));
                } else {
                    itemImg.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.icon_gou_red));
                }
            } else {
                itemImg.setVisibility(View.GONE);
            }
            itemTv.setText(tagLabels[j]);
            // The row index is stored here and read back in the click handler below.
            popview.setTag(j);
            popview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    filterIndex = position;
                    if (position == 0) { // 全部
                        // "All" fetches from the server again rather than copying allTags back.
                        loadNearbyTags();
                    } else { // 筛选
                        if (allTags != null && allTags.size() > 0) {
                            if (tags != null) {
                                tags.clear();
                            }
                            for (int i = 0; i < allTags.size(); i++) {
                                // Example: row 2 uses tagIds[1] = "01", so a tag with id "0107" is
                                // kept and one with id "0203" is dropped.
                                String filterPrefix = tagIds[position - 1];
                                // Each id needs at least two characters here.
                                String tagId = allTags.get(i).get("id").substring(0, 2);
                                if (filterPrefix.equals(tagId)) {
                                    tags.add(allTags.get(i));
                                }
                            }
                            // Clears the old check and selects the first row of the filtered list.
                            // The filtered list is a subset of allTags, whose size matches
                            // selectedFlags, so index 0 and the old position stay in range.
                            selectedFlags[selectedPosition] = 0;
                            selectedPosition = 0;
                            if (tags.size() > 0) {
                                selectedFlags[0] = 1;
                            }
                            // adapter is not null here, because allTags is only filled in the same
                            // block that creates the adapter.
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The pop-up closes after any row is chosen.
                    topLayout.setVisibility(View.GONE);
                }
            });
            popList.addView(popview);
        }
        Animation anim = AnimationUtils.loadAnimation(TimeApplication.getInstance().getApplicationContext(), R.anim.activity_translate_out);
        popList.startAnimation(anim);

        // 弹窗外部点击事件
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topLayout.setVisibility(View.GONE);
            }
        });
    }

    private BroadcastReceiver popReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent i){
            // Broadcast receivers run on the main thread, so the pop-up views can be changed
            // directly.
            showTopScreenPop();
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popReceiver != null) {
            getActivity().unregisterReceiver(popReceiver);
        }
        // Empties the static list and drops the static view references when this fragment goes
        // away.
        checkBoxes.clear();
        topLayout = null;
        popList = null;
    }

    // 适配器
    public static class NearByTagAdapter extends RecyclerView.Adapter {
        private ArrayList<Map<String, String>> tags = new ArrayList<>();
        private Context context;
        OnRecyclerViewItemClickListener itemClickListener;

        public interface OnRecyclerViewItemClickListener {
            void onItemClick(View view, int position);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private CircleTextView titleView;
            private TextView nameView;
            private TextView peopleNumView;
            private CheckBox checkBox;

            public MyViewHolder(View itemView) {
                super(itemView);
                titleView = (CircleTextView) itemView.findViewById(R.id.condition_service_item_title);
                nameView = (TextView) itemView.findViewById(R.id.condition_service_item_name);
                peopleNumView = (TextView) itemView.findViewById(R.id.condition_service_item_peoplenum);
                checkBox = (CheckBox)itemView.findViewById(R.id.condition_service_item_checkbox);
            }
        }

        public NearByTagAdapter(Context context, ArrayList<Map<String, String>> tags) {
            this.tags = tags;
            this.context = context;
            // The array is sized to this tag list with the first row checked; an empty list gives
            // a zero-length array.
            selectedFlags = new int[tags.size()];
            for (int i = 0; i < selectedFlags.length; i++) {
                if (i == 0) {
                    selectedFlags[i] = 1;
                } else {
                    selectedFlags[i] = 0;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((MyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        public MyViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.condition_service_item, parent, false);
            // Holders are reused, so the click reads the position that bindItemView last stored in
            // the view's tag.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, (int) v.getTag());
                    }
                }
            });
            return new MyViewHolder(itemView);
        }

        public void bindItemView(MyViewHolder holder, int position) {
            if (position < tags.size()) {
                // The round badge shows the first character of the trimmed name, so each name must
                // be non-blank.
                holder.titleView.setNotifiText(tags.get(position).get("tag_name").trim().charAt(0) + "");
                holder.nameView.setText(tags.get(position).get("tag_name"));
                holder.peopleNumView.setText("当前有" + tags.get(position).get("count") + "提供服务");
                holder.itemView.setTag(position);
                // Only the row-0 checkbox from the first bind after the list is cleared gets
                // recorded.
                if (checkBoxes.size() == 0 && position == 0) {
                    checkBoxes.add(holder.checkBox);
                }
                if (selectedFlags[position] == 1) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                if (position < ConstLabel.COLOR_PALETTE.length) {
                    holder.titleView.setBackgroundColor(Color.parseColor(ConstLabel.COLOR_PALETTE[position]));
                } else {
                    // The palette index wraps around. For example, with 8 colours, position 19
                    // gives j = 2 and k = 3.
                    int j = position / ConstLabel.COLOR_PALETTE.length;
                    int k = position - j * ConstLabel.COLOR_PALETTE.length;
                    holder.titleView.setBackgroundColor(Color.parseColor(ConstLabel.COLOR_PALETTE[k]));
                }
            }
        }
    }
}
