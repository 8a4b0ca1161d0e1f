package com.cyridor.app.activity.myself;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubQuery;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.message.SearchPersonActivity;
import com.cyridor.app.adapter.AddFriendAdapter;
import com.cyridor.app.fragment.FragmentMap;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists users returned by a nearby query, minus already-followed contacts and the signed-in user.
 * Tapping a row opens a profile, and the follow button follows that user.
 */
public class AddFriendActivity extends BaseAcivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private LinearLayout searchLayout;
    RecyclerView recyclerView;
    AddFriendAdapter adapter;
    /**
     * Shared with the adapter and the listeners. Row positions index straight into this list, so
     * it is filled and trimmed in place.
     */
    ArrayList<Map<String, String>> nearbyUsers = new ArrayList<>();

    String logTag = AddFriendActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_add_friend);
        initViews();
        loadNearbyUsers();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText("添加朋友");
        searchLayout = (LinearLayout) findViewById(R.id.act_add_friend_search_ll);
        recyclerView = (RecyclerView) findViewById(R.id.act_add_friend_recyclerview);

        backButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadNearbyUsers() {
        // Cleared before the fetch because the callback appends to it.
        nearbyUsers.clear();
        // The two placeholders take longitude then latitude, in that order. Results are handled in
        // AddFriendActivity$1.
        HubDocument.fetchAll("user", HubQuery.builder().where("lng = ? and lat = ? and distance = 5.0").whereParams(new Object[]{FragmentMap.longitude, FragmentMap.latitude}).criteria(), new AddFriendActivity$1(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_add_friend_search_ll:
                //搜索
                Intent intent = new Intent(this, SearchPersonActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


}
