/*
 * Lets the user pick a point on a map and return it, or shows a location passed in and can draw a
 * driving route to it, chosen by the KEY_IS_ONLY_DISPLAY extra. In pick mode the map asks for a
 * device fix through activate, the camera centers on it, and each finished camera move reverse
 * geocodes the map center; the nearby POIs fill the list, and tapping one or returning from the
 * address search changes the selection. The fields latitude, longitude and address hold the
 * current selection and are overwritten by every one of these callbacks, so the last callback to
 * run decides what "发送" returns. In display mode the coordinates come from the extras and a fixed
 * marker is placed once the map has loaded.
 */
package com.cyridor.app.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.SearchAddressActivity;
import com.cyridor.app.activity.publish.PublishTaskPosiActivity;
import com.cyridor.app.adapter.PickerAdapter;
import com.cyridor.app.fragment.FragmentMap;
import com.cyridor.app.utils.DrivingRouteOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置选择界面
 */
public class LocationPickerActivity extends BaseAcivity implements View.OnClickListener,
		AMapLocationListener, AMap.OnMapLoadedListener, LocationSource,
		GeocodeSearch.OnGeocodeSearchListener {

	private ImageView backButton;
	private TextView titleText;
	private TextView rightText;
	private ImageView rightImage;
	private RelativeLayout searchAddressLayout;
	private TextureMapView mapView;
	private RecyclerView recyclerView;
	private ImageView locateImage;
	private ImageView guideImage;

	/**
	 * Supplied by the map through activate and cleared in deactivate; a non-null value is what
	 * lets onLocationChanged forward fixes to the map's location layer.
	 */
	private com.amap.api.maps.LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * Created only inside activate when null, and destroyed and nulled in deactivate, so at most
	 * one client exists at a time.
	 */
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	AMap aMap;
	/**
	 * Seeded once in onCreate from FragmentMap's static coordinates. It is the start point of the
	 * drawn route, the target of the locate button and the point reverse geocoded on the first
	 * fix.
	 */
	private LatLng currentLatLng;
	private MyLocationStyle locationStyle;

	/**
	 * Created lazily on the first camera move in pick mode, or in onMapLoaded in display mode.
	 */
	Marker currentMarker;

	String logTag = "LocationPickerActivity";

	private List<PoiItem> poiItems = new ArrayList<PoiItem>();

	private PoiItem selectedPoi;
	private String cityName;
	/**
	 * Current selection, read by the send button, the publish button and drawRoute.
	 */
	double latitude;// 纬度
	double longitude;// 经度
	String address;// 地址名称
	boolean onlyDisplay = false;
	/**
	 * The same keys are read from the incoming extras and written into the result intent, so a
	 * caller can pass a result straight back in for display.
	 */
	public final static String KEY_LATITUDE = "latitude";// 纬度
	public final static String KEY_LONGITUDE = "longitude";// 经度
	public final static String KEY_ADDRESS = "address";// 地址
	public final static String KEY_IS_ONLY_DISPLAY = "isOnlyDisplay";// 是否仅显示
	/**
	 * Static, so the value outlives this activity instance; list taps set it, and both back and
	 * send reset it to 0.
	 */
	public static int selectedIndex = 0;
	PickerAdapter adapter;
	 private boolean pendingFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_loaction_picker);

		// Must run before mapView.onCreate, because initViews is what looks up mapView.
		initViews();

		// The map view needs its own onCreate before getMap is called on the next line.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
			
		// Requires the intent to carry extras; a missing flag reads as false and opens pick mode.
		onlyDisplay = getIntent().getExtras().getBoolean(
				LocationPickerActivity.KEY_IS_ONLY_DISPLAY);

		// Display mode hides search and the POI list and shows the locate, route and publish
		// controls. The coordinates read below default to 0.0 when absent.
		if (onlyDisplay) {			
			searchAddressLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			locateImage.setVisibility(View.VISIBLE);
			guideImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.GONE);
			rightImage.setImageDrawable(getResources().getDrawable(
						R.mipmap.btn_fabu));			
			latitude = getIntent().getExtras().getDouble(
					LocationPickerActivity.KEY_LATITUDE);
			longitude = getIntent().getExtras().getDouble(
					LocationPickerActivity.KEY_LONGITUDE);
			address = getIntent().getExtras().getString(
					LocationPickerActivity.KEY_ADDRESS);
		} else {
			// Pick mode shows search and the POI list and turns the right text into the send
			// button.
			searchAddressLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			locateImage.setVisibility(View.GONE);
			guideImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("发送");
		}
	
		// Filled in before initMap, since the locate button and drawRoute use this point as the
		// device position.
		currentLatLng = new LatLng(FragmentMap.latitude, FragmentMap.longitude);
		initMap();
		// A null list makes showPoiList do nothing, so the list has no adapter until the first
		// reverse geocode returns.
		showPoiList(null);

	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("位置");
		rightText = (TextView) findViewById(R.id.publish_title_bar_right_text);
		rightImage = (ImageView) findViewById(R.id.publish_title_bar_right_img);
		searchAddressLayout = (RelativeLayout) findViewById(R.id.act_location_picker_search_address);
		mapView = (TextureMapView) findViewById(R.id.act_location_picker_mapview);
		recyclerView = (RecyclerView) findViewById(R.id.act_location_picker_recyclerview);
		locateImage = (ImageView) findViewById(R.id.act_location_picker_dingwei_iv);
		guideImage = (ImageView) findViewById(R.id.act_location_picker_guide_iv);

		backButton.setOnClickListener(this);
		rightText.setOnClickListener(this);
		rightImage.setOnClickListener(this);
		searchAddressLayout.setOnClickListener(this);
		locateImage.setOnClickListener(this);
		guideImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			selectedIndex=0;
			finish();
			break;
		case R.id.act_location_picker_search_address:
			Intent pickIntent = new Intent();
			pickIntent.setClass(LocationPickerActivity.this,
					SearchAddressActivity.class);
			pickIntent.putExtra("addr", address);
			// Request code 11 is the one onActivityResult matches; the current address is handed
			// to the search screen.
			startActivityForResult(pickIntent, 11);
			break;
		case R.id.act_location_picker_dingwei_iv:
			// Zooms four levels below the map's maximum: if getMaxZoomLevel returned 20, the
			// camera would go to level 16 over 1000 ms.
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,
					aMap.getMaxZoomLevel() - 4.0f), 1000, null);
			break;
		case R.id.act_location_picker_guide_iv:
			drawRoute();
			break;

		case R.id.publish_title_bar_right_img:
			// Sets the application-wide pushMode before the publish screen opens with the
			// displayed coordinates and address.
			TimeApplication.pushMode = 1;
			Intent pickIntentff = new Intent();
			pickIntentff.setClass(LocationPickerActivity.this,
					PublishTaskPosiActivity.class);
			pickIntentff.putExtra("lat", latitude);
			pickIntentff.putExtra("lng", longitude);
			pickIntentff.putExtra("address", address);
			startActivity(pickIntentff);
			break;

		case R.id.publish_title_bar_right_text:

			selectedIndex=0;
			// Returns the current selection under the same keys that the input extras use.
			Intent intent = new Intent();
			intent.putExtra(LocationPickerActivity.KEY_LATITUDE, latitude);
			intent.putExtra(LocationPickerActivity.KEY_LONGITUDE, longitude);
			intent.putExtra(LocationPickerActivity.KEY_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}

		UiSettings setting = aMap.getUiSettings();
		setting.setZoomControlsEnabled(false);
		setting.setScaleControlsEnabled(true);
		setting.setLogoPosition(1);
		if (aMap != null) {
			aMap.setOnMapLoadedListener(this);
			aMap.setLocationSource(this);// 设置定位监听
			aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
			// Only pick mode turns on the location layer, and that is what makes the map call
			// activate and start locating; display mode never requests a fix.
			aMap.setMyLocationEnabled(onlyDisplay ? false : true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
		}

		locationStyle = new MyLocationStyle();
		locationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.mipmap.icon_dingweimarker)));

		if (aMap != null) {
			aMap.setMyLocationStyle(locationStyle);
			// The style is set here and set again in onMapLoaded, because onMapLoaded clears the
			// map first.
			aMap.setMyLocationType(1);
		}

		if (onlyDisplay) {
			// This local shadows the currentLatLng field, so the field keeps the seeded device
			// position.
			LatLng currentLatLng = new LatLng(latitude, longitude);

			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,
					aMap.getMaxZoomLevel() - 4.0f), 1000, null);
		}
	}

	/**
	 * Acts on a successful fix only when the map has activated the listener and the error code is
	 * 0; everything else goes to the error log branch.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (locationChangedListener != null && amapLocation != null
				&& amapLocation.getErrorCode() == 0) {// 定位成功回调信息，设置相关消息
			locationChangedListener.onLocationChanged(amapLocation);// 显示系统小箭头
			amapLocation.getLatitude();// 获取纬度
			amapLocation.getLongitude();// 获取经度

			// In pick mode the fix becomes the selection coordinates, while the reverse geocode
			// and the camera both use currentLatLng.
			if (!onlyDisplay) {
				latitude = amapLocation.getLatitude();
				longitude = amapLocation.getLongitude();
				reverseGeocode(currentLatLng);

				aMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(currentLatLng, aMap
								.getMaxZoomLevel() - 4.0f), 1000, null);
			}

			// Stops after the first accepted fix, so locating runs once per activate.
			locationClient.stopLocation();
		} else {
			String errText = "定位失败," + amapLocation.getErrorCode() + ": "
					+ amapLocation.getErrorInfo();
			Log.e("AmapErr", errText);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationChangedListener = listener;
		if (locationClient == null) {
			// The null check keeps repeated activate calls from creating a second client; a new
			// one is built only after deactivate has nulled it.
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 设置为高精度定位模式
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			locationClient.setLocationOption(locationOption);
			// 开始定位
			locationClient.startLocation();
		}

	}

	@Override
	public void deactivate() {
		// Dropping the listener, then stopping and destroying the client, ends location updates;
		// because the client is nulled, the next activate starts a fresh one.
		locationChangedListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@Override
	public void onMapLoaded() {

		if (aMap == null) {
			aMap = mapView.getMap();
		}
		// Clearing removes markers added before the map loaded, so the location style is reapplied
		// right after.
		aMap.clear();


		locationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.mipmap.icon_dingweimarker)));
		aMap.setMyLocationStyle(locationStyle);
		aMap.setMyLocationType(1);

		if (!onlyDisplay) {
			// Registered only in pick mode, so panning the map is how the user picks a point.
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {

					if (!onlyDisplay) {
						latitude = cameraPosition.target.latitude;
						longitude = cameraPosition.target.longitude;
						reverseGeocode(cameraPosition.target);
					}

				}

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					LatLng target = cameraPosition.target;

					if (currentMarker == null) {
						MarkerOptions markerOption = new MarkerOptions()
								.draggable(false);
						markerOption.title("");
						markerOption
								.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
										.decodeResource(getResources(),
												R.mipmap.icon_dangqianweiz)));

						currentMarker = aMap.addMarker(markerOption);
					}
					if (!onlyDisplay) {

						currentMarker.setPosition(target);
					} else {

						if(displayLatLng!=null){
							currentMarker.setPosition(displayLatLng);
						}else{
							displayLatLng =new LatLng(latitude,longitude);
							currentMarker.setPosition(displayLatLng);
						
						}
					}
					
					Log.e(logTag,
							"onCameraChange cameraPosition=" + cameraPosition);
				}
			});
		} else {
			// Both values must be non-zero, so a missing extra (0.0), or a point lying exactly on
			// the equator or on the prime meridian, gets neither a marker nor a camera move.
			if (latitude != 0 && longitude != 0) {
				displayLatLng = new LatLng(latitude, longitude);
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(displayLatLng,
						aMap.getMaxZoomLevel() - 4.0f), 1000, null);

				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(displayLatLng);
				markerOption.title(address);

				markerOption
						.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.mipmap.icon_dangqianweiz)));

				currentMarker = aMap.addMarker(markerOption);
				// Opens the info window so the passed address shows as the marker title.
				currentMarker.showInfoWindow();
			}
		}
	}
	/**
	 * Holds the display-mode point; onMapLoaded sets it in display mode.
	 */
	LatLng displayLatLng;

	/**
	 * Builds a new GeocodeSearch with its own listener on every call, searches POIs within 50
	 * around the point, and returns at once; the result arrives later in the callback below.
	 */
	private void reverseGeocode(LatLng latlng) {

		if (!onlyDisplay) {
			GeocodeSearch geocoderSearch = new GeocodeSearch(this);
			geocoderSearch
					.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

						@Override
						public void onRegeocodeSearched(RegeocodeResult result,
								int rCode) {
							// The result code is not checked here; only a null result or a null
							// address stops processing.
							if (result != null) {
								RegeocodeAddress ad = result
										.getRegeocodeAddress();

								if (ad != null) {

									List<PoiItem> poiItems = ad.getPois();

									Log.e(logTag, "poiItems=" + poiItems);
									if (poiItems != null) {
										Log.e(logTag, "poiItems.size="
												+ poiItems.size());

										// The first POI's title replaces the address, but latitude
										// and longitude stay at the queried point rather than that
										// POI's position.
										if (!poiItems.isEmpty()) {
											PoiItem poiItem = poiItems.get(0);
											address = poiItem.getTitle();
										}
									}

									// Called even when the POI list is empty, which installs an
									// empty adapter; a null list leaves the previous list in
									// place.
									showPoiList(poiItems);
								}

							}

						}

						@Override
						public void onGeocodeSearched(GeocodeResult geocodeResult,
								int rCode) {

						}
					});
			LatLonPoint latLonPoint;

			latLonPoint = new LatLonPoint(latlng.latitude, latlng.longitude);

			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50,
					"autonavi");
			geocoderSearch.getFromLocationAsyn(query);

		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult respone, int rCode) {
		// Takes the first POI's title as the address only when the code is 1000 and a formatted
		// address exists.
		if (rCode == 1000 && respone != null
				&& respone.getRegeocodeAddress() != null
				&& respone.getRegeocodeAddress().getFormatAddress() != null) {
			PoiItem item = respone.getRegeocodeAddress().getPois().get(0);
			address = item.getTitle();

		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult query, int rCode) {

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing also deactivates location, so a pending fix is abandoned while the activity is
		// in the background.
		mapView.onPause();
		deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles any returned data for request 11, whatever the result code.
		if (requestCode == 11 && data != null) {
			String addr = "";
			if (data.getExtras().get("address") != null) {
				addr = data.getExtras().get("address").toString();
				// The typed address becomes the selection at once; a successful geocode followed
				// by a reverse geocode can later replace it with the nearest POI title.
				address= data.getExtras().get("address").toString();
			}
			String city = null;
			if (data.getExtras().get("city") != null)
				city = data.getExtras().get("city").toString();

			// An empty address skips geocoding, so the selection coordinates stay unchanged.
			if (!"".equals(addr)) {
				GeocodeSearch geocoderSearch = new GeocodeSearch(this);
				geocoderSearch
						.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

							@Override
							public void onRegeocodeSearched(
									RegeocodeResult regeocodeResult, int rCode) {

							}

							@Override
							public void onGeocodeSearched(
									GeocodeResult geocodeResult, int rCode) {

								// Only code 1000 with at least one match is used; anything else
								// shows a "no results" toast.
								if (rCode == 1000) {
									if (geocodeResult != null
											&& geocodeResult
													.getGeocodeAddressList() != null
											&& geocodeResult
													.getGeocodeAddressList()
													.size() > 0) {
										// This local shadows the address field; the field keeps
										// the text set above.
										GeocodeAddress address = geocodeResult
												.getGeocodeAddressList().get(0);
										double addressLat = address
												.getLatLonPoint()
												.getLatitude();
										double addressLon = address
												.getLatLonPoint()
												.getLongitude();
										LatLng latLonEntity = new LatLng(
												addressLat, addressLon);

										// The first match becomes the selection; then the camera
										// moves there and the point is reverse geocoded to refresh
										// the list.
										latitude =address.getLatLonPoint().getLatitude();
											longitude =address.getLatLonPoint().getLongitude();

										aMap.animateCamera(CameraUpdateFactory
												.newLatLngZoom(latLonEntity,
														aMap.getMaxZoomLevel() - 4.0f));

										reverseGeocode(latLonEntity);
									} else {
										Toast.makeText(
												TimeApplication.getInstance().getApplicationContext(),
												"无搜索结果", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											TimeApplication.getInstance().getApplicationContext(),
											"无搜索结果", Toast.LENGTH_SHORT).show();
								}
							}
						});

				GeocodeQuery query = null;
				// The city narrows the query only when one was returned and is non-empty.
				if (city != null && !"".equals(city)) {
					query = new GeocodeQuery(addr, city);
				} else {
					query = new GeocodeQuery(addr, null);
				}
				geocoderSearch.getFromLocationNameAsyn(query);// 异步地理编码请求
			}
		}
	}

	/**
	 * Replaces the adapter and layout manager on each non-null call; the click handler captures
	 * this call's list.
	 */
	private void showPoiList(final List<PoiItem> poiItems) {

		if (poiItems != null) {
			adapter = new PickerAdapter(
					LocationPickerActivity.this, poiItems);
			recyclerView.setAdapter(adapter);
			adapter.setOnItemClickListener(new PickerAdapter.OnRecyclerViewItemClickListener() {

				@Override
				public void onItemClick(View view, int position) {

					// A tap makes the tapped POI's own coordinates and title the selection.
					latitude = poiItems.get(position).getLatLonPoint()
							.getLatitude();
					longitude = poiItems.get(position).getLatLonPoint()
							.getLongitude();
					address = poiItems.get(position).getTitle();
					selectedIndex = position;
					// Redraws the rows after selectedIndex changes.
					adapter.notifyDataSetChanged();

				}
			});
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());

		}
		
	}

	
	/**
	 * 画路径
	 * 
	 */
	private void drawRoute() {
		// The destination is the current selection and the start is currentLatLng; each tap adds
		// two more markers.
		final LatLng latLng = new LatLng(latitude, longitude);

		final MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption
				.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.mipmap.icon_dingweimarker)));

		aMap.addMarker(markerOption);

		MarkerOptions markerOption2 = new MarkerOptions();
		markerOption2.position(currentLatLng);
		markerOption2.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(getResources(), R.mipmap.icon_dangqianweiz)));

		aMap.addMarker(markerOption2);

		LatLonPoint endPoint = new LatLonPoint(latitude, longitude);
		LatLonPoint startPoint = new LatLonPoint(currentLatLng.latitude,
				currentLatLng.longitude);

		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);

		// Passes mode 0 with no waypoints or avoid areas, then runs the search asynchronously.
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null,
				"");
		RouteSearch routeSearch = new RouteSearch(getApplicationContext());

		routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {

			@Override
			public void onRideRouteSearched(RideRouteResult rideRouteResult, int rCode) {

			}

			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int rCode) {

				// Returns silently when no path comes back; the result code is not checked.
				if (result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
					return;
				}
				// Only the first returned path is drawn.
				DrivePath drivePath = result.getPaths().get(0);
				DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
						getApplicationContext(),
						aMap, // 高德地图对象
						drivePath, // 刚刚算好的路径
						result.getStartPos(), // 路径计算的起点
						result.getTargetPos(), // 路径计算的终点
						null);

				// 调用以下方法绘制路径
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();

			}

			@Override
			public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {

			}

			@Override
			public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {

			}
		});

		routeSearch.calculateDriveRouteAsyn(query);

	}
}
