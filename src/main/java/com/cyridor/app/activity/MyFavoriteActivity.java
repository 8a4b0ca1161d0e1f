/*
 * Lists the user's favorites, each filled in with its time service, which is fetched by ID on
 * demand. A tap opens that service, or in picker mode returns the chosen favorite to the caller.
 * refreshData fetches favorites into listData while the swipe spinner shows, and updateList binds
 * the single BaseAdapter. getView looks up each favorite's PTTimeService in mapService. On a miss
 * it requests the service and calls notifyDataSetChanged once the service arrives, so a row first
 * draws from the favorite's own fields and then redraws with the service data. Each row shows the
 * images in a ViewPager, loaded through the shared PTAsyncImageLoader.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTFavorite;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFavoriteActivity extends BaseActivity {

    /**
     * Picker flag key. KeyTag, KeyServiceID, KeyName and KeyAvatarUrl are the result extras filled
     * when an item is picked.
     */
    public static final String KeyIsPicker = "KeyIsPicker";
    public static final String KeyTag = "KeyTag";
    public static final String KeyServiceID = "KeyServiceID";
    public static final String KeyName = "KeyName";
    public static final String KeyAvatarUrl = "KeyAvatarUrl";

    private boolean isPicker = false;

    private List<PTFavorite> listData = new ArrayList<PTFavorite>();
    /**
     * Services keyed by service ID, filled by the getView callbacks. refreshData does not clear
     * it, so cached services outlive a refresh.
     */
    private Map<String, PTTimeService> mapService = new HashMap<String, PTTimeService>();
    private ListView listVew;
    private SwipeRefreshLayout swipe_refresh;

    private PTAsyncImageLoader loader = new PTAsyncImageLoader();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);

        // Leaving by back or the back button reports RESULT_CANCELED. Only a row tap in picker
        // mode sets RESULT_OK.
        setResult(RESULT_CANCELED);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        isPicker = getIntent().getBooleanExtra(KeyIsPicker, false);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(isPicker ? R.string.favorite_picker_title : R.string.my_favorite);

        swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Moves the spinner 100 dp down, converted to pixels for this screen.
        swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this,100));
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(false);
            }
        });
        swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

        refreshData(false);
    }

    /**
     * When isClearList is true, the list is emptied and redrawn before the fetch. Both callers
     * here pass false, so old rows stay until the reply replaces them.
     */
    private void refreshData(final boolean isClearList) {
        if (isClearList) {
            listData.clear();
            updateList();
        }
        // Posted to the view's queue so the spinner is switched on from the UI thread once the
        // view can handle it.
        swipe_refresh.post(new Runnable() {
            @Override
            public void run() {
                swipe_refresh.setRefreshing(true);
            }
        });
        PTFavorite.getMyFavorites(new PTFavorite.GetCallback() {
            @Override
            public void getCallback(List<PTFavorite> list) {

                // Replaces the whole list. A null reply leaves it empty.
                listData.clear();
                if (list != null) {
                    listData.addAll(list);
                }
                updateList();
                // Keeps the spinner visible for 1 second after the new rows are bound.
                swipe_refresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipe_refresh.setRefreshing(false);
                    }
                },1000);
            }
        });
    }

    /**
     * Looks up the ListView lazily on first use, then reattaches the adapter and notifies it on
     * every call.
     */
    private void updateList() {
        if (listVew == null) {
            listVew = (ListView) findViewById(R.id.list);
        }
        listVew.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(MyFavoriteActivity.this, R.layout.favorite_list_item, null);
            }
            View topPlaceholder = view.findViewById(R.id.placeholder_top);
            // The first row keeps its placeholder INVISIBLE, so it still takes space as a top gap.
            // Every other row uses GONE, so the placeholder takes no space.
            if (i == 0) {
                topPlaceholder.setVisibility(View.INVISIBLE);
            }else {
                topPlaceholder.setVisibility(View.GONE);
            }

            final PTFavorite favorite = listData.get(i);
            final PTTimeService timeService = mapService.get(favorite.getServiceID());
            // No cached service yet. A request is sent on each bind until the service reaches
            // mapService.
            if (timeService == null) {
                PTTimeService.getServiceByID(favorite.getServiceID(),
                        new PTTimeService.GetOneCallback() {
                    @Override
                    public void onServiceLoaded(PTTimeService listTimeService) {

                            if(listTimeService != null){
                                // Stored under the returned service's ID, and the rebind then
                                // finds it. A null reply stores nothing, so the row keeps showing
                                // the favorite's fields.
                                mapService.put(listTimeService.getId(),listTimeService);
                                adapter.notifyDataSetChanged();
                            }

                    }
                });
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(favorite.getNickname());

            View item_main_body = view.findViewById(R.id.item_main_body);
            item_main_body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPicker) {
                        Intent i = new Intent();
                        // Uses timeService as captured at bind time. Until a rebind after the
                        // load, the favorite's own tag is used, and an empty tag becomes the
                        // empty_input string.
                        String tag = timeService != null ? timeService.getTag() : favorite.getTag();
                        if (tag == null || tag.length() == 0) {
                            tag = getString(R.string.empty_input);
                        }
                        Log.e("MyFavoriteActivity","KeyTag="+tag);
                        i.putExtra(KeyTag, tag);
                        i.putExtra(KeyServiceID, favorite.getServiceID());
                        i.putExtra(KeyName, favorite.getNickname());
                        i.putExtra(KeyAvatarUrl, favorite.getAvatar());
                        setResult(RESULT_OK, i);
                        finish();
                    } else if(timeService != null){
                        Intent i = new Intent(MyFavoriteActivity.this, TimeServiceActivity.class);
                        i.putExtra("KeyTimeServiceID", timeService.getId());
                        i.putExtra("KeyTimeDistance", timeService.getDistance());
                        startActivity(i);
                    }
                }
            });


            TextView tag = (TextView) view.findViewById(R.id.tag);
            if(timeService != null){
                String tagStr = timeService.getTag();
                if (tagStr == null || tagStr.length() == 0) {
                    tagStr = getString(R.string.empty_input);
                }
                tag.setText(tagStr);
            }else{
                // The favorite's tag is shown as is, without the empty_input substitution used for
                // the service tag.
                tag.setText(favorite.getTag());
            }


            TextView price = (TextView) view.findViewById(R.id.price);
            if(timeService != null){
                // Formats the price with two decimals, so 12.5 becomes "￥12.50". Without a service
                // the row shows "￥0.00".
                price.setText(new DecimalFormat("￥#0.00").format(timeService.getPrice()));
            }else{
                price.setText(new DecimalFormat("￥#0.00").format(0));
            }

            TextView distance = (TextView) view.findViewById(R.id.distance);
            if(timeService != null){
                // The trailing m is a literal suffix, so 3.14159 becomes "3.14m".
                distance.setText(new DecimalFormat("#0.00m").format(timeService.getDistance()));
            }else{
                distance.setText(new DecimalFormat("#0.00m").format(favorite.getDistance()));
            }

            // Once the service is loaded, its image URLs take the place of the favorite's own
            // images.
            List<PTServiceImage> images;
            if (timeService == null) {
                images = favorite.getImages();
            } else {
                images = PTServiceImage.fromUrls(timeService.getImages());
            }

            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            if(images == null || images.size() == 0){
                // Clears a recycled row's pager when this favorite has no images.
                viewPager.setAdapter(null);
            }else {
                // One page view is inflated per image on every bind. The pages are kept in an
                // array indexed by position.
                final View[] imgViewLayouts = new View[images.size()];
                for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                    View imgView = View.inflate(MyFavoriteActivity.this, R.layout.publish_list_image_item, null);
                    imgViewLayouts[mi] = imgView;
                }

                final List<PTServiceImage> list = images;
                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return imgViewLayouts.length;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        // Each page view is itself the key returned by instantiateItem, so
                        // identity comparison is enough.
                        return view == o;
                    }

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView(imgViewLayouts[position]);
                    }

                    @Override
                    public Object instantiateItem(View container, int position) {

                        // Starts the bitmap load, then adds the page at index 0 and returns it as
                        // its key.
                        final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);
                        PTServiceImage si = list.get(position);
                        loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                // A null bitmap leaves whatever the ImageView already shows.
                                if(bitmap != null)
                                    imageView.setImageBitmap(bitmap);
                            }
                        }, null);

                        ((ViewPager) container).addView(imgViewLayouts[position], 0);

                        return imgViewLayouts[position];
                    }
                });
            }

            return view;
        }
    };
}
