/*
 * Shows nearby users in a selectable list and reports the chosen ones back by broadcast. The
 * initial list comes through loadNearbyUsers and UsersResultHandler, while filter broadcasts flow
 * through FilterReceiver, FilterMessageHandler and FetchUsersHandler, each rewriting the
 * package-private users, selectedFlags and adapter fields. Row clicks and the select-all box edit
 * selectedFlags, which runs parallel to users, and the confirm button turns the flagged rows into
 * an outgoing broadcast before finishing the host activity.
 */
package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.NearByUserAdapter;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

public class FragmentPubConditionNearBy extends Fragment implements View.OnClickListener {
    RecyclerView recyclerView;
    LinearLayout blankLayout;
    LinearLayout contentLayout;
    private Button confirmButton;
    TextView countText;
    TextView selectAllText;
    CheckBox selectAllCheckBox;
    NearByUserAdapter adapter;
    /**
     * One entry per row of users, 1 for selected and 0 for not; null until a result handler has
     * installed a list.
     */
    int[] selectedFlags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_condition_nearby, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("FragmentPubConditionNearBy_screens");
        // Filter broadcasts are received from here until onDestroy unregisters the receiver.
        this.getActivity().registerReceiver(filterReceiver, intentFilter);

        // Views are bound before loading because the result handlers write to blankLayout,
        // contentLayout and recyclerView.
        initViews(view);

        loadNearbyUsers();
    }

    private void initViews(View view) {
        this.blankLayout = (LinearLayout) view.findViewById(R.id.fragment_condition_nearby_blank_page_ll);
        this.contentLayout = (LinearLayout) view.findViewById(R.id.fragment_condition_nearby_content_ll);
        this.countText = (TextView) view.findViewById(R.id.tv_peoplenum_condition_nearby);
        this.selectAllText = (TextView) view.findViewById(R.id.tv_all_select_condition_nearby);
        this.selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_all_select_condition_nearby);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_condition_nearby);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(mLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.confirmButton = (Button) view.findViewById(R.id.btn_nearby_condition_queding);
        this.confirmButton.setOnClickListener(this);
        this.selectAllCheckBox.setOnCheckedChangeListener(new SelectAllListener(this));
    }

    /**
     * Scratch buffer the result handlers reset and refill per user while joining pro entries.
     */
    String positionBuilder = "";
    String logTag = "FragmentPubConditionNearBy";
    ArrayList<Map<String, String>> users = new ArrayList<>();

    /**
     * Set to 1 only while a row click unchecks the select-all box, so SelectAllListener keeps the
     * remaining flags instead of clearing them.
     */
    int ignoreCheckChange = 0;

    /**
     * Name of the logged-in user, compared with each document's id so the initial list leaves that
     * user out.
     */
    String currentUserName = null;

    final void loadNearbyUsers() {
        // Cleared first because UsersResultHandler appends to users and sizes selectedFlags from
        // it.
        this.users.clear();
        HubUser user = HubUser.current();
        if(user != null)
            this.currentUserName = user.getName();

        // Unfiltered query around the current map coordinates with a fixed distance of 5.0;
        // results go to UsersResultHandler.
        HubDocument.fetchAll("user", HubQuery.builder()
                .where("lng = ? and lat = ? and distance = 5.0")
                .whereParams(FragmentMap.longitude,
                        FragmentMap.latitude)
                .criteria(), new UsersResultHandler(this));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nearby_condition_queding:
                ArrayList<String> nearBy = new ArrayList<>();
                ArrayList<String> selectNames = new ArrayList<>();

                // The null check covers a confirm before any list has loaded, which then falls
                // through to the toast.
                for (int i = 0; this.selectedFlags != null && i < this.selectedFlags.length; i++) {
                    if (this.selectedFlags[i] == 1) {
                        nearBy.add(this.users.get(i).get("uid"));
                        // Rows without a nickname are named by uid instead.
                        if (this.users.get(i).get("nickname") != null && !"".equals(this.users.get(i).get("nickname"))) {
                            selectNames.add(this.users.get(i).get("nickname"));
                        } else {
                            selectNames.add(this.users.get(i).get("uid"));
                        }
                    }
                }

                if (nearBy.size() == 0) {
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "请选择一个人");
                    return;
                }

                String selectName = "";
                // Names are joined with "、" and no trailing separator; e.g. ["A","B","C"] gives
                // "A、B、C".
                for (int i = 0; i < selectNames.size(); i++) {
                    if (i == selectNames.size() - 1) {
                        selectName = selectName + selectNames.get(i);
                    } else {
                        selectName = selectName + selectNames.get(i) + "、";
                    }
                }
                Intent intent = new Intent();
                intent.setAction("PublishTaskPosiActivity_action_tag");
                intent.putExtra("flag", 2);
                intent.putExtra("name", selectName);
                intent.putStringArrayListExtra("nearby", nearBy);

                // Selected uids go out under "nearby", with flag 2 and the joined names, and the
                // activity then finishes.
                this.getActivity().sendBroadcast(intent);

                this.getActivity().finish();

                break;
            default:
                break;

        }
    }

    private BroadcastReceiver filterReceiver = new FilterReceiver(this);

    int gender;
    String minAge;
    String maxAge;
    ArrayList<String> majors;
    ArrayList<String> professions;

    Handler filterHandler = new FilterMessageHandler(this);

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.filterReceiver != null) {
            this.getActivity().unregisterReceiver(this.filterReceiver);
        }
    }
}
