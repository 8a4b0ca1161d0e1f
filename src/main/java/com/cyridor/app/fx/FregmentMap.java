/*
 * Shows nearby published entries on an AMap map in two modes, time profiles and help services,
 * groups them into markers with PTClusterManager, and lists the same entries in a RecyclerView
 * inside a sliding-up panel. When the camera has been still for 500 ms, refreshTimeData or
 * refreshHelpData fetches entries around the camera target. A background thread turns the result
 * into cluster items, and the UI thread then pushes them into the cluster manager, allDataList and
 * the list adapter. Tapping a cluster or marker, or drawing a freehand region, narrows the list to
 * a sub-result tracked by isTimeSubResult or isHelpSubResult and selectedLatLng. Reverse geocoding
 * supplies a place name for the list header. The fragment also offers an offline-map download
 * panel on Wi-Fi, first-run guide overlays, and two broadcast receivers, and it forwards its
 * lifecycle callbacks to the MapView.
 */
package com.cyridor.app.fx;

import com.cyridor.app.activity.SearchAddressActivity;
import com.cyridor.app.activity.myself.MyServiceActivity;
import com.cyridor.app.activity.message.ChatActivity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.melnykov.fab.FloatingActionButton;
import com.zenmeza.baas.android.HubUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.UserInfoDetails2Activity;
import com.cyridor.app.activity.UserinfoDetails1Activity;
import com.cyridor.app.fx.others.HelpListAdapter;
import com.cyridor.app.fx.others.TimeListAdapter;
import com.cyridor.app.fx.others.TipRegion;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.publish.HelpPublishActivity;
import com.cyridor.app.ui.publish.PublishManagementActivity;
import com.cyridor.app.ui.publish.TimePublishActivity;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.widget.mapview.clustering.PTClusterManager;
import com.cyridor.app.widget.mapview.clustering.view.PTDefaultClusterRenderer;
import com.cyridor.app.widget.mapview.model.PTCluster;
import com.cyridor.app.widget.mapview.model.PTClusterItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own listener for cluster, cluster-item, info-window, map-load and map-touch
 * events, so all of those callbacks read and write the same selection, mode and list fields
 * declared here.
 */
