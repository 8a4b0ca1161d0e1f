/*
 * Lets the user pick an address, either from a history of earlier picks or from live input tips
 * fetched while typing, and returns it to the caller. onCreate reads the current address extra and
 * sets up the views, then loadHistory builds the history rows from the "lishi_" preferences file.
 * Each text change fires an asynchronous tip query, and matching responses rebuild the result
 * list. Tapping a tip stores it in the history before returning. Results carry "address" and
 * "city" extras: tips, cancel and Back return RESULT_OK, and history rows return 222.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.cyridor.app.R;
import com.cyridor.app.adapter.SearchAddressAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAddressActivity extends BaseAcivity implements
        Inputtips.InputtipsListener {

    EditText searchEdit;
    TextView cancelText, historyClearText;
    ImageView clearButton;
    RecyclerView resultRecyclerView;
    ScrollView historyScroll;
    /**
     * Holds one map per history index, filled in reverse index order, so entry k belongs to
     * preference key "lishi_str" + (size - 1 - k).
     */
    ArrayList<Map<String, String>> historyList = new ArrayList<Map<String, String>>();
    private String addr;
    private TextView currentText;
    /**
     * Rebuilt on each accepted tip response. Item clicks index into it by adapter position.
     */
    ArrayList<Map<String, String>> tipList;
    private SearchAddressAdapter adapter;
    LinearLayout historyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_search_address);
        // The launching intent must carry extras, because without a bundle getExtras returns null
        // and this line throws. The "addr" value is only displayed in currentText.
        addr = getIntent().getExtras().getString("addr");
        initViews();
        loadHistory();
    }

    private void initViews() {
        clearButton = (ImageView) findViewById(R.id.act_search_address_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });
        cancelText = (TextView) findViewById(R.id.act_search_address_cancel_tv);
        searchEdit = (EditText) findViewById(R.id.act_search_address_et);
        currentText = (TextView) findViewById(R.id.act_search_address_current_tv);
        historyScroll = (ScrollView) findViewById(R.id.act_search_address_sv_history);
        historyLayout = (LinearLayout) findViewById(R.id.act_search_address_history_ll);
        historyClearText = (TextView) findViewById(R.id.act_search_address_history_clear_tv);
        resultRecyclerView = (RecyclerView) findViewById(R.id.act_search_address_search_recyclerview);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed text back as the address with an empty city, or empty strings
                // for both when nothing is typed.
                if (searchEdit.getText().toString().isEmpty()) {

                    finishWithResult("", "");
                } else {
                    finishWithResult(searchEdit.getText().toString(), "");
                }
            }
        });
        currentText.setText(addr);
        historyClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the whole file also restarts key numbering, since new entries are keyed
                // by the current entry count.
                getSharedPreferences("lishi_", MODE_PRIVATE).edit().clear()
                        .commit();
                historyLayout.removeAllViews();
                historyClearText.setVisibility(View.GONE);
            }
        });

        searchEdit.addTextChangedListener(textWatcher);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultRecyclerView.setLayoutManager(mLayoutManager);
        resultRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadHistory() {
        SharedPreferences sp = getSharedPreferences("lishi_", MODE_PRIVATE);
        // The history scroll is shown only when at least one entry is stored. The result list
        // stays hidden until text is typed.
        if (sp.getAll() != null) {
            if (sp.getAll().size() > 0) {
                historyScroll.setVisibility(View.VISIBLE);
                resultRecyclerView.setVisibility(View.GONE);
            } else {
                historyScroll.setVisibility(View.GONE);
                resultRecyclerView.setVisibility(View.GONE);
            }
            // Walks indices from newest (size - 1) to oldest, so the most recent pick is shown
            // first. This relies on keys running from "lishi_str0" to "lishi_str" + (size - 1), as
            // the tip click handler writes them.
            for (int i = sp.getAll().size() - 1; i >= 0; i--) {
                // A missing or empty value still adds a blank map, which keeps historyList
                // positions aligned with the tags below, but it gets no row.
                if (sp.getAll().get("lishi_str" + i) == null
                        || "".equals(sp.getAll().get("lishi_str" + i))) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", "");
                    map.put("city", "");
                    historyList.add(map);
                } else {
                    String str = sp.getAll().get("lishi_str" + i).toString();
                    // Values have the form name_city_address. The -1 limit keeps trailing empty
                    // fields, so "A_B_" splits into three parts and ss[2] is empty rather than
                    // absent.
                    String ss[] = str.split("_", -1);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", ss[0]);
                    map.put("city", ss[1]);
                    historyList.add(map);
                    final View view = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.activity_search_address_item, null);
                    TextView titleTextView = (TextView) view.findViewById(R.id.activity_search_address_item_title);
                    TextView addrTextView = (TextView) view.findViewById(R.id.activity_search_address_item_address);
                    titleTextView.setText(ss[0]);
                    if (ss.length > 2) {
                        addrTextView.setText(ss[2]);
                    }
                    // The tag holds the preference index i, which is converted back to a
                    // historyList position on click.
                    view.setTag("" + i);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .isActive()) {
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(
                                                v
                                                        .getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            // Example: with 3 entries, i = 2 went to historyList[0] and i = 0 to
                            // historyList[2], so tapping the row tagged "0" reads position 3 - 0 -
                            // 1 = 2.
                            int num = Integer.parseInt(v.getTag().toString());
                            Intent mIntent = new Intent();
                            mIntent.putExtra("address",
                                    historyList.get(historyList.size() - num - 1).get("name"));
                            mIntent.putExtra("city",
                                    historyList.get(historyList.size() - num - 1).get("city"));
                            // Unlike tips and cancel, a history pick returns result code 222
                            // rather than RESULT_OK.
                            SearchAddressActivity.this.setResult(222, mIntent);
                            SearchAddressActivity.this.finish();
                        }
                    });
                    historyLayout.addView(view);
                    // A 1-pixel divider is appended after every row except the newest one, which
                    // is added first.
                    if (i != sp.getAll().size() - 1) {
                        View line = new View(getApplicationContext());
                        line.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                        line.setBackgroundColor(getResources().getColor(R.color.line_h));
                        historyLayout.addView(line);
                    }

                }
            }
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // 更新listview的显示
            if (searchEdit.getText().toString().isEmpty()) {
                // With empty text, the history reappears only if it has rows.
                resultRecyclerView.setVisibility(View.GONE);
                historyScroll.setVisibility(historyLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            } else {
                resultRecyclerView.setVisibility(View.VISIBLE);
                historyScroll.setVisibility(View.GONE);
            }
            // A query is sent on every change, even when the text becomes empty. keyword is
            // captured so that the response can be checked against the text when it arrives.
            final String keyword = searchEdit.getText().toString();
            InputtipsQuery inputquery = new InputtipsQuery(keyword, null);
            inputquery.setCityLimit(true);
            Inputtips inputTips = new Inputtips(SearchAddressActivity.this,
                    inputquery);
            inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                @Override
                public void onGetInputtips(List<Tip> tips, int rCode) {
                    // Drops responses whose keyword no longer matches the current text, so a
                    // slower earlier request cannot replace the results for newer text.
                    if (keyword.equals(searchEdit.getText().toString())) {
                        SearchAddressActivity.this.onGetInputtips(tips, rCode);
                    }
                }
            });
            inputTips.requestInputtipsAsyn();
            // Only the label changes here. The cancel handler decides the result from the text
            // itself.
            if (!searchEdit.getText().toString().isEmpty()) {
                clearButton.setVisibility(View.VISIBLE);
                cancelText.setText("确定");
            } else {
                clearButton.setVisibility(View.GONE);
                cancelText.setText("取消");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        // Only rCode 1000 rebuilds the list. Any other code leaves the previous results and
        // adapter in place.
        if (rCode == 1000) {
            this.tipList = new ArrayList<Map<String, String>>();
            LayoutInflater inflater = LayoutInflater
                    .from(getApplicationContext());
            for (int i = 0; i < tips.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", tips.get(i).getName());
                map.put("address", tips.get(i).getDistrict());
                // The "city" key holds the tip's adcode and "address" holds its district. These
                // are the values that history stores and that the city extra returns.
                map.put("city", tips.get(i).getAdcode());
                this.tipList.add(map);
            }
            // A new adapter and click listener are created for each accepted response.
            adapter = new SearchAddressAdapter(this, this.tipList);
            resultRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new SearchAddressAdapter.OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, int num) {
                    if (((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .isActive()) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(view
                                                .getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    SharedPreferences sp = getSharedPreferences("lishi_",
                            MODE_PRIVATE);
                    // a is the current entry count, used as the next key index so that keys stay
                    // consecutive from 0, as loadHistory expects.
                    int a = 0;
                    if (sp.getAll() != null && sp.getAll().size() > 0) {
                        a = sp.getAll().size();
                    }
                    // A tip already saved under the same name_city_address value is not stored
                    // again.
                    if (!sp.getAll()
                            .containsValue(
                                    tipList.get(num).get("name")
                                            + "_"
                                            + tipList.get(num).get("city")
                                            + "_"
                                            + tipList.get(num).get("address"))) {
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("lishi_str" + a,
                                tipList.get(num).get("name") + "_"
                                        + tipList.get(num).get("city") + "_"
                                        + tipList.get(num).get("address"));
                        // commit writes synchronously, so the entry is on disk before the activity
                        // finishes.
                        ed.commit();
                    }
                    Intent mIntent = new Intent();
                    mIntent.putExtra("address",
                            tipList.get(num).get("name"));
                    mIntent.putExtra("city", tipList.get(num).get("city"));
                    SearchAddressActivity.this.setResult(Activity.RESULT_OK,
                            mIntent);
                    SearchAddressActivity.this.finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with empty strings before the default handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult("", "");
        }

        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult(String searchString, String searchCity) {
        // Hides the keyboard using the decor view's window token, since no clicked view is
        // available here.
        if (((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .isActive()) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindow().getDecorView()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("address", searchString);
        mIntent.putExtra("city", searchCity);
        SearchAddressActivity.this.setResult(Activity.RESULT_OK,
                mIntent);
        finish();
    }
}
