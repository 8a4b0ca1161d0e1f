/*
 * Shows the tag reviews for the id passed in the launching intent's "pj" extra, as a vertical
 * list. onCreate stores that id, sets up the back button, title and RecyclerView, then asks
 * PTTagReview.getTagReviews for the reviews. Its callback wraps them in a UserEvaluateAdapter and
 * attaches it to the list.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.UserEvaluateAdapter;
import com.cyridor.app.model.PTTagReview;

import java.util.ArrayList;

public class EvaluateListActivity extends BaseAcivity{
    private ImageView backButton;
    private TextView titleText;
    RecyclerView recyclerView;
    private String pjId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_join_man_evaluate);
        Bundle extras = getIntent().getExtras();
        pjId = extras.getString("pj");
        // initViews must run before loadTagReviews, because the callback sets the adapter on
        // recyclerView, which initViews assigns.
        initViews();
        loadTagReviews();
    }


    private void initViews(){
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("评价");

        recyclerView = (RecyclerView) findViewById(R.id.act_join_man_evaluate_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //init animation
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadTagReviews(){
        PTTagReview.getTagReviews(pjId, new PTTagReview.GetCallback() {
            @Override
            public void onReviewsLoaded(ArrayList<PTTagReview> parseObjectList) {
                // On a null result no adapter is attached, so the list shows no rows.
                if (parseObjectList == null) {
                    return;
                }

                UserEvaluateAdapter adapter = new UserEvaluateAdapter(EvaluateListActivity.this, parseObjectList);
                recyclerView.setAdapter(adapter);
            }
        });
    }
}
