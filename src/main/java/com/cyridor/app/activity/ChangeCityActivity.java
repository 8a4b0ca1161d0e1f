/*
 * Lets the user pick a city and returns it to the calling screen as the "city" extra with result
 * code 111. onCreate sorts the loaded cities by sort key and groups their names into letter
 * sections; these feed the list adapter and the letter sidebar. A one-shot location fix fills in
 * the current-city row, and tapping that row returns its text. The sidebar scrolls the list to the
 * touched letter's section and briefly shows that letter in a toast. Leaving by the back button or
 * back key returns an empty string. The last created activity is kept in a static field so
 * getInstance can reach it.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.ChangeCityAdapter;
import com.cyridor.app.bean.CityData;
import com.cyridor.app.model.CityItem;
import com.cyridor.app.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 切换城市
 */
public class ChangeCityActivity extends BaseAcivity {

	RecyclerView cityRecyclerView;
	private List<CityItem> cityItems;
	private Map<String, CityItem> cityMap = new HashMap<String, CityItem>();

	AMapLocationClient locationClient;
	LinearLayout currentCityLayout;
	TextView currentCityText;
	/**
	 * Names grouped by first pinyin letter, one inner list per section, in sorted order; index i
	 * here matches index i in sectionTitleList and sectionTitles.
	 */
	private ArrayList<ArrayList<String>> sectionCities = new ArrayList<ArrayList<String>>();
	/**
	 * Working list for the section being filled while initCityData walks the sorted cities.
	 */
	private ArrayList<String> currentSectionCities;
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
	 * creation and after destruction.
	 */
	private static ChangeCityActivity instance;
	/**
	 * The sidebar reports a touch as an index into this array, so position 2 means "C".
	 */
	static String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z"};

	/*右侧列表*/
	private MyLetterListView letterListView;
	/**
	 * Array copy of sectionTitleList, which the sidebar listener searches.
	 */
	static String[] sectionTitles;
	private ArrayList<String> sectionTitleList = new ArrayList<String>();
	/*标题*/
	private ImageView backButton;
	private TextView titleText;

	private static int initialPosition = 0;