public class FregmentMap extends BaseMainFragment implements View.OnClickListener,
        PTClusterManager.OnClusterChangeListener<PTClusterItem>,
        PTClusterManager.OnClusterClickListener<PTClusterItem>,
        PTClusterManager.OnClusterInfoWindowClickListener<PTClusterItem>,
        PTClusterManager.OnClusterItemClickListener<PTClusterItem>,
        PTClusterManager.OnClusterItemInfoWindowClickListener<PTClusterItem>,
        AMap.OnMapLoadedListener,
        AMap.OnMapTouchListener {

    private static FregmentMap fragment = null;
    private MapView mapView;
    /**
     * Cached across onCreateView calls, so a recreated fragment view reuses the same inflated
     * layout and the MapView inside it instead of inflating a new one.
     */
    private View rootView;//缓存Fragment view
    /**
     * Static monitor used by the synchronized blocks of refreshHelpData and refreshTimeData;
     * calling new String gives a distinct object rather than the shared interned literal.
     */
    private static String lock = new String("lock1");
    private static String lock2 = new String("lock2");

    //地图操作相关方法
    private AMap aMap;
    private UiSettings mUiSettings;//定义一个UiSettings对象
    /**
     * Toggled by btn_circle; true while the transparent drawing overlay viewBt is visible and
     * touches are being turned into a region.
     */
    private boolean isDrawCircle;
    private Button btn_circle;
    private Button btn_coordinate;
    private Button btn_point_right;
    private Button btn_location;
    private LinearLayout ll_circle;//底部提交所点选区域约单的按钮
    private RelativeLayout ll;//底部提交选择区域约单布局模版
    /**
     * Shown only in drawing mode; its bt_otl listener converts each touch position to map
     * coordinates through projection.
     */
    private Button viewBt;//画区域的自定义view的button,用来解决与地图的滑动冲突
    private TextView number;//用来显示所选区域的约单总数
    private TextView tv_time;
    private TextView tv_help;
    private View view_left;
    private View view_right;
    /**
     * Fetched once in setUpMap; bt_otl depends on it, so drawing can only start after initMap has
     * run.
     */
    private Projection projection;//坐标转换对象
    /**
     * Icons the currently highlighted marker had before recoverToLastMarker replaced them with the
     * count bubble; recoverLastMarker puts them back and then sets this field to null.
     */
    private ArrayList<BitmapDescriptor> orginalIcons;
    /**
     * Rebuilt on every ACTION_DOWN in bt_otl, so it holds the points of the current stroke only.
     */
    private List<LatLng> points;//画区域需要的坐标点的集合
    /**
     * Also recreated on each ACTION_DOWN, so after one stroke it holds that stroke's single
     * polygon; the region count in onClick loops over it.
     */
    private List<Polygon> polygons;//多个Polygon的集合，用来区分和复制
    private Polygon drawPolygon;//画区域的Polygon
    private PolygonOptions polygonOptions;//Polygon
    private Marker variableMarker1;
    private Marker variableMarker2;
    /**
     * A two-slot history of highlighted markers; variableStringList keeps each marker's original
     * icons at the same index, and recoverToLastMarker trims both lists together so the indexes
     * stay aligned.
     */
    private List<Marker> variableList = new ArrayList<Marker>();
    private List<ArrayList<BitmapDescriptor>> variableStringList = new ArrayList<ArrayList<BitmapDescriptor>>();
    /**
     * Set to true by the click handlers; recoverToLastMarker does nothing while it is still false.
     */
    private boolean variable = false;
    /**
     * Alternates which of variableMarker1 and variableMarker2 receives the next highlighted
     * marker.
     */
    private boolean variableboo = false;
    /**
     * The last polygon drawn; leaving drawing mode treats a non-null value as proof that a region
     * was drawn.
     */
    private Polygon mPolygon;//画区域
    private Polyline mPolyline;
    /**
     * Every segment drawn during strokes, removed from the map and cleared when drawing mode is
     * switched off.
     */
    private List<Polyline> polylines = new ArrayList<Polyline>();
    private Marker lastSelectedMarker;//上一次选中的marker
    /**
     * OnClusterChangeListener snaps this point to the nearest new cluster position after
     * re-clustering, and the renderer re-highlights whichever marker lands exactly on it, so the
     * selection survives zoom changes.
     */
    private LatLng selectedLatLng;//上一次选中Marker对应的坐标点

    //集群相关方法
    private PTClusterManager<PTClusterItem> mClusterManager;//点聚合头
    private PTCustomRenderer customRenderer;
    /**
     * The most recent full fetch result; the header count uses its size when no sub-result is
     * active, and region selection tests its items against the drawn polygon.
     */
    private List<PTClusterItem> allDataList;

    //获取定位，绘制点标签,我的位置按钮
    private LatLng gpsLatLng;//GPS
    private LocationSource.OnLocationChangedListener mLocationChangedListener;
    /**
     * setUpMap adds its GPS marker only when both this option and gpsLatLng are non-null.
     */
    public AMapLocationClientOption mLocationOption = null;//定位
    private RelativeLayout rl_location;
    private Button btn_start;//离线地图开始下载按钮
    private TextView tv_title3;
    private RelativeLayout layout_addtime_guide;//第一次启动添加时间引导页面
    private RelativeLayout layout_map_guide;//第一次启动总引导页面
    private View btn_drag_back;
    private View btn_drag_add;
    private FloatingActionButton btn_to_up;//回到RecyclerView顶部的按钮
    private ImageView iv_wifi;
    private CircleProgress circle_progress;
    private MyLocationStyle myLocationStyle;
    /**
     * Set in onMapLoaded; switching to help mode calls resetMap only once this is true.
     */
    private boolean isMapLoad;//判断是否Map加载完成
    private RelativeLayout layout_guide_w,layout_addtime_w;
    private ImageView imageView_guide_addtime;
    /**
     * Number of time entries the current user has published, refreshed from PTProfile in initData
     * and onResume; at 3 or more, the add actions open popWinHint instead of TimePublishActivity.
     */
    private int time_size = 0;

    private static AMapLocationClient mLocationClient;
    //离线地图
    private static final String lookOfflineMap = "lookOfflineMap";
    private OfflineMapManager amapManager = null;//离线地图下载控制器
    /**
     * isClick records that the first close tap already turned the panel into a confirm prompt, so
     * a second tap dismisses it.
     */
    private boolean isClick;
    /**
     * Set by the SUCCESS status; after that, btn_start closes the panel and stores the preference
     * instead of starting or pausing.
     */
    private boolean isSuccess = false;
    /**
     * When true, tv_determine and the second close icon cancel and remove the download instead of
     * starting it.
     */
    private boolean isError = false;
    /**
     * Registered in onViewCreated for the notify action and unregistered in onDestroyView; both
     * the re-initialisation and the delayed redraw run on the main thread through this receiver
     * and mHandler.
     */
    protected BroadcastReceiver ContactbroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String isSetMapView = intent.getStringExtra("isSetMapView");
            // Only an isSetMapView extra longer than five characters rebuilds the map, header and
            // list on MainView; a shorter or absent value only triggers the delayed redraw below.
            if (isSetMapView != null && isSetMapView.length() > 5) {
                initNotLocationMap(MainView);
                initMap(MainView);
                initData(MainView);
                initRecycler(MainView);
            }
            // After 2000 ms the adapter for the mode that is active at that moment, not at
            // receipt, is told its data changed; a null adapter is skipped.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isHelpSelected) {
                        if (helpListAdapter != null) {
                            helpListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (timeListAdapter != null) {
                            timeListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }, 2000);
        }
    };
    private boolean isTouch;
    private String MovingMapID;

    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist even
     * though it does nothing.
     */
    public FregmentMap() {

    }

    /**
     * Inflates the layout only on the first call and returns the cached root on later calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            Log.i(TAG, "onCreateView   rootView == null");
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        } else {
            Log.i(TAG, "onCreateView   rootView ！= null");
        }

        // A view can have only one parent, so the cached root is detached from its old container
        // first; returning it still attached would make the new container's addView throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
            Log.i(TAG, "onCreateView  removeView   parent != null");
        } else {
            Log.i(TAG, "onCreateView   parent == null");
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only logs the "test" flag that onSaveInstanceState writes; the restore work happens in
        // onViewCreated.
        if (savedInstanceState != null) {
            boolean isTest = savedInstanceState.getBoolean("test");
            Log.e(TAG, "onCreate isTest " + isTest);
        }
    }

    /**
     * Runs the setup in a fixed order: MapView creation, receiver registration, then the init
     * methods, then pull-to-refresh; initMap needs the MapView created, and the later handlers
     * need views found by the earlier steps.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so ContactbroadcastReceiver can rerun the init methods on the same view later.
        MainView = view;
        if (mapView == null) {
            Log.i(TAG, "onViewCreated mapView==null");
            mapView = (MapView) view.findViewById(R.id.map);
        } else {
            Log.i(TAG, "onViewCreated mapView!=null");
        }

        // A restored state carrying "test" true comes from onSaveInstanceState, and the reused
        // MapView gets onDestroy before onCreate is called again on it.
        if (savedInstanceState != null) {
            boolean isCreatedBefore = savedInstanceState.getBoolean("test");
            Log.e(TAG, "onViewCreated isCreatedBefore " + isCreatedBefore);
            if (isCreatedBefore) {
                mapView.onDestroy();
            }
        }
        // Forwarding onCreate with the saved state must happen before initMap calls getMap.
        mapView.onCreate(savedInstanceState);
        mapView.setLongClickable(true);

        //引入广播接收者
        IntentFilter filter = new IntentFilter("CTtime.broadcast.notify");
        getActivity().registerReceiver(ContactbroadcastReceiver, filter);

        //初始化地图
        initNotLocationMap(view);
        initMap(view);
        // initData wires the header and floating buttons that onClick and the camera listener
        // reference, and initRecycler creates mRecyclerView and mLayout, which the list updates
        // and drag buttons use.
        initData(view);
        initRecycler(view);
        initOfflineMap(view);
        // refreshTimeData posts to swipe_refresh, so it has to be assigned before the first time
        // refresh runs.
        swipe_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // The spinner appears 100 dp down from the top instead of at the top edge.
        swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(DemoApplication.getInstance(), 100));
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads around the current camera target. In help mode the spinner stops
                // at once; in time mode refreshTimeData stops it itself after a 1 s delay.
                if (aMap != null) {
                    CameraPosition cameraPosition = aMap.getCameraPosition();

                    if (isHelpSelected) {
                        refreshHelpData(cameraPosition.target.longitude, cameraPosition.target.latitude);
                        swipe_refresh.setRefreshing(false);
                    } else {
                        refreshTimeData(cameraPosition.target.longitude, cameraPosition.target.latitude);
                    }
                }
            }
        });
        swipe_refresh.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);
    }

    //无位置数步设置
    private void initNotLocationMap(View view) {
        rl_location = (RelativeLayout) view.findViewById(R.id.rl_location);
        SlidingUpPanelLayout sliding_layout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        AMapLocation mGpsLocation = DemoApplication.getInstance().mAMapLocation;
        // When the application's cached location carries error code 12, which the log line labels
        // as missing location permission, the sliding map panel is hidden and rl_location is
        // shown; any other code or a null location shows the map.
        if (mGpsLocation != null && mGpsLocation.getErrorCode() == 12) {
            Log.i(TAG, "onWindowFocusChanged   mAMapLocation 缺少定位权限");
            rl_location.setVisibility(View.VISIBLE);
            sliding_layout.setVisibility(View.GONE);
        } else {
            rl_location.setVisibility(View.GONE);
            sliding_layout.setVisibility(View.VISIBLE);
        }

        btn_location = (Button) view.findViewById(R.id.btn_location);
        // Opens the app-details settings screen; SDK 9 and later use the standard action with a
        // package URI, and older versions name the settings component directly. The result returns
        // with request code Location, which onActivityResult only logs.
        btn_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= 9) {
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    localIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= 8) {
                    localIntent.setAction(Intent.ACTION_VIEW);
                    localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    localIntent.putExtra("com.android.settings.ApplicationPkgName", getActivity().getPackageName());
                }
                rl_location.setVisibility(View.GONE);
                startActivityForResult(localIntent, Location);
            }
        });
    }

    /**
     * Offers an offline map for the GPS city. Nothing is shown when the preference says not to ask
     * again, or without Wi-Fi, or when that city is already downloaded. Otherwise a new
     * OfflineMapManager is created and the panel's buttons are wired to drive it.
     */
    private void initOfflineMap(final View view) {
        final View offline_map_layout = view.findViewById(R.id.offline_map_layout);
        final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        final TextView tv_sum = (TextView) view.findViewById(R.id.tv_sum);
        iv_wifi = (ImageView) view.findViewById(R.id.iv_wifi);
        //判断是否不再询问下载
        boolean isLookOfflineMap = SharedPrefsUtil.getValue(getActivity(), lookOfflineMap, false);
        if (isLookOfflineMap) {
            //不再询问,取消离线地图的显示
            offline_map_layout.setVisibility(View.GONE);
        } else {
            //是否WiFi连接 || 手机流量
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // The panel is offered only when Wi-Fi is connected or connecting; on mobile data the
            // method just logs.
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                Log.i(TAG, "onWindowFocusChanged   Wifi连接");
                final String mGpsCity = DemoApplication.getInstance().getGpsCity();
                tv_title3 = (TextView) view.findViewById(R.id.tv_title3);
                // A manager left from an earlier call is destroyed before being replaced, so only
                // one download listener stays active.
                if (amapManager != null) {
                    amapManager.destroy();
                }
                amapManager = new OfflineMapManager(getActivity(), new OfflineMapManager.OfflineMapDownloadListener() {
                    @Override
                    public void onDownload(int status, int completeCode, String downName) {
                        Log.i(TAG, "onDownload   status: " + status + "  completeCode: " + completeCode + "  downName: " + downName);
                        if (completeCode != 0 && circle_progress != null) {
                            circle_progress.setProgress(completeCode);
                        }
                        tv_sum.setText(completeCode + "%");
                        // After success, isSuccess turns btn_start into a close button that stores
                        // the preference as true, so the panel is not offered again.
                        if (status == OfflineMapStatus.SUCCESS) {
                            Log.i(TAG, "onDownload   OfflineMapStatus.SUCCESS  4");
                            tv_title3.setText(getResources().getString(R.string.download_offline_success));
                            isSuccess = true;
                            btn_start.setEnabled(true);
                            btn_start.setText(getResources().getString(R.string.offline_map_bottom_title4));
                        }
                        // The start button is disabled while the data unpacks, so pause or start
                        // cannot be pressed mid-unzip.
                        if (status == OfflineMapStatus.UNZIP) {
                            Log.i(TAG, "onDownload   OfflineMapStatus.UNZIP  1");
                            tv_title3.setText(getResources().getString(R.string.download_offline_unzip));
                            btn_start.setText(getResources().getString(R.string.offline_map_bottom_title5));
                            btn_start.setEnabled(false);
                        }
                        if (status == OfflineMapStatus.PAUSE) {
                            Log.i(TAG, "onDownload   OfflineMapStatus.UNZIP  1");
                            tv_title3.setText(getResources().getString(R.string.download_offline_pause));
                        }
                        if (status == OfflineMapStatus.WAITING) {
                            Log.i(TAG, "onDownload   OfflineMapStatus.WAITING  2 ");
                            tv_title3.setText(getResources().getString(R.string.download_offline_waiting));
                        }
                        if (status == OfflineMapStatus.LOADING) {
                            Log.i(TAG, "onDownload   OfflineMapStatus.LOADING  0");
                            tv_title3.setText(getResources().getString(R.string.download_offline_map4));
                        }
                        // On a download error, the partial city data is removed and the error
                        // texts are shown. Setting isClick and isError makes the close icon and
                        // tv_determine dismiss the panel instead of retrying.
                        if (status == OfflineMapStatus.ERROR) {
                            isClick = true;
                            isError = true;
                            final TextView tv_title1 = (TextView) view.findViewById(R.id.tv_title1);
                            final TextView tv_title2 = (TextView) view.findViewById(R.id.tv_title2);
                            tv_title3 = (TextView) view.findViewById(R.id.tv_title3);
                            final LinearLayout ll_title2 = (LinearLayout) view.findViewById(R.id.ll_title2);
                            ll_title2.setVisibility(View.GONE);
                            final TextView tv_determine = (TextView) view.findViewById(R.id.tv_determine);
                            //下载出错，重置下载管理器，弹出窗口，提示用户下载失败。
                            iv_wifi.setImageResource(R.drawable.index_load_offline);
                            amapManager.remove(mGpsCity);
                            ll_title2.setVisibility(View.GONE);
                            ll_popup.setVisibility(View.VISIBLE);
                            tv_title2.setVisibility(View.VISIBLE);
                            tv_title1.setVisibility(View.VISIBLE);
                            tv_determine.setVisibility(View.VISIBLE);
                            tv_determine.setText(getResources().getString(R.string.myself_determine));
                            tv_determine.setBackgroundResource(R.color.pop_bottom_background_color2);
                            tv_determine.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
                            tv_title1.setText(getResources().getString(R.string.download_offline_unzip_error1));
                            tv_title2.setText(getResources().getString(R.string.download_offline_unzip_error2));
                        }
                    }

                    @Override
                    public void onCheckUpdate(boolean b, String s) {
                        Log.i(TAG, "onCheckUpdate   b: " + b + "  s: " + s);
                    }

                    @Override
                    public void onRemove(boolean b, String s, String s1) {
                        Log.i(TAG, "onRemove    b: " + b + "  s: " + s + "  s1: " + s1);
                    }
                });
                // Decides whether the download panel is shown; it stays false only through the
                // early return below.
                boolean isOfflineMap = false;
                //判断有没有下载离线地图
                ArrayList<OfflineMapCity> downloadOfflineList = amapManager.getDownloadOfflineMapCityList();
                if (downloadOfflineList != null && downloadOfflineList.size() > 0) {
                    Log.i(TAG, "downloadOfflineList " + downloadOfflineList.toString() + "  downloadOfflineList.size" + downloadOfflineList.size());
                    // Returns as soon as the GPS city appears among the downloaded cities, leaving
                    // the panel hidden. For example, with downloads [A, B] and city B, the first
                    // pass over A sets the flag and the second pass returns.
                    for (int i = 0; i < downloadOfflineList.size(); i++) {
                        OfflineMapCity item = downloadOfflineList.get(i);
                        Log.i(TAG, "downloadOfflineList item.getCity() " + item.getCity());
                        if (mGpsCity.equals(item.getCity())) {
                            //已经下载
                            return;
                        }
                        isOfflineMap = true;
                    }
                } else {
                    isOfflineMap = true;
                }
                // From here the panel is shown and its four controls are wired; they share
                // isClick, isError, isSuspend and isSuccess as their state.
                if (isOfflineMap) {
                    final TextView tv_title1 = (TextView) view.findViewById(R.id.tv_title1);
                    final TextView tv_title2 = (TextView) view.findViewById(R.id.tv_title2);
                    btn_start = (Button) view.findViewById(R.id.btn_start);
                    tv_title3 = (TextView) view.findViewById(R.id.tv_title3);
                    final LinearLayout ll_title2 = (LinearLayout) view.findViewById(R.id.ll_title2);
                    ll_title2.setVisibility(View.GONE);
                    circle_progress = (CircleProgress) view.findViewById(R.id.circle_progress);
                    // A fully transparent text colour hides the ring's own label; tv_sum shows the
                    // percentage instead.
                    circle_progress.setTextColor(Color.parseColor("#00000000"));
                    ImageView iv_close_icon = (ImageView) view.findViewById(R.id.iv_close_icon);
                    ImageView iv_close_icon2 = (ImageView) view.findViewById(R.id.iv_close_icon2);
                    final TextView tv_determine = (TextView) view.findViewById(R.id.tv_determine);
                    offline_map_layout.setVisibility(View.VISIBLE);
                    // The prompt text is a formatted resource string filled with the GPS city
                    // name.
                    String title = getResources().getString(R.string.download_offline_map2, mGpsCity);
                    tv_title2.setText(title);
                    ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.activity_translate_in));
                    // A two-step close: the first tap swaps the panel to a confirm message and
                    // sets isClick, and the second tap hides it. Storing false keeps the prompt
                    // enabled for later calls.
                    iv_close_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isClick) {
                                tv_title2.setVisibility(View.INVISIBLE);
                                tv_determine.setVisibility(View.VISIBLE);
                                tv_title1.setText(getResources().getString(R.string.download_offline_map3));
                                isClick = true;
                            } else {
                                offline_map_layout.setVisibility(View.GONE);
                                SharedPrefsUtil.putValue(getActivity(), lookOfflineMap, false);
                            }
                        }
                    });
                    // Like the first close icon, but the first tap also sets isError so
                    // tv_determine cancels, and the second tap stops the download and removes the
                    // city's data before hiding the panel.
                    iv_close_icon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isClick) {
                                isError = true;
                                ll_title2.setVisibility(View.GONE);
                                ll_popup.setVisibility(View.VISIBLE);
                                tv_title2.setVisibility(View.VISIBLE);
                                tv_title1.setVisibility(View.VISIBLE);
                                tv_determine.setVisibility(View.VISIBLE);
                                tv_title2.setVisibility(View.INVISIBLE);
                                tv_determine.setVisibility(View.VISIBLE);
                                tv_determine.setText(getResources().getString(R.string.myself_determine));
                                tv_determine.setBackgroundResource(R.color.pop_bottom_background_color2);
                                tv_determine.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
                                tv_title1.setText(getResources().getString(R.string.download_offline_map3));
                                isClick = true;
                            } else {
                                //停止下载
                                amapManager.stop();
                                amapManager.remove(mGpsCity);
                                offline_map_layout.setVisibility(View.GONE);
                                SharedPrefsUtil.putValue(getActivity(), lookOfflineMap, false);
                            }
                        }
                    });
                    // Before success, taps alternate between pause and download based on
                    // isSuspend. Because isSuspend starts true, the first tap calls pause and
                    // shows title3, and the next tap flips it and calls downloadByCityName. After
                    // success, a tap closes the panel.
                    btn_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isSuccess) {
                                if (isSuspend) {
                                    isSuspend = false;
                                    amapManager.pause();
                                    btn_start.setText(getResources().getString(R.string.offline_map_bottom_title3));
                                } else {
                                    isSuspend = true;
                                    btn_start.setText(getResources().getString(R.string.offline_map_bottom_title2));
                                    //进行下载
                                    try {
                                        // A start failure is handled like the ERROR status: the
                                        // partial data is removed, the error texts are shown, and
                                        // isError switches tv_determine to cancel.
                                        amapManager.downloadByCityName(mGpsCity);
                                    } catch (AMapException e) {
                                        isError = true;
                                        iv_wifi.setImageResource(R.drawable.index_load_offline);
                                        amapManager.remove(mGpsCity);
                                        ll_title2.setVisibility(View.GONE);
                                        ll_popup.setVisibility(View.VISIBLE);
                                        tv_title2.setVisibility(View.VISIBLE);
                                        tv_title1.setVisibility(View.VISIBLE);
                                        tv_determine.setVisibility(View.VISIBLE);
                                        tv_determine.setText(getResources().getString(R.string.myself_determine));
                                        tv_determine.setBackgroundResource(R.color.pop_bottom_background_color2);
                                        tv_determine.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
                                        tv_title1.setText(getResources().getString(R.string.download_offline_unzip_error1));
                                        tv_title2.setText(getResources().getString(R.string.download_offline_unzip_error2));
                                        Log.i(TAG, "AMapException 离线地图 " + e.getMessage().toString());
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                //已经下载成功，则按钮提示点击关闭，之后再地图创建后不再获取离线下载
                                if (amapManager != null) {
                                    amapManager.destroy();
                                }
                                offline_map_layout.setVisibility(View.GONE);
                                SharedPrefsUtil.putValue(getActivity(), lookOfflineMap, true);
                            }
                        }
                    });
                    // Without an error, tv_determine hides the prompt, shows the progress row and
                    // starts the download. After an error, it stops and removes the download and
                    // hides the panel.
                    tv_determine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isError) {
                                ll_popup.setVisibility(View.GONE);
                                ll_title2.setVisibility(View.VISIBLE);
                                try {
                                    amapManager.downloadByCityName(mGpsCity);
                                } catch (AMapException e) {
                                    isError = true;
                                    iv_wifi.setImageResource(R.drawable.index_load_offline);
                                    amapManager.remove(mGpsCity);
                                    ll_title2.setVisibility(View.GONE);
                                    ll_popup.setVisibility(View.VISIBLE);
                                    tv_title2.setVisibility(View.VISIBLE);
                                    tv_title1.setVisibility(View.VISIBLE);
                                    tv_determine.setVisibility(View.VISIBLE);
                                    tv_determine.setText(getResources().getString(R.string.myself_determine));
                                    tv_determine.setBackgroundResource(R.color.pop_bottom_background_color2);
                                    tv_determine.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
                                    tv_title1.setText(getResources().getString(R.string.download_offline_unzip_error1));
                                    tv_title2.setText(getResources().getString(R.string.download_offline_unzip_error2));
                                    Log.i(TAG, "AMapException  离线地图 " + e.getMessage().toString());
                                    e.printStackTrace();
                                }
                            } else {
                                amapManager.stop();
                                amapManager.remove(mGpsCity);
                                offline_map_layout.setVisibility(View.GONE);
                                SharedPrefsUtil.putValue(getActivity(), lookOfflineMap, false);
                            }
                        }
                    });
                }
            } else {
                //Wifi没有连接，GPRS
                Log.i(TAG, "onWindowFocusChanged   没有连接Wifi");
            }


        }
    }


    /**
     * Removes both receivers when the view goes away; leaving them registered would deliver
     * broadcasts into views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onViewCreated and setUpMap.
        getActivity().unregisterReceiver(ContactbroadcastReceiver);
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * The first call also caches mUiSettings. Later calls fetch the map again and rerun setUpMap
     * but keep the UiSettings captured the first time.
     */
    private void initMap(View view) {
        if (aMap == null) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
            setUpMap(view);
        } else {
            aMap = mapView.getMap();
            setUpMap(view);
        }
    }

    /**
     * The guide overlays are looked up in the host activity's layout, not in the fragment view, so
     * they must exist there before this runs.
     */
    private void initData(View view) {
        //引导框初始化
        layout_addtime_guide = (RelativeLayout) getActivity().findViewById(R.id.fragment_main_addtime_guide);
        layout_map_guide = (RelativeLayout) getActivity().findViewById(R.id.fragment_map_guide);
        layout_guide_w = (RelativeLayout) getActivity().findViewById(R.id.fragment_map_guide_2_layout);
        layout_addtime_w = (RelativeLayout) getActivity().findViewById(R.id.fragment_main_addtime_guide_1);
        imageView_guide_addtime = (ImageView) getActivity().findViewById(R.id.fragment_main_addtime_guide_circle);
        // Tapping the guide's circle behaves like the add button in time mode: under 3 entries it
        // opens TimePublishActivity with request 400, otherwise it shows the limit popup.
        imageView_guide_addtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_addtime_guide.setVisibility(View.GONE);
                if (time_size < 3) {
                    Intent i = new Intent(getActivity(), TimePublishActivity.class);
                    i.putExtra("test", new PTHelpService());
                    TimePublishActivity.setTimeService(null);
                    startActivityForResult(i, 400);
                } else {
                    popWinHint(getView());
                }
            }
        });
        // A click listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the map or buttons underneath.
        layout_addtime_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        layout_guide_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // An empty "status" in the map_guide preferences means first run. The guide is shown and
        // "1" is written right away with commit, so it appears once.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("map_guide", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("status", "");
        if ("".equals(status)) {
            layout_map_guide.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("status", "1");
            editor.commit();
        }
        btn_circle = (Button) view.findViewById(R.id.btn_circle);
        btn_circle.setOnClickListener(this);
        btn_coordinate = (Button) view.findViewById(R.id.btn_coordinate);
        btn_coordinate.setOnClickListener(this);
        btn_point_right = (Button) view.findViewById(R.id.btn_point_right);
        btn_point_right.setOnClickListener(this);
        btn_drag_add = view.findViewById(R.id.btn_drag_add);
        btn_drag_add.setOnClickListener(this);
        btn_drag_back = view.findViewById(R.id.btn_drag_back);
        btn_drag_back.setOnClickListener(this);
        View btn_drag_back_icon = view.findViewById(R.id.btn_drag_back_icon);
        btn_drag_back_icon.setOnClickListener(this);
        View btn_drag_add_icon = view.findViewById(R.id.btn_drag_add_icon);
        btn_drag_add_icon.setOnClickListener(this);
        ll_circle = (LinearLayout) view.findViewById(R.id.ll_circle);
        ll = (RelativeLayout) view.findViewById(R.id.ll);
        viewBt = (Button) view.findViewById(R.id.view);
        viewBt.setBackgroundColor(Color.TRANSPARENT);//viewbutton透明
        viewBt.setVisibility(View.GONE);
        // bt_otl records drawn region points from touches on this overlay.
        viewBt.setOnTouchListener(bt_otl);


        tv_time = (TextView) view.findViewById(R.id.header).findViewById(R.id.tv_time);
        tv_time.setOnClickListener(this);
        tv_help = (TextView) view.findViewById(R.id.header).findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);
        view_left = view.findViewById(R.id.header).findViewById(R.id.view_left);
        view_right = view.findViewById(R.id.header).findViewById(R.id.view_right);
        TextView search_tv = (TextView) view.findViewById(R.id.header).findViewById(R.id.search_tv);
        search_tv.setOnClickListener(this);
        // Loads the user's profile asynchronously; until the callback arrives, time_size keeps its
        // previous value, which is 0 on a fresh fragment.
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile ProfileList) {
                if (ProfileList != null) {
                    if (ProfileList.getListTimeService() != null) {
                        time_size = ProfileList.getListTimeService().size();
                    } else {
                        time_size = 0;
                    }
                } else {
                    time_size = 0;
                }
            }
        });
    }

    /**
     * Sets up the list, the back-to-top button and the sliding panel.
     */
    private void initRecycler(View view) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
        if (getActivity() != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setHasOptionsMenu(true);
        drag_iv = view.findViewById(R.id.drag_iv);
        LinearLayout dragView = (LinearLayout) view.findViewById(R.id.dragView);
        // Alpha 0 makes the drag view's background fully transparent so the map shows through
        // behind it.
        dragView.getBackground().setAlpha(0);
        ViewParent parent = dragView.getParent();
        if (parent == null) {
            Log.d("TEST", "this.getParent() is null");
        } else if (parent instanceof ViewGroup) {
            ViewParent grandparent = ((ViewGroup) parent).getParent();
            if (grandparent == null) {
                Log.d("TEST", "((ViewGroup) this.getParent()).getParent() is null");
            } else if (grandparent instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) grandparent;
            } else {
                Log.d("TEST", "((ViewGroup) this.getParent()).getParent() is not a RelativeLayout");
            }
        } else {
            Log.d("TEST", "this.getParent() is not a ViewGroup");
        }


        // totalDy sums the negated scroll deltas, so scrolling down makes it negative. Past 600 px
        // the back-to-top button is shown and isOk is armed. Back within 120 px it animates out
        // once. Example: scrolling down 700 px gives -700 and shows it; scrolling up 600 px gives
        // -100 and hides it.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int totalDy = 0;
            private boolean isOk = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalDy -= dy;
                Log.i(TAG, "onScrolled      totalDy: " + Math.abs(totalDy));
                if (Math.abs(totalDy) > 600) {
                    btn_to_up.setVisibility(View.VISIBLE);
                    isOk = true;
                }
                if (Math.abs(totalDy) < 120) {
                    if (isOk) {
                        isOk = false;
                        btn_to_up.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_size_normal));
                        btn_to_up.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Resets the running scroll distance whenever the topmost attached child sits
                // flush at the list's top edge.
                View firstView = recyclerView.getChildAt(0);
                if (null != firstView) {
                    int offsetY = firstView.getTop();
                    int paddingTop = recyclerView.getPaddingTop();

                    // 列表回到顶部时重置累计滑动距离
                    if (offsetY == 0) {
                        totalDy = 0;
                    }
                }
            }
        });


        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.ll);
        number = (TextView) view.findViewById(R.id.number);

        btn_to_up = (FloatingActionButton) view.findViewById(R.id.btn_to_up);
        btn_to_up.setVisibility(View.INVISIBLE);
        btn_to_up.attachToRecyclerView(mRecyclerView);
        btn_to_up.setType(FloatingActionButton.TYPE_NORMAL);
        // scrollToPosition jumps straight to the first row without a smooth animation.
        btn_to_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });

        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        // Collapsed, the panel is 45 dp tall. The anchor point 0.5 lets it rest halfway up the
        // screen.
        mLayout.setPanelHeight(AppUtils.dip2px(DemoApplication.getInstance(), 45));
        // the served SlidingUpPanelLayout 3.4.0 has no setFirstViewHeightPlus: the map keeps the height above the panel
        mLayout.setAnchorPoint(0.5f);
        View ll_circle = view.findViewById(R.id.list_search_title);
        // Only the list title row acts as the drag handle, so dragging inside the list scrolls it
        // instead of moving the panel.
        mLayout.setDragView(ll_circle);
        mLayout.setTouchEnabled(true);
        mLayout.setCoveredFadeColor(Color.TRANSPARENT);
        final View upwards_icon = view.findViewById(R.id.upwards_icon);
        // Offset 0 means fully collapsed. There the drag buttons show, and on first collapse the
        // add-time guide is shown once through the addtime_guide preference. Any other offset
        // hides them and the map guide. The back-to-top button is hidden at every offset.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
                if (slideOffset == 0.0f) {
                    upwards_icon.setVisibility(View.GONE);
                    btn_drag_add.setVisibility(View.VISIBLE);
                    btn_drag_back.setVisibility(View.VISIBLE);
                    //判断是否是第一次开启应用
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("addtime_guide", Context.MODE_PRIVATE);
                    //取得相应的值，如果没有该值，说明还未写入
                    String status = sharedPreferences.getString("status", "");
                    if ("".equals(status)) {
                        //如果status为空，则说明还未显示引导页面
                        layout_addtime_guide.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("status", "1");
                        editor.commit();
                    }

                } else {
                    upwards_icon.setVisibility(View.VISIBLE);
                    btn_drag_add.setVisibility(View.INVISIBLE);
                    btn_drag_back.setVisibility(View.INVISIBLE);
                    layout_map_guide.setVisibility(View.GONE);

                }
                if (slideOffset < 0.65) {
                    btn_to_up.setVisibility(View.INVISIBLE);
                } else {
                    btn_to_up.setVisibility(View.GONE);
                }
            }

            // The three named states go to local methods that only log.
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    onPanelExpanded(panel);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    onPanelCollapsed(panel);
                } else if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    onPanelAnchored(panel);
                }
            }

            public void onPanelExpanded(View panel) {
                Log.i(TAG, "onPanelExpanded");
            }

            public void onPanelCollapsed(View panel) {
                Log.i(TAG, "onPanelCollapsed");

            }

            public void onPanelAnchored(View panel) {
                Log.i(TAG, "onPanelAnchored");
            }
        });

    }

    /**
     * Builds a new polygon from every point of the stroke, with a translucent fill of alpha 50 and
     * a 5 px outline, stores it in mPolygon and returns it; earlier polygons stay on the map.
     */
    private Polygon drawPolygon(List<LatLng> lists) {
        //画线及区域
        polygonOptions = new PolygonOptions();
        for (LatLng latLng : lists) {
            polygonOptions.add(latLng);
        }
        polygonOptions.fillColor(Color.argb(50, 38, 139, 242)).strokeColor(Color.argb(255, 157, 177, 189));
        polygonOptions.strokeWidth(5);
        mPolygon = aMap.addPolygon(polygonOptions);
        return mPolygon;
    }


    //多地点的画线
    private void drawPolyline(LatLng start, LatLng end) {
        //画线
        PolylineOptions polylineOptions = new PolylineOptions()
                .add(start, end)
                .color(Color.argb(255, 157, 177, 189))
                .width(5);
        // Kept in polylines so leaving drawing mode can remove every segment drawn.
        mPolyline = aMap.addPolyline(polylineOptions);
        polylines.add(mPolyline);
    }

    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        boolean mMoveByCallback = false;
        if (mMoveByCallback) {
            aMap.animateCamera(update, 1000, callback);
        } else {
            aMap.moveCamera(update);
        }
    }


    /**
     * 设置一些amap的属性
     */
    private void setUpMap(View view) {
        // Centres the camera on the application's cached GPS point at four levels below the
        // maximum zoom; with a maximum of 20, that is zoom 16.
        gpsLatLng = ((DemoApplication) getActivity().getApplicationContext()).getGpsLatLng();
        if (gpsLatLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsLatLng, aMap.getMaxZoomLevel() - 4));
        }
        if (gpsLatLng != null && mLocationOption!=null) {
            Log.e(TAG, "gpsLatLng=" + gpsLatLng.toString());
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(gpsLatLng);
            markerOption.draggable(true);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.gps_icon)));
            markerOption.setFlat(true);
            myPositionMarker = aMap.addMarker(markerOption);
        }
        // Receives the location chosen in search. Unregistered in onDestroyView.
        IntentFilter filter = new IntentFilter("com.example.administrator.qjjdemo");
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Hides the zoom buttons, shows the scale bar and moves the logo to the bottom left.
        mUiSettings.setZoomControlsEnabled(false);//缩放按钮
        mUiSettings.setScaleControlsEnabled(true);//缩放比例尺
        mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);//地图Logo显示位置

        // The Projection is cached here for bt_otl to convert screen points to map coordinates.
        projection = aMap.getProjection();

        // onMapLoaded builds the cluster setup, so map load must be reported to this fragment;
        // onTouch sets isTouch for the camera listener.
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMapTouchListener(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //定义bt_otl用来进行绘制区域点的记录
    private View.OnTouchListener bt_otl = new View.OnTouchListener() {
        private LatLng startPoint;
        private LatLng endPoint;
        private LatLng movePoint;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    Point downPoint = new Point((int) event.getX(), (int) event.getY());//获取点击时候的屏幕坐标
                    startPoint = projection.fromScreenLocation(downPoint);//将屏幕坐标转换为经纬度坐标
                    points = new ArrayList<LatLng>();
                    polygons = new ArrayList<Polygon>();
                    points.add(startPoint);
                    break;

                case MotionEvent.ACTION_UP:
                    Point upPoint = new Point((int) event.getX(), (int) event.getY());//获取点击时候的屏幕坐标
                    endPoint = projection.fromScreenLocation(upPoint);//将屏幕坐标转换为经纬度坐标
                    points.add(endPoint);
                    drawPolyline(startPoint, endPoint);
                    drawPolygon = drawPolygon(points);
                    polygons.add(drawPolygon);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Point movePointScreen = new Point((int) event.getX(), (int) event.getY());//获取点击时候的屏幕坐标
                    movePoint = projection.fromScreenLocation(movePointScreen);//将屏幕坐标转换为经纬度坐标
                    points.add(movePoint);
                    drawPolyline(startPoint, movePoint);
                    startPoint = movePoint;
                    break;
            }
            // Returning false leaves the event unconsumed by this listener, so the button's own
            // touch handling still runs.
            return false;
        }
    };


    /**
     * Called once the map is ready. It recentres on GPS or a fixed fallback point, clears all
     * overlays, re-adds the position marker, builds a new cluster manager and renderer, and routes
     * the map's camera, marker and info-window events through that manager.
     */
    @Override
    public void onMapLoaded() {
        Log.e(TAG, "onMapLoaded");

        isMapLoad = true;
        gpsLatLng = ((DemoApplication) getActivity().getApplicationContext()).getGpsLatLng();
        if (gpsLatLng == null) {
            Log.e(TAG, "onMapLoaded gpsLatLng=" + gpsLatLng);
            // With no cached fix, a fixed fallback point is used so the camera and marker still
            // get a target.
            gpsLatLng = new LatLng(30.479491, 114.407486);
        }
        if (gpsLatLng != null) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gpsLatLng, aMap.getMaxZoomLevel() - 4));
            // clear removes every overlay already on the map, including the GPS marker from
            // setUpMap and any drawn region, before the marker is added again.
            aMap.clear();
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(gpsLatLng);
            markerOption.draggable(true);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.gps_icon)));
            markerOption.setFlat(true);
            myPositionMarker = aMap.addMarker(markerOption);
        }

        if (allDataList == null) {
            allDataList = new ArrayList<>();
        } else {
            allDataList.clear();
        }
        // A new manager replaces any earlier one, so its items start empty until the next refresh
        // fills them.
        mClusterManager = new PTClusterManager<PTClusterItem>(getActivity(), aMap);
        customRenderer = new PTCustomRenderer(mClusterManager);//设置渲染器
        mClusterManager.setOnClusterChangeListener(this);
        mClusterManager.setRenderer(customRenderer);// 设置渲染器，自定义渲染效果
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Every camera change stamps a fresh MovingMapID. On finish a new stamp is taken and a 500
        // ms check is posted, and the fetch runs only if no newer stamp appeared. Example: a
        // finish at 0 ms stamps X, a new move at 300 ms stamps Y, and the check at 500 ms sees Y
        // and skips.
        mClusterManager.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                MovingMapID = ChatActivity.UUID();
                Log.i(TAG, "onCameraChange");
                // A move that began with a touch switches the recentre button back to its default
                // icon; onTouch sets this flag and each finish clears it.
                if (isTouch) {
                    btn_coordinate.setBackgroundResource(R.drawable.coordinate_icon_default);
                }
            }

            @Override
            public void onCameraChangeFinish(final CameraPosition cameraPosition) {

                Log.i(TAG, "onCameraChangeFinish");
                isTouch = false;
                MovingMapID = ChatActivity.UUID();
                final String mapID = MovingMapID;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mapID != null && mapID.equals(MovingMapID)) {
                            if (isHelpSelected) {
                                refreshHelpData(cameraPosition.target.longitude, cameraPosition.target.latitude);
                            } else {
                                refreshTimeData(cameraPosition.target.longitude, cameraPosition.target.latitude);
                            }
                        }
                    }
                }, 500);
                Log.i(TAG, "cameraPosition.target: " + cameraPosition.target.toString() + "   gpsLatLng: " + gpsLatLng);
            }
        });
        // Camera, marker-click and info-window events go to the cluster manager, which was given
        // the listeners registered above.
        aMap.setOnCameraChangeListener(mClusterManager);// 将中心点改变时间监听移交给聚合类
        aMap.setOnMarkerClickListener(mClusterManager);//将被点击事件监听移交给聚合类 集群里的对象
        aMap.setOnInfoWindowClickListener(mClusterManager);//将被点击信息窗口事件监听移交给聚合类。
        // 重要。 显示集群Marker的infoWindow
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                Log.e("infowin", "getInfoWindow");
                Marker centerMarker = mClusterManager.getCenterMarker();
                Log.e("infowin", "marker=" + marker);
                Log.e("infowin", "centerMarker=" + centerMarker);

                PTClusterItem clusterItem = customRenderer.getClusterItem(marker);
                View view = null;
                if (clusterItem == null) {
                    Log.e("infowin", "clusterItem is null");
                } else {
                    PTProfile timeProfile = clusterItem.getTimeProfile();
                    if (timeProfile == null) {
                        return view;
                    }

                    view = View.inflate(DemoApplication.getInstance(), R.layout.map_time_info_window, null);
                    final View infoView = view;
                    // The avatar loads asynchronously into the view returned below; an empty or
                    // null URL leaves the layout's default image.
                    String avatarURl = timeProfile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        PTAsyncImageLoader asyncLoader = new PTAsyncImageLoader();
                        asyncLoader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap imageBitmap, String imageUrl, String imageName) {
                                if (imageBitmap != null) {
                                    CircleImageView avater = (CircleImageView) infoView.findViewById(R.id.avatar);
                                    avater.setImageBitmap(imageBitmap);
                                }
                            }
                        }, null);
                    }
                    TextView nickname = (TextView) view.findViewById(R.id.nickname);
                    TextView time_id = (TextView) view.findViewById(R.id.time_id);
                    nickname.setText(timeProfile.getNickname());
                    time_id.setText(timeProfile.getTimeID());
                }
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Log.e("infowin", "getInfoContents");
                Marker centerMarker = mClusterManager.getCenterMarker();
                PTClusterItem clusterItem = customRenderer.getClusterItem(marker);
                View view = null;
                if (clusterItem == null) {
                    Log.e("infowin", "clusterItem is null");
                } else {
                    PTProfile timeProfile = clusterItem.getTimeProfile();
                    if (timeProfile == null) {
                        Log.e("infowin", "timeProfile is null");
                        return view;
                    }

                    view = View.inflate(DemoApplication.getInstance(), R.layout.map_time_info_window, null);
                    final View infoView = view;
                    String avatarURl = timeProfile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        PTAsyncImageLoader asyncLoader = new PTAsyncImageLoader();
                        asyncLoader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap imageBitmap, String imageUrl, String imageName) {
                                if (imageBitmap != null) {
                                    CircleImageView avater = (CircleImageView) infoView.findViewById(R.id.avatar);
                                    avater.setImageBitmap(imageBitmap);
                                }
                            }
                        }, null);
                    }

                    TextView nickname = (TextView) view.findViewById(R.id.nickname);
                    TextView time_id = (TextView) view.findViewById(R.id.time_id);
                    nickname.setText(timeProfile.getNickname());
                    time_id.setText(timeProfile.getTimeID());
                }
                return view;
            }
        });

        // In time mode the list is emptied and a fetch around the camera target starts at once; in
        // help mode nothing is fetched here.
        if (!isHelpSelected) {
            updateTimeList(null);
            CameraPosition cameraPosition = aMap.getCameraPosition();
            refreshTimeData(cameraPosition.target.longitude, cameraPosition.target.latitude);
        }
        mClusterManager.cluster();//重新聚合

    }

    private Marker myPositionMarker;

    //重置地图，清空相关图标和列表数据
    private void resetMap() {
        Log.e(TAG, "resetMap");
        if (allDataList == null) {
            allDataList = new ArrayList<PTClusterItem>();
        } else {
            allDataList.clear();
        }
        recoverLastMarker();
        selectedLatLng = null;

        resetHelpData();
        resetTimeData();
        if (mClusterManager != null) {
            mClusterManager.clearAllMarkers();
            mClusterManager.clearItems();
            Marker centerMarker = mClusterManager.getCenterMarker();
            // The manager's centre marker may still show an info window after its items are
            // cleared, so it is hidden explicitly.
            if (centerMarker != null && centerMarker.isInfoWindowShown()) {
                centerMarker.hideInfoWindow();
            }
        }

        if (!isHelpSelected) {
            updateTimeList(null);
            CameraPosition cameraPosition = aMap.getCameraPosition();
            refreshTimeData(cameraPosition.target.longitude, cameraPosition.target.latitude);
        } else {
            updateHelpList(null);
            CameraPosition cameraPosition = aMap.getCameraPosition();
            refreshHelpData(cameraPosition.target.longitude, cameraPosition.target.latitude);
        }
    }


    /**
     * After re-clustering, selectedLatLng moves to the cluster at the same spot or else the
     * nearest one, with -1 as the "none yet" sentinel. Example: a selection 100 m from cluster A
     * and 40 m from cluster B moves to B's position, so the renderer's exact match can find it.
     */
    @Override
    public void OnClusterChangeListener(Set<? extends PTCluster<PTClusterItem>> clusters) {
        if (selectedLatLng != null && clusters != null) {

            float distance = -1;
            LatLng newPosition = null;
            for (PTCluster<PTClusterItem> cluster : clusters) {
                LatLng markerPosition = cluster.getPosition();
                float dis = this.getDistance(markerPosition, selectedLatLng);
                Log.i("marker", "OnClusterChangeListener dis=" + dis);
                if (dis < 0) {
                    dis = -dis;
                }
                if (dis == 0) {
                    newPosition = markerPosition;
                    break;
                }
                if (distance == -1) {
                    distance = dis;
                    newPosition = markerPosition;
                } else if (dis < distance) {
                    distance = dis;
                    newPosition = markerPosition;
                }
            }
            if (newPosition != null) {
                selectedLatLng = newPosition;
            }
        }
    }

    /**
     * Request 401 comes from HelpPublishActivity; a successful publish reloads help data around
     * the camera. The settings request Location is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 401 && resultCode == Activity.RESULT_OK) {
            CameraPosition cameraPosition = aMap.getCameraPosition();
            refreshHelpData(cameraPosition.target.longitude, cameraPosition.target.latitude);
        }
        if (requestCode == Location) {
            Log.i(TAG, "resultCode: " + resultCode + "    data: " + intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_coordinate:
                // Recentres on the application's latest GPS point and moves the position marker
                // there; the button turns to its focus icon when the animation finishes, and a
                // touch-started camera move resets it.
                gpsLatLng = DemoApplication.getInstance().getGpsLatLng();
                if (gpsLatLng != null) {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(gpsLatLng), new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            Log.i(TAG, " aMap.animateCamera   onFinish");
                            btn_coordinate.setBackgroundResource(R.drawable.coordinate_icon_focus);
                        }

                        @Override
                        public void onCancel() {
                            Log.i(TAG, " aMap.animateCamera   onCancel");
                        }
                    });
                    if (myPositionMarker != null) {
                        myPositionMarker.setPosition(gpsLatLng);
                    }
                }
                break;
            // Acts only when switching from help to time: it recolours the tabs, swaps the
            // underline and rebuilds the map for time data.
            case R.id.tv_time:
                if (isHelpSelected) {
                    isHelpSelected = false;
                    tv_time.setTextColor(Color.argb(255,38,139,242));
                    tv_help.setTextColor(Color.argb(255,102,102,102));
                    view_right.setVisibility(View.INVISIBLE);
                    view_left.setVisibility(View.VISIBLE);

                    resetMap();
                }
                break;
            // Switching to help recolours the tabs at once, but resetMap runs only after the map
            // has loaded.
            case R.id.tv_help:
                if (!isHelpSelected) {
                    isHelpSelected = true;
                    tv_time.setTextColor(Color.argb(255,102,102,102));
                    tv_help.setTextColor(Color.argb(255,38,139,242));
                    view_right.setVisibility(View.VISIBLE);
                    view_left.setVisibility(View.INVISIBLE);
                    if (isMapLoad) {
                        resetMap();
                    }
                }
                break;
            // In time mode the add action enforces the limit of 3 entries, otherwise it opens the
            // publish screen with request 400. In help mode it opens HelpPublishActivity with
            // request 401, whose OK result reloads help data.
            case R.id.btn_drag_add:
            case R.id.btn_drag_add_icon:
                if (!isHelpSelected) {
                    if (time_size < 3) {
                        Intent i = new Intent(getActivity(), TimePublishActivity.class);
                        i.putExtra("test", new PTHelpService());
                        // The publish screen's static setter receives null before launch.
                        TimePublishActivity.setTimeService(null);
                        startActivityForResult(i, 400);
                    } else {
                        popWinHint(getView());
                    }
                } else {
                    Intent intent = new Intent(getActivity(), HelpPublishActivity.class);
                    HelpPublishActivity.setHelpService(null);
                    startActivityForResult(intent, 401);
                }
                break;
            case R.id.btn_point_right:
                Intent intent1 = new Intent();
                intent1.setClass(getActivity(), MyServiceActivity.class);
                startActivity(intent1);
                break;
            // The first tap enters drawing mode and shows the region button row. The second tap
            // leaves it, and if a region was drawn it removes the lines and polygon, counts the
            // loaded items inside, and shows just those as a sub-result.
            case R.id.btn_circle:
                if (!isDrawCircle) {
                    btn_circle.setBackgroundResource(R.drawable.circle_icon_focus);
                    viewBt.setVisibility(View.VISIBLE);
                    isDrawCircle = true;
                    ll_circle.setVisibility(View.VISIBLE);
                    ll.setVisibility(View.INVISIBLE);
                } else {
                    isDrawCircle = false;
                    btn_circle.setBackgroundResource(R.drawable.circle_icon_default);
                    viewBt.setVisibility(View.GONE);
                    ll_circle.setVisibility(View.GONE);
                    ll.setVisibility(View.VISIBLE);
                    if (mPolygon != null) {
                        for (Polyline line : polylines) {
                            line.remove();
                        }
                        polylines.clear();
                        mPolygon.remove();
                        Log.i("test", "StrokeWidth===" + mPolygon.getStrokeWidth());
                        int sum = 0;
                        List<PTClusterItem> userList2 = new ArrayList<PTClusterItem>();
                        List<String> userItems = new ArrayList<String>();
                        // Every item in allDataList is tested against every polygon; polygons
                        // holds the latest stroke's polygon, since each new stroke recreates the
                        // list.
                        if (polygons != null) {
                            for (Polygon temp : polygons) {
                                for (PTClusterItem clusterItems : allDataList) {
                                    if (temp.contains(clusterItems.getPosition())) {
                                        userList2.add(clusterItems);
                                    }
                                }
                            }
                        }


                        for (PTClusterItem clusterItems : userList2) {
                            userItems.add(clusterItems.getTitle());
                            sum += 1;
                        }


                        // The raw count is shown here without the 999+ cap used for clusters.
                        number.setText("" + sum);
                        recoverLastMarker();
                        selectedLatLng = null;

                        // The region selection becomes a sub-result with no selectedLatLng, so the
                        // next refresh that passes the 300 m check drops it.
                        if (isHelpSelected) {
                            isHelpSubResult = true;
                            updateHelpList(userList2);
                        } else {
                            isTimeSubResult = true;
                            updateTimeList(userList2);
                        }
                    }
                }
                break;
            case R.id.btn_drag_back:
            case R.id.btn_drag_back_icon:
                // Both back controls collapse the sliding panel to its 45 dp header.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.search_tv:
                Intent intents = new Intent();
                // 地址搜索页
                intents.setClass(getActivity(), SearchAddressActivity.class);
                startActivity(intents);
                break;
        }
    }

    /**
     * Shows a full-screen, focusable popup telling the user the time-entry limit is reached;
     * cancel closes it, and confirm opens PublishManagementActivity and then closes it.
     */
    private void popWinHint(View convertView) {
        final PopupWindow popQuit = new PopupWindow(getActivity());
        View viewQuit = LayoutInflater.from(getActivity()).inflate(R.layout.check_time_size_dialog, null);
        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        popQuit.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        popQuit.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        popQuit.setBackgroundDrawable(new BitmapDrawable());
        popQuit.setFocusable(true);
        popQuit.setOutsideTouchable(false);
        popQuit.setContentView(viewQuit);
        time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.activity_translate_in));

        popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);


        TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
        tv_quit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });


        TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
        tv_quit_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PublishManagementActivity.class);
                startActivity(i);
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
    }


    /**
     * Selects the cluster: it stores its position, saves and swaps the marker's icons through
     * recoverToLastMarker, fills the list with the cluster's items as a sub-result, and
     * reverse-geocodes the position for the header.
     */
    @Override
    public boolean onClusterClick(PTCluster<PTClusterItem> cluster) {
        variable = true;
        selectedLatLng = cluster.getPosition();
        final Marker marker = customRenderer.getMarker(cluster);
        orginalIcons = marker.getIcons();
        lastSelectedMarker = marker;
        recoverToLastMarker(marker, orginalIcons, cluster.getSize());
        if (cluster.getSize() > 0) {
            Iterator<PTClusterItem> it = cluster.getItems().iterator();
            PTClusterItem clusterItem = it.next();
            Log.i("marker", "onClusterClick first clusterItem=" + clusterItem);
        }

        // Counts of 999 and above read "999+"; for example 1000 shows "999+" and 998 shows "998".
        List<String> userItems = new ArrayList<String>();
        final List<PTClusterItem> clusterItemList = new ArrayList<PTClusterItem>();
        for (PTClusterItem clusterItems : cluster.getItems()) {
            userItems.add(clusterItems.getTitle());
            clusterItemList.add(clusterItems);
        }
        if (userItems.size() < 999) {
            number.setText("" + userItems.size());
        } else if (userItems.size() >= 999) {
            number.setText("999+");
        }


        if (isHelpSelected) {
            isHelpSubResult = true;
            updateHelpList(clusterItemList);
        } else {
            isTimeSubResult = true;
            updateTimeList(clusterItemList);
        }
        updateSearchValue(selectedLatLng.latitude, selectedLatLng.longitude);
        return true;
    }


    /**
     * Selects one item in the same way as a cluster with a count of 1. In time mode its info
     * window opens, since only time items get the title that the renderer sets for info windows.
     */
    @Override
    public boolean onClusterItemClick(PTClusterItem item) {
        variable = true;
        selectedLatLng = item.getPosition();
        final Marker marker = customRenderer.getMarker(item);
        Log.i("marker", "onClusterItemClick marker=" + marker);
        orginalIcons = marker.getIcons();

        lastSelectedMarker = marker;
        recoverToLastMarker(marker, orginalIcons, 1);
        List<String> userItems = new ArrayList<String>();

        userItems.add(item.getTitle());
        number.setText("1");


        if (isHelpSelected) {
            isHelpSubResult = true;
            List<PTClusterItem> list = new ArrayList<PTClusterItem>();
            list.add(item);
            updateHelpList(list);
        } else {
            isTimeSubResult = true;
            List<PTClusterItem> list = new ArrayList<PTClusterItem>();
            list.add(item);
            updateTimeList(list);
        }

        if (!isHelpSelected) {
            marker.showInfoWindow();
        }
        updateSearchValue(selectedLatLng.latitude, selectedLatLng.longitude);
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(PTCluster<PTClusterItem> cluster) {
        Log.i("marker", "onClusterInfoWindowClick");
    }

    /**
     * Opens the profile behind a time marker's info window. The current user's own profile goes to
     * UserinfoDetails1Activity; anyone else's, or any profile when no user is signed in, goes to
     * UserInfoDetails2Activity after handing it the profile statically. Both get the username,
     * nickname and relation index.
     */
    @Override
    public void onClusterItemInfoWindowClick(PTClusterItem item) {
        Log.i("marker", "onClusterItemInfoWindowClick");
        PTProfile timeProfile = item.getTimeProfile();
        if (timeProfile == null) {
            Log.e("infowin", "timeProfile is null");
        } else {
            Context con = getContext();
            if (con != null) {
                Intent intent = null;
                HubUser user = HubUser.current();
                if (user == null || user.getName() == null || !user.getName().equals(timeProfile.getUsername())) {
                    intent = new Intent(con, UserInfoDetails2Activity.class);
                    PersonalDataActivity.setStaticProfile(timeProfile);
                } else {
                    intent = new Intent(con, UserinfoDetails1Activity.class);
                }
                intent.putExtra("user_name", timeProfile.getUsername());
                intent.putExtra("nick_name", timeProfile.getNickname());
                int RelationIndex = PTContactManager.getInstance().RelationThisPerson(timeProfile.getUsername());
                intent.putExtra("relation", RelationIndex);
                con.startActivity(intent);
            }
        }
    }

    /**
     * Marks the next camera change as touch-driven, so the camera listener resets the recentre
     * icon.
     */
    @Override
    public void onTouch(MotionEvent motionEvent) {
        isTouch = true;
    }

    //计算两点之间的距离
    private float getDistance(LatLng p1, LatLng p2) {
        float distance = AMapUtils.calculateLineDistance(p1, p2);
        return distance;
    }


    /**
     * Does nothing until a click sets variable. It pushes the marker and its original icons into
     * the two-slot history and restores the other stored marker from its saved icons. The newest
     * marker then gets a focus bubble showing the count, or "999+" from 999 up. Example: clicking
     * A then B leaves [A, B]; A gets its icons back and B is highlighted.
     */
    private void recoverToLastMarker(Marker marker, ArrayList<BitmapDescriptor> orginalIcons, int size) {
        if (variable) {
            TextView tv = new TextView(getActivity());
            if (size < 999) {
                tv.setText("" + size);
            } else if (size >= 999) {
                tv.setText("999+");
            }
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setBackgroundResource(R.drawable.gather_focus);


            if (!variableboo) {
                variableMarker1 = marker;
                variableList.add(variableMarker1);
                variableStringList.add(orginalIcons);
                variableboo = true;
                // Dropping index 0 from both lists together keeps the history at two entries with
                // the icons still paired to their markers.
                if (variableList.size() > 2) {
                    variableList.remove(0);
                    variableStringList.remove(0);
                }
            } else {
                variableMarker2 = marker;
                variableList.add(variableMarker2);
                variableStringList.add(orginalIcons);
                variableboo = false;
                if (variableList.size() > 2) {
                    variableList.remove(0);
                    variableStringList.remove(0);
                }
            }

            if (variableList.size() >= 2) {
                for (Marker temp : variableList) {
                    if (!temp.equals(marker)) {
                        // Index size-2 holds the icons saved for the older marker. With several
                        // icons saved, only the first is set back; with one, the list is set as
                        // is.
                        if (variableStringList.get(variableStringList.size() - 2).size() > 1) {
                            temp.setIcon(variableStringList.get(variableStringList.size() - 2).get(0));
                        } else {
                            temp.setIcons(variableStringList.get(variableStringList.size() - 2));
                        }
                    }
                }
            }

            variableList.get(variableList.size() - 1).setIcon(BitmapDescriptorFactory.fromView(tv));
        }
    }

    // 恢复上一次选中marker的原始图标并隐藏其信息窗口
    private void recoverLastMarker() {
        Log.i("marker", "recoverLastMarker lastSelectedMarker=" + lastSelectedMarker);
        Log.i("marker", "recoverLastMarker orginalIcons=" + orginalIcons);
        if (lastSelectedMarker != null) {
            if (orginalIcons == null || orginalIcons.size() <= 0) {
                TextView textView = new TextView(getActivity());
                textView.setText("NoOrg");
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setBackgroundResource(R.drawable.gather_focus);
                lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromView(textView));
            } else {
                if (orginalIcons.size() > 1) {
                    Log.i("marker", "recoverLastMarker orginalIcons.size()=" + orginalIcons.size());
                    lastSelectedMarker.setIcon(orginalIcons.get(0));
                } else {
                    lastSelectedMarker.setIcons(orginalIcons);
                }
            }
            if (lastSelectedMarker.isInfoWindowShown()) {
                lastSelectedMarker.hideInfoWindow();
            }
        }
        lastSelectedMarker = null;
        orginalIcons = null;
    }


    /**
     * Hooks into the cluster renderer. Before a marker at the selected position is drawn, the old
     * highlighted marker is restored. After it is drawn, it is highlighted again and the list is
     * refilled, so the selection outlives re-clustering. Matching uses exact coordinate equality.
     */
    private class PTCustomRenderer extends PTDefaultClusterRenderer<PTClusterItem> {

        public PTCustomRenderer(PTClusterManager<PTClusterItem> clusterManager) {
            super(getActivity(), aMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(PTClusterItem item, MarkerOptions markerOptions) {
            // Draw a single PTClusterItem with the single-item icon.
            if (selectedLatLng != null && item != null && selectedLatLng.latitude == item.getPosition().latitude && selectedLatLng.longitude == item.getPosition().longitude) {
                recoverLastMarker();
            }

            // Every single-item marker shares the cached icon for the current mode; the title is
            // set only for time items so their info window can open.
            markerOptions.icon(getDescriptorSingle());
            if (item.getTimeProfile() != null) {
                markerOptions.title("title");//用于显示弹框
            }
        }

        @Override
        protected void onBeforeClusterRendered(PTCluster<PTClusterItem> cluster, MarkerOptions markerOptions) {
            // Draw multiple PTClusterItems as a PTCluster showing the item count.
            if (selectedLatLng != null && cluster != null && selectedLatLng.latitude == cluster.getPosition().latitude && selectedLatLng.longitude == cluster.getPosition().longitude) {
                recoverLastMarker();
            }


            BitmapDescriptor descriptor = null;
            descriptor = BitmapDescriptorFactory.fromView(null);


            if (descriptor == null) {
                // The bubble shows the item count, capped as "999+" from 999 up, on the time or
                // help background for the active mode.
                int bucket = cluster.getSize();//返回cluster中item的数量
                TextView tv = new TextView(getActivity());
                if (bucket < 999) {
                    tv.setText("" + bucket);
                } else if (bucket >= 999) {
                    tv.setText("999+");
                }

                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (!isHelpSelected) {
                    tv.setBackgroundResource(R.drawable.gather_time_default);
                } else {
                    tv.setBackgroundResource(R.drawable.gather_help_default);
                }
                descriptor = BitmapDescriptorFactory.fromView(tv);//生成bitmapdescriptor.的Viewimage;
            }
            markerOptions.icon(descriptor);
        }

        /**
         * When the newly drawn cluster sits exactly on selectedLatLng, it is re-highlighted and
         * its items replace the list as a sub-result, keeping what the user had selected after a
         * zoom.
         */
        @Override
        protected void onClusterRendered(PTCluster<PTClusterItem> cluster, Marker marker) {
            if (selectedLatLng != null && cluster != null && selectedLatLng.latitude == cluster.getPosition().latitude && selectedLatLng.longitude == cluster.getPosition().longitude) {
                orginalIcons = marker.getIcons();
                lastSelectedMarker = marker;
                recoverToLastMarker(marker, orginalIcons, cluster.getSize());


                List<String> userItems = new ArrayList<String>();
                for (PTClusterItem clusterItems : cluster.getItems()) {
                    userItems.add(clusterItems.getTitle());
                }
                if (userItems.size() < 999) {
                    number.setText("" + userItems.size());
                } else if (userItems.size() >= 999) {
                    number.setText("999+");
                }

                if (isHelpSelected) {
                    isHelpSubResult = true;
                    List<PTClusterItem> clusterItems = new ArrayList<PTClusterItem>();
                    clusterItems.addAll(cluster.getItems());
                    updateHelpList(clusterItems);
                } else {
                    isTimeSubResult = true;
                    List<PTClusterItem> clusterItems = new ArrayList<PTClusterItem>();
                    clusterItems.addAll(cluster.getItems());
                    updateTimeList(clusterItems);
                }
            }
        }

        /**
         * Same as for clusters, but for a single item: its new marker is highlighted with count 1
         * and the list shows just that item.
         */
        @Override
        protected void onClusterItemRendered(PTClusterItem item, Marker marker) {
            if (selectedLatLng != null && item != null && selectedLatLng.latitude == item.getPosition().latitude && selectedLatLng.longitude == item.getPosition().longitude) {
                orginalIcons = marker.getIcons();
                lastSelectedMarker = marker;
                recoverToLastMarker(marker, orginalIcons, 1);

                List<String> userItems = new ArrayList<String>();
                userItems.add(item.getTitle());
                number.setText("1");

                if (isHelpSelected) {
                    isHelpSubResult = true;
                    List<PTClusterItem> clusterItems = new ArrayList<PTClusterItem>();
                    clusterItems.add(item);
                    updateHelpList(clusterItems);
                } else {
                    isTimeSubResult = true;
                    List<PTClusterItem> clusterItems = new ArrayList<PTClusterItem>();
                    clusterItems.add(item);
                    updateTimeList(clusterItems);
                }
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(PTCluster cluster) {
            // Render as a cluster only when it holds more than one item.
            if (cluster.getSize() > 1) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Builds each mode's single-item icon on first use and caches it in a field, so all single
     * markers of that mode share one descriptor.
     */
    private BitmapDescriptor getDescriptorSingle() {
        BitmapDescriptor descriptor = null;

        if (!isHelpSelected) {
            if (descriptorSingleTime == null) {
                TextView textView = new TextView(getActivity());
                textView.setText("  1  ");
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setBackgroundResource(R.drawable.gather_time_default);
                descriptorSingleTime = BitmapDescriptorFactory.fromView(textView);
            }
            descriptor = descriptorSingleTime;
        } else {
            if (descriptorSingleHelp == null) {
                TextView textView = new TextView(getActivity());
                textView.setText("  1  ");
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setBackgroundResource(R.drawable.gather_help_default);
                descriptorSingleHelp = BitmapDescriptorFactory.fromView(textView);
            }
            descriptor = descriptorSingleHelp;
        }
        return descriptor;

    }

    /**
     * Drives btn_start's alternation between pause and download; it starts true, so the first tap
     * takes the pause branch.
     */
    private boolean isSuspend = true;

    //广播接收者用来接收搜索选中的位置，并移动地图镜头
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = getActivity().getIntent();
            Object extra;
            // Reading a serializable extra can throw at runtime when the payload cannot be
            // unmarshalled; such a broadcast is logged and ignored.
            try {
                extra = intent.getSerializableExtra("tip");
            } catch (RuntimeException e) {
                Log.w(TAG, "broadcastReceiver unreadable tip extra", e);
                return;
            }
            // Broadcasts without a TipRegion, or arriving before the map exists, are ignored.
            if (!(extra instanceof TipRegion) || aMap == null) {
                return;
            }
            TipRegion tip = (TipRegion) extra;
            LatLng latLng = new LatLng(tip.getLatitude(), tip.getLongitude());
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 13, 0, 30)));
        }
    };
    /**
     * Mode flag shared by the whole fragment: false selects time profiles and true selects help
     * services, for fetching, list adapter, header text and marker colours.
     */
    private boolean isHelpSelected = false;

    /**
     * Token of the latest reverse-geocode request; replies carrying an older token are ignored.
     */
    private String updateID;
    /**
     * Token of the latest help fetch; callbacks from earlier fetches are dropped.
     */
    private String refreshHelpDataID;

    /**
     * While true, refreshes still reload the map's items but leave the list showing the tapped or
     * drawn selection.
     */
    private boolean isHelpSubResult = false;
    private boolean isTimeSubResult = false;
    /**
     * Metres the camera may drift from selectedLatLng before a sub-result is dropped.
     */
    private int MaxResetSubResultDistance = 500;
    /**
     * Centre of the last help and time fetches; the reset methods set them to 0,0 so the next
     * refresh passes the 300 m check.
     */
    private double lastHelpLng;
    private double lastHelpLat;
    private double lastTimeLng;
    private double lastTimeLat;
    /**
     * Name of the first point of interest near the last geocoded position, cut to nine characters
     * plus "..", used in the list headers.
     */
    private String locationName;

    /**
     * Forgets the last help fetch point and sub-result and detaches and clears the adapter;
     * updateHelpList attaches it again.
     */
    private void resetHelpData() {
        lastHelpLng = lastHelpLat = 0;
        isHelpSubResult = false;
        mRecyclerView.setAdapter(null);
        if (helpListAdapter != null) {
            helpListAdapter.clear();
        }
    }

    /**
     * Under 300 m from the last fetch, it only refreshes the place name unless a sub-result is
     * shown, and returns. Example: a camera 250 m from the last fetch skips the fetch; 800 m away
     * with the selection 600 m away, it drops the sub-result, geocodes and fetches.
     */
    private void refreshHelpData(double lng, double lat) {
        // The lock covers only the synchronous check and request; the callback and its thread run
        // after the block has been released.
        synchronized (lock) {
            LatLng startLatlng = new LatLng(lastHelpLat, lastHelpLng);
            LatLng endLatlng = new LatLng(lat, lng);
            double distance = getDistance(startLatlng, endLatlng);
            if (distance < 300) {
                if (!isHelpSubResult) {
                    updateSearchValue(lat, lng);
                }
                return;
            }

            // A selection farther than 500 m from the new centre, or a drawn region with no
            // selected point, is dropped, so the full list comes back.
            if (isHelpSubResult) {
                double dis = selectedLatLng == null ? Double.MAX_VALUE : getDistance(selectedLatLng, endLatlng);
                if (dis > MaxResetSubResultDistance) {
                    isHelpSubResult = false;
                    selectedLatLng = null;
                }
            }
            if (!isHelpSubResult) {
                updateSearchValue(lat, lng);
            }

            lastHelpLat = lat;
            lastHelpLng = lng;
            // Each fetch takes a new token. A callback whose token no longer matches
            // refreshHelpDataID belongs to an older request and is ignored, so a slow earlier
            // reply cannot overwrite newer data.
            String uuid = ChatActivity.UUID();
            refreshHelpDataID = uuid;
            final String refreshID = uuid;
            Log.i(TAG, "refreshHelpData");
            PTHelpService.getService(lng, lat, 0, 2000, new PTHelpService.GetCallback() {

                @Override
                public void onServicesLoaded(final List<PTHelpService> listHelpService) {
                    Log.i(TAG, "refreshHelpData getCallback");
                    if (refreshID.equals(refreshHelpDataID)) {
                        Log.i(TAG, "refreshHelpData getCallback internal");
                        // Builds the cluster items on a worker thread, then hands them to the UI
                        // thread only if the activity still exists and is not finishing.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                final List<PTClusterItem> list = new ArrayList<PTClusterItem>();
                                if (listHelpService != null) {
                                    Log.i(TAG, "refreshHelpData internal listHelpService.size=" + listHelpService.size());
                                    for (PTHelpService helpService : listHelpService) {
                                        LatLng regionLatLng = new LatLng(helpService.getLat(), helpService.getLng());
                                        PTClusterItem regionItem = new PTClusterItem(regionLatLng, helpService.getTag());
                                        regionItem.setHelpService(helpService);
                                        list.add(regionItem);
                                    }
                                } else {
                                    Log.i(TAG, "refreshHelpData internal listTimeService=" + listHelpService);
                                }
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The manager's items are replaced wholesale and
                                            // re-clustered, then allDataList is refilled from the
                                            // same list so the header count and region tests match
                                            // the map.
                                            mClusterManager.clearItems();
                                            mClusterManager.addItems(list);
                                            mClusterManager.cluster();

                                            if (allDataList == null) {
                                                allDataList = new ArrayList<PTClusterItem>();
                                            } else {
                                                allDataList.clear();
                                            }
                                            allDataList.addAll(list);

                                            // A shown sub-result keeps the list unchanged; only
                                            // the map markers update.
                                            if (!isHelpSubResult) {
                                                updateHelpList(allDataList);
                                            }
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }
            });
        }
    }

    private HelpListAdapter helpListAdapter;

    /**
     * Recovers the RecyclerView from the current view if needed, creates the help adapter once,
     * and attaches it again after resetHelpData detached it. The given list, which resetMap passes
     * as null, is then set on it and the header is rebuilt.
     */
    private void updateHelpList(List<PTClusterItem> list) {
        if (mRecyclerView == null) {
            View view = getView();
            if (view == null) {
                return;
            }
            mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        Activity activity = getActivity();
        if (helpListAdapter == null && activity != null) {
            helpListAdapter = new HelpListAdapter(activity);
        }
        if (helpListAdapter != mRecyclerView.getAdapter()) {
            mRecyclerView.setAdapter(helpListAdapter);
        }
        if (helpListAdapter != null) {
            helpListAdapter.setData(list);
            updateHelpListTitle();
        }
    }


    /**
     * With a sub-result, the header reads "<place> nearby" plus the selected-help text, and the
     * count comes from the adapter. Otherwise it uses the all-help text and the count is
     * allDataList's size. Counts of 1000 or more show "999+", so 999 still shows as "999".
     */
    private void updateHelpListTitle() {
        View view = getView();
        if (view != null) {
            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            TextView number = (TextView) view.findViewById(R.id.number);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            if (isHelpSubResult) {
                String prefex = "";
                if (locationName != null && locationName.length() > 0) {
                    prefex = locationName + getString(R.string.search_selected_title_nearby);
                }
                textView2.setText(prefex + getString(R.string.help_search_selected_title_prefix));
                textView.setText(R.string.help_search_selected_title_post);

                if (helpListAdapter == null) {
                    number.setText("0");
                } else {
                    int count = helpListAdapter.getItemCount();
                    if (count >= 1000) {
                        number.setText("999+");
                    } else {
                        number.setText("" + count);
                    }
                }


            } else {
                if (locationName != null && locationName.length() > 0) {
                    textView2.setText(locationName + getString(R.string.search_selected_title_nearby) + getString(R.string.help_search_title_prefix));
                } else {
                    textView2.setText(R.string.help_search_title_prefix);
                }
                textView.setText((R.string.help_search_title_post));
                if (allDataList == null) {
                    number.setText("0");
                } else {
                    int count = allDataList.size();
                    if (count >= 1000) {
                        number.setText("999+");
                    } else {
                        number.setText("" + count);
                    }
                }
            }
        }
    }

    /**
     * Forgets the last time fetch point and sub-result and detaches and clears the time adapter,
     * so the next refresh fetches and attaches it again.
     */
    private void resetTimeData() {
        lastTimeLng = lastTimeLat = 0;
        isTimeSubResult = false;
        mRecyclerView.setAdapter(null);
        if (timeListAdapter != null) {
            timeListAdapter.clear();
        }
    }

    /**
     * Works like refreshHelpData, including the 300 m skip, the 500 m sub-result reset and the
     * token check, and adds the pull-to-refresh spinner. The spinner is switched on through a post
     * and switched off 1000 ms later on each completed path.
     */
    private void refreshTimeData(final double lng, final double lat) {

        synchronized (lock) {
            swipe_refresh.post(new Runnable() {
                @Override
                public void run() {
                    swipe_refresh.setRefreshing(true);
                }
            });

            LatLng startLatlng = new LatLng(lastTimeLat, lastTimeLng);
            LatLng endLatlng = new LatLng(lat, lng);

            double distance = getDistance(startLatlng, endLatlng);
            if (distance < 300) {
                if (!isTimeSubResult) {
                    updateSearchValue(lat, lng);
                }
                swipe_refresh.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        swipe_refresh.setRefreshing(false);
                    }
                }, 1000);

                return;
            }

            if (isTimeSubResult) {

                double dis = selectedLatLng == null ? Double.MAX_VALUE : getDistance(selectedLatLng, endLatlng);
                if (dis > MaxResetSubResultDistance) {
                    isTimeSubResult = false;
                    selectedLatLng = null;
                }
            }
            if (!isTimeSubResult) {
                updateSearchValue(lat, lng);
            }

            lastTimeLat = lat;
            lastTimeLng = lng;

            String uuid = ChatActivity.UUID();
            refreshTimeDataID = uuid;
            final String refreshID = uuid;
            Log.i(TAG, "refreshTimeData");
            // The two numeric arguments after the coordinates are passed through to PTTimeService
            // unchanged.
            PTTimeService.getService(lng, lat, 0, 2000,  new PTTimeService.GetTimeProfileCallback() {

                @Override
                public void onProfilesLoaded(final List<PTProfile> listTimeService) {
                    Log.i(TAG, "refreshTimeData getCallback");
                    if (refreshID.equals(refreshTimeDataID)) {
                        Log.i(TAG, "refreshTimeData getCallback internal");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                final List<PTClusterItem> list = new ArrayList<PTClusterItem>();
                                if (listTimeService != null) {
                                    Log.i(TAG, "refreshTimeData internal listTimeService.size=" + listTimeService.size());
                                    for (PTProfile timeProfile : listTimeService) {
                                        // Each item carries its time profile, which the renderer
                                        // checks to give the marker a title and the info-window
                                        // adapter uses to fill in the window.
                                        PTClusterItem regionItem = new PTClusterItem(timeProfile.getLat(), timeProfile.getLng());
                                        regionItem.setTimeProfile(timeProfile);
                                        list.add(regionItem);
                                    }
                                } else {
                                    Log.i(TAG, "refreshTimeData internal listTimeService=" + listTimeService);
                                }
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mClusterManager.clearItems();
                                            mClusterManager.addItems(list);
                                            mClusterManager.cluster();
                                            if(allDataList==null)
                                                allDataList = new ArrayList<PTClusterItem>();
                                            else
                                                allDataList.clear();
                                            allDataList.addAll(list);

                                            if (!isTimeSubResult) {
                                                updateTimeList(allDataList);
                                            }
                                            swipe_refresh.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    swipe_refresh.setRefreshing(false);
                                                }
                                            }, 1000);
                                        }
                                    });
                                } else {
                                    // The spinner is stopped even when the activity has gone and
                                    // no data is applied.
                                    swipe_refresh.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            swipe_refresh.setRefreshing(false);
                                        }
                                    }, 1000);
                                }
                            }
                        }.start();
                    }
                }
            });
        }
    }

    /**
     * Token of the latest time fetch, compared in onProfilesLoaded.
     */
    private String refreshTimeDataID;
    private TimeListAdapter timeListAdapter;
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Same recovery and attach steps as updateHelpList, using the time adapter that resetTimeData
     * detaches.
     */
    private void updateTimeList(List<PTClusterItem> list) {
        if (mRecyclerView == null) {
            View view = getView();
            if (view == null) {
                return;
            }
            mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        Activity activity = getActivity();
        if (timeListAdapter == null && activity != null) {
            timeListAdapter = new TimeListAdapter(activity);
        }
        if (timeListAdapter != mRecyclerView.getAdapter()) {
            mRecyclerView.setAdapter(timeListAdapter);
        }
        if (timeListAdapter != null) {
            timeListAdapter.setData(list);
            updateTimeListTitle();
        }
    }

    /**
     * Same counting rules as the help header. With a sub-result, though, the place name is put
     * directly before the selected-time text, without the "nearby" string.
     */
    private void updateTimeListTitle() {
        View view = getView();
        if (view != null) {
            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            TextView number = (TextView) view.findViewById(R.id.number);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            if (isTimeSubResult) {
                String prefex = "";
                if (locationName != null && locationName.length() > 0) {
                    prefex = locationName;
                }
                textView2.setText(prefex + getString(R.string.time_search_selected_title_prefix));
                textView.setText(R.string.time_search_selected_title_post);

                if (timeListAdapter == null) {
                    number.setText("0");
                } else {
                    int count = timeListAdapter.getItemCount();
                    if (count >= 1000) {
                        number.setText("999+");
                    } else {
                        number.setText("" + count);
                    }
                }


            } else {
                textView2.setText(R.string.time_search_title_prefix);
                if (locationName != null && locationName.length() > 0) {
                    textView2.setText(locationName + getString(R.string.search_selected_title_nearby) + getString(R.string.time_search_title_prefix));
                } else {
                    textView2.setText(R.string.time_search_title_prefix);
                }
                textView.setText(R.string.time_search_title_post);

                if (allDataList == null) {
                    number.setText("0");
                } else {
                    int count = allDataList.size();
                    if (count >= 1000) {
                        number.setText("999+");
                    } else {
                        number.setText("" + count);
                    }
                }
            }
        }
    }

    /**
     * Starts an asynchronous reverse geocode within 50 m of the point. Only the reply to the
     * newest request sets locationName from the first point of interest, and then rebuilds the
     * active mode's header. A title longer than 9 characters is cut; for example, "ABCDEFGHIJK"
     * becomes "ABCDEFGHI..".
     */
    private void updateSearchValue(double latitude, double longitude) {
        updateID = ChatActivity.UUID();
        final String serachID = updateID;
        final GeocodeSearch geocoderSearch = new GeocodeSearch(DemoApplication.getInstance());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int i) {
                if (serachID.equals(updateID) && result != null) {
                    RegeocodeAddress address = result.getRegeocodeAddress();
                    if (address != null) {
                        Log.e(TAG, "onRegeocodeSearched address=" + address.getFormatAddress());
                        List<PoiItem> poiItems = address.getPois();
                        if (poiItems != null && poiItems.size() > 0) {
                            PoiItem poiItem = poiItems.get(0);
                            String locationString = poiItem.getTitle();
                            if (locationString.length() > 9) {
                                locationName = poiItem.getTitle().substring(0, 9) + "..";
                            } else {
                                locationName = poiItem.getTitle();
                            }
                            Log.e(TAG, "onRegeocodeSearched poiItem=" + locationName);
                        } else {
                            // With no point of interest near the position, the header drops the
                            // place name.
                            locationName = null;
                        }
                        Log.e(TAG, "onRegeocodeSearched locationName=" + locationName);
                        if (isHelpSelected) {
                            updateHelpListTitle();
                        } else {
                            updateTimeListTitle();
                        }
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                Log.e(TAG, "onRegeocodeSearched geocodeResult=" + geocodeResult.toString());

            }
        });
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }


    @Override
    public void onStop() {
        if (broadcastReceiver != null) {
            boolean isReceiver = broadcastReceiver.getDebugUnregister();
            Log.i(TAG, "onStop     isReceiver" + isReceiver);
        }

        super.onStop();
    }


    /**
     * Forwards resume to the MapView, restarts the help adapter's timer, redraws the map 5 seconds
     * later, and reloads time_size from the current profile.
     */
    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        if (isHelpSelected && helpListAdapter != null) {
            helpListAdapter.startTimeUp();
            helpListAdapter.notifyDataSetChanged();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟刷新地图视图
                mapView.refreshDrawableState();
                mapView.requestLayout();
                mapView.invalidate();
            }
        }, 5000);
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile ProfileList) {
                if (ProfileList != null) {
                    if (ProfileList.getListTimeService() != null) {
                        time_size = ProfileList.getListTimeService().size();
                    } else {
                        time_size = 0;
                    }
                } else {
                    time_size = 0;
                }

            }
        });
    }

    /**
     * Pauses the MapView and stops the help adapter's timer that onResume starts.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        mapView.onPause();

        if (isHelpSelected && helpListAdapter != null) {
            helpListAdapter.stopTimeUp();
        }
    }

    /**
     * Writes the "test" flag that onCreate and onViewCreated read, then lets the MapView save its
     * own state into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        outState.putBoolean("test", true);
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Releases the MapView and the offline map manager when the fragment itself is destroyed, not
     * just its view.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (amapManager != null) {
            amapManager.destroy();
        }
    }


    private static final String TAG = "FregmentMap";
    /**
     * Request code used when opening the app settings from the location prompt.
     */
    public static final int Location = 102;
    public static final boolean isShowRecommend = false;
    /**
     * Created in initRecycler; updateHelpList and updateTimeList find it again from the current
     * view when it is null.
     */
    private RecyclerView mRecyclerView;
    /**
     * The sliding panel that holds the list; the drag-back buttons collapse it.
     */
    private SlidingUpPanelLayout mLayout;
    private View drag_iv;
    /**
     * The view passed to onViewCreated, reused by ContactbroadcastReceiver to rerun the init
     * methods.
     */
    private View MainView;
    /**
     * Bound to the looper of the thread that creates the fragment; the broadcast redraw and the
     * camera debounce are posted here.
     */
    private Handler mHandler = new Handler();

    private static final double MaxDistance = 300d;
    private static final boolean isTryToResetSubResult = true;

    /**
     * Single-item marker icons cached per mode by getDescriptorSingle.
     */
    private BitmapDescriptor descriptorSingleHelp;
    private BitmapDescriptor descriptorSingleTime;
}
