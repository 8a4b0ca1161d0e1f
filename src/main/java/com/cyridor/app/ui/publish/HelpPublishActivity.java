/*
 * Runs the screen where a user writes a help request: a tag, a description, a fee or no fee, up to
 * five photos, a service day and time, and a place picked on a map. All edits go into a private
 * working copy of the static helpService and are copied back only after PTHelpService.save reports
 * success. Publishing runs a chain of checks (drafts skip them), reverse-geocodes the map centre
 * when no location is stored, uploads each local-only photo to OSS one after another, and then
 * saves. The map side runs alongside: location fixes fill the search box until the map is touched
 * or the screen pauses, camera moves reverse-geocode into the same box, and collapsing the map
 * commits its centre through saveLocationInfo.
 */
package com.cyridor.app.ui.publish;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.LookImageActivity;
import com.cyridor.app.activity.ShowBigImage;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.others.SearchAdapter;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTHelpService.SaveCallback;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.ImageCache;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.PTScrollView;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;
import com.cyridor.app.widget.mapview.Utils;
import com.cyridor.app.widget.rollerview.LoopView;
import com.cyridor.app.widget.rollerview.OnItemSelectedListener;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A single Activity plays four map roles: it hears when the map has loaded, it feeds location
 * fixes to the map as its LocationSource, it receives those fixes from the AMap location client,
 * and it reacts to touches on the map. The map calls activate and deactivate on it because initMap
 * registers it as the location source.
 */
public class HelpPublishActivity extends Activity implements AMap.OnMapLoadedListener, LocationSource, AMapLocationListener, AMap.OnMapTouchListener {
	
	/**
	 * Shared across instances. A caller stores an existing request here before opening the screen
	 * so that it gets edited; null means a new request. After a successful save it holds a copy of
	 * what was published, so the caller can read the result through getHelpService.
	 */
	private static PTHelpService helpService = null;
	public static PTHelpService getHelpService() {
		return helpService;
	}
	public static void setHelpService(PTHelpService helpService) {
		HelpPublishActivity.helpService = helpService;
	}
	
    private static final String Tag = "HelpPublishActivity";	
    /**
     * One code is used three ways: as the GalleryFinal request code, as the camera permission
     * request code, and as the request code checked in onActivityResult.
     */
    private static final int ReqAddImage = 101;	
    
    /**
     * Labels the seven day tabs, for example "03-14".
     */
    private static final SimpleDateFormat formatterMMDD = new SimpleDateFormat("MM-dd");  
    /**
     * Used for the chosen service time on the set-time button, for example "2024/03-style" full
     * date plus hours and minutes such as "yyyy/MM/dd HH:mm".
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");  
    /**
     * A fixed step of 86,400,000 ms. It is used to label the tabs and to move from the first tab's
     * instant to the chosen day.
     */
    private static final long OneDay = 24*60*60*1000;
	
    /**
     * The working copy that every form control reads and writes. It is created empty, or as a copy
     * of helpService when editing, and it is what gets saved.
     */
    private PTHelpService internalHelpService;
	
	private View MapLayout;
	private MapView mapView;	
	private AMap aMap;
	private ListView lv_search;
	private MyLocationStyle myLocationStyle;
	private OnLocationChangedListener mLocationChangedListener;	
	private SwipeRefreshLayout swipe_refresh;
	private View waitingView;
	private PTScrollView scrollview;
	private TextView btn_set_service_time;
	private LoopView loopview_hour;
	private LoopView loopview_minute;
	private ArrayList<String> hourList;
	private ArrayList<String> minuteList;

	
	private SearchAdapter aAdapter;
	/**
	 * A pin added lazily on the first camera move after the map loads. It is then moved to the
	 * camera target on every change, so it marks the point that will be stored as the location.
	 */
	private Marker centerMarker;
	/**
	 * The last successful GPS fix. It stays null until onLocationChanged succeeds, and until then
	 * the recentre button does nothing.
	 */
	private LatLng gpsLatLng;
	
	private AMapLocationClient mLocationClient;
	private AMapLocationClientOption mLocationOption;	
	
	/**
	 * The upload queue for one publish attempt. internalSave rebuilds it from images that have a
	 * local file but no URL, and saveImages drains it from the front.
	 */
	private List<PTServiceImage> toUploadImages = new ArrayList<PTServiceImage>();
	
	/**
	 * A token for the newest camera-driven reverse geocode. Each call to updateSearchValue
	 * replaces it, so replies to older queries can see they are stale.
	 */
	private String updateID;
	
	
	private ThemeConfig themeConfig;
	private FunctionConfig functionConfig;		
    
