package com.cyridor.app.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cyridor.app.AlarmManagerReceiver;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.ChangeCityActivity;
import com.cyridor.app.activity.SearchAddressActivity;
import com.cyridor.app.activity.myself.AddFriendActivity;
import com.cyridor.app.activity.order.JoiningMsgActivity;
import com.cyridor.app.activity.order.TaskDetailsPosiActivity;
import com.cyridor.app.activity.order.TaskDetailsRedActivity;
import com.cyridor.app.activity.publish.PublishTaskPosiActivity;
import com.cyridor.app.activity.publish.PublishTaskRedActivity;
import com.cyridor.app.adapter.MapBottomAdapter;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SensorEventHelper;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.CustomMarqueeTextView;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, location, camera, map-loaded and marker-click listener, and as the map's
 * location source; initMap registers these roles on the map.
 */
public class FragmentMap extends Fragment
        implements View.OnClickListener, AMapLocationListener, AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {
    SlidingUpPanelLayout slidingPanel;
    FrameLayout dragView;
    LinearLayout dragUpLayout;
    LinearLayout dragDownLayout;
    private ViewPager dragViewPager;
    private LinearLayout fraChangeLayout;
    private CircleImageView dragUserLogo;
    private CircleImageView bottomLogo;
    private CircleImageView poiLogo;
    private CircleImageView poiBigLogo;
    private CircleImageView redLogo;
    private RelativeLayout pushTab;
    private RelativeLayout poiTab;
    private RelativeLayout nearbyTab;
    private TextView pushText;
    private TextView poiText;
    private TextView nearbyText;
    private View pushLine;
    private View poiLine;
    private View nearbyLine;
    private FragmentMainPosition positionFragment;
    private FragmentMainPush pushFragment;
    private FragmentMainNearby nearbyFragment;
    /**
     * Holds the three tab pages in the order selectTab uses: index 0 is the position page, 1 the
     * push page and 2 the nearby page.
     */
    private ArrayList<Fragment> pages = new ArrayList<>();

    private AMap aMap;
    private MapView mapView;
    private UiSettings uiSettings;
    /**
     * Tracks the current map type so the map-type button can flip between normal and satellite.
     */
    private boolean normalMap = true;
    private ViewPager bottomViewPager;
    /**
     * Holds one card view per entry of orders, rebuilt from scratch on each refreshBottomViews
     * call.
     */
    private ArrayList<View> bottomViews = new ArrayList<View>();
    private LinearLayout bottomLayout;
    private TextView bottomTitle;
    private TextView bottomNickname;
    private TextView bottomDate;
    private TextView bottomDistance;
    private TextView bottomOnlineText;
    private MoneyView bottomMoney;
    private Button joinButton;

    private ImageView needleImage;
    private TranslateAnimation needleAnimation;
    private RelativeLayout poiLayout;
    private ImageView poiRedBg;
    private RelativeLayout poiBigLayout;

    private ImageView poiRedBigBg;
    private LinearLayout posiLayout;
    private RelativeLayout redLayout;
    private TextView redTitle;
    private TextView redMoneyText;
    private MoneyView redMoney;

    private CircleImageView topUserLogo;

    private LinearLayout addrLayout;
    private TextView addrText;
    private TextView searchText;
    private ImageView moreButton;
    private ImageView dragMoreButton;

    private ImageView mapTypeImg;
    private ImageView locateImg;
    private FrameLayout leftDrawer;
    FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Alpha 30 out of 255 makes the accuracy circle's fill and stroke mostly see-through.
     */
    private static final int CIRCLE_COLOR = Color.argb(30, 3, 145, 255);
    private SensorEventHelper sensorHelper;
    private LocationSource.OnLocationChangedListener locationListener;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption clientOption;
    private LatLng currentLatLng;
    private Marker locationMarker;
    TextView taskNumText;
    /**
     * Static coordinates shared by the whole class and read through FragmentMap elsewhere;
     * location fixes and camera stops both overwrite them, and a latitude of 0 is taken to mean no
     * position is known yet.
     */
    public static double latitude;
    public static double longitude;
    String currentCity;
    String currentAddress;
    /**
     * Static so closeDrawer can reach the drawer without an instance; it refers to the layout
     * found by the most recent initTopViews call.
     */
    static DrawerLayout drawerLayout;
    private TextView bottomMoneyTip;
    private Circle accuracyCircle;
    static FrameLayout rightDrawerFrame;
    private TextView bottomTag;

    /**
     * Last slide offset of the left drawer; a value of 1.0 marks a fully opened drawer for
     * onDrawerSlide.
     */
    double drawerOffset;
    View statusBarView;
    /**
     * Order and marker position enlarged by the card strip's page listener, kept apart from the
     * pair that onMarkerClick keeps.
     */
    PTReleaseOrder lastOrder;
    int lastOrderIndex;
    CustomMarqueeTextView addressText;
    CustomMarqueeTextView dragAddressText;


    /**
     * Built from the application context, so marker templates inflated with it do not depend on
     * the hosting activity.
     */
    private LayoutInflater inflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
    /**
     * False until the first successful fix, which creates the accuracy circle and location marker;
     * later fixes only move them.
     */
    private boolean locationStarted = false;
    /**
     * Starts at -1 and counts non-null order results, so the first non-null result makes it 0.
     */
    int loadCount = -1;
    /**
     * Markers currently on the map for orders; each marker's title is set to its order id, which
     * is how markers are matched back to orders.
     */
    ArrayList<Marker> markers = new ArrayList<>();
    // 1 表示上拉面板已展开
    int panelState = 0;

    private final static String logTag = "FragmentMap";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Requires API level M for the permission check, then sets up receivers, the repeating alarm
     * and all views in a fixed order.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 需要时申请位置权限
        if (TimeApplication.needPermissionCheck) {
            requestLocationPermission();
        }

        /*
         * 接收广播，打开右侧抽屉界面
         * */
        /** 定义IntentFilter对象 */
        IntentFilter filter = new IntentFilter("FragmentMap_screens");
        /** 注册BroadcastReceiver */
        TimeApplication.getInstance().getApplicationContext().registerReceiver(screensReceiver, filter);

        // Second receiver whose broadcasts go to repeatHandler, which starts location again after
        // each single-shot fix.
        IntentFilter filter1 = new IntentFilter("fragmentmap_location_repeat");
        /** 注册BroadcastReceiver */
        TimeApplication.getInstance().getApplicationContext().registerReceiver(repeatReceiver, filter1);

        // Schedules a repeating broadcast to AlarmManagerReceiver so location can be refreshed
        // while the app runs.
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // 120 × 1000 gives 120000 ms, used both as the first delay and as the repeat interval.
        int anHour = 120 * 1000; // 2分钟的毫秒数
        Intent i = new Intent(TimeApplication.getInstance().getApplicationContext(), AlarmManagerReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending intent made earlier for the
        // same receiver, so a recreated view does not stack a second schedule.
        PendingIntent pi = PendingIntent.getBroadcast(TimeApplication.getInstance().getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP can wake the device, and the inexact repeat lets the system shift each firing
        // to save power.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + anHour, anHour, pi);

        // initTopViews has to come first: initMap, initViews and initDrawer all touch views or
        // drawers it looks up.
        initTopViews(view);
        initMap(view, savedInstanceState);
        initViews(view);
        initDrawer();
    }

    /**
     * Binds the sliding panel, its drag header, the three tabs and their pages.
     */
    private void initViews(View view) {
        dragAddressText = (CustomMarqueeTextView) view.findViewById(R.id.main_uppanel_dragview_address_2);

        statusBarView = view.findViewById(R.id.act_main_top_status_bg);
        taskNumText = (TextView) view.findViewById(R.id.main_uppanel_dragview_tasknum);
        slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.act_main_slidinguppanel);
        dragViewPager = (ViewPager) view.findViewById(R.id.act_main_dragview_viewpager);
        dragUserLogo = (CircleImageView) view.findViewById(R.id.main_uppanel_dragview_userlogo);
        // The avatar is loaded only when a local profile exists; otherwise the view keeps its
        // layout image.
        if (PTProfile.getLocalCurrentUserProfile() != null) {
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
                    (PTProfile.getLocalCurrentUserProfile()).getAvator(), dragUserLogo,
                    R.mipmap.my_personal_img_default);
        }
        dragUserLogo.setOnClickListener(this);
        dragView = (FrameLayout) view.findViewById(R.id.act_main_drag_view);
        dragUpLayout = (LinearLayout) view.findViewById(R.id.main_uppanel_dragview_up);
        dragDownLayout = (LinearLayout) view.findViewById(R.id.main_uppanel_dragview_down);
        fraChangeLayout = (LinearLayout) view.findViewById(R.id.main_uppanel_dragview_fra_change);
        poiTab = (RelativeLayout) view.findViewById(R.id.main_uppanel_dragview_fra_change_poi);
        pushTab = (RelativeLayout) view.findViewById(R.id.main_uppanel_dragview_fra_change_push);
        nearbyTab = (RelativeLayout) view.findViewById(R.id.main_uppanel_dragview_fra_change_nearby);
        poiText = (TextView) view.findViewById(R.id.main_uppanel_dragview_poi_text);
        pushText = (TextView) view.findViewById(R.id.main_uppanel_dragview_push_text);
        nearbyText = (TextView) view.findViewById(R.id.main_uppanel_dragview_nearby_text);
        poiLine = (View) view.findViewById(R.id.main_uppanel_dragview_poi_line);
        pushLine = (View) view.findViewById(R.id.main_uppanel_dragview_push_line);
        nearbyLine = (View) view.findViewById(R.id.main_uppanel_dragview_nearby_line);
        nearbyTab.setOnClickListener(this);
        poiTab.setOnClickListener(this);
        pushTab.setOnClickListener(this);
        // Posted to run after layout, because the drag view's height is 0 until it has been
        // measured, and that height becomes the collapsed panel height.
        dragView.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.setDragView(dragView);
                slidingPanel.setPanelHeight(dragView.getHeight());
                slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        // An offset of 1.0 means fully expanded: the down header shows and
                        // panelState becomes 1 so the back key collapses the panel instead of
                        // finishing.
                        if (slideOffset >= 1.0f) {
                            panelState = 1;
                            dragDownLayout.setVisibility(View.VISIBLE);
                            dragUpLayout.setVisibility(View.GONE);

                        } else {
                            panelState = 0;
                            dragDownLayout.setVisibility(View.GONE);
                            dragUpLayout.setVisibility(View.VISIBLE);
                            // Fires only when the panel reaches fully collapsed, so orders reload
                            // once the map is fully visible again.
                            if (slideOffset == 0.0f) {
                                loadOrders();

                            }

                        }
                        // The status bar turns blue only at exactly full expansion and is white at
                        // every other offset.
                        if (slideOffset == 1.0f) {
                            statusBarView.setBackgroundColor(getResources().getColor(R.color.main_blue));

                        } else {
                            statusBarView.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }

                    @Override
                    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                    }
                });
            }
        });
        initPages();
    }

    /**
     * Creates the three tab pages once per view and wires the panel's pager to them.
     */
    private void initPages() {
        positionFragment = new FragmentMainPosition();
        pushFragment = new FragmentMainPush();
        nearbyFragment = new FragmentMainNearby();
        pages.add(positionFragment);
        pages.add(pushFragment);
        pages.add(nearbyFragment);
        // Uses the activity's fragment manager, not a child manager, so the tab pages are
        // registered with the activity.
        dragViewPager.setAdapter(new MyFrageStatePagerAdapter(getActivity().getSupportFragmentManager()));
        // A swipe selects the matching tab, which also calls setCurrentItem on the page already
        // showing.
        dragViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Resets every tab line to hidden and every label to the light color, then highlights only the
     * tab at index.
     */
    private void selectTab(int index) {
        dragViewPager.setCurrentItem(index, true);
        poiLine.setVisibility(View.GONE);
        nearbyLine.setVisibility(View.GONE);
        pushLine.setVisibility(View.GONE);
        pushText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        poiText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        nearbyText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        // Index 0 and index 2 reload their pages on selection; index 1 only changes styling.
        if (index == 0) {
            poiLine.setVisibility(View.VISIBLE);
            poiText.setTextColor(getResources().getColor(R.color.white));
            positionFragment.reload();
        } else if (index == 1) {
            pushLine.setVisibility(View.VISIBLE);
            pushText.setTextColor(getResources().getColor(R.color.white));
        } else if (index == 2) {
            nearbyLine.setVisibility(View.VISIBLE);
            nearbyText.setTextColor(getResources().getColor(R.color.white));
            nearbyFragment.reload();
        }


    }

    private int selectedIndex;

    /**
     * Wires the top-bar controls, puts the profile fragment in the left drawer and keeps that
     * drawer shut against swipes unless it was opened in code.
     */
    private void initDrawer() {
        mapTypeImg.setOnClickListener(this);
        locateImg.setOnClickListener(this);
        topUserLogo.setOnClickListener(this);


        if (PTProfile.getLocalCurrentUserProfile() != null) {
            if (PTProfile.getLocalCurrentUserProfile().getAvator() != null) {
                SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
                        PTProfile.getLocalCurrentUserProfile().getAvator(), topUserLogo,
                        R.mipmap.my_personal_img_default);
            }
        }
        // Stored in a field because screensReceiver later uses the same manager for the right
        // drawer.
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The left drawer frame holds a new MyselfFragment each time the view is built.
        fragmentTransaction.replace(R.id.act_main_drawer_left_framelayout, new MyselfFragment());
        fragmentTransaction.commit();

        // A view keeps one click listener, so this replaces the listener set a few lines above:
        // the top avatar opens the left drawer.
        topUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(leftDrawer);
            }
        });

        // Locked closed, the drawer can't be swiped open from the edge; only openDrawer calls show
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Once the drawer has reached offset 1.0, the first smaller offset relocks it
                // closed; for example, dragging an open drawer from 1.0 to 0.9 locks it and
                // records 0.9.
                if (drawerOffset == 1.0) {
                    if (slideOffset < 1.0f) {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        drawerOffset = slideOffset;
                    }
                } else {
                    drawerOffset = slideOffset;
                }


            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Unlocks once fully open so the user can swipe the drawer shut.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // First order load after the drawer is set up.
        loadOrders();
    }

    /**
     * Requests orders near the static longitude and latitude with the fixed arguments 0, 10 and
     * 5d, then refreshes markers, cards and the task count when the answer arrives.
     */
    final void loadOrders() {
        // latitude and longitude are static, so this reads the shared values, not per-instance
        // ones.
        PTReleaseOrder.getOrder(FragmentMap.this.longitude, FragmentMap.this.latitude, 0, 10, 5d,
                new PTReleaseOrder.GetCallback() {
                    @Override
                    public void onSuccess(ArrayList<PTReleaseOrder> ls) {
                        try {
                            // Cleared before the null check, so a null result leaves orders empty
                            // and refreshMarkers then takes every marker off the map.
                            orders.clear();
                            if (ls != null) {
                                // Counts non-null results; refreshMarkers treats the count of 0
                                // specially.
                                loadCount++;
                                orders.addAll(ls);
                                // Shows the count followed by the unit text, for example 7 orders
                                // give "7个任务".
                                taskNumText.setText(orders.size() + "个任务");
                            } else {
                                taskNumText.setText("0个任务");
                            }
                            refreshMarkers();

                            refreshBottomViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Errors are ignored, so orders, markers and cards keep their previous
                    // contents.
                    @Override
                    public void onError(int code) {

                    }
                });
    }

    /**
     * Counts how many times the right-drawer fragment has been installed; only the first broadcast
     * installs it.
     */
    int screensOpenCount = 0;
    /**
     * Opens the right drawer whenever the matching broadcast arrives; the first time it also puts
     * a new FragmentScreens into the drawer.
     */
    private BroadcastReceiver screensReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction().equals("FragmentMap_screens")) {
                    ConstLabel.unreadCount = 2;
                    //set one default fragment
                    if (screensOpenCount == 0) {
                        drawerLayout.openDrawer(rightDrawerFrame);
                        FragmentScreens fragmentScreens = new FragmentScreens();
                        try {
                            getActivity().getSupportFragmentManager();
                        } catch (Exception e) {
                        }
                        // Uses the manager stored by initDrawer, so this receiver relies on
                        // initDrawer having run.
                        FragmentTransaction right = fragmentManager.beginTransaction();
                        right.replace(R.id.act_main_drawer_right_layout, fragmentScreens);
                        // A broadcast can arrive after the activity has saved its state;
                        // commitAllowingStateLoss avoids the IllegalStateException a plain commit
                        // would throw then.
                        right.commitAllowingStateLoss();
                        screensOpenCount++;
                    } else {
                        drawerLayout.openDrawer(rightDrawerFrame);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 定位重复接收
     */
    private BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hands the work to repeatHandler with arg1 set to 1, which means restart location.
            Message message = new Message();
            message.arg1 = 1;
            repeatHandler.sendMessage(message);
        }
    };

    /**
     * Created while the fragment is built on the main thread, so its messages are handled on the
     * main thread, where map and view calls belong.
     */
    Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                // Installs a listener that ignores results so locationListener is non-null again
                // after deactivate cleared it; onLocationChanged acts only when that listener is
                // set.
                activate(new OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                    }
                });

                // activate already calls startLocation, so this is a second start request on the
                // same client.
                startLocation();
            } else if (msg.arg1 == 10) {
                // arg1 10 reloads orders instead of restarting location.
                loadOrders();
            }
        }
    };

    /**
     * 保留仍在结果中的标注，移除其余标注，只为新订单添加标注
     */
    final void refreshMarkers() {
        // Empty results and the first non-null result (loadCount 0) both remove every marker and
        // add none, so markers appear only from the second non-null result on.
        if (orders.size() == 0 || loadCount == 0) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
            return;
        }
        markedIds.clear();
        // The outer loop walks orders and the inner loop walks markers, despite the index names;
        // each order id found among marker titles is added to markedIds once.
        for (int markerIndex = 0; markerIndex < orders.size(); markerIndex++) {
            for (int orderIndex = 0; orderIndex < markers.size(); orderIndex++) {
                if (orders.get(markerIndex).getId().equals(markers.get(orderIndex).getTitle())) {
                    markedIds.add(orders.get(markerIndex).getId());
                    break;
                }
            }
        }

        if (markedIds.size() > 0) {
            ArrayList<Marker> newList = new ArrayList<>();//合并list
            ArrayList<Marker> errorList = new ArrayList<>();//去除不用的
            // A marker is sent to errorList only after being compared with the last id in
            // markedIds without a match.
            for (int orderIndex = 0; orderIndex < markers.size(); orderIndex++) {
                for (int markerIndex = 0; markerIndex < markedIds.size(); markerIndex++) {
                    if (markedIds.get(markerIndex).equals(markers.get(orderIndex).getTitle())) {
                        newList.add(markers.get(orderIndex));
                        break;
                    } else if (markerIndex == markedIds.size() - 1) {
                        errorList.add(markers.get(orderIndex));
                    }
                }
            }
            for (int i = 0; i < errorList.size(); i++) {
                errorList.get(i).remove();
            }
            errorList.clear();
            // markers now holds only the kept markers, in their previous order.
            markers.clear();
            markers.addAll(newList);
            newList.clear();
            unmarkedOrders.clear();

            //去掉没标注和标注过的相同元素，剩下没标注的
            for (int orderIndex = 0; orderIndex < orders.size(); orderIndex++) {
                for (int markerIndex = 0; markerIndex < markedIds.size(); markerIndex++) {
                    if (markedIds.get(markerIndex).equals(orders.get(orderIndex).getId())) {
                        break;
                    } else if (markerIndex == markedIds.size() - 1) {
                        unmarkedOrders.add(orders.get(orderIndex));
                    }
                }
            }
        } else {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
            unmarkedOrders.clear();
            unmarkedOrders.addAll(orders);
        }
        addMarkers(unmarkedOrders);
    }

    /**
     * Creates the device-position marker only once; onLocationChanged moves it for later fixes.
     */
    private void addLocationMarker(LatLng currentLatLng) {
        if (locationMarker == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_dingweimap);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            MarkerOptions locationMarkerOptions = new MarkerOptions();
            locationMarkerOptions.icon(bitmapDescriptor);
            // Anchors the icon at its center so the icon's middle sits on the coordinate.
            locationMarkerOptions.anchor(0.5f, 0.5f);
            locationMarkerOptions.position(currentLatLng);
            locationMarker = aMap.addMarker(locationMarkerOptions);
        }
    }


    private final ArrayList<PTReleaseOrder> orders = new ArrayList<>();

    private ArrayList<PTReleaseOrder> unmarkedOrders = new ArrayList<>();
    private ArrayList<String> markedIds = new ArrayList<>();

    View poiView;


    /**
     * 根据任务类型添加不同标注
     *
     * @param orderArrayList 待标注的订单
     */
    private void addMarkers(final ArrayList<PTReleaseOrder> orderArrayList) {
        for (int i = 0; i < orderArrayList.size(); i++) {
            final int index = i;

            // initPoiViews replaces poiView and its child fields, so markerView captures this
            // order's template before the next iteration replaces them.
            initPoiViews();
            final View markerView = poiView;
            // Type 0 uses the small avatar layout; any other type uses the red background image.
            if (orderArrayList.get(i).getTaskType() == 0) {
                poiBigLayout.setVisibility(View.GONE);
                poiLayout.setVisibility(View.VISIBLE);
                poiRedBg.setVisibility(View.GONE);
                poiRedBigBg.setVisibility(View.GONE);
                poiLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // With no avatar URL the marker is added at once from the template as it stands.
                if (orderArrayList.get(i).getAvator() == null || orderArrayList.get(i).getAvator().isEmpty()) {
                    addMarker(i, poiView, orderArrayList);
                } else {//有地址
                    // The marker is added only after the image arrives, so markers for these
                    // orders may enter markers in a different order than orderArrayList.
                    Picasso.with(TimeApplication.getInstance().getApplicationContext())
                            .load(orderArrayList.get(i).getAvator())
                            .resize(200, 200)
                            .centerCrop()
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.mipmap.my_personal_img_default)
                            .error(R.mipmap.my_personal_img_default)
                            .into(poiLogo, new Callback() {
                                @Override
                                public void onSuccess() {
                                    addMarker(index, markerView, orderArrayList);
                                }

                                @Override
                                public void onError() {
                                    // On an image error only a toast appears and no marker is
                                    // added, so the order stays unmarked until a later refresh
                                    // marks it again.
                                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "onError", Toast.LENGTH_SHORT).show();
                                }
                            });
                }

            } else {
                poiBigLayout.setVisibility(View.GONE);
                poiLayout.setVisibility(View.GONE);
                poiRedBg.setVisibility(View.VISIBLE);
                poiRedBigBg.setVisibility(View.GONE);
                addMarker(i, poiView, orderArrayList);
            }
        }
    }

    private Marker tempMarker1;

    /**
     * 以view为图标，为orders中第index个订单添加标注
     */
    final void addMarker(int index, View view, ArrayList<PTReleaseOrder> orders) {

        try {
            LatLng latLng = new LatLng((orders.get(index).getLat()), (orders.get(index).getLng()));
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromView(view));
            // Only a marker with an icon is added to the map and to markers.
            if (markerOptions.getIcon() != null) {
                tempMarker1 = aMap.addMarker(markerOptions);
                tempMarker1.setTitle(orders.get(index).getId());//记录订单ID
                markers.add(tempMarker1);
            }
            /**
             * 标注出现时的缩放动画
             */

            Animation an = new ScaleAnimation(0, 1, 0, 1);
            an.setInterpolator(new LinearInterpolator());
            an.setDuration(200);//动画速度
            tempMarker1.setAnimation(an);
            tempMarker1.startAnimation();
        } catch (IndexOutOfBoundsException e) {

        }
    }

    /**
     * Builds one card per order in list order, so pager position i always shows orders.get(i); the
     * card listeners look up orders by index when clicked.
     */
    final void refreshBottomViews() {

        final Context context = TimeApplication.getInstance().getApplicationContext();

        bottomViews.clear();
        for (int i = 0; i < orders.size(); i++) {
            final int index = i;
            // Each card is a new item_map_bottom view; the shared fields below are reassigned to
            // this card's children while it is filled in.
            View v = LayoutInflater.from(context).inflate(R.layout.item_map_bottom, null);

            redLayout = (RelativeLayout) v.findViewById(R.id.ry_item_map_bottom);
            posiLayout = (LinearLayout) v.findViewById(R.id.ly_item_map_bottom);

            // Type 0 fills the position layout; other types fill the red layout.
            if (orders.get(i).getTaskType() == 0) {
                posiLayout.setVisibility(View.VISIBLE);
                redLayout.setVisibility(View.GONE);

                bottomMoney = (MoneyView) v.findViewById(R.id.item_map_bottom_money);
                bottomTitle = (TextView) v.findViewById(R.id.item_map_bottom_title);
                bottomLogo = (CircleImageView) v.findViewById(R.id.item_map_bottom_logo);
                bottomNickname = (TextView) v.findViewById(R.id.item_map_bottom_nickname);
                bottomDate = (TextView) v.findViewById(R.id.item_map_bottom_date);
                bottomDistance = (TextView) v.findViewById(R.id.item_map_bottom_dis);
                bottomOnlineText = (TextView) v.findViewById(R.id.item_map_botto_line);
                joinButton = (Button) v.findViewById(R.id.main_order_item_posi_join_btn);

                // Hides the join button on the user's own orders, matched by uid against the
                // profile username.
                if ((PTProfile.getLocalCurrentUserProfile() != null) && ((orders.get(i).getUid().equals(PTProfile.getLocalCurrentUserProfile().getUsername())))) {
                    joinButton.setVisibility(View.GONE);
                }

                bottomMoneyTip = (TextView) v.findViewById(R.id.tv_map_bottom_money);
                // A fee of 0 or less shows the string resource instead of an amount.
                if (orders.get(i).getTotal_fee() <= 0) {
                    bottomMoney.setVisibility(View.GONE);
                    bottomMoneyTip.setVisibility(View.VISIBLE);
                    bottomMoneyTip.setText(context.getResources().getString(R.string.stay_offer));
                } else {
                    bottomMoneyTip.setVisibility(View.GONE);
                    bottomMoney.setVisibility(View.VISIBLE);
                    // "#0.00" always gives two decimals: 5 becomes "5.00" and 0.5 becomes "0.50".
                    bottomMoney.setMoneyText(new DecimalFormat("#0.00").format(orders.get(i).getTotal_fee()));
                }

                bottomTitle.setText(orders.get(i).getTaskName());
                SetImgUtil.loadImage(context,
                        orders.get(i).getAvator(), bottomLogo,
                        R.mipmap.my_personal_img_default);
                bottomNickname.setText(orders.get(i).getNickName());
                // Takes characters 5 to 9 of the "yyyy-MM-dd" text, which is the MM-dd part.
                bottomDate.setText(LongToDateUtil.formatDate(orders.get(i).getCreateTime(), "yyyy-MM-dd").substring(5, 10));

                // Distances are bucketed: 150 shows "200m内", 700 shows "1km内", and from 1000 to
                // 5000 it shows kilometres, so 2500 shows "2.50km".
                if (orders.get(i).getDistance() < 10d) {
                    bottomDistance.setText("10m内");
                } else if (orders.get(i).getDistance() >= 10d && orders.get(i).getDistance() < 100d) {
                    bottomDistance.setText("100m内");
                } else if (orders.get(i).getDistance() >= 100d && orders.get(i).getDistance() < 200d) {
                    bottomDistance.setText("200m内");
                } else if (orders.get(i).getDistance() >= 200d && orders.get(i).getDistance() < 500d) {
                    bottomDistance.setText("500m内");
                } else if (orders.get(i).getDistance() >= 500d && orders.get(i).getDistance() < 1000d) {
                    bottomDistance.setText("1km内");
                } else if (orders.get(i).getDistance() >= 1000d && orders.get(i).getDistance() <= 5000d) {
                    DecimalFormat df1 = new DecimalFormat("##0.00");
                    bottomDistance.setText(df1.format(orders.get(i).getDistance() / 1000d) + "km");
                } else {
                    bottomDistance.setText("不在接单范围");
                }

                // Beyond 5000 the join button is enabled only for orders whose online flag is not
                // 0; at 5000 or less it is always enabled.
                if (orders.get(i).getDistance() > 5000d) {
                    if (orders.get(i).getOnLine() == 0) {
                        joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_gray_solid_bg));
                        joinButton.setClickable(false);
                        joinButton.setEnabled(false);
                    } else {
                        joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                        joinButton.setClickable(true);
                        joinButton.setEnabled(true);
                    }
                } else {
                    joinButton.setBackground(context.getResources().getDrawable(R.drawable.shape_blue_solid_bg));
                    joinButton.setClickable(true);
                    joinButton.setEnabled(true);
                }

//下面是线上线下相关的判断
                if (orders.get(i).getOnLine() == 0) {//0线下
                    bottomOnlineText.setText("线下");
                } else {
                    bottomOnlineText.setText("线上");
                }

                // Opens the join screen for the order at this card's index, looked up when tapped.
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, JoiningMsgActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("id", orders.get(index).getId());
                        startActivity(intent);
                    }
                });
                // Tapping a type-0 card opens its detail screen; the type is checked again when
                // tapped because orders may have been refilled since the card was built.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (orders.get(index).getTaskType() == 0) {
                            Intent intent = new Intent();
                            intent.setClass(context, TaskDetailsPosiActivity.class);
                            intent.putExtra("id", orders.get(index).getId());
                            intent.putExtra("flag", 1);
                            // The order's distance is handed to the next screen through the shared
                            // static, set before the screen starts.
                            ConstLabel.ZERO_VALUE = orders.get(index).getDistance();
                            startActivity(intent);
                        }

                    }
                });
                bottomViews.add(v);
            } else {
                posiLayout.setVisibility(View.GONE);
                redLayout.setVisibility(View.VISIBLE);

                redLogo = (CircleImageView) v.findViewById(R.id.ci_item_map_bottom);
                redTitle = (TextView) v.findViewById(R.id.tv_item_map_bottom);
                redMoneyText = (TextView) v.findViewById(R.id.tv_item_map_bottom_money);
                redMoney = (MoneyView) v.findViewById(R.id.item_map_bottom_money_red);
                //头像
                SetImgUtil.loadImage(context,
                        orders.get(i).getAvator(), redLogo,
                        R.mipmap.my_personal_img_default);
                redTitle.setText(orders.get(i).getTaskName());

                // Fees of 1000 or more are shown in thousands: 2500 gives "2.50k"; smaller fees go
                // to the money view with two decimals.
                if (orders.get(i).getTotal_fee() >= 1000) {
                    redMoneyText.setVisibility(View.VISIBLE);
                    redMoney.setVisibility(View.GONE);
                    redMoneyText.setText((new DecimalFormat("#0.00").format(orders.get(i).getTotal_fee() / 1000)) + "k");
                } else {
                    redMoneyText.setVisibility(View.GONE);
                    redMoney.setVisibility(View.VISIBLE);
                    redMoney.setMoneyText(new DecimalFormat("#0.00").format(orders.get(i).getTotal_fee()));
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), TaskDetailsRedActivity.class);
                        intent.putExtra("id", orders.get(index).getId());
                        ConstLabel.ZERO_VALUE = orders.get(index).getDistance();
                        // state is 2 for the user's own order and 0 for others; with no profile no
                        // state extra is sent.
                        if (PTProfile.getLocalCurrentUserProfile() != null) {
                            if (orders.get(index).getUid().equals(PTProfile.getLocalCurrentUserProfile().getUsername())) {
                                intent.putExtra("state", 2);
                            } else {
                                intent.putExtra("state", 0);
                            }
                        }
                        // Uses the hosting activity here, while the type-0 card used the
                        // application context.
                        getActivity().startActivity(intent);
                    }
                });
                bottomViews.add(v);
            }


        }


        // Keeps two cards on each side of the current one alive and spaces cards by the x6
        // dimension.
        bottomViewPager.setOffscreenPageLimit(2);
        bottomViewPager.setPageMargin(context.getResources().getDimensionPixelOffset(R.dimen.x6));

        // A new adapter is installed on every refresh, so the pager always shows the latest
        // bottomViews.
        MapBottomAdapter bottomAdapter = new MapBottomAdapter();
        bottomAdapter.setViews(bottomViews);
        bottomViewPager.setAdapter(bottomAdapter);
        bottomAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the top bar, the drawers and the bottom card strip, starts the needle animation and
     * links card swipes to marker icons.
     */
    private void initTopViews(View view) {

        addrLayout = (LinearLayout) view.findViewById(R.id.act_main_top_addr_layout);
        addrText = (TextView) view.findViewById(R.id.act_main_top_addr_text);
        addrLayout.setOnClickListener(this);

        searchText = (TextView) view.findViewById(R.id.act_main_top_search_tv);
        searchText.setOnClickListener(this);

        moreButton = (ImageView) view.findViewById(R.id.act_main_top_more_btn);
        dragMoreButton = (ImageView) view.findViewById(R.id.main_uppanel_dragview_more_btn);
        moreButton.setOnClickListener(this);
        dragMoreButton.setOnClickListener(this);


        addressText = (CustomMarqueeTextView) view.findViewById(R.id.main_uppanel_dragview_address);

        mapTypeImg = (ImageView) view.findViewById(R.id.act_main_weixin_img);
        locateImg = (ImageView) view.findViewById(R.id.act_main_dingwei_img);
        topUserLogo = (CircleImageView) view.findViewById(R.id.act_main_top_userlogo);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.act_main_drawer);
        leftDrawer = (FrameLayout) view.findViewById(R.id.act_main_drawer_left_framelayout);
        rightDrawerFrame = (FrameLayout) view.findViewById(R.id.act_main_drawer_right_layout);
        //map
        bottomViewPager = (ViewPager) view.findViewById(R.id.fragment_map_viewpager);
        // The card strip starts hidden; a marker tap shows it and a camera stop hides it again.
        bottomViewPager.setVisibility(View.GONE);
        needleImage = (ImageView) view.findViewById(R.id.iv_fragment_map_needle);
        // Moves the needle image 30 pixels up over one second; setFillAfter keeps it at the raised
        // position.
        needleAnimation = new TranslateAnimation(0, 0, 0, -30);
        needleAnimation.setDuration(1000);
        needleAnimation.setFillAfter(true);
        needleImage.startAnimation(needleAnimation);

        bottomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Finds the marker whose title matches the order at the new page, enlarges it and
                // restores the previously enlarged one; position indexes orders directly because
                // the cards were built from it in order.
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).getTitle().equals(orders.get(position).getId())) {
                        updateSelectedMarkerIcon(orders.get(position), markers.get(i));
                        if (lastOrder != null) {
                            // lastOrderIndex is a position in markers from an earlier refresh;
                            // updateMarkerIcon catches the exception a stale position would cause.
                            updateMarkerIcon(lastOrder, lastOrderIndex);
                        }
                        lastOrderIndex = i;
                        lastOrder = orders.get(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sets up the map and its listeners, starts sensor tracking, points the camera at the last
     * stored position and loads orders.
     */
    private void initMap(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.act_main_map);
        // The MapView must receive onCreate with the saved state before getMap is used;
        // onSaveInstanceState gives it that state back.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);//是否显示地图中放大缩小按钮
            aMap.setLocationSource(this);// 设置定位监听
            // Enabling the location layer with this class as source makes the map call activate,
            // which starts location updates.
            aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
            aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
            aMap.setOnMarkerClickListener(this);// 对marker添加点击
            aMap.setOnMapLoadedListener(this);// 对amap添加加载完成事件监听器
        }

        // The sensor helper later gets the location marker so it can turn it with the device
        // heading.
        sensorHelper = new SensorEventHelper(getActivity());
        if (sensorHelper != null) {
            sensorHelper.registerSensorListener();
        }
        // Starts from the coordinates saved by the last fix, falling back to fixed defaults on
        // first run.
        double altitude = SharedPrefsUtil.getDouble(TimeApplication.getInstance().getApplicationContext(), "lat",
                39.906901);
        double longigute = SharedPrefsUtil.getDouble(TimeApplication.getInstance().getApplicationContext(), "lng",
                116.397972);
        LatLng latLng = new LatLng(altitude, longigute);
        // Zooms two levels below the map's maximum, the same zoom used when recentering on the
        // device.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel() - 2), 500, null);

        // Uses whatever the static coordinates hold now; the camera stop after the animation
        // updates them and loads again.
        loadOrders();

    }

    // 在地图中心点添加标注
    private void addCenterMarker() {
        LatLng centerLatLng = aMap.getCameraPosition().target;
        Point center = aMap.getProjection().toScreenLocation(centerLatLng);
        try {
            MarkerOptions markerOptions = new MarkerOptions().draggable(true).position(centerLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                            .decodeResource(this.getResources(), R.mipmap.icon_dangqianweiz)));
            Marker centerMarker = aMap.addMarker(markerOptions);
            centerMarker.setPositionByPixels(center.x, center.y);
            centerMarker.setToTop();
        } catch (Exception e) {
        }
    }

    /**
     * Called by the map once it uses this class as its location source; the stored listener gates
     * onLocationChanged.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        locationListener = onLocationChangedListener;
        startLocation();
    }

    /**
     * Creates the location client on first use in high-accuracy mode with this class as listener,
     * and starts it; later calls only start the existing client.
     */
    final void startLocation() {
        Log.i(logTag, "AmapLocation    定位");
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getActivity());
            clientOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);// 设置定位监听
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(clientOption);
            clientOption.setInterval(500);
            //启动定位
            locationClient.startLocation();
        } else {
            locationClient.startLocation();
        }
    }

    /**
     * Stops and destroys the client, then clears it so the next startLocation builds a new one;
     * onPause calls this.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    // 地图移动结束后加载该区域的信息
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
        loadOrders();
        // Turns the new center into a place name and city label.
        reverseGeocode(latitude, longitude);//反向获取位置
        //        地图刷新时，刷新标注的信息
        FragmentMainPosition.getInstance().loadOrders();
        // Undoes onMarkerClick: the panel works again, its header returns and the card strip
        // hides.
        slidingPanel.setEnabled(true);
        dragView.setVisibility(View.VISIBLE);
        bottomViewPager.setVisibility(View.GONE);
    }

    /**
     * Looks up the address within 200 meters of the point and shows the first nearby POI title and
     * the city.
     */
    private void reverseGeocode(double latitude, double longitude) {
        GeocodeSearch search = new GeocodeSearch(TimeApplication.getInstance().getApplicationContext());
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                if (result != null) {
                    RegeocodeAddress address = result.getRegeocodeAddress();
                    if (address != null) {
                        List<PoiItem> poiItems = address.getPois();
                        // With no POIs, currentAddress becomes null, which the publish menu
                        // replaces with its fallback text.
                        if (poiItems != null && poiItems.size() > 0)
                            currentAddress = poiItems.get(0).getTitle();
                        else
                            currentAddress = null;
                        String city = address.getCity();
                        setAddressText(city);
                        addressText.setText(currentAddress);

                        dragAddressText.setText(currentAddress);

                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {

            }
        });
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        // 200 is the search radius in meters; GeocodeSearch.AMAP states the coordinate system of
        // the point.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        search.getFromLocationAsyn(query);
    }

    /**
     * Handles each fix: updates the shared coordinates and stored preferences, places or moves the
     * marker and circle, sends the position to the chat server, then stops the client.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Does nothing unless a location listener is installed; deactivate clears it and activate
        // or repeatHandler set it again.
        if (locationListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {//0表示定位成功

                latitude = amapLocation.getLatitude();//获取纬度
                longitude = amapLocation.getLongitude();//获取经度


                currentLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // Stored so the next initMap opens the camera at this position.
                SharedPrefsUtil.putDouble(TimeApplication.getInstance().getApplicationContext(), "lat", latitude);
                SharedPrefsUtil.putDouble(TimeApplication.getInstance().getApplicationContext(), "lng", longitude);
                // The first fix centers the camera and creates the accuracy circle and location
                // marker; later fixes only move them, which needs them to exist already.
                if (!locationStarted) {
                    locationStarted = true;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, aMap.getMaxZoomLevel() - 2), 500, null);
                    addAccuracyCircle(currentLatLng, amapLocation.getAccuracy());// 添加定位精度圆
                    addLocationMarker(currentLatLng);
                    sensorHelper.setCurrentMarker(locationMarker);
                } else {
                    accuracyCircle.setCenter(currentLatLng);
                    accuracyCircle.setRadius(amapLocation.getAccuracy());
                    locationMarker.setPosition(currentLatLng);
                }
                //使定位图标的旋转角度与地图方向一致
                float mapRotateAngle = aMap.getCameraPosition().bearing;
                // Turns the location icon to match the map's bearing.
                aMap.setMyLocationRotateAngle(mapRotateAngle);

                // The position is sent to the chat server only while it is connected; the result
                // is only logged.
                if ((PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext())).isConnected()) {
                    (PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()))
                            .sendLocation(longitude, latitude, new PTMessageDeliveryCallback() {
                                @Override
                                public void onActionPerformed(boolean success, PTMessage.MessageStatus msgStatus) {
                                    if (success) {
                                        Log.d(logTag, "向服务器发送定位成功              geoLng= " + FragmentMap.longitude
                                                + " geoLat= " + FragmentMap.latitude + "       geoLat= " + msgStatus.toString());
                                    } else {
                                        Log.d(logTag, "向服务器发送定位失败  " + FragmentMap.longitude
                                                + " geoLat= " + FragmentMap.latitude + "       geoLat= " + msgStatus.toString());
                                    }
                                }
                            });
                }
                // Stops after one good fix, so updates come from repeatHandler's restarts, not
                // from the 500 ms interval.
                locationClient.stopLocation();
            } else {
                // Failed fixes are only logged and the client keeps running, so it keeps trying
                // until a fix succeeds.
                String errorText = "定位失败," + amapLocation.getErrorCode() + ": "
                        + amapLocation.getErrorInfo();
                Log.e("AmapErr", errorText);
            }
        }


    }

    /**
     * Resumes the map, reloads orders, takes over the back key and refreshes both avatar images
     * from the local profile.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        loadOrders();
        //按下手机返回键事件
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {//监听返回键
                    // Back on an expanded panel collapses it; otherwise it finishes the current
                    // activity.
                    if (panelState == 1) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        panelState = 0;
                    } else {
                        BaseAcivity.getCurrent().finish();
                    }
                }
                // Returns true for every key, so this view consumes all key events it receives.
                return true;
            }
        });

        if (PTProfile.getLocalCurrentUserProfile() != null) {
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
                    (PTProfile.getLocalCurrentUserProfile()).getAvator(), topUserLogo,
                    R.mipmap.my_personal_img_default);
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
                    (PTProfile.getLocalCurrentUserProfile()).getAvator(), dragUserLogo,
                    R.mipmap.my_personal_img_default);
        }

    }

    /**
     * Stops location while the fragment is not visible; activate or repeatHandler starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    /**
     * Releases the map, sensors and location client and unregisters both receivers from the
     * application context they were registered on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (sensorHelper != null) {
            sensorHelper.unRegisterSensorListener();
        }
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        if (screensReceiver != null) {
            TimeApplication.getInstance().getApplicationContext().unregisterReceiver(screensReceiver);

        }
        if (repeatReceiver != null) {
            TimeApplication.getInstance().getApplicationContext().unregisterReceiver(repeatReceiver);
        }
    }

    /**
     * Handles top-bar, map-control and tab clicks by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_main_weixin_img:
                if (normalMap) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    normalMap = false;
                } else {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    normalMap = true;
                }


                break;
            case R.id.act_main_top_more_btn:
                // Menu entries: 1 publishes a position task, 2 a red task, 3 opens add friend; the
                // publish entries send the current coordinates and address.
                PopWindowUtil.pop_more(moreButton, new PopWindowUtil.OnMoreClickListener() {
                    @Override
                    public void onOkClickIndex(int index) {

                        // A latitude of 0 is taken to mean no position is known yet, so only a
                        // toast appears.
                        if (latitude != 0) {
                            if (index == 1) {
                                TimeApplication.pushMode = 1;
                                Intent intent = new Intent();
                                intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskPosiActivity.class);
                                intent.putExtra("flag", 1);
                                intent.putExtra("lat", latitude);
                                intent.putExtra("lng", longitude);
                                // Null or empty addresses are replaced by the fallback text before
                                // the publish screen starts.
                                if (currentAddress != null && !"".equals(currentAddress)) {
                                    intent.putExtra("address", currentAddress);
                                } else {
                                    intent.putExtra("address", "未获取到地址");
                                }
                                startActivity(intent);
                            } else if (index == 2) {
                                TimeApplication.pushMode = 2;
                                Intent intent = new Intent();
                                intent.putExtra("flag", 1);
                                intent.putExtra("lat", latitude);
                                intent.putExtra("lng", longitude);
                                if (currentAddress != null && !"".equals(currentAddress)) {
                                    intent.putExtra("address", currentAddress);
                                } else {
                                    intent.putExtra("address", "未获取到地址");
                                }
                                intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskRedActivity.class);
                                startActivity(intent);
                            } else if (index == 3) {
                                Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), AddFriendActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "获取定位信息失败，请移动地图重新获取");
                        }
                    }
                });
                break;

            case R.id.act_main_top_addr_layout:
                Intent intent1 = new Intent();
                intent1.setClass(TimeApplication.getInstance().getApplicationContext(), ChangeCityActivity.class);
                // Request code 111 marks the city result handled in onActivityResult.
                startActivityForResult(intent1, 111);

                break;
            case R.id.act_main_top_search_tv:
                Intent intent2 = new Intent();
                intent2.setClass(TimeApplication.getInstance().getApplicationContext(), SearchAddressActivity.class);
                intent2.putExtra("addr", currentAddress);
                // Request code 222 marks the address-search result, and the current address is
                // passed in as a starting value.
                startActivityForResult(intent2, 222);

                break;
            case R.id.act_main_dingwei_img:
                // Recenters on the last device fix; before the first fix currentLatLng is null and
                // the tap does nothing.
                if (currentLatLng != null) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, aMap.getMaxZoomLevel() -2), 500, null);
                }
                break;

            case R.id.main_uppanel_dragview_userlogo:

                drawerLayout.openDrawer(leftDrawer);
                break;

            case R.id.main_uppanel_dragview_more_btn://底部

                // Same menu as the top button, anchored to the panel's button.
                PopWindowUtil.pop_more(dragMoreButton, new PopWindowUtil.OnMoreClickListener() {
                    @Override
                    public void onOkClickIndex(int index) {
                        if (latitude != 0) {
                            if (index == 1) {
                                TimeApplication.pushMode = 1;
                                Intent intent = new Intent();
                                intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskPosiActivity.class);
                                intent.putExtra("flag", 1);
                                intent.putExtra("lat", latitude);
                                intent.putExtra("lng", longitude);
                                if (currentAddress != null && !"".equals(currentAddress)) {
                                    intent.putExtra("address", currentAddress);
                                } else {
                                    intent.putExtra("address", "未获取到地址");
                                }
                                startActivity(intent);
                            } else if (index == 2) {
                                TimeApplication.pushMode = 2;

                                Intent intent = new Intent();
                                intent.putExtra("flag", 1);
                                intent.putExtra("lat", latitude);
                                intent.putExtra("lng", longitude);
                                if (currentAddress != null && !"".equals(currentAddress)) {
                                    intent.putExtra("address", currentAddress);
                                } else {
                                    intent.putExtra("address", "未获取到地址");
                                }
                                intent.setClass(TimeApplication.getInstance().getApplicationContext(), PublishTaskRedActivity.class);
                                startActivity(intent);
                            } else if (index == 3) {
                                Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), AddFriendActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "获取定位信息失败，请移动地图重新获取");
                        }
                    }
                });
                break;
            // Each tab header selects its page through selectTab, the same path a swipe takes.
            case R.id.main_uppanel_dragview_fra_change_poi:
                selectTab(0);
                break;
            case R.id.main_uppanel_dragview_fra_change_push:
                selectTab(1);

                break;
            case R.id.main_uppanel_dragview_fra_change_nearby:
                selectTab(2);
                break;
        }

    }

    /**
     * Switches from panel to card strip, scrolls to the tapped order's card and enlarges its
     * marker.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        slidingPanel.setEnabled(false);
        dragView.setVisibility(View.INVISIBLE);
        bottomViewPager.setVisibility(View.VISIBLE);

        for (int j = 0; j < markers.size(); j++) {
            // Only markers in markers are matched; any other marker still hides the panel and
            // shows the strip, but no card is chosen.
            if (marker.equals(markers.get(j))) {//判断当前点击的标注和页面上缓存的标注符合
                //-跟据标注的title确定跳转的地方，继而确定订单
                for (int i = 0; i < orders.size(); i++) {
                    if (markers.get(j).getTitle().equals(orders.get(i).getId())) {

                        selectedIndex = i;
                        // Jumps to the card at the order's index without animation; when that
                        // changes the page, the strip's page listener also runs its own enlarge
                        // and restore.
                        bottomViewPager.setCurrentItem(i, false);
                        updateSelectedMarkerIcon(orders.get(i), marker);
                        // The previously tapped marker gets its normal icon back, looked up by its
                        // position in markers.
                        if (lastMarkerOrder != null) {
                            updateMarkerIcon(lastMarkerOrder, lastMarkerIndex);
                        }
                        lastMarkerIndex = j;
                        lastMarkerOrder = orders.get(i);

                    }
                }
            }
        }
        marker.setToTop();

        // Returning true consumes the tap, so the map does not run its default marker handling.
        return true;
    }

    private int lastMarkerIndex;
    private PTReleaseOrder lastMarkerOrder;

    /**
     * Rebuilds the normal-size icon for order and sets it on the marker at index in markers;
     * exceptions, including a stale index, are swallowed.
     */
    private void updateMarkerIcon(PTReleaseOrder order, final int index) {
        initPoiViews();
        if (order.getTaskType() == 0) {
            poiLayout.setVisibility(View.VISIBLE);
            poiBigLayout.setVisibility(View.GONE);
            poiRedBg.setVisibility(View.GONE);
            poiRedBigBg.setVisibility(View.GONE);
            poiLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (order.getAvator() == null || order.getAvator().isEmpty()) {
                try {
                    markers.get(index).setIcon(BitmapDescriptorFactory.fromView(poiView));
                } catch (Exception e) {
                }
            } else {
                // For avatars the icon is set only once the image is loaded into the template; the
                // callback renders poiView as it stands when the image arrives.
                Picasso.with(TimeApplication.getInstance().getApplicationContext())
                        .load(order.getAvator())
                        .resize(200, 200)
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.mipmap.my_personal_img_default)//默认头像
                        .error(R.mipmap.my_personal_img_default)
                        .into(poiLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    markers.get(index).setIcon(BitmapDescriptorFactory.fromView(poiView));
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
        } else {

            poiLayout.setVisibility(View.GONE);
            poiBigLayout.setVisibility(View.GONE);
            poiRedBg.setVisibility(View.VISIBLE);
            poiRedBigBg.setVisibility(View.GONE);
            try {
                markers.get(index).setIcon(BitmapDescriptorFactory.fromView(poiView));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Sets the enlarged icon on marker: the big avatar layout for type 0, the big red background
     * otherwise, and brings the marker to the top.
     */
    private void updateSelectedMarkerIcon(PTReleaseOrder order, final Marker marker) {
        initPoiViews();
        if (order.getTaskType() == 0) {
            poiLayout.setVisibility(View.GONE);
            poiRedBg.setVisibility(View.GONE);
            poiRedBigBg.setVisibility(View.GONE);
            poiBigLayout.setVisibility(View.VISIBLE);
            poiLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (order.getAvator() == null || order.getAvator().isEmpty()) {
                marker.setIcon(BitmapDescriptorFactory.fromView(poiView));
                marker.setToTop();
            } else {
                // The avatar goes into the big logo view, since only the big layout is visible in
                // this template.
                Picasso.with(TimeApplication.getInstance().getApplicationContext())
                        .load(order.getAvator())
                        .resize(200, 200)
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.mipmap.my_personal_img_default)//默认头像
                        .error(R.mipmap.my_personal_img_default)
                        .into(poiBigLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                                marker.setIcon(BitmapDescriptorFactory.fromView(poiView));
                                marker.setToTop();
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(getActivity(), "onError", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            poiLayout.setVisibility(View.GONE);
            poiRedBg.setVisibility(View.GONE);
            poiRedBigBg.setVisibility(View.VISIBLE);
            poiBigLayout.setVisibility(View.GONE);
            marker.setIcon(BitmapDescriptorFactory.fromView(poiView));
            marker.setToTop();

        }
    }

    /**
     * Inflates a new marker template and points the six template fields at its children; callers
     * set visibility and then render poiView into an icon.
     */
    private void initPoiViews() {
        poiView = inflater.inflate(R.layout.map_poi, null);
        poiLayout = (RelativeLayout) poiView.findViewById(R.id.rl_map_poi);
        poiRedBg = (ImageView) poiView.findViewById(R.id.map_poi_bg_red);
        poiRedBigBg = (ImageView) poiView.findViewById(R.id.map_poi_bg_redbig);
        poiBigLayout = (RelativeLayout) poiView.findViewById(R.id.rl_map_poibig);
        poiBigLogo = (CircleImageView) poiView.findViewById(R.id.map_top_ivbig);
        poiLogo = (CircleImageView) poiView.findViewById(R.id.map_top_iv);
    }

    @Override
    public void onMapLoaded() {
        // Reloads orders one second after the map finishes loading; the Handler is created on the
        // main thread, so the reload runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }
        }, 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the map's state, which onViewCreated passes back to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Closes the right drawer through the static references left by the last initTopViews call.
     */
    public static void closeDrawer() {
        drawerLayout.closeDrawer(rightDrawerFrame);
    }

    /**
     * Code 111 moves the map to the chosen city found by district search; code 222 geocodes the
     * chosen address and moves the map there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            // Needs extras with a non-empty city; the label and currentCity change before the
            // search starts.
            if (data != null && !data.getExtras().getString("city").isEmpty()) {
                setAddressText(data.getExtras().getString("city"));
                currentCity = data.getExtras().getString("city");
                DistrictSearch districtSearch = new DistrictSearch(TimeApplication.getInstance().getApplicationContext());
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(data.getExtras().getString("city"));
                // Searches at city level without boundary data, since only the district's center
                // is used.
                districtSearchQuery.setKeywordsLevel(DistrictSearchQuery.KEYWORDS_CITY);
                districtSearchQuery.setShowBoundary(false);//是否返回边界值
                districtSearch.setQuery(districtSearchQuery);
                districtSearch.setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
                    @Override
                    public void onDistrictSearched(DistrictResult districtResult) {

                        if (districtResult == null || districtResult.getDistrict() == null
                                || districtResult.getDistrict().isEmpty()) {
                            return;
                        }

                        final DistrictItem item = districtResult.getDistrict().get(0);

                        if (item == null) {
                            return;
                        }
                        LatLonPoint center = item.getCenter();
                        if (center != null) {
                            // Jumps to the city center at four levels below the maximum zoom,
                            // without animation.
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(),
                                    center.getLongitude()), aMap.getMaxZoomLevel() - 4));
                        }
                    }


                });
                districtSearch.searchDistrictAnsy();// 异步搜索
            }
        } else if (requestCode == 222 && data != null) {
            String city;
            // Without a city in the result, falls back to currentCity, which only these two result
            // paths set.
            if (data.getStringExtra("city") == null || data.getStringExtra("city").isEmpty()) {
                city = this.currentCity;
            } else {
                city = data.getStringExtra("city");
            }
            final String address = data.getExtras().getString("address");
            GeocodeSearch geocodeSearch = new GeocodeSearch(TimeApplication.getInstance().getApplicationContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                    // Only rCode 1000 with at least one address moves the map; every other outcome
                    // shows the no-results toast.
                    if (rCode == 1000) {
                        if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null
                                && geocodeResult.getGeocodeAddressList().size() > 0) {
                            // Uses the first match, updates the city label and currentCity, and
                            // shows the searched address text in both address views.
                            GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
                            double lat = geocodeAddress.getLatLonPoint().getLatitude();
                            double lng = geocodeAddress.getLatLonPoint().getLongitude();
                            LatLng latLng = new LatLng(lat, lng);
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel() - 4));
                            String cityName = geocodeAddress.getCity();
                            setAddressText(cityName);
                            currentCity = geocodeAddress.getCity();
                            addressText.setText(address);
                            dragAddressText.setText(address);//抽屉主页地址
                        } else {
                            Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "无搜索结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "无搜索结果", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            GeocodeQuery query;
            // With a known city the geocode is limited to it; otherwise the address is searched
            // without a city.
            if (city != null && !"".equals(city)) {
                query = new GeocodeQuery(address, city);
            } else {
                query = new GeocodeQuery(address, null);
            }
            geocodeSearch.getFromLocationNameAsyn(query);
        }
    }


    /**
     * Checks coarse location and, if it is not granted, asks for fine location, storage writing
     * and the mount permission together under request code 100.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        try {
            int checkCallPhonePermission = TimeApplication.getInstance().getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                // 需要定位权限、读写sdcard权限
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts location when request 100 comes back with its first permission granted; the other
     * results are not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            }
        }
    }


    /**
     * 添加定位精度圆
     */
    private void addAccuracyCircle(LatLng latlng, double radius) {
        //CircleOptions为定位精度圆的一些参数设置
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(CIRCLE_COLOR);
        options.strokeColor(CIRCLE_COLOR);
        options.center(latlng);
        options.radius(radius);
        accuracyCircle = aMap.addCircle(options);
    }


    /**
     * 显示城市名，超过3个字时缩写
     *
     * @param cityname
     */
    private void setAddressText(String cityname) {
        if (cityname.length() > 3) {
            addrText.setText(cityname.substring(0, 2) + ".." + cityname.substring(cityname.length() - 1));
        } else {
            addrText.setText(cityname);
        }
    }

    /**
     * Serves the prebuilt tab pages by position; destroyItem is empty, so pages scrolled away are
     * never detached and keep their state.
     */
    class MyFrageStatePagerAdapter extends FragmentPagerAdapter {

        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

}
