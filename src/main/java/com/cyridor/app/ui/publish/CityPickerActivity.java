/*
 * Lets the user pick a city and returns its name to the caller as an Intent extra under KeyCity
 * with RESULT_OK; leaving any other way returns RESULT_CANCELED. A background thread loads and
 * sorts the city list and records the first city of each letter section. It then hands control to
 * the UI thread, which attaches the adapter and draws a letter header above each section's first
 * row. Alongside this, eight hot-city views and a one-shot location lookup give two shortcuts that
 * end the activity with the same result.
 */
package com.cyridor.app.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cyridor.app.R;
import com.cyridor.app.bean.CityData;
import com.cyridor.app.model.CityItem;
import com.cyridor.app.utils.DensityUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityPickerActivity extends Activity {

    /**
     * "#" at index 0 is the catch-all section for names that are null, blank or do not start with
     * A–Z.
     */
    private static String OTHER = "#";
    private static int OTHER_INDEX = 0;
    private static String[] mSections = {OTHER, "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private List<CityItem> cityList;
    private SwipeRefreshLayout swipe_refresh;
    private AMapLocationClient mLocationClient;

    /**
     * Maps each section string to the first city of that section in sorted order. The adapter
     * compares rows against it by identity to decide where headers appear.
     */
    private Map<String, CityItem> mapFirstSectionCity = new HashMap<String, CityItem>();
    /**
     * Extra key under which finishWithResult stores the chosen city name.
     */
    public static final String KeyCity = "city";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_picker);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Set as the default, so finishing through the back button or system back reports a
        // cancel. Only finishWithResult replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);
        // The progress indicator's end offset is 100dp, converted to pixels for this display.
        swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100.0F));
        // Posted rather than called directly, so the spinner is turned on only after the layout
        // has been laid out.
        swipe_refresh.post(new Runnable() {
            @Override
            public void run() {
                swipe_refresh.setRefreshing(true);
            }
        });

        // cityList and mapFirstSectionCity are filled on this thread. The UI thread reads them
        // only after runOnUiThread below, so the adapter never sees a half-built list.
        new Thread() {
            @Override
            public void run() {
                super.run();

                cityList = CityData.getSampleContactList();
                // Sorts by the index string. Items with a null index go first (lhs non-null vs rhs
                // null returns 1), and two nulls compare equal.
                Collections.sort(cityList, new Comparator<CityItem>() {
                    @Override
                    public int compare(CityItem lhs, CityItem rhs) {
                        if (lhs.getItemForIndex() != null && rhs.getItemForIndex() != null) {
                            return lhs.getItemForIndex().compareTo(rhs.getItemForIndex());
                        } else if (lhs.getItemForIndex() != null) {
                            return 1;
                        } else {
                            return rhs.getItemForIndex() != null ? -1 : 0;
                        }
                    }
                });

                for (CityItem city : cityList) {
                    String sec_string = getSectionString(city.getItemForIndex());
                    // The list is already sorted, so keeping only the first insertion per key
                    // records the earliest city of each section.
                    if (!mapFirstSectionCity.containsKey(sec_string)) {
                        mapFirstSectionCity.put(sec_string, city);
                    }
                }

                CityPickerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                        // The spinner stays up another 1000 ms after the list is bound, then
                        // hides.
                        swipe_refresh.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipe_refresh.setRefreshing(false);
                            }
                        }, 1000);

                    }
                });
            }
        }.start();

        bindAction();
        startLocate();
    }

    @Override
    protected void onDestroy() {
        // Guarded because the location listener may already have stopped the client and cleared
        // this field.
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    private void startLocate() {
        mLocationClient = new AMapLocationClient(this);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The first non-null callback stops and drops the client, so the location is
                // looked up only once.
                if (aMapLocation != null) {
                    mLocationClient.stopLocation();
                    mLocationClient = null;
                    String city = aMapLocation.getCity();

                    if (null != city && city.length() > 0) {
                        // A trailing 市 is removed, so a reported "X市" shows and returns as "X". A
                        // one-character "市" becomes an empty string.
                        if (city.substring(city.length() - 1, city.length()).equals("市")) {
                            city = city.substring(0, city.length() - 1);
                        }

                        TextView current_location = (TextView) findViewById(R.id.current_location);
                        current_location.setText(city);
                        current_location.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The text shown in the view is the city that gets returned.
                                if (v instanceof TextView) {
                                    finishWithResult(((TextView) v).getText().toString());
                                }
                            }
                        });
                    }
                }
            }
        });
        mLocationClient.startLocation();
    }

    private void bindAction() {
        View btnHot1 = findViewById(R.id.btn_hot_1);
        View btnHot2 = findViewById(R.id.btn_hot_2);
        View btnHot3 = findViewById(R.id.btn_hot_3);
        View btnHot4 = findViewById(R.id.btn_hot_4);
        View btnHot5 = findViewById(R.id.btn_hot_5);
        View btnHot6 = findViewById(R.id.btn_hot_6);
        View btnHot7 = findViewById(R.id.btn_hot_7);
        View btnHot8 = findViewById(R.id.btn_hot_8);

        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every hot-city view shares this listener and returns its own displayed text.
                // Button extends TextView, so buttons pass this check.
                if (v instanceof TextView) {
                    finishWithResult(((TextView) v).getText().toString());
                }
            }
        };

        btnHot1.setOnClickListener(action);
        btnHot2.setOnClickListener(action);
        btnHot3.setOnClickListener(action);
        btnHot4.setOnClickListener(action);
        btnHot5.setOnClickListener(action);
        btnHot6.setOnClickListener(action);
        btnHot7.setOnClickListener(action);
        btnHot8.setOnClickListener(action);
    }

    private void finishWithResult(String city) {
        Intent intent = new Intent();
        intent.putExtra(KeyCity, city);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the uppercase first letter when it is one of A–Z, otherwise "#". For example, "
     * beijing" trims to "beijing" and gives "B", while a name starting with a Chinese character
     * gives "#".
     */
    public String getSectionString(String str) {
        if (str == null) {
            return mSections[OTHER_INDEX];
        }
        str = str.trim();
        if (str.length() == 0) {
            return mSections[OTHER_INDEX];
        }
        String c = String.valueOf(str.charAt(0)).toUpperCase();
        for (int i = 0, length = mSections.length; i < length; i++) {
            if (mSections[i].equals(c)) {
                return mSections[i];
            }
        }
        return mSections[OTHER_INDEX];
    }

    private ListView listVew;
    /**
     * Rows are read straight from cityList by position. getItem and getItemId are not used by the
     * click handler, which also indexes cityList.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Hides the list whenever there is nothing to show. This relies on listVew being
            // assigned before the adapter is attached, which updateList ensures.
            if (cityList != null) {
                if (cityList.size() == 0) {
                    listVew.setVisibility(View.GONE);
                } else {
                    listVew.setVisibility(View.VISIBLE);
                }
                return cityList.size();
            } else {
                listVew.setVisibility(View.GONE);
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on both branches to clear values left
            // from a previous city.
            if (convertView == null) {
                convertView = View.inflate(CityPickerActivity.this, R.layout.city_list_item, null);
            }

            CityItem item = cityList.get(position);
            TextView capital = (TextView) convertView.findViewById(R.id.capital);
            String secString = getSectionString(item.getItemForIndex());
            CityItem curiCity = mapFirstSectionCity.get(secString);

            // Identity comparison works because the map holds the same CityItem instances as
            // cityList. Only a section's first row gets the header.
            if (curiCity == item) {
                capital.setText(secString);
                capital.setVisibility(View.VISIBLE);
            } else {
                capital.setText(null);
                // INVISIBLE rather than GONE keeps the header's space, so city names stay aligned
                // across rows with and without a header.
                capital.setVisibility(View.INVISIBLE);
            }

            TextView tvCity = (TextView) convertView.findViewById(R.id.city_name);
            tvCity.setText(item.getChineseName());
            return convertView;
        }
    };

    private void updateList() {

        // The view lookup and click listener are set up only on the first call. Later calls just
        // refresh.
        if (listVew == null) {
            listVew = (ListView) findViewById(R.id.list);
            listVew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Read before finishing. The returned value is the Chinese name, not the index
                    // string.
                    CityItem entity = cityList.get(position);
                    updateList();

                    finishWithResult(entity.getChineseName());
                }
            });
        }

        // The first call attaches the adapter, and later calls only notify it that the data
        // changed.
        if (listVew.getAdapter() == null) {
            listVew.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