	/**
	 * The instant the tabs were last relabelled, which is tab 1. The time-picker done button adds
	 * (selectedDayIndex - 1) * OneDay to it and then sets the hour and minute. Example: 10:30 on
	 * 03-14, tab 3 and picker 08:05 give 03-16 08:05.
	 */
	private long tabStartTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_publish);
		// The caller sees a cancel unless saveData succeeds and sets
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
        // Always a fresh object. Editing copies into it, and nothing touches helpService until
        // saveData succeeds, so backing out leaves the caller's object as it was.
        internalHelpService = new PTHelpService();
        if(helpService != null){
        	PTHelpService.copyAllValues(helpService, internalHelpService);
    		updateTagView();
    		updateDescriptionView();
    		updatePriceView();    
    		// This must come before updateServiceTimeTab further down, because it sets
    		// selectedDayIndex and that call reads it to decide which tab is highlighted.
    		initTabPositionStep1();
        }
        // status 2 marks a draft
        if(internalHelpService.getStatus() == 2){
    		// The save button shows only when the loaded request is already a draft. It calls
    		// publish(true), which skips every required-field check.
    		View btn_save = findViewById(R.id.btn_save);
    		btn_save.setVisibility(View.VISIBLE);
    		btn_save.setOnClickListener(new OnClickListener() {						
    			@Override
    			public void onClick(View view) {
    				publish(true);
    			}
    		});        	
        }		
        
		// Assigned here because the delayed task in onPostResume attaches its scroll listener to
		// this field.
		scrollview = (PTScrollView)findViewById(R.id.scrollview);				
		// These three read internalHelpService, so they run only after the copy above. They render
		// the image tiles, label and highlight the day tabs, and wire the set-time button.
		updateImageViews();        
		updateServiceTimeTab();
		updateSetServiceTimeView();
		
		// bindAction also builds the wheel pickers through initTimePicker. The time-picker done
		// handler depends on those pickers when it is clicked.
		bindAction();	
		
		mapView = (MapView) findViewById(R.id.map);
		// The map view must get onCreate with the saved state before getMap is called on the next
		// line, and the same state comes back through onSaveInstanceState.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		aMap = mapView.getMap();
		initMap();
		initMapSearch();
	}
	
	@Override
	protected void onDestroy() {
		// The map view and the location client are released first, then the working copy's images
		// drop their tile views, bitmaps and local paths so they keep no reference into this
		// activity.
		mapView.onDestroy();
		if (null != mLocationClient) {
			mLocationClient.onDestroy();
		}
		if(internalHelpService != null){
			List<PTServiceImage> list = internalHelpService.getImages();
			if(list != null && list.size() > 0){
				for(PTServiceImage serviceImage : list){
					serviceImage.viewHolder = null;
					serviceImage.bitmap = null;
					serviceImage.setLocalFilePath(null);
				}
			}
		}
		super.onDestroy();			
	}
	
	private void bindAction(){
		MapLayout = findViewById(R.id.map_layout);
		waitingView = findViewById(R.id.waiting);
		swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
				                android.R.color.holo_blue_bright);		
		// The empty listener makes the overlay take clicks, so taps meant for the form underneath
		// do nothing while a save is running.
		waitingView.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
			}
		});	
		
		View btnPublish = findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				publish(false);
			}
		});	
		
		// Keeps the tag character counter in step with every edit. updateTagView sets the first
		// count when an existing request is loaded.
		final EditText inputTag = (EditText)findViewById(R.id.input_tag);
		inputTag.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				String text = inputTag.getText().toString();
				TextView view = (TextView)findViewById(R.id.tag_count);
				view.setText((text == null) ? "0" : "" + text.length());				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
		});					
		
		// Shared by the text fields and the seven day tabs. When any of them gains focus while the
		// map panel is open, the panel closes and its centre is committed through
		// saveLocationInfo.
		OnFocusChangeListener onFocusChangeListener = 
			new OnFocusChangeListener(){
				public void onFocusChange(View view, boolean hasFocus){
					if(hasFocus){
						if(MapLayout.getVisibility() != View.GONE){
							MapLayout.setVisibility(View.GONE);
							saveLocationInfo();
						}						
					}
				}
		};
		inputTag.setOnFocusChangeListener(onFocusChangeListener);
		
		View btn_switch = findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				// A negative price is the flag for "no fee". Toggling switches between -1, where
				// the fee field is disabled, and 0, where the field is enabled and empty.
				// updatePriceView draws the result, and the map panel is closed as in the focus
				// listener.
				if(internalHelpService.getPrice() < 0){
					internalHelpService.setPrice(0);
				}else{
					internalHelpService.setPrice(-1);
				}
				updatePriceView();
				if(MapLayout.getVisibility() != View.GONE){
					MapLayout.setVisibility(View.GONE);
					saveLocationInfo();
				}
			}
		});	
		
		// selectedDayIndex counts from 1 to 7, where tab 1 is today. Each tab sets its own index
		// and redraws only when the index actually changes. Changing the tab does not move a
		// service time that is already set; only the done button uses the index.
		View tab_1 = findViewById(R.id.tab_1);
		tab_1.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 1){
					internalHelpService.selectedDayIndex = 1;
					updateServiceTimeTab();
				}
			}
		});	
		
		View tab_2 = findViewById(R.id.tab_2);
		tab_2.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 2){
					internalHelpService.selectedDayIndex = 2;
					updateServiceTimeTab();
				}
			}
		});			
		
		View tab_3 = findViewById(R.id.tab_3);
		tab_3.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 3){
					internalHelpService.selectedDayIndex = 3;
					updateServiceTimeTab();
				}
			}
		});			
		
		View tab_4 = findViewById(R.id.tab_4);
		tab_4.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 4){
					internalHelpService.selectedDayIndex = 4;
					updateServiceTimeTab();
				}
			}
		});			
		
		View tab_5 = findViewById(R.id.tab_5);
		tab_5.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 5){
					internalHelpService.selectedDayIndex = 5;
					updateServiceTimeTab();
				}
			}
		});			
		
		View tab_6 = findViewById(R.id.tab_6);
		tab_6.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 6){
					internalHelpService.selectedDayIndex = 6;
					updateServiceTimeTab();
				}
			}
		});			
		
		View tab_7 = findViewById(R.id.tab_7);
		tab_7.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				if(internalHelpService.selectedDayIndex != 7){
					internalHelpService.selectedDayIndex = 7;
					updateServiceTimeTab();
				}
			}
		});		
		
		// Focus on a tab also closes the map, just like focus on a text field.
		tab_1.setOnFocusChangeListener(onFocusChangeListener);
		tab_2.setOnFocusChangeListener(onFocusChangeListener);
		tab_3.setOnFocusChangeListener(onFocusChangeListener);
		tab_4.setOnFocusChangeListener(onFocusChangeListener);
		tab_5.setOnFocusChangeListener(onFocusChangeListener);
		tab_6.setOnFocusChangeListener(onFocusChangeListener);
		tab_7.setOnFocusChangeListener(onFocusChangeListener);
		
		final EditText inputDesc = (EditText)findViewById(R.id.input_des);
		inputDesc.setOnFocusChangeListener(onFocusChangeListener);
		
		final EditText input_fee = (EditText)findViewById(R.id.input_fee);
		input_fee.setOnFocusChangeListener(onFocusChangeListener);

		// initTimePicker reads the working copy's service time to place the wheels, so it must run
		// after the copy made in onCreate.
		initTimePicker();
		
		inputDesc.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				String text = inputDesc.getText().toString();
				TextView view = (TextView)findViewById(R.id.des_count);
				view.setText((text == null) ? "0" : "" + text.length());				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
		});		
	}
	
	public void nothing(View view){
	}	
	
	private void updateSetServiceTimeView(){
		// The first call wires the set-time button and the picker's cancel and done buttons. Later
		// calls, such as the one from the done button itself, only refresh the label.
		if(btn_set_service_time == null){
			btn_set_service_time = (TextView)findViewById(R.id.btn_set_service_time);
			final View time_picker = findViewById(R.id.time_picker);
			btn_set_service_time.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					time_picker.setVisibility(View.VISIBLE);					
				} 				
			});
			
			View time_picker_btn_cancel = findViewById(R.id.time_picker_btn_cancel);
			time_picker_btn_cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					time_picker.setVisibility(View.GONE);	
				} 				
			});		
			
			View time_picker_btn_done = findViewById(R.id.time_picker_btn_done);
			time_picker_btn_done.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					int hour = loopview_hour.getSelectedItem();
					int min = loopview_minute.getSelectedItem();	
					Calendar cal = Calendar.getInstance();
					// The picker values are wheel indexes, and they equal hour and minute because
					// the wheel lists start at "00". Seconds and milliseconds come from
					// tabStartTime and are not cleared.
					cal.setTimeInMillis(tabStartTime + ((internalHelpService.selectedDayIndex - 1) * OneDay));
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, min);
					internalHelpService.setServiceTime(cal.getTimeInMillis());
					time_picker.setVisibility(View.GONE);	
					updateSetServiceTimeView();
				} 				
			});		
		}
		
		// A service time of 0 or less counts as not set and shows the "not set" string instead of
		// a date.
		if(internalHelpService.getServiceTime() > 0){
			btn_set_service_time.setText(formatter.format(new Date(internalHelpService.getServiceTime())));
		}else{
			btn_set_service_time.setText(R.string.personal_data_not_set);
		}	
	}
	
	private void initTimePicker(){
        
        loopview_hour = (LoopView) findViewById(R.id.loopview_hour);
        loopview_minute = (LoopView) findViewById(R.id.loopview_minute);

        //设置原始数据
        hourList = new ArrayList<String>();
        // Two-digit labels "00" to "23" and "00" to "59" make each item's index equal to its
        // value, which lets the done button use getSelectedItem directly as the hour or minute.
        for (int i = 0; i < 24; i++) {
        	if(i <= 9){
        		hourList.add("0" + i);
        	}else{
        		hourList.add("" + i);
        	}
        }
        minuteList = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
        	if(i <= 9){
        		minuteList.add("0" + i);
        	}else{
        		minuteList.add("" + i);
        	}
        }
        // The selection listeners only log. The chosen values are read from the wheels when done
        // is pressed.
        loopview_hour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d("debug", "Item " + index + "=======" + hourList.get(index));
            	
            }
        });
        loopview_minute.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d("debug", "Item " + index + "=======" + minuteList.get(index));
            	
            }
        });
        
        loopview_hour.setItems(hourList);
        loopview_minute.setItems(minuteList);

        //设置字体大小
        loopview_hour.setTextSize(22F);
        loopview_minute.setTextSize(22F);
        
        loopview_hour.setViewPadding(10, 2, 10, 2);
        loopview_minute.setViewPadding(10, 2, 10, 2);
        

		// The wheels start at the saved hour and minute. With no saved time they start at the
		// current clock time.
		long time = internalHelpService.getServiceTime();
		if(time <= 0){
			time = System.currentTimeMillis();
		}
		
		Calendar cal = Calendar.getInstance();		
		cal.setTimeInMillis(time);					
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);		
		loopview_hour.setInitPosition(hour);
        loopview_minute.setInitPosition(minute);
	}
	
	/**
	 * Returns local midnight of the given instant in the default time zone, for example 2024-03-14
	 * 17:45 becomes 2024-03-14 00:00.000.
	 */
	private static long startOfDay(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Maps a saved service time to a tab as its day offset from today plus one. Example: saved
	 * day-of-year 105 with today at 103 gives index 3. A date before today or more than six days
	 * ahead falls back to tab 1.
	 * This must run before updateServiceTimeTab so the right tab is highlighted.
	 */
	private void initTabPositionStep1(){
	
		long time = internalHelpService.getServiceTime();
		if(time > 0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			// The day-of-year values only go to the log. The index comes from the
			// midnight-to-midnight difference in the line below.
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			Log.e(Tag, "initTabPositionStep1 dayOfYear=" + dayOfYear);
			cal.setTimeInMillis(System.currentTimeMillis());
			int nowDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			Log.e(Tag, "initTabPositionStep1 nowDayOfYear=" + nowDayOfYear);
			// The difference is divided by a nominal day and rounded, so a 23- or 25-hour day
			// still yields a whole number. Example: 2 × 86,400,000 ms gives 2, and tab 3 after the
			// +1.
			int index = (int)Math.round((startOfDay(time) - startOfDay(System.currentTimeMillis())) / (double)OneDay);
			if(index < 0 || index > 6){
				index = 1;
			}else{
				index = index + 1;
			}
			Log.e(Tag, "initTabPositionStep1 index=" + index);
			internalHelpService.selectedDayIndex = index;
		}
	}	
	
	/**
	 * With a saved time on tab 4 or later, the tab strip is scrolled right by 100 dp times the
	 * index, converted to pixels. Tab 5 scrolls by 500 dp. onPostResume calls this on a delay.
	 */
	private void initTabPositionStep2(){
	
		long time = internalHelpService.getServiceTime();
		if(time > 0 && internalHelpService.selectedDayIndex > 3){
			int offset = AppUtils.dip2px(this, 100 * internalHelpService.selectedDayIndex);
			Log.e(Tag, "initTabPositionStep2 offset=" + offset);
			HorizontalScrollView tab_scrollview = (HorizontalScrollView)findViewById(R.id.tab_scrollview);
			tab_scrollview.scrollTo(offset, 0);
		}
	}		
	
	/**
	 * Relabels all seven tabs from the current time and then styles the selected one. The title
	 * and any subtitle turn red and its bottom divider is hidden, while every other tab turns
	 * black with its divider shown. Only the first three tabs have subtitles. An index outside 1
	 * to 7 leaves the colours as they were.
	 */
	private void updateServiceTimeTab(){
		TextView tab_1_title = (TextView)findViewById(R.id.tab_1_title);
		TextView tab_2_title = (TextView)findViewById(R.id.tab_2_title);
		TextView tab_3_title = (TextView)findViewById(R.id.tab_3_title);
		TextView tab_4_title = (TextView)findViewById(R.id.tab_4_title);
		TextView tab_5_title = (TextView)findViewById(R.id.tab_5_title);
		TextView tab_6_title = (TextView)findViewById(R.id.tab_6_title);
		TextView tab_7_title = (TextView)findViewById(R.id.tab_7_title);
		TextView tab_1_subtitle = (TextView)findViewById(R.id.tab_1_subtitle);
		TextView tab_2_subtitle = (TextView)findViewById(R.id.tab_2_subtitle);
		TextView tab_3_subtitle = (TextView)findViewById(R.id.tab_3_subtitle);
		View tab_1_bottom_divider = (View)findViewById(R.id.tab_1_bottom_divider);
		View tab_2_bottom_divider = (View)findViewById(R.id.tab_2_bottom_divider);
		View tab_3_bottom_divider = (View)findViewById(R.id.tab_3_bottom_divider);
		View tab_4_bottom_divider = (View)findViewById(R.id.tab_4_bottom_divider);
		View tab_5_bottom_divider = (View)findViewById(R.id.tab_5_bottom_divider);
		View tab_6_bottom_divider = (View)findViewById(R.id.tab_6_bottom_divider);
		View tab_7_bottom_divider = (View)findViewById(R.id.tab_7_bottom_divider);
		long time = System.currentTimeMillis();
		// Resets the base for the done button each time. After a redraw past midnight, tab 1 means
		// the new today.
		tabStartTime = time;
		String value = formatterMMDD.format(new Date(time));			
		tab_1_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_2_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_3_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_4_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_5_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_6_title.setText(value);
		time += OneDay;
		value = formatterMMDD.format(new Date(time));			
		tab_7_title.setText(value);
		if(internalHelpService.selectedDayIndex == 1){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.GONE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 2){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.GONE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 3){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.GONE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 4){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.GONE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 5){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.GONE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 6){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.GONE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}else if(internalHelpService.selectedDayIndex == 7){
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.GONE);
		}
	}
	
	private void updateTagView(){
		String tag = internalHelpService.getTag();
		EditText inputTag = (EditText)findViewById(R.id.input_tag);
		// A null tag shows an empty field and a count of "0". Otherwise the count is the tag's
		// length.
		inputTag.setText((tag == null) ? "" : tag);
		TextView tagCount = (TextView)findViewById(R.id.tag_count);
		tagCount.setText((tag == null) ? "0" : "" + tag.length());
	}
	private void updateDescriptionView(){
		String description = internalHelpService.getDescription();
		EditText inputDesc = (EditText)findViewById(R.id.input_des);
		inputDesc.setText((description == null) ? "" : description);
		TextView desCount = (TextView)findViewById(R.id.des_count);
		desCount.setText((description == null) ? "0" : "" + description.length());
	}
	private void updatePriceView(){
		double price = internalHelpService.getPrice();
		EditText inputFee = (EditText)findViewById(R.id.input_fee);
		View switchOn = findViewById(R.id.switch_on);
		View switchOff = findViewById(R.id.switch_off);		
		// A negative price disables the fee field and shows the "on" switch. A price of 0 leaves
		// the field enabled and empty so the user has to type one. A positive price is shown with
		// two decimals, for example 12.5 becomes "12.50".
		if(price < 0){
			inputFee.setText((String)null);
			inputFee.setEnabled(false);
			switchOn.setVisibility(View.VISIBLE);
			switchOff.setVisibility(View.INVISIBLE);			
		}else{
			inputFee.setEnabled(true);
			switchOn.setVisibility(View.INVISIBLE);
			switchOff.setVisibility(View.VISIBLE);			
			if(price == 0){
				inputFee.setText((String)null);
			}else{
				DecimalFormat df = new DecimalFormat("#0.00");
				inputFee.setText(df.format(price));
			}
		}
	}	
	
	/**
	 * Works incrementally. Only images without a viewHolder get a new tile, so calling this again
	 * after adding or removing an image does not duplicate tiles. The add tile is always moved to
	 * the end afterwards.
	 */
	private void updateImageViews(){
		Log.e(Tag, "updateImageViews 0000");
    	final LinearLayout images_layout = (LinearLayout)findViewById(R.id.images_layout);
    	List<PTServiceImage> list = internalHelpService.getImages();
    	if(list != null && list.size() > 0){
    		for(final PTServiceImage si : list){
    			// The tile is stored on the image itself. That is how later calls recognise it as
    			// already shown and how removal finds it.
    			if(si.viewHolder == null){
	    			final View imgLayout = View.inflate(this, R.layout.publish_add_image, null);
	    			final View finalImgLayout = imgLayout;
	    			si.viewHolder = finalImgLayout;
	    			final View add_layout = finalImgLayout.findViewById(R.id.add_layout);
	    			add_layout.setVisibility(View.GONE);
	    			final View inpout_image_des_layout = finalImgLayout.findViewById(R.id.inpout_image_des_layout);
	    			inpout_image_des_layout.setVisibility(View.GONE);
	    			final View bottom_placeHolder = finalImgLayout.findViewById(R.id.bottom_placeHolder);
	    			bottom_placeHolder.setVisibility(View.GONE);
	    			images_layout.addView(finalImgLayout);
	    			final ImageView imageView = (ImageView) finalImgLayout.findViewById(R.id.image);
	    			final View removeView = finalImgLayout.findViewById(R.id.remove);
	    			final View removeBGView = finalImgLayout.findViewById(R.id.remove_bg);
	    			final View waitingHint = finalImgLayout.findViewById(R.id.waiting_hint);
	    			imageView.setVisibility(View.VISIBLE);
	    			removeView.setVisibility(View.VISIBLE);
	    			removeBGView.setVisibility(View.VISIBLE);
	    			waitingHint.setVisibility(View.VISIBLE);
	    			// Removing drops the image from the list and its tile from the layout, clears
	    			// the viewHolder, and re-renders. The add tile comes back when the count falls
	    			// below five.
	    			View.OnClickListener listener = new OnClickListener() {
						public void onClick(View v) {
			                List<PTServiceImage> list = internalHelpService.getImages();
			                if(list != null){
			                	list.remove(si);
			                }
				        	images_layout.removeView(finalImgLayout);	
				        	si.viewHolder = null;				        	
				        	updateImageViews();
				        }
		    		};
	    			removeView.setOnClickListener(listener);	
	    			removeBGView.setOnClickListener(listener);	
	    			Bitmap bitmap = null;
	    			final String localPath = si.getLocalFilePath();
	    			// A local file wins. The bitmap comes from ImageCache when it is cached there
	    			// and is decoded from disk otherwise. Clicking opens ShowBigImage with a file
	    			// URI, but only if the file still exists.
	    			if(localPath != null && localPath.length() > 0){
	    				bitmap = ImageCache.getInstance().get(localPath);
				    	if(bitmap == null){
				    		bitmap = BitmapFactory.decodeFile(localPath);
				    	}
				    	if(bitmap != null){
			    			imageView.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(HelpPublishActivity.this, ShowBigImage.class);
									File file = new File(localPath);
									if(file.exists()){
										Uri uri = Uri.fromFile(file);
										intent.putExtra("uri", uri);
										startActivity(intent);
									}
								}
			    			});		    				
				    	}
	    			}		    			
			    	// With no usable local bitmap, a non-empty URL is loaded asynchronously. The
			    	// waiting hint stays visible until a bitmap arrives, and only then does a
			    	// click open LookImageActivity with that one URL at index 0. With neither a
			    	// bitmap nor a URL, the tile keeps its hint.
			    	if(bitmap == null){
			    	   final String url = si.getUrl();
			    	   if(url != null && url.length() > 0){
				    	   PTAsyncImageLoader loader = new PTAsyncImageLoader();
				    	   loader.loadBitmap(url, new PTAsyncImageLoader.ImageCallback(){
							@Override
							public void imageLoaded(Bitmap bitmap, String imageUrl,
									String info) {
									if(bitmap != null){
										si.bitmap = bitmap;
										imageView.setImageBitmap(bitmap);
						    			waitingHint.setVisibility(View.GONE);	
						    			imageView.setOnClickListener(new OnClickListener(){
											@Override
											public void onClick(View v) {
									    		ArrayList<String> urls = new ArrayList<String>();	
									    		urls.add(url);
									    		Intent intent = new Intent(HelpPublishActivity.this, LookImageActivity.class);
									    		intent.putExtra("image_urls", urls);
									    		intent.putExtra("image_index", 0);
									    		startActivity(intent); 
											}
						    			});
									}
							}
						   },null);
			    	   }
			    	}else{
			    		waitingHint.setVisibility(View.GONE);	
			    		imageView.setImageBitmap(bitmap);	
			    		// Keeping the bitmap on the image lets ossAsyncPutObject cache it under
			    		// the uploaded URL.
			    		si.bitmap = bitmap;
			    	}	    			
    			}
    		}
    	}
    	Log.e(Tag, "updateImageViews 11111");
    	// The add tile is taken out and put back at the end. This keeps it after any tile added in
    	// the loop above.
    	if(AddImageView != null){                       
    		images_layout.removeView(AddImageView);
    	} 

    	// The limit is five images. A null list counts as empty, so the add tile shows.
    	if(list == null || list.size() < 5){
    		// The add tile is inflated once and reused across calls, so its click handler is wired
    		// only once.
    		if(AddImageView == null){
	    		AddImageView = View.inflate(this, R.layout.publish_add_image, null);
	    		((TextView)AddImageView.findViewById(R.id.add_button_label)).setText(R.string.please_add_help_image);	
	    		View btnAdd = AddImageView.findViewById(R.id.btn_add);
	    		btnAdd.setOnClickListener(new View.OnClickListener() {      
					@Override  
					public void onClick(View view) {  
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//强制隐藏键盘						
						
						// startGallery must run first because it builds the functionConfig that
						// openGallerySingle passes on.
						startGallery();
						
		                // When camera permission is missing, it is requested and the handler
		                // returns. The gallery is then opened from onRequestPermissionsResult, and
		                // on that path the map collapse below is skipped. Any exception shows a
		                // toast instead of opening the gallery.
		                if (DemoApplication.isAndroid6) {
		                    try {
		                        int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
		                        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
		                            requestPermissions(new String[]{Manifest.permission.CAMERA}, ReqAddImage);
		                            return;
		                        }else{
		                            GalleryFinal.openGallerySingle(ReqAddImage, functionConfig, mOnHanlderResultCallback);
		                        }
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
		                    }
		                } else {
		                    GalleryFinal.openGallerySingle(ReqAddImage, functionConfig, mOnHanlderResultCallback);
		                }
						if(MapLayout.getVisibility() != View.GONE){
							MapLayout.setVisibility(View.GONE);
							saveLocationInfo();
						}						
					}  
			    });	    
	    		}
	    	images_layout.addView(AddImageView);
	    	}
	}

    /**
     * 通过此方法来获取权限
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial leaves the screen unchanged, with no
        // gallery and no message.
        switch (requestCode) {
            case ReqAddImage:
                //选择了“始终允许”
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GalleryFinal.openGallerySingle(ReqAddImage, functionConfig, mOnHanlderResultCallback);

                }

                break;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Rebuilds GalleryFinal's global configuration on every add-tap. It allows editing, cropping
     * that replaces the source, camera and preview, and a multi-select limit of five, although the
     * result callback keeps only the first photo. The image loader and Fresco are initialised
     * again each time as well.
     */
    private void startGallery(){
        themeConfig = ThemeConfig.DEFAULT;

        FunctionConfig.Builder functionConfigBuilder  = new FunctionConfig.Builder();
        ImageLoader imageLoader;
        PauseOnScrollListener pauseOnScrollListener;
        //配置功能
        //是否多选
        functionConfigBuilder.setMutiSelectMaxSize(5);
        
	    //是否打开编辑功能
	    functionConfigBuilder.setEnableEdit(true);
	    
	    //是否打开裁剪功能
        functionConfigBuilder.setEnableCrop(true);
        //设置裁剪后是否替换原始图片，如果false，原始图片与拍照图片都会保留
        functionConfigBuilder.setCropReplaceSource(true);
	    
	    //是否打开拍照功能
	    functionConfigBuilder.setEnableCamera(true);
	    
	    //是否打开预览功能
	    functionConfigBuilder.setEnablePreview(true);        	

        	
		imageLoader = new PicassoImageLoader();
	    pauseOnScrollListener = new PicassoPauseOnScrollListener(false,true);

        functionConfig = functionConfigBuilder.build();

        //设置全局配置
        CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, themeConfig)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(pauseOnScrollListener)
                .setNoAnimcation(false)
                .build();
        GalleryFinal.init(coreConfig);
    	initImageLoader(this);
    	initFresco();
    }

    // 结果回调
    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
        	// The image loader is set up again before the picked path is handled.
        	initImageLoader(HelpPublishActivity.this);
            
            if( resultList != null){
                Log.i(Tag, resultList.toString());
                // only the first picked photo is used
                for(PhotoInfo photoInfo : resultList){
                	addImage(photoInfo.getPhotoPath());
                	break;                	
                }
            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
        }
    };
      
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        // Runs loader threads at NORM_PRIORITY - 2, which is 3, below the UI thread. LIFO order
        // below makes the most recent request load first.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
    }    
    
    private void initFresco(){
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
               .setBitmapsConfig(Bitmap.Config.ARGB_8888)
               .build();

        // Sets up Fresco with full ARGB_8888 bitmaps, 4 bytes per pixel.
        Fresco.initialize(this,config);
    }    

	/**
	 * The lazily built "add image" tile that updateImageViews keeps last in the row.
	 */
	private View AddImageView;
	private void addImage(String imagePath){
		// A null or empty path is ignored and nothing is added.
		if(imagePath == null || imagePath.length() == 0){
			return ;
		}

		// The working copy records the path returned by ImageUtils.getScaledImage, called with 320
		// and 460, not the picked path. That returned path is what gets shown and uploaded.
		String scaledImagePath = ImageUtils.getScaledImage(this, imagePath, 320, 460);
		PTServiceImage serviceImage = new PTServiceImage();
		serviceImage.setLocalFilePath(scaledImagePath);
		List<PTServiceImage> list = internalHelpService.getImages();
		// A request with no images gets a new list, which is set back onto the working copy so
		// later reads see it.
		if(list == null){
			list = new ArrayList<PTServiceImage>();
		}
		list.add(serviceImage);
		internalHelpService.setImages(list);
		updateImageViews();
	}
	
	
	private void publish(boolean isDraft){
		// Coordinates of exactly 0,0 count as "no location". For a real publish, the map closes,
		// its centre is committed asynchronously and a toast asks the user to check. Publish has
		// to be pressed again once the address has landed.
		if(!isDraft && internalHelpService.getLat() == 0 && internalHelpService.getLng() == 0){
			if(MapLayout.getVisibility() != View.GONE){
				MapLayout.setVisibility(View.GONE);
			}	
			saveLocationInfo();
			DemoApplication.showToast(this, R.string.please_check_location, true);
		}else{
			final EditText inputTag = (EditText)findViewById(R.id.input_tag);
			String tag = inputTag.getText().toString();
			// The tag is required for a real publish. Drafts accept it empty, and it is stored in
			// either case.
			if(!isDraft && (tag == null || tag.length() == 0)){
				DemoApplication.showToast(this, R.string.please_input_help_tag, true);				
			}else{
				internalHelpService.setTag(inputTag.getText().toString());
				final EditText inputDesc = (EditText)findViewById(R.id.input_des);
				String desc = inputDesc.getText().toString();
				if(!isDraft && (desc == null || desc.length() == 0)){
					DemoApplication.showToast(this, R.string.please_desc_help, true);					
				}else{
					internalHelpService.setDescription(desc);
					// The fee is read only when the no-fee flag is off, meaning price is 0 or
					// more. Text that fails to parse is logged and treated as 0, and a real
					// publish then rejects it. A draft stores 0.
					if(internalHelpService.getPrice() >= 0){
						final EditText input_fee = (EditText)findViewById(R.id.input_fee);
						String price = input_fee.getText().toString();
						if(!isDraft && (price == null || price.length() == 0)){
							DemoApplication.showToast(this, R.string.please_input_fee_per_hour, true);							
							return;
						}
						
						double fee = 0;
						try{
							fee = Double.parseDouble(price);							
						}catch(Exception exception){
							Log.e(Tag, exception.toString());
						}
						if(!isDraft && fee == 0){
							DemoApplication.showToast(this, R.string.please_input_fee_per_hour, true);								
							return;
						}
						
						internalHelpService.setPrice(fee);
					}	
					
					// A real publish needs a service time. A draft may keep 0.
					if(internalHelpService.getServiceTime() <= 0 && !isDraft){
						DemoApplication.showToast(this, R.string.please_set_help_time, true);
					}else{	
						internalHelpService.setTimestamp(System.currentTimeMillis());						
						// The overlay takes taps and the spinner is started through post so that
						// it shows even before the layout has run. Every failure path below undoes
						// both.
						waitingView.setVisibility(View.VISIBLE);
						swipe_refresh.post(new Runnable() {
							@Override
							public void run() {
								swipe_refresh.setRefreshing(true);
							}
						});		
						
						if(!isDraft){
							// A real publish sets status 0 unless the status is already 1 or -1,
							// which are kept. A draft always gets 2, the state that shows the save
							// button when it is reopened.
							if(internalHelpService.getStatus() != 1 &&
									   internalHelpService.getStatus() != -1){
								internalHelpService.setStatus(0);
							}							
						}else{
							internalHelpService.setStatus(2);
						}
						
						// This branch is reached with no coordinates only for drafts. The map
						// centre is reverse-geocoded first, and the save happens only once an
						// address is returned. A null result or address hides the overlay and
						// shows the failure toast.
						if(internalHelpService.getLat() == 0 && internalHelpService.getLng() == 0){
							GeocodeSearch geocoderSearch = new GeocodeSearch(this);
							geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
			
								@Override
								public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
									if (regeocodeResult != null) {
										RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
										if (address!= null) {
											Log.e(Tag, "onRegeocodeSearched address=" + address.getFormatAddress());
											internalHelpService.setLat(aMap.getCameraPosition().target.latitude);
											internalHelpService.setLng(aMap.getCameraPosition().target.longitude);
											internalHelpService.setAddress(address.getFormatAddress());
											
											internalSave();
											return;
										}
									}
									swipe_refresh.setRefreshing(false);
									waitingView.setVisibility(View.GONE);
									DemoApplication.showToast(HelpPublishActivity.this, R.string.publish_failure, true);
								}
			
								@Override
								public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
								}
							});
			
							LatLonPoint point = new LatLonPoint(aMap.getCameraPosition().target.latitude, 
									                          aMap.getCameraPosition().target.longitude);
							// A 50-metre search radius around the map centre, with the coordinates
							// given in AMap's own system.
							RegeocodeQuery query = new RegeocodeQuery(point, 50, GeocodeSearch.AMAP);
							geocoderSearch.getFromLocationAsyn(query);	
						}else{
							internalSave();
						}	
					}
				}
			}
		}
	}
	
	/**
	 * Every image that has a local file and no URL is queued for upload. Images with a URL are
	 * already stored, so after a failed attempt a retry uploads only what is still missing. With
	 * nothing to upload, the save goes straight to saveData.
	 */
	private void internalSave(){
		List<PTServiceImage> list = internalHelpService.getImages();
		toUploadImages.clear();
		if(list != null && list.size() > 0){
			for(PTServiceImage si : list){
				String url = si.getUrl();
				String localPath = si.getLocalFilePath();
				if((url == null || url.length() == 0) && (localPath != null && localPath.length() > 0)){
					toUploadImages.add(si);
				}
			}
		    
			if(toUploadImages.size() > 0){
				saveImages();	
			}else{
				saveData();
			}	
		}else{
			saveData();
		}		
	}
	
	
	/**
	 * Uploads one image at a time. On success the head is removed and the method calls itself, and
	 * an empty queue moves on to saveData. A failure stops the chain, so images after the failed
	 * one are not tried in that attempt.
	 */
	private void saveImages(){
		if(toUploadImages.size() == 0){
			saveData();
		}else{
			final PTServiceImage si = toUploadImages.get(0);
			// Each upload gets a fresh random object key from ChatActivity.UUID. No progress
			// callback is passed.
			ossAsyncPutObject(HelpPublishActivity.this, si, 
				ChatActivity.UUID(), 
				si.getLocalFilePath(), 
				null,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>(){
					@Override
					public void onSuccess(PutObjectRequest putObjectRequest,
							PutObjectResult putObjectResult) {
						toUploadImages.remove(si);
						saveImages();
					}
					@Override
					public void onFailure(PutObjectRequest putObjectRequest,
							ClientException exc,
							ServiceException serviceException) {
	                    DemoApplication.showToast(HelpPublishActivity.this, R.string.failed_upload_img, true);
						// The UI reset goes through swipe_refresh.post so it runs on the UI thread
						// whatever thread delivered the failure.
						swipe_refresh.post(new Runnable() {
							@Override
							public void run() {
								swipe_refresh.setRefreshing(false);
				    			waitingView.setVisibility(View.GONE);	
							}
						});								
	                }
			});		
		}
	}
	
	private void saveData(){
		internalHelpService.save(new SaveCallback() {
			public void onSaveFinished(boolean success){
				if(success){
					// The caller's object is updated only here, after the server accepted the
					// save. A new request creates it so that getHelpService returns the result.
					if(helpService == null){
						helpService = new PTHelpService();
					}
					
					PTHelpService.copyAllValues(internalHelpService, helpService);
					
					//返回
					DemoApplication.showToast(HelpPublishActivity.this, R.string.publish_success, true);
					setResult(RESULT_OK);
					finish();
				}else{
					// On failure the overlay and spinner are cleared and the user stays on the
					// form with every edit kept.
					swipe_refresh.post(new Runnable() {
						@Override
						public void run() {
							swipe_refresh.setRefreshing(false);
			    			waitingView.setVisibility(View.GONE);	
						}
					});					
					DemoApplication.showToast(HelpPublishActivity.this, R.string.publish_failure, true);					
				}
			}
		});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles an image returned under ReqAddImage as a URI. A content query gives the file
		// path from the DATA column. Without a cursor, the URI's own path is used as the file. A
		// missing path, the literal text "null", or a missing file produces the "image not found"
		// toast.
		if (requestCode == ReqAddImage && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
			if(cursor != null){
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				if (picturePath == null || picturePath.equals("null")) {
					DemoApplication.showToast(this, R.string.failed_to_find_img, true);
				}else{
					addImage(picturePath);
				}
			}else{
				File file = new File(selectedImage.getPath());
				if (!file.exists()) {
					DemoApplication.showToast(this, R.string.failed_to_find_img, true);
				}else{
					addImage(file.getAbsolutePath());
				}				
			}
		}
	}	
	
	
    /**
     * Static so that it can be called without an activity instance. Each call builds a new OSS
     * client through OSSInitialize and sends the local file to the "timegift" bucket under
     * objectKey. On success the image gets its public URL, and any bitmap it holds is written and
     * cached under that URL, where an IOException is only printed. Both outcomes are passed on to
     * completedCallback when one is given.
     */
    public static void ossAsyncPutObject(Context ctx,
    		final PTServiceImage serviceImage, 
    		final String objectKey, 
    		String uploadFilePath, 
    		final OSSProgressCallback<PutObjectRequest> progressCallback,
    		final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
    	OSSInitialize ossInitialize = new OSSInitialize(ctx);
    	final OSS oss = ossInitialize.GetOSS();
        PutObjectRequest put = new PutObjectRequest("timegift", objectKey, uploadFilePath);
        // The progress wrapper is installed only when a callback is supplied. It logs each step
        // and then forwards it.
        if(progressCallback != null){
        	put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
        	    @Override
        	    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        	        Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
        	        if(progressCallback != null){
        	        	progressCallback.onProgress(request, currentSize, totalSize);
        	        }
        	    }
        	});
        }

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                
                // The same bucket name must be used here as in the request, otherwise the stored
                // URL would not point at the uploaded object.
                String url = OSSInitialize.getUrlFromOSS(oss, "timegift", objectKey);
                serviceImage.setUrl(url);
                if(serviceImage.bitmap != null){
                	try{
                		PTAsyncImageLoader.saveImage(serviceImage.bitmap, url);
                    	ImageCache.getInstance().put(url, serviceImage.bitmap);
                	}catch(IOException exception){
                		exception.printStackTrace();
                	}
                }
                
                if(completedCallback != null){
                	completedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                // Server-side failures log the error code, request id, host id and raw message.
                // Client-side ones, such as network errors, print a stack trace. Both are passed
                // to the callback.
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                if(completedCallback != null){
                	completedCallback.onFailure(request, clientExcepion, serviceException);
                }                
            }
        });
    }	
	
    /**
     * Shows the stored address. The click listener is set again on every call, replacing the old
     * one. Tapping the address row hides it, reopens the map and clears the coordinates and
     * address, so a real publish will ask for a location again.
     */
    private void updateLocationTextViews(){
		final View location_address_layout = findViewById(R.id.location_address_layout);
		location_address_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {		
				View location_address_divider = findViewById(R.id.location_address_divider);
				location_address_layout.setVisibility(View.GONE);
				location_address_divider.setVisibility(View.GONE);
				MapLayout.setVisibility(View.VISIBLE);
				internalHelpService.setLat(0);
				internalHelpService.setLng(0);
				internalHelpService.setAddress(null);
			}
		});		 	 	
		TextView location_address = (TextView)findViewById(R.id.location_address);
		location_address.setText(internalHelpService.getAddress());    	
    }
	/**
	 * Commits the map centre as the location. With an empty search box, the address comes from an
	 * asynchronous reverse geocode, and a failed lookup leaves the location unset without any
	 * message. With text present, the centre coordinates are stored at once with the typed text as
	 * the address.
	 */
	private void saveLocationInfo(){
		EditText search_key = (EditText)findViewById(R.id.search_key);
		String value = search_key.getText().toString();
		if(value == null || value.length() <= 0){
			GeocodeSearch geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

				@Override
				public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
					if (regeocodeResult != null) {
						RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
						if (address!= null) {
							Log.e(Tag, "onRegeocodeSearched address=" + address.getFormatAddress());
							internalHelpService.setLat(aMap.getCameraPosition().target.latitude);
							internalHelpService.setLng(aMap.getCameraPosition().target.longitude);
							internalHelpService.setAddress(address.getFormatAddress());
							updateLocationTextViews();
							View location_address_layout = findViewById(R.id.location_address_layout);
						    location_address_layout.setVisibility(View.VISIBLE);											
							View location_address_divider = findViewById(R.id.location_address_divider);
							location_address_divider.setVisibility(View.VISIBLE);							
						}
					}
				}

				@Override
				public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
				}
			});

			LatLonPoint point = new LatLonPoint(aMap.getCameraPosition().target.latitude, 
					                          aMap.getCameraPosition().target.longitude);
			RegeocodeQuery query = new RegeocodeQuery(point, 50, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);	
		}else{
			internalHelpService.setLat(aMap.getCameraPosition().target.latitude);
			internalHelpService.setLng(aMap.getCameraPosition().target.longitude);
			internalHelpService.setAddress(value);
			updateLocationTextViews();
			View location_address_layout = findViewById(R.id.location_address_layout);
		    location_address_layout.setVisibility(View.VISIBLE);											
			View location_address_divider = findViewById(R.id.location_address_divider);
			location_address_divider.setVisibility(View.VISIBLE);				
		}
	}	
	
	
	
	private void initMapSearch(){
		final EditText inputKey = (EditText)findViewById(R.id.search_key);
		// Every keystroke sends an input-tips query. rCode 1000 builds a new adapter from the
		// returned tips and rCode 24 clears the current one. The list is shown whenever the box
		// has text and hidden when it is empty.
		inputKey.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				final String newText = charSequence.toString().trim();

				InputtipsQuery inputtipsQuery = new InputtipsQuery(newText, "");
				Inputtips inputTips = new Inputtips(HelpPublishActivity.this, inputtipsQuery);
				inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
					@Override
					public void onGetInputtips(List<Tip> list, int rCode) {
						if (rCode == 1000) {
							aAdapter = new SearchAdapter(HelpPublishActivity.this, list);
							lv_search.setAdapter(aAdapter);
							aAdapter.notifyDataSetChanged();
						}else if(rCode == 24){
							aAdapter.clear();
						}
					}
				}) ;
				inputTips.requestInputtipsAsyn();	
			}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
	            if(editable.length() == 0){
	            	lv_search.setVisibility(View.GONE);
	            }else{
	             	lv_search.setVisibility(View.VISIBLE);
	            }					
			}
		});		
		
		View del_search = findViewById(R.id.del_search);
		del_search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				inputKey.setText("");
			}
		});		
		// lv_search is assigned after the watcher is registered. This is fine because the watcher
		// runs only when the text changes later.
		lv_search = (ListView) findViewById(R.id.lv_search);
		// Picking a tip that has coordinates puts its name in the box and moves the camera there
		// at zoom 13. Setting the text fires the watcher, which shows the list again, so hiding it
		// must stay after that setText. Tips without a point are ignored.
		lv_search.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Tip tip = (Tip) lv_search.getItemAtPosition(position);
				LatLng mLatLng;
				if(tip != null && tip.getPoint() != null){
					mLatLng = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
					String search = tip.getName();
					inputKey.setText(search);
					inputKey.setSelection(inputKey.getText().length());
					aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 13, 0, 30)));					
					lv_search.setVisibility(View.GONE);
				}
			}
		});
	}


	private void initMap()  {
		View btn_coordinate = (View)findViewById(R.id.btn_coordinate);
		btn_coordinate.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {
				// Recentres on the last GPS fix. Before the first fix it does nothing.
				if(gpsLatLng != null){
					aMap.animateCamera(CameraUpdateFactory.changeLatLng(gpsLatLng));
				}
			}
		});		
		UiSettings mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);

		mUiSettings.setLogoPosition(1);

		aMap.setOnMapLoadedListener(this);
		
		aMap.setOnMapTouchListener(this);
		// Registering this activity as the location source and enabling my-location is what makes
		// the map call activate. LOCATION_TYPE_LOCATE is applied again in onMapLoaded.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);		
		aMap.setMyLocationEnabled(true);
		myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps_icon)));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
	}
	
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Error code 0 is the success case. The fix is passed to the map for the blue dot and
		// stored for the recentre button. The search box is filled with the fix's address only
		// while it is empty, so text the user typed is never replaced.
		if (mLocationChangedListener != null && aMapLocation != null && aMapLocation.getErrorCode() == 0) {
			mLocationChangedListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
			double geoLat = aMapLocation.getLatitude();
			double geoLng = aMapLocation.getLongitude();
			gpsLatLng = new LatLng(geoLat, geoLng);		
			final String result = Utils.getLocationStr(aMapLocation);
			final EditText inputKey = (EditText)findViewById(R.id.search_key);
			if(inputKey.getText().length() == 0){
				inputKey.setText(aMapLocation.getAddress());
				lv_search.setVisibility(View.GONE);
				inputKey.setSelection(inputKey.getText().length());
			}
			Log.e("定位,", result);
		} else if (aMapLocation != null) {
			String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
			Log.e("AmapErr", errText);
		}
		
	}



	/**
	 * Creates and starts the location client only once per activate/deactivate cycle, in
	 * high-accuracy mode. Repeated calls just replace the map's listener.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mLocationChangedListener = onLocationChangedListener;
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
		
	}



	/**
	 * Stops and destroys the client and drops the map's listener. Later fixes are not delivered,
	 * and the next activate builds a new client.
	 */
	@Override
	public void deactivate() {
		mLocationChangedListener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;		
		
	}
	
	/**
	 * Any touch on the map stops location updates, so from then on the blue dot and gpsLatLng keep
	 * their last values.
	 */
	@Override
	public void onTouch(MotionEvent motionEvent) {
		deactivate();
	}	

	/**
	 * Clears all map layers, applies the location style again, and then installs the camera
	 * listener that drives the centre pin and the search box. The pin is created after the clear,
	 * on the first camera change.
	 */
	@Override
	public void onMapLoaded() {
		// 清除地图中所有图层
		aMap.clear();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(), R.drawable.gps_icon)));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);		
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener(){
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				LatLng centerTarget = cameraPosition.target;				
				if (centerMarker == null){
					MarkerOptions markerOptions = new MarkerOptions().draggable(false);        
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.roam_pin_iconb)));
					centerMarker = aMap.addMarker(markerOptions);
						
				}
				centerMarker.setPosition(centerTarget);
				Log.e(Tag, "onCameraChange cameraPosition=" + cameraPosition);
			}
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				updateSearchValue(cameraPosition.target);
			}
		});
		
	}
	
  	/**
  	 * Each call mints a new token before sending its query. A reply whose token no longer matches
  	 * is dropped, so fast panning ends with only the last position's address. A matching reply
  	 * overwrites the search box and hides the tips list.
  	 */
  	private void updateSearchValue(LatLng location){
  		updateID = ChatActivity.UUID();
  		final String serachID = updateID;
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
				// ignore results of superseded searches
				if(!serachID.equals(updateID)){
					return;
				}
				if (regeocodeResult != null) {
					RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
					if (address!= null) {
						Log.e(Tag, "onRegeocodeSearched address=" + address.getFormatAddress());
						EditText inputKey = (EditText)findViewById(R.id.search_key);
						inputKey.setText(address.getFormatAddress());
						lv_search.setVisibility(View.GONE);
						inputKey.setSelection(inputKey.getText().length());
					}
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
			}
		});

		LatLonPoint point = new LatLonPoint(location.latitude, location.longitude);
		RegeocodeQuery query = new RegeocodeQuery(point, 50, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);	
  	}
  	
	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The map view has to receive the activity's lifecycle calls, so resume is passed on here.
		mapView.onResume();
		
	}

	private boolean isInit = false;	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	    // Runs only on the first resume. A stored location, meaning non-zero coordinates and a
	    // non-empty address, shows the address row, closes the map and moves the camera to that
	    // point.
	    if(!isInit){
	    	//进入初始化	    
	    	isInit = true;
			if((internalHelpService.getLat() != 0 || internalHelpService.getLng() != 0) &&
					internalHelpService.getAddress() != null && internalHelpService.getAddress().length() > 0){
				updateLocationTextViews();
				View location_address_layout = findViewById(R.id.location_address_layout);
				location_address_layout.setVisibility(View.VISIBLE);											
				View location_address_divider = findViewById(R.id.location_address_divider);
				location_address_divider.setVisibility(View.VISIBLE);	
				
				MapLayout.setVisibility(View.GONE);
				LatLng latLng = new LatLng(internalHelpService.getLat(), internalHelpService.getLng());
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
			}	
			// After 1500 ms on the main thread, the tab strip is scrolled to the saved day and the
			// scroll listener is attached. Scrolling the form during those first 1500 ms does not
			// close the map, but afterwards any scroll with the map open commits its centre
			// through saveLocationInfo.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	initTabPositionStep2();
					scrollview.setScrollViewListener(new PTScrollView.ScrollViewListener(){
						@Override
						public void onScrollChanged(PTScrollView scrollView, int x, 
								int y, int oldx, int oldy) {
							if(MapLayout.getVisibility() != View.GONE){
								MapLayout.setVisibility(View.GONE);
								saveLocationInfo();
							}			
						}
					});	
			    } 			
			}, 1500);						
	    }   
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		mapView.onPause();
		// Stops location updates when the screen leaves the foreground, after the map view has
		// paused.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Passes the map view's state into the bundle that mapView.onCreate receives when the
		// activity is recreated.
		mapView.onSaveInstanceState(outState);
	}	
}