	/**
	 * Cancels a toast passed as msg.obj when arg1 is 1; the letter listener posts such a message
	 * 500 ms after showing its toast, which cuts the toast short.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				Toast toast = (Toast) msg.obj;
				toast.cancel();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_change_city);
		initViews();
		initCityData();
		initLocation();
		initRecyclerView();
		initLetterListener();
		// Published only after every init step has run, so a caller never gets a half-built
		// activity.
		instance = this;
	}

	public static ChangeCityActivity getInstance() {
		return instance;
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		titleText = (TextView) findViewById(R.id.title_text);
		currentCityLayout = (LinearLayout) findViewById(R.id.act_change_city_current_ll);
		currentCityText = (TextView) findViewById(R.id.act_change_city_current_tv);
		cityRecyclerView = (RecyclerView) findViewById(R.id.act_change_city_recyclerview);
		letterListView = (MyLetterListView) findViewById(R.id.act_change_city_right_view);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithCity("");
			}
		});
		titleText.setText("切换城市");
	}

	private void initCityData() {
		cityItems = CityData.loadCities();
		// Cities whose sort key is null sort before cities that have one, and two null keys
		// compare equal; cities that both have keys follow String order.
		Collections.sort(cityItems, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareCities((CityItem) arg0, (CityItem) arg1);
			}

			/**
			 * 比较城市
			 */
			public int compareCities(CityItem city1, CityItem city2) {
				if (city1.getSortKey() != null && city2.getSortKey() != null) {
					return city1.getSortKey().compareTo(city2.getSortKey());
				} else if (city1.getSortKey() != null) {
					return 1;
				} else {
					return city2.getSortKey() != null ? -1 : 0;
				}
			}
		});
		String currentCity = null;
		String afterCity;
		// Builds the sections in one pass: a section closes when the first pinyin letter changes,
		// and the last item also closes the open section. For example, "anqing, anshan, beijing"
		// gives [[anqing, anshan], [beijing]] with titles ["A", "B"]. An empty list leaves no
		// sections.
		sectionCities.clear();
		for (int i = 0; i < cityItems.size(); i++) {
			if (i == 0) {
				currentCity = String.valueOf(cityItems.get(i).getPinyin().trim().charAt(0));
				currentSectionCities = new ArrayList<String>();
				currentSectionCities.add(cityItems.get(i).getName());
				if (i == (cityItems.size() - 1)) {
					sectionCities.add(currentSectionCities);
					sectionTitleList.add(currentCity.toUpperCase());
				}
			} else {
				afterCity = String.valueOf(cityItems.get(i).getPinyin().trim().charAt(0));
				if (currentCity.equals(afterCity)) {
					currentSectionCities.add(cityItems.get(i).getName());
					if (i == (cityItems.size() - 1)) {
						sectionCities.add(currentSectionCities);
						sectionTitleList.add(currentCity.toUpperCase());
					}
				} else {
					sectionCities.add(currentSectionCities);
					currentSectionCities = new ArrayList<String>();
					sectionTitleList.add(currentCity.toUpperCase());
					currentCity = afterCity;
					currentSectionCities.add(cityItems.get(i).getName());
					if (i == (cityItems.size() - 1)) {
						sectionCities.add(currentSectionCities);
						sectionTitleList.add(currentCity.toUpperCase());
					}
				}
			}
		}
		// Copied into a static array so the sidebar listener can search the titles by index.
		sectionTitles = new String[sectionTitleList.size()];
		for (int i = 0; i < sectionTitles.length; i++) {
			sectionTitles[i] = sectionTitleList.get(i);
		}
	}

	private void initLocation() {
		locationClient = new AMapLocationClient(this);
		AMapLocationClientOption locationOption = new AMapLocationClientOption();
		// High-accuracy mode; the listener below stops the client after the first non-null fix, so
		// this is a single lookup.
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				if (amapLocation != null) {
					locationClient.stopLocation();
					String city = amapLocation.getCity();
					if (city != null && city.length() > 0) {
						// Drops a trailing "市" so the row shows the bare city name, e.g. "杭州市"
						// becomes "杭州"; other names are kept whole.
						String c = city.substring(city.length() - 1, city.length());
						String currentCity;
						if (c.equals("市")) {
							currentCity = city.substring(0, city.length() - 1);
						} else {
							currentCity = city;
						}
						currentCityText.setText(currentCity);
						// The click handler is attached only once a city is known, so tapping the
						// row before a fix does nothing.
						currentCityLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finishWithCity(currentCityText.getText().toString());
							}
						});
					}
				}
			}
		});
		locationClient.startLocation();
	}

	private void initRecyclerView() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		cityRecyclerView.setLayoutManager(linearLayoutManager);
		cityRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// The adapter gets the same list objects that initCityData filled, so initCityData must
		// run before this step.
		ChangeCityAdapter adapter = new ChangeCityAdapter(this, sectionCities, sectionTitleList);

		cityRecyclerView.setAdapter(adapter);
	}

	private void initLetterListener() {
		letterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(int position) {
				// Searches every section title for the touched letter. A letter with no cities
				// gives no toast and no scroll. If "C" is touched and the titles are ["A", "B",
				// "C"], the list scrolls to position 2.
				for (int i = 0; i < sectionTitles.length; i++) {
					if (letters[position].equals(sectionTitles[i])) {
						// Built on the application context, so the toast does not hold a reference
						// to this activity.
						Toast toast = new Toast(TimeApplication.getInstance().getApplicationContext());
						View view = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext()).inflate(R.layout.select_city_toast, null);
						TextView toastTV = (TextView) view.findViewById(R.id.select_city_toast_text);
						toastTV.setText(sectionTitles[i]);
						toast.setView(view);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						Message message = new Message();
						message.arg1 = 1;
						message.obj = toast;
						handler.sendMessageDelayed(message, 500);
						cityRecyclerView.scrollToPosition(i);
					}
				}
			}
		});
	}

	/**
	 * 选择城市后回传结果并关闭页面
	 */
	public void finishWithCity(String city) {
		Intent intent = new Intent();
		intent.putExtra("city", city);
		// Callers read the "city" extra; the back paths pass an empty string to mean no city was
		// chosen.
		setResult(111, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithCity("");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops and releases the location client so it cannot call back into a destroyed activity.
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
			locationClient = null;
		}
		// Clears the static only if it still points here, so a newer instance that replaced it
		// stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
