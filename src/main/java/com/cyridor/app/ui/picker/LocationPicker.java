/*
 * Lets the user pick a place on an AMap map or, when the start intent sets KeyIsOnlyDisplay, only
 * shows a pin at the latitude and longitude it was given. In pick mode the activity is the map's
 * LocationSource: activate starts a high-accuracy location client, whose fixes go to the map and
 * into gpsLatLng for the recenter button. After the map loads, each camera move drags a center
 * pin. Each finished move starts a reverse geocode whose nearby POIs fill the list through
 * setSearchResult and the shared aAdapter. Tapping a row sets selectedPoiItem, and the send button
 * returns that POI's coordinates and title as the activity result.
 */
package com.cyridor.app.ui.picker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.SearchAddressActivity;
import com.cyridor.app.fx.others.TipRegion;
import com.cyridor.app.widget.mapview.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map callbacks itself so that map load, location source, location fixes and
 * touches all share the fields below.
 */
public class LocationPicker extends BaseActivity implements OnMapLoadedListener,LocationSource,AMapLocationListener,AMap.OnMapTouchListener{
	private static final String Tag = "LocationPicker";

	public static final String KeyLatitude = "latitude";
	public static final String KeyLongitude = "longitude";
	public static final String KeyAddress = "address";
	public static final String KeyIsOnlyDisplay = "isOnlyDisplay";
    /**
     * Request code that onActivityResult matches to recognise the reply from
     * SearchAddressActivity.
     */
    private static final int Req_Search = 121;

	private AMap aMap;
	private MapView mapView;
	private Marker centerMarker;
	private AMapLocationClientOption mLocationOption;
	private AMapLocationClient mLocationClient;
	private OnLocationChangedListener mLocationChangedListener;
	private ListView lv_search;
	private PoiItem selectedPoiItem;
    /**
     * Id of the latest reverse-geocode request; each callback compares its own captured id against
     * it to drop stale replies.
     */
    private String updateID;
    /**
     * Last successful location fix; it stays null until the first fix arrives, so until then the
     * coordinate button does nothing.
     */
    private LatLng gpsLatLng;
	/**
	 * Backing data for aAdapter, emptied and refilled in place by setSearchResult.
	 */
	private List<PoiItem> locationList = new ArrayList<PoiItem>();
	//需要单独显示
	private boolean isOnlyDisplay = false;
	/**
	 * Read from the intent only in display mode; otherwise they stay 0.
	 */
	private double longitude;
	private double latitude;
	private LatLng displayLatLng;
	private MyLocationStyle myLocationStyle;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_location_picker);
		
		Intent intent = this.getIntent();
		// The mode is read before any view setup because the search, list, coordinate button and
		// map setup all branch on it.
		isOnlyDisplay = intent.getBooleanExtra(KeyIsOnlyDisplay,false);
		if(isOnlyDisplay){
			latitude = intent.getDoubleExtra(KeyLatitude,0);
			longitude = intent.getDoubleExtra(KeyLongitude, 0);
		}

		// Finishing without pressing send, including the back button, returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Button btnBack = (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				LocationPicker.this.finish();
			}
		});
		
		View btn_send = this.findViewById(R.id.btn_send);
		btn_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(selectedPoiItem == null){
					DemoApplication.showToast(LocationPicker.this, R.string.please_select_location,true);
				}else{
					LatLonPoint location = selectedPoiItem.getLatLonPoint();
					// Reuses the launching intent, so whatever extras the caller passed in come
					// back along with the three result keys.
					Intent intent = getIntent();
					intent.putExtra(KeyLatitude, location.getLatitude());
					intent.putExtra(KeyLongitude, location.getLongitude());
					intent.putExtra(KeyAddress, selectedPoiItem.getTitle());
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});

		View btn_search = this.findViewById(R.id.btn_search);
		// Display mode only shows a point, so both the search button and its icon are hidden.
		if(isOnlyDisplay){
			View btn_search_icon = this.findViewById(R.id.btn_search_icon);
			btn_search.setVisibility(View.GONE);
			btn_search_icon.setVisibility(View.GONE);
		}else{
			btn_search.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationPicker.this,SearchAddressActivity.class);
					intent.putExtra("KeyIsUseActivityResult", true);
					startActivityForResult(intent, Req_Search);
				}
			});
		}
		mapView = (MapView)this.findViewById(R.id.map);
		// The MapView must receive the saved state before getMap and initMap; the later lifecycle
		// methods keep forwarding to it.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		initMap();
        // Called once with null so that pick mode starts with an empty list, the item listener and
        // the adapter in place, while display mode hides the list.
        setSearchResult(null);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
        // The client may already be null here, because onPause and map touches call deactivate,
        // which clears it.
        if(mLocationClient != null){
			mLocationClient.onDestroy();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only an OK reply with a "tip" extra moves the camera; in pick mode the finished move
    	// then triggers a new reverse geocode through onCameraChangeFinish.
    	if(Req_Search == requestCode && resultCode == RESULT_OK && data.getSerializableExtra("tip") != null){
    		TipRegion regionItem = (TipRegion) data.getSerializableExtra("tip");
    		LatLng searchLatLng = new LatLng(regionItem.getLatitude(),regionItem.getLongitude());
    		aMap.animateCamera(CameraUpdateFactory.changeLatLng(searchLatLng));
    	}
    }
    
    /**
     * Replaces the list contents with data; null data gives an empty list.
     */
    private void setSearchResult(List<PoiItem> data){
    	if(isOnlyDisplay){
			lv_search = (ListView)this.findViewById(R.id.search_result_list);
			lv_search.setVisibility(View.GONE);
		}else{
			// The item listener is attached only on the first call, because lv_search is kept
			// afterwards.
			if(lv_search == null){
				lv_search = (ListView)this.findViewById(R.id.search_result_list);
				lv_search.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
											int position, long id) {
						selectedPoiItem = (PoiItem) locationList.get(position);
						aAdapter.notifyDataSetChanged();
					}
				});
			}
			// The selection is cleared on every refresh, so send stays refused until the user taps
			// a row in the new list.
			selectedPoiItem = null;
			locationList.clear();
			if(data != null){
				locationList.addAll(data);
			}
			lv_search.setAdapter(aAdapter);
			aAdapter.notifyDataSetChanged();
		}
    	
    }
	
	private void initMap(){
		View btn_coordinate = this.findViewById(R.id.btn_coordinate);
		if(isOnlyDisplay){
			btn_coordinate.setVisibility(View.GONE);
			View bottom_bar = findViewById(R.id.bottom_bar);
			bottom_bar.setVisibility(View.GONE);
		}else{
			btn_coordinate.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View view) {
					if(gpsLatLng != null){
						aMap.animateCamera(CameraUpdateFactory.changeLatLng(gpsLatLng));
					}
				}
			});
		}
		UiSettings mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setLogoPosition(1);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMapTouchListener(this);
		// With a LocationSource set, enabling the my-location layer makes the map call activate;
		// display mode sets neither, so no location client starts.
		if(!isOnlyDisplay){
			aMap.setLocationSource(this);
		}
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(!isOnlyDisplay ? true:false);
		myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps_icon)));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationType(1);
	}
	
		
    /**
     * Draws locationList and shows the selected icon only on the row whose POI equals
     * selectedPoiItem; a row tap calls notifyDataSetChanged to redraw that mark.
     */
    BaseAdapter aAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return locationList.size();
		}

		@Override
		public Object getItem(int position) {
			return locationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then recycled, with their views looked up through the
			// holder kept in the tag.
			if(convertView == null){
				convertView = View.inflate(parent.getContext(), R.layout.location_result_list_item, null);
				holder = new ViewHolder(convertView);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.icon_selelcted = convertView.findViewById(R.id.icon_selected);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			PoiItem poiItem = locationList.get(position);
			holder.title.setText(poiItem.getTitle());
			if(selectedPoiItem != null && selectedPoiItem.equals(poiItem)){
				holder.icon_selelcted.setVisibility(View.VISIBLE);
			}else{
				holder.icon_selelcted.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder{
	    	public TextView title;
	    	public View icon_selelcted;
	    	View convertView;
	    	
	    	public ViewHolder(View view){
	    		convertView = view;
	    		convertView.setTag(this);
	    	}
	    }
	};

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Only error code 0 counts as a fix; a fix is passed to the map's listener and stored in
		// gpsLatLng, while a failed one is only logged.
		if (mLocationChangedListener != null && aMapLocation != null
				&& aMapLocation.getErrorCode() == 0) {
			mLocationChangedListener.onLocationChanged(aMapLocation);
			double geoLat = aMapLocation.getLatitude();
			double geoLng = aMapLocation.getLongitude();
			gpsLatLng = new LatLng(geoLat,geoLng);
            String result = Utils.getLocationStr(aMapLocation);
            Log.e("定位,", result);

		} else if (aMapLocation != null) {
            String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
            Log.e("AmapErr",errText);
		}
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mLocationChangedListener = onLocationChangedListener;
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(this);
			// 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		// Stops and destroys the client and clears both references, so the next activate builds a
		// fresh client.
		mLocationChangedListener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}

	@Override
	public void onTouch(MotionEvent motionEvent) {
		// Any touch on the map stops location updates, so gpsLatLng keeps the last fix while the
		// user pans.
		deactivate();
	}

	@Override
	public void onMapLoaded() {
		// clear removes everything drawn on the map, so the my-location style is applied again
		// right after.
		aMap.clear();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps_icon)));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationType(1);
		if(!isOnlyDisplay){
			// Only pick mode follows the camera; display mode places one fixed pin in the else
			// branch.
			aMap.setOnCameraChangeListener(new OnCameraChangeListener() {
	
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					LatLng centerTarget = cameraPosition.target;
					// The pin is created on the first camera change and then only moved, so it
					// follows the camera target on each change.
					if(centerMarker == null){
						MarkerOptions markerOptions = new MarkerOptions().draggable(false);
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.roam_pin_iconb)));
						centerMarker = aMap.addMarker(markerOptions);
					}
					
					if(!isOnlyDisplay){
						centerMarker.setPosition(centerTarget);
					}else{
						if(displayLatLng == null){
							displayLatLng = new LatLng(latitude,longitude);
						}
						centerMarker.setPosition(displayLatLng);
					}
					
					Log.e(Tag, "onCameraChange cameraPosition="+cameraPosition);
				}
	
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					// The geocode starts only when a move finishes, not for every intermediate
					// camera change.
					if(!isOnlyDisplay){
						updateSearchValue(cameraPosition.target);
					}
				}
			
			});
		}else{
			// A latitude or longitude of exactly 0 counts as missing; for example, an intent
			// without those extras gives 0 and 0, so no pin and no camera move.
			if(latitude != 0 && longitude != 0){
				displayLatLng = new LatLng(latitude,longitude);
				// Centers on the given point at zoom 13, tilt 0 and bearing 30.
				aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(displayLatLng, 13, 0, 30)));
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(displayLatLng);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.roam_pin_iconb)));
				centerMarker = aMap.addMarker(markerOptions);
			}
		}
	}
	
	private void updateSearchValue(LatLng location){
		if(!isOnlyDisplay){
	        // Each call takes a new id and the callback keeps its own copy; for example, if the
	        // user pans to A and then to B and A's reply arrives last, A's id no longer equals
	        // updateID and the reply is ignored.
	        updateID = ChatActivity.UUID();
	        final String serachID = updateID;
			GeocodeSearch geocoderSearch = new GeocodeSearch(LocationPicker.this);
			geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
				
				@Override
				public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
					// only the most recent request updates the list
					if (serachID.equals(updateID) && regeocodeResult != null) {
						RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
						if (address != null) {
							List<PoiItem> poiItems = address.getPois();
							Log.e(Tag, "poiItems=" + poiItems);
							if (poiItems != null) {
								Log.e(Tag, "poiItems.size=" + poiItems.size());
								for (PoiItem poiItem : poiItems) {
									Log.e(Tag, "poiItem=" + poiItem);
									Log.e(Tag,"poiItem.getTitle()="+ poiItem.getTitle());
								}
							}
							// The POI list may be null, in which case setSearchResult shows an
							// empty list.
							setSearchResult(poiItems);
						}

					}
				}
				
				@Override
				public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
				}
			});
			LatLonPoint point = new LatLonPoint(location.latitude,location.longitude);
			// Asks for the address and POIs within 50 meters of the camera center, with
			// coordinates in AMap's own system.
			RegeocodeQuery query = new RegeocodeQuery(point, 50f,GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}
	}
    
	@Override
    public void onResume() {
	  super.onResume();
	  // The MapView does not follow the activity lifecycle by itself, so each of these calls is
	  // forwarded to it.
	  mapView.onResume();
	}

	@Override
	public void onPause() {
	  super.onPause();
	  mapView.onPause();
	  // Leaving the screen stops location updates; the location client is built again only when
	  // the map next calls activate.
	  deactivate();
	}
	  
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Saves the map's state into the bundle that onCreate later passes back to mapView.onCreate.
	  mapView.onSaveInstanceState(outState);
	}
}
