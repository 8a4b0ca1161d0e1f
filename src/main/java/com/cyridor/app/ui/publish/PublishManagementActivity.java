/*
 * Lists the services that getMyService returns for either time services or help services in one
 * ListView, and lets each row be published, enabled, disabled, edited or deleted. The title tabs
 * switch between the two lists. Each row action opens the shared alert overlay, then changes the
 * service's status and timestamp and calls save; on success it reloads the current tab through
 * refreshData, which fills the list and hands off to updateList. Creating and editing go through
 * the two publish activities: the service is passed in their static setters and read back in
 * onActivityResult. On the help tab, a Handler loop rewrites the countdown text of every row
 * registered in mapTimeUp once a second; updateList or onResume starts it and onPause stops it.
 */
package com.cyridor.app.ui.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTServiceTime;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.PTTimeService.SaveCallback;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.PTAsyncImageLoader.ImageCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the two title tabs itself through onClick; every other listener in this activity is an
 * anonymous class bound where it is needed.
 */
public class PublishManagementActivity extends Activity implements OnClickListener{
    
    /**
     * Millisecond units used by runTimeUp to split the remaining time into hours, minutes and
     * seconds; HOUR works out to 3,600,000.
     */
    private final static long SECOND = 1000;
    private final static long MINUTE = 60 * SECOND;
    private final static long HOUR = 60 * MINUTE;
    
    /**
     * One formatter shared by all time rows, called only from getView on the UI thread, so rows
     * use it one at a time.
     */
    private final static SimpleDateFormat formatYYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Selects which list, adapter, editor activity and loader every other method works with; only
     * the tab handlers in onClick change it.
     */
    private boolean isTime = true; // default is time service
    private View titleLeft, titleRight;
    private View view_left, view_right;
    private TextView leftTitleText, rightTitleText;
    private LinearLayout layout_guide;
    private ListView listVew;
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Backing lists for the two adapters: created in onCreate, filled in place by the refreshData
     * callbacks, and nulled in onDestroy, which is why those callbacks test for null.
     */
    private List<PTTimeService> listTime;
    private List<PTHelpService> listHelp;
    /**
     * One loader shared by the image pagers of both lists.
     */
    private PTAsyncImageLoader loader;

    
    /**
     * Request codes for the editor activities; onActivityResult handles create and update the same
     * way, moving the returned service to the top of its list.
     */
    private static final int ReqCreateTime = 101;
    private static final int ReqCreateHelp = 102;
    
    private static final int ReqUpdateTime = 103;
    private static final int ReqUpdateHelp = 104;
    
    /**
     * Row adapter for the time tab. getItem and getItemId return placeholders, so each row reads
     * its data from listTime by position.
     */
    private BaseAdapter adapterTime = new BaseAdapter() {
        
        @Override
        public int getCount() {
            return (listTime == null ? 0 : listTime.size());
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
        public View getView(final int position, View conView, ViewGroup parent) {
            // Row views are recycled, so everything below rebinds text, colours and listeners on
            // every call; any listener not replaced here stays attached from the service the view
            // showed before.
            if (conView == null) {
                conView = View.inflate(PublishManagementActivity.this, R.layout.publish_time_list_item, null);
            }
            // top placeholder: just for look
            View topPlaceholder = conView.findViewById(R.id.placeholder_top);
            // Only the first row keeps the placeholder's space (INVISIBLE still takes room),
            // giving the list a top gap; later rows collapse it with GONE.
            if(position == 0){
                topPlaceholder.setVisibility(View.INVISIBLE);
            }
            else{
                topPlaceholder.setVisibility(View.GONE);
            }
            
            
            // Captured as final so each listener created below acts on this row's service, not on
            // whatever the recycled view shows later.
            final PTTimeService timeService = listTime.get(position);
            
            View item_main_body = conView.findViewById(R.id.item_main_body);
            // Opens the detail screen with the service as an intent extra, so PTTimeService has to
            // match one of the putExtra overloads, such as Parcelable or Serializable.
            item_main_body.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PublishManagementActivity.this, TimeServiceActivity.class);
                    i.putExtra("KeyTimeService", timeService);
                    startActivity(i);
                }
            });
            
            TextView service_type = (TextView)conView.findViewById(R.id.service_type);
            // Type codes "0", "1" and "2" each pick a label; any other code leaves the label as
            // the recycled view had it. getType must not be null here, unlike the null-safe checks
            // further down.
            if(timeService.getType().equals("0")){
                service_type.setText(R.string.type_online_short);
            }
            else if(timeService.getType().equals("1")){
                service_type.setText(R.string.type_go_there);
            }
            else if(timeService.getType().equals("2")){
                service_type.setText(R.string.type_go_here);
            }
            TextView tag = (TextView)conView.findViewById(R.id.tag);
            String tagStr = timeService.getTag();
            // A missing or empty tag shows the empty_input string instead of a blank label.
            if(tagStr == null || tagStr.length() == 0){
                tagStr = getString(R.string.empty_input);
            }
            tag.setText(tagStr);
            
            TextView price = (TextView)conView.findViewById(R.id.price);
            // The pattern gives at least one integer digit and exactly two decimals after a fixed
            // prefix character, so 12.5 prints as the prefix plus "12.50" and 0.3 as the prefix
            // plus "0.30".
            price.setText(new DecimalFormat("\uffe5#0.00").format(timeService.getPrice()));
            
            TextView sold_value = (TextView)conView.findViewById(R.id.sold_value);
            // The counts are joined with an empty string to make text, because a bare int passed
            // to setText would be read as a string resource id.
            sold_value.setText(timeService.getSoldNumber() + "");
            
            TextView time = (TextView)conView.findViewById(R.id.time);
            // The timestamp is read as epoch milliseconds and only its year-month-day part is
            // shown.
            time.setText(formatYYYYYMMDD.format(new Date(timeService.getTimestamp())));
            
            TextView comments_count = (TextView)conView.findViewById(R.id.comments_count);
            comments_count.setText(timeService.getReviewNumber() + "");
            
            TextView viewed_count = (TextView)conView.findViewById(R.id.viewd_count);
            viewed_count.setText(timeService.getViewNumber() + "");
            
            TextView favorite_count = (TextView)conView.findViewById(R.id.favorite_count);
            favorite_count.setText(timeService.getCollectNumber() + "");
            
            View service_disable = conView.findViewById(R.id.service_disable);
            TextView service_disable_title = (TextView)conView.findViewById(R.id.service_disable_title);
            View service_disable_divider = conView.findViewById(R.id.service_disable_divider);
            // The action button has two modes: for a draft it publishes, and for any other status
            // it toggles between enabled and disabled.
            if(timeService.getStatus() == 2){ // draft
                service_disable_title.setText(R.string.publish);
                
                // Publishing is offered only for a complete draft. Each failed check below clears
                // this flag and nothing sets it back, so one missing field is enough to block it.
                boolean isAllowPublish = true;

                String tagSstr = timeService.getTag();
                if(tagSstr == null || tagSstr.length() == 0){
                    isAllowPublish = false;
                }
                
                String desc = timeService.getDescription();
                if(desc == null || desc.length() == 0){
                    isAllowPublish = false;
                }
                
                if(timeService.getPrice() <= 0){
                    isAllowPublish = false;
                }
                
                // Each of the three known types needs at least one service time; type "1" also
                // needs a non-null address and type "2" a non-empty city. A type "1" draft with
                // times and an address but no images still fails at the image check below.
                if("0".equals(timeService.getType())){
                    List<PTServiceTime> list = timeService.getServiceTime();
                    if(list == null || list.size() == 0){
                        isAllowPublish = false;
                    }
                }
                else if("1".equals(timeService.getType())){
                    List<PTServiceTime> list = timeService.getServiceTime();
                    if(list == null || list.size() == 0){
                        isAllowPublish = false;
                    }
                    if(timeService.getAddress() == null){
                        isAllowPublish = false;
                    }
                }
                else if("2".equals(timeService.getType())){
                    List<PTServiceTime> list = timeService.getServiceTime();
                    if(list == null || list.size() == 0){
                        isAllowPublish = false;
                    }
                    String city = timeService.getCity();
                    if(city == null || city.length() == 0){
                        isAllowPublish = false;
                    }
                }
                
                // Images are stored as URLs and converted here only to count them; a null or empty
                // result blocks publishing.
                List<PTServiceImage> list = PTServiceImage.fromUrls(timeService.getImages());
                if(list == null || list.size() == 0){
                    isAllowPublish = false;
                }
                
                // Example: a type "0" draft with a tag, a description, price 9.9, one service time
                // and one image passes every check, so it gets the black title and a working
                // listener.
                if(isAllowPublish){
                    service_disable_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                    
                    // The alert overlay lives in the activity layout, not in the row, so it is
                    // found with the activity's findViewById, and its title and both buttons are
                    // rewired each time it opens; the row that opened it last owns the buttons.
                    service_disable.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            final View alert_view = findViewById(R.id.alert_view);
                            
                            TextView alert_title = (TextView)findViewById(R.id.alert_title);
                            alert_title.setText(R.string.sure_to_publish_time);
                            
                            TextView alert_title_right = (TextView)findViewById(R.id.alert_title_right);
                            alert_title_right.setText(R.string.publish);
                            
                            View btnCancel = findViewById(R.id.alert_btn_left);
                            btnCancel.setOnClickListener(new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    alert_view.setVisibility(View.GONE);
                                }
                            });
                            
                            View btnOk = findViewById(R.id.alert_btn_right);
                            btnOk.setOnClickListener(new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // The overlay is hidden before the save starts, so the spinner
                                    // is the only sign of the pending call.
                                    alert_view.setVisibility(View.GONE);
                                    
                                    swipe_refresh.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // showing indicator.
                                            swipe_refresh.setRefreshing(true);
                                        }
                                    });
                                    
                                    // Publishing stamps the current time and moves the draft to
                                    // status 0, the same status the enable action writes; save
                                    // then persists the changed object.
                                    timeService.setTimestamp(System.currentTimeMillis());
                                    timeService.setStatus(0);
                                    
                                    timeService.save(new SaveCallback() {
                                        
                                        @Override
                                        public void onSaved(boolean isOk) {
                                            swipe_refresh.post(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    // dismiss indicator.
                                                    swipe_refresh.setRefreshing(false);
                                                }
                                            });
                                            // Success reloads the whole list through
                                            // refreshData(false), which rebinds this row with its
                                            // new status; failure only shows a toast.
                                            if(isOk){
                                                DemoApplication.showToast(PublishManagementActivity.this, R.string.publish_success, true);
                                                
                                                refreshData(false);
                                            }
                                            else{
                                                DemoApplication.showToast(PublishManagementActivity.this, R.string.publish_failure, true);
                                            }
                                        }
                                    });
                                }
                            });
                            
                            alert_view.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    // Incomplete drafts get the hint colour, and the listener is cleared so that a
                    // recycled row does not keep the publish action of an earlier draft.
                    service_disable_title.setTextColor(getResources().getColor(R.color.hint_text_color));
                    
                    service_disable.setOnClickListener(null);
                }
                
            }
            else{ // enable & disable
                service_disable_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                
                // Captured as final for the listeners: true when the row is at status 1 and the
                // button should enable it, false for every other non-draft status, including 0 and
                // 10.
                final boolean isEnable;
                if(timeService.getStatus() == 1){ //disable->enable
                    service_disable_title.setText(R.string.service_enable);
                    
                    isEnable = true;
                }
                else{ // enable->disable
                    service_disable_title.setText(R.string.service_disable);
                    
                    isEnable = false;
                }
                
                // Same overlay flow as publishing; the titles and the status to write are chosen
                // by isEnable.
                service_disable.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            final View alert_view = findViewById(R.id.alert_view);
                            
                            
                            TextView alert_title = (TextView)findViewById(R.id.alert_title);
                            if(isEnable){
                                alert_title.setText(R.string.sure_to_enable_service);
                            }
                            else{
                                alert_title.setText(R.string.sure_to_disable_service);
                            }
                            
                            TextView alert_title_right = (TextView)findViewById(R.id.alert_title_right);
                            if(isEnable){
                                alert_title_right.setText(R.string.service_enable);
                            }
                            else{
                                alert_title_right.setText(R.string.service_disable);
                            }
                            
                            View btnCancel = findViewById(R.id.alert_btn_left);
                            btnCancel.setOnClickListener(new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    alert_view.setVisibility(View.GONE);
                                }
                            });
                            
                            View btnOk = findViewById(R.id.alert_btn_right);
                            btnOk.setOnClickListener(new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    alert_view.setVisibility(View.GONE);
                                    
                                    swipe_refresh.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // showing indicator.
                                            swipe_refresh.setRefreshing(true);
                                        }
                                    });
                                    
                                    // Enabling writes status 0 and disabling writes status 1. For
                                    // example, a row at status 1 goes back to 0 and, after the
                                    // reload, shows the disable action.
                                    timeService.setTimestamp(System.currentTimeMillis());
                                    if(isEnable){
                                        timeService.setStatus(0);
                                    }
                                    else {
                                        timeService.setStatus(1);
                                    }
                                    
                                    timeService.save(new SaveCallback() {
                                        
                                        @Override
                                        public void onSaved(boolean isOk) {
                                            swipe_refresh.post(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    // dismiss indicator.
                                                    swipe_refresh.setRefreshing(false);
                                                }
                                            });
                                            // Each outcome picks one of four toasts by the
                                            // direction of the change; only a successful save
                                            // triggers the reload.
                                            if(isOk){
                                                if(isEnable){
                                                    DemoApplication.showToast(PublishManagementActivity.this, R.string.service_enable_success, true);
                                                }
                                                else{
                                                    DemoApplication.showToast(PublishManagementActivity.this, R.string.service_disable_success, true);
                                                }
                                                
                                                refreshData(false);
                                            }
                                            else{
                                                if(isEnable){
                                                    DemoApplication.showToast(PublishManagementActivity.this, R.string.service_enable_failure, true);
                                                }
                                                else{
                                                    DemoApplication.showToast(PublishManagementActivity.this, R.string.service_disable_failure, true);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            
                            alert_view.setVisibility(View.VISIBLE);
                        }
                    });
            }
            
            // Edit passes the live service object to TimePublishActivity through its static
            // setter, not through the intent; onActivityResult reads it back from the same static
            // slot under ReqUpdateTime.
            View service_edit = conView.findViewById(R.id.service_edit);
            service_edit.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    TimePublishActivity.setTimeService(timeService);
                    Intent i = new Intent(PublishManagementActivity.this, TimePublishActivity.class);
                    startActivityForResult(i, ReqUpdateTime);
                    
                }
            });
            
            View service_delete = conView.findViewById(R.id.service_delete);
            service_delete.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Deleting reuses the shared overlay with the delete texts.
                    final View alert_view = findViewById(R.id.alert_view);
                    
                    TextView alert_title = (TextView)findViewById(R.id.alert_title);
                    alert_title.setText(R.string.sure_to_delete_time);
                    
                    TextView alert_title_right = (TextView)findViewById(R.id.alert_title_right);
                    alert_title_right.setText(R.string.delete);
                    
                    View btnCancel = findViewById(R.id.alert_btn_left);
                    btnCancel.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            alert_view.setVisibility(View.GONE);
                        }
                    });
                    
                    View btnOk = findViewById(R.id.alert_btn_right);
                    btnOk.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            alert_view.setVisibility(View.GONE);
                            
                            swipe_refresh.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // showing indicator.
                                    swipe_refresh.setRefreshing(true);
                                }
                            });
                            
                            // Delete does not take the row out of listTime. It saves status -1
                            // with a new timestamp and, on success, reloads the list through
                            // refreshData(false).
                            timeService.setTimestamp(System.currentTimeMillis());
                            timeService.setStatus(-1);
                            
                            timeService.save(new SaveCallback() {
                                
                                @Override
                                public void onSaved(boolean isOk) {
                                    swipe_refresh.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // dismiss indicator.
                                            swipe_refresh.setRefreshing(false);
                                        }
                                    });
                                    
                                    if(isOk){
                                        DemoApplication.showToast(PublishManagementActivity.this, R.string.delete_success, true);
                                        
                                        refreshData(false);
                                    }
                                    else{
                                        DemoApplication.showToast(PublishManagementActivity.this, R.string.delete_failure, true);
                                    }
                                }
                            });
                        }
                    });
                    
                    alert_view.setVisibility(View.VISIBLE);
                }
            });
            
            // Each bind builds a fresh pager adapter with one inflated page per image, so pages
            // never carry over between services even when the row view is recycled. With no images
            // the adapter is set to null and the pager is left empty.
            final List<PTServiceImage> images = PTServiceImage.fromUrls(timeService.getImages());
            ViewPager viewPager = (ViewPager) conView.findViewById(R.id.viewPager);
            if(images == null || images.size() == 0){
                viewPager.setAdapter(null);
            }
            else{
                // Pages are inflated up front, one per image, and kept in this array so that
                // instantiateItem and destroyItem can reach them by position.
                final View[] imgViewLayouts = new View[images.size()];
                for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                    final View imgView = View.inflate(PublishManagementActivity.this, R.layout.publish_list_image_item, null);
                    
                    
                    imgViewLayouts[mi] = imgView;
                }

                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return imgViewLayouts.length;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // instantiateItem returns the page view itself as the key, so an identity
                        // comparison matches a page to its key.
                        return view == object;
                    }

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView(imgViewLayouts[position]);
                    }

                    @Override
                    public Object instantiateItem(View container, final int position) {
                        // Every time a page is instantiated, its image is requested from the
                        // loader again; the time rows keep no bitmap on the model, unlike the help
                        // rows.
                        final ImageView imageView = (ImageView)imgViewLayouts[position].findViewById(R.id.image);
                        
                        PTServiceImage si = images.get(position);
                        
                        loader.loadBitmap(si.getUrl(), new ImageCallback() {
                            
                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                // A null bitmap leaves the ImageView as it was.
                                if(bitmap != null){
                                    imageView.setImageBitmap(bitmap);
                                }
                                
                            }
                        },
                        null);
                        
                        ((ViewPager) container).addView(imgViewLayouts[position], 0);
                        // The page is added at index 0 of the pager and returned as its own key
                        // for isViewFromObject.
                        return imgViewLayouts[position];
                    }
                });
            }
            return conView;
        }
    };
    
    /**
     * Row adapter for the help tab. Like the time adapter, it rebinds every view and listener on
     * each call, and it also registers countdown labels in mapTimeUp.
     */
    private BaseAdapter adapterHelp = new BaseAdapter() {
        
        @Override
        public int getCount() {
            return (listHelp == null ? 0 : listHelp.size());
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
        public View getView(final int position, View conView, ViewGroup parent) {
            if (conView == null) {
                conView = View.inflate(PublishManagementActivity.this, R.layout.publish_help_list_item, null);
            }
            
            // top placeholder: just for look
            View topPlaceholder = conView.findViewById(R.id.placeholder_top);
            // Same top gap as the time list: only the first row keeps the placeholder's space.
            if(position == 0){
                topPlaceholder.setVisibility(View.INVISIBLE);
            }
            else{
                topPlaceholder.setVisibility(View.GONE);
            }
            
            
            // Captured as final for the edit, delete and page-change listeners below.
            final PTHelpService helpService = listHelp.get(position);
            TextView tag = (TextView)conView.findViewById(R.id.tag);
            String tagStr = helpService.getTag();
            if(tagStr == null || tagStr.length() == 0){
                tagStr = getString(R.string.empty_input);
            }
            tag.setText(tagStr);
            TextView price = (TextView)conView.findViewById(R.id.price);
            TextView price_unit = (TextView)conView.findViewById(R.id.price_unit);
            // A negative price shows the buyer_define_price text in place of an amount, and the
            // unit is hidden with INVISIBLE so the row keeps its width. Zero counts as a real
            // price and prints as the prefix plus "0.00".
            if(helpService.getPrice() >= 0){
                price.setText(new DecimalFormat("\uffe5#0.00").format(helpService.getPrice()));
                price_unit.setVisibility(View.VISIBLE);
            }
            else{
                price.setText(R.string.buyer_define_price);
                price_unit.setVisibility(View.INVISIBLE);
            }
            TextView apply = (TextView)conView.findViewById(R.id.apply);
            // The apply count is turned into text by concatenation, as with the time row counts.
            apply.setText(helpService.getApply() + "");
            TextView desc = (TextView)conView.findViewById(R.id.desc);
            desc.setText(helpService.getDescription());
            TextView location_address = (TextView)conView.findViewById(R.id.location_address);
            location_address.setText(helpService.getAddress());
            
            // These two flags drive the colours below and the grey images in the pager; at most
            // one of them ends up true.
            boolean isDraft = false;
            boolean isTimeUP = false;
            TextView time_count = (TextView)conView.findViewById(R.id.time_count);
            // Status 2 and status 10 show fixed texts, and every other status counts down to
            // getServiceTime. Each branch that does not count down removes the label from
            // mapTimeUp, because the recycled TextView may still be registered for the service it
            // showed before.
            if(helpService.getStatus() == 2){ // draft
                isDraft = true;
                
                time_count.setText(R.string.not_publish);
                mapTimeUp.remove(time_count);
            }
            else if(helpService.getStatus() == 10){ // deal
                time_count.setText(R.string.all_done);
                mapTimeUp.remove(time_count);
            }
            else {
                // A future service time registers the label and clears its text; the next
                // runTimeUp tick fills in hh:mm:ss. Putting a label that is already a key just
                // replaces its service.
                if(helpService.getServiceTime() - System.currentTimeMillis() > 0){
                    time_count.setText(null);
                    mapTimeUp.put(time_count, helpService);
                }
                else{
                    // The service time has already passed: the label reads overdue, there is no
                    // countdown, and the row is greyed below.
                    isTimeUP = true;
                    time_count.setText(R.string.overdue);
                    mapTimeUp.remove(time_count);
                }
            }
            TextView apply_tail = (TextView)conView.findViewById(R.id.apply_tail);
            TextView apply_head = (TextView)conView.findViewById(R.id.apply_head);
            
            // The final copy lets the image callbacks know whether the row was overdue when it was
            // bound.
            final boolean fIsTimeUp = isTimeUP; // just use in following code.
            
            // Overdue rows grey every figure. Drafts grey only the countdown text. All other rows
            // use red for the countdown, price and apply count, and black for the unit and the
            // apply labels.
            if(isTimeUP){
                time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                price.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                price_unit.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                apply.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                apply_tail.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                apply_head.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
            }
            else{
                if(isDraft){
                    time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                }
                else {
                    time_count.setTextColor(getResources().getColor(R.color.main_text_red_color));
                }
                price.setTextColor(getResources().getColor(R.color.main_text_red_color));
                price_unit.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                apply.setTextColor(getResources().getColor(R.color.main_text_red_color));
                apply_tail.setTextColor(getResources().getColor(R.color.main_text_balck_color));
                apply_head.setTextColor(getResources().getColor(R.color.main_text_balck_color));
            }
            
            View service_edit = conView.findViewById(R.id.service_edit);
            service_edit.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // As with the time edit, the service travels through HelpPublishActivity's
                    // static setter and comes back in onActivityResult under ReqUpdateHelp.
                    HelpPublishActivity.setHelpService(helpService);
                    Intent i = new Intent(PublishManagementActivity.this, HelpPublishActivity.class);
                    startActivityForResult(i, ReqUpdateHelp);
                    
                }
            });
            
            View service_delete = conView.findViewById(R.id.service_delete);
            service_delete.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Same delete flow as the time rows, using the help texts and PTHelpService's
                    // own callback type.
                    final View alert_view = findViewById(R.id.alert_view);
                    
                    TextView alert_title = (TextView)findViewById(R.id.alert_title);
                    alert_title.setText(R.string.sure_to_delete_help);
                    
                    TextView alert_title_right = (TextView)findViewById(R.id.alert_title_right);
                    alert_title_right.setText(R.string.delete);
                    
                    View btnCancel = findViewById(R.id.alert_btn_left);
                    btnCancel.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            alert_view.setVisibility(View.GONE);
                        }
                    });
                    
                    View btnOk = findViewById(R.id.alert_btn_right);
                    btnOk.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            alert_view.setVisibility(View.GONE);
                            
                            swipe_refresh.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // showing indicator.
                                    swipe_refresh.setRefreshing(true);
                                }
                            });
                            
                            helpService.setTimestamp(System.currentTimeMillis());
                            // Delete stores status -1 with the current timestamp; listHelp is only
                            // updated through the reload after a successful save.
                            helpService.setStatus(-1);
                            helpService.save(new PTHelpService.SaveCallback() {
                                
                                @Override
                                public void onSaveFinished(boolean isOk) {
                                    swipe_refresh.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // dismiss indicator.
                                            swipe_refresh.setRefreshing(false);
                                        }
                                    });

                                    if(isOk){
                                        DemoApplication.showToast(PublishManagementActivity.this, R.string.delete_success, true);
                                        
                                        refreshData(false);
                                    }
                                    else{
                                        DemoApplication.showToast(PublishManagementActivity.this, R.string.delete_failure, true);
                                    }
                                }
                            });
                        }
                    });
                    
                    alert_view.setVisibility(View.VISIBLE);
                }
            });
            
            // Unlike the time row, the whole image area is hidden when there are no images, and
            // the images come back as PTServiceImage objects directly instead of being built from
            // URLs.
            View top_imgs_layout = conView.findViewById(R.id.top_imgs_layout);
            final List<PTServiceImage> images = helpService.getImages();
            ViewPager viewPager = (ViewPager) conView.findViewById(R.id.viewPager);
            if(images == null || images.size() == 0){
                viewPager.setAdapter(null);
                top_imgs_layout.setVisibility(View.GONE);
            }
            else{
                top_imgs_layout.setVisibility(View.VISIBLE);
                
                final View[] imgViewLayouts = new View[images.size()];
                for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                    final View imgView = View.inflate(PublishManagementActivity.this, R.layout.publish_list_image_item, null);
                    
                    imgViewLayouts[mi] = imgView;
                }

                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return imgViewLayouts.length;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView(imgViewLayouts[position]);
                    }

                    @Override
                    public Object instantiateItem(View container, final int position) {
                        final ImageView imageView = (ImageView)imgViewLayouts[position].findViewById(R.id.image);
                        
                        final PTServiceImage si = images.get(position);
                        // Bitmaps are cached on the PTServiceImage, so rebinding a recycled row
                        // reuses them instead of loading again. If the row is overdue when the
                        // image loads, the cache receives the greyed copy; the cached branch calls
                        // grey again on every overdue bind.
                        if(si.bitmap == null){
                            loader.loadBitmap(si.getUrl(), new ImageCallback() {
                                @Override
                                public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                    if(bitmap != null){
                                        if(fIsTimeUp){
                                            si.bitmap = PTAsyncImageLoader.grey(bitmap);
                                            
                                            imageView.setImageBitmap(si.bitmap);
                                        }
                                        else{
                                            si.bitmap = bitmap;
                                            
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            },
                            null);
                        }
                        else{
                            imageView.setImageBitmap(fIsTimeUp ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
                        }
                        
                        
                        
                        ((ViewPager) container).addView(imgViewLayouts[position], 0);
                        return imgViewLayouts[position];
                    }
                });
                
                // Listeners from earlier binds are removed first; otherwise a recycled pager would
                // keep writing page indexes into the services it showed before.
                viewPager.clearOnPageChangeListeners();
                viewPager.addOnPageChangeListener(new OnPageChangeListener() {
                    
                    @Override
                    public void onPageSelected(int arg0) {
                        // The page index is stored on the service, so a later bind of the same
                        // service reopens at that page.
                        helpService.imagePageIndex = arg0;
                    }
                    
                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        // During a drag, arg0 is the leftmost page on screen, so the stored index
                        // follows the scroll as well as the final selection.
                        helpService.imagePageIndex = arg0;
                    }
                    
                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                        
                    }
                });
                
                // Restores the saved page; this must come after setAdapter so that the index
                // refers to these pages.
                viewPager.setCurrentItem(helpService.imagePageIndex);
            }
            
            return conView;
        }
    };
    
    
    /**
     * Creates the lists and the loader before any listener or the first refreshData can touch
     * them, then wires the buttons and tabs, shows the guide once, and loads the time tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_managerment);
        
        
        listTime = new ArrayList<PTTimeService>();
        listHelp = new ArrayList<PTHelpService>();
        loader = new PTAsyncImageLoader();
        
        
        // Tapping anywhere on the guide overlay dismisses it.
        layout_guide = (LinearLayout) findViewById(R.id.publish_manager_guide_layout);
        layout_guide.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                layout_guide.setVisibility(View.GONE);
            }
        });
        
        
        {
            final Button btnBack = (Button)findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        
        {
            final Button btnAdd = (Button)findViewById(R.id.btn_add);
            btnAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Counts the time services at status 0 and opens the editor only while there
                	// are fewer than 3. The count reads listTime whichever tab is selected.
                	// Example: statuses 0, 1, 0, 2 give 2, so publish runs; at 3 a short toast is
                	// shown instead.
                	int size = 0;
                	for (int i = 0; i < listTime.size(); i++) {
                	    if (listTime.get(i).getStatus() == 0)
                	        size++;
                	}
                	if (size < 3)
                		publish();
                	else
                		Toast.makeText(getApplicationContext(), "最多只能添加3项服务", Toast.LENGTH_SHORT).show();
                }
            });
            
            // The icon calls publish directly, with no count check.
            final View btnAddIcon = findViewById(R.id.btn_add_icon);
            btnAddIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    publish();
                }
            });
        }
        
        // Both tab headers are routed to this activity's onClick.
        titleLeft = findViewById(R.id.left_title_layout);
        titleLeft.setOnClickListener(this);
        titleRight = findViewById(R.id.right_title_layout);
        titleRight.setOnClickListener(this);
        
        view_left = findViewById(R.id.view_left);
        view_right = findViewById(R.id.view_right);
        
        leftTitleText = (TextView)findViewById(R.id.tv_left);
        rightTitleText = (TextView)findViewById(R.id.tv_right);
        
        swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The spinner's end position is set to 100 dp from the top, converted to pixels for this
        // screen by DensityUtil.
        swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100));
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(false);
            }
        });
        swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);
        
        // The guide appears only while the "status" key is missing or empty. The first launch
        // stores "1" with commit, which writes synchronously, so later launches skip the guide.
        SharedPreferences sharedPreferences = getSharedPreferences("publish_manager_guide", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("status", "");
        if ("".equals(status)) {
            layout_guide.setVisibility(View.VISIBLE);
            
            Editor editor = sharedPreferences.edit();
            editor.putString("status", "1");
            editor.commit();
        }
        
        
        // run first time
        refreshData(false);
        
    }

    /**
     * Clears the paused flag so that updateList calls from now on may start the countdown; it
     * restarts here only on the help tab, because time rows have no countdown.
     */
    @Override
    protected void onResume(){
        super.onResume();
        isActivityPaused = false;
        
        if(!isTime){
            startTimeUp();
        }
    }
    
    /**
     * Stopping only clears the flag; the tick already queued runs once more, sees the flag and
     * does not reschedule.
     */
    @Override
    protected void onPause(){
        super.onPause();
        isActivityPaused = true;
        
        stopTimeUp();
    }
    

    /**
     * Empties and drops the lists and the countdown map; load callbacks that arrive afterwards
     * find the lists null and skip filling them.
     */
    @Override
    protected void onDestroy(){
        if(mapTimeUp != null){
            mapTimeUp.clear();
            mapTimeUp = null;
        }
        
        if(listTime != null){
            listTime.clear();
            listTime = null;
        }
        
        if(listHelp != null){
            listHelp.clear();
            listHelp = null;
        }
        
        super.onDestroy();
    }
    
    
    /**
     * Starts the current tab's editor with null in its static slot, which opens the editor for a
     * new entry rather than an edit.
     */
    public void publish(){
        if(isTime){
            Intent i = new Intent(PublishManagementActivity.this, TimePublishActivity.class);
            
            TimePublishActivity.setTimeService(null);
            
            startActivityForResult(i, ReqCreateTime);
        }
        else{
            Intent i = new Intent(PublishManagementActivity.this, HelpPublishActivity.class);
            
            HelpPublishActivity.setHelpService(null);
            
            startActivityForResult(i, ReqCreateHelp);
        }
    }
    
    /**
     * Only RESULT_OK is handled; any other result leaves the lists as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The editor leaves its result in the static slot, which is read and then cleared so a
        // later launch does not see it. remove and add(0) move the service to the top: with [A, B,
        // C] and B returned, the list becomes [B, A, C]; a service that matches nothing under
        // equals is simply prepended.
        if(requestCode == ReqCreateTime && resultCode == Activity.RESULT_OK){
            final PTTimeService ts = TimePublishActivity.getTimeService();
            TimePublishActivity.setTimeService(null);
            
            if(ts != null){
                listTime.remove(ts);
                
                listTime.add(0, ts);
                updateList();
                
                if(listVew != null){
                    listVew.setSelection(0);
                }
            }
            else{
                // With nothing in the slot, the list is reloaded from the server instead.
                refreshData(false);
            }
        }
        else if(requestCode == ReqUpdateTime && resultCode == Activity.RESULT_OK){
            // Updates follow the same rule as creation: take the service from the slot, clear the
            // slot, move it to the top, or reload.
            final PTTimeService ts = TimePublishActivity.getTimeService();
            TimePublishActivity.setTimeService(null);
            
            if(ts != null){
                listTime.remove(ts);
                
                listTime.add(0, ts);
                updateList();
                
                if(listVew != null){
                    listVew.setSelection(0);
                }
            }
            else{
                refreshData(false);
            }
        }
        else if(requestCode == ReqCreateHelp && resultCode == Activity.RESULT_OK){
            // Help results follow the same move-to-top rule on listHelp, read from
            // HelpPublishActivity's slot.
            final PTHelpService hs = HelpPublishActivity.getHelpService();
            HelpPublishActivity.setHelpService(null);
            
            if(hs != null){
                listHelp.remove(hs);
                
                listHelp.add(0, hs);
                updateList();
                
                if(listVew != null){
                    listVew.setSelection(0);
                }
            }
            else{
                refreshData(false);
            }
        }
        else if(requestCode == ReqUpdateHelp && resultCode == Activity.RESULT_OK){
            final PTHelpService hs = HelpPublishActivity.getHelpService();
            HelpPublishActivity.setHelpService(null);
            
            if(hs != null){
                listHelp.remove(hs);
                
                listHelp.add(0, hs);
                updateList();
                
                if(listVew != null){
                    listVew.setSelection(0);
                }
            }
            else{
                refreshData(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch (id) {
        case R.id.left_title_layout:
            // Clicking the tab that is already active does nothing. A switch gives the new tab the
            // first colour and its underline view, and the other tab the second colour.
            if(isTime == false){
                leftTitleText.setTextColor(Color.argb(255, 38, 139, 242));
                rightTitleText.setTextColor(Color.argb(255, 102, 102, 102));

                view_right.setVisibility(View.INVISIBLE);
                view_left.setVisibility(View.VISIBLE);
                
                isTime = true;
                // Countdown entries belong to the help rows being left, so they are dropped.
                // refreshData(true) then empties the time list before loading, so rows from an
                // earlier visit are not shown while the request runs.
                mapTimeUp.clear();
                refreshData(true);
            }
            break;
        case R.id.right_title_layout:
            if(isTime == true){
                leftTitleText.setTextColor(Color.argb(255, 102, 102, 102));
                rightTitleText.setTextColor(Color.argb(255, 38, 139, 242));

                view_right.setVisibility(View.VISIBLE);
                view_left.setVisibility(View.INVISIBLE);
                
                // Switching to help also drops any countdown entries and empties listHelp first;
                // updateList starts the countdown once the new help rows are bound.
                isTime = false;
                mapTimeUp.clear();
                refreshData(true);
            }
            break;
        default:
            break;
        }
    }

    
    /**
     * Loads the current tab's services and, in the callback, replaces that list's contents in
     * place so the adapter keeps the same list object. With isClearList true, the list is emptied
     * and rebound first so the old rows disappear at once.
     */
    private void refreshData(boolean isClearList){
        // if clear first
        if(isClearList){
            if(this.isTime){
                listTime.clear();
                updateList();
                
            }
            else{
                listHelp.clear();
                updateList();
            }
        }
        
        // showing indicator.
        swipe_refresh.post(new Runnable() {
            @Override
            public void run() {
                swipe_refresh.setRefreshing(true);
            }
        });
        
        // The tab is read when the request starts; the callback fills the list chosen here, but
        // its updateList binds whichever tab is current when the result arrives.
        if(this.isTime){
            PTTimeService.getMyService(true, new PTTimeService.GetCallback() {
                
                @Override
                public void onServicesLoaded(List<PTTimeService> listTimeService) {
                    // A null result leaves the list empty instead of keeping the old rows.
                    if(listTime != null){
                        listTime.clear();
                        if(listTimeService != null){
                            listTime.addAll(listTimeService);
                        }
                    }
                    
                    updateList();
                    
                    
                    // delay for swipe refresh effect
                    swipe_refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss indicator.
                            swipe_refresh.setRefreshing(false);
                        }
                    }, 1000);
                }
            });
        }
        else {
            // The help query is called with the fixed arguments 0 and 20, and the list receives
            // only what it returns.
            PTHelpService.getMyService(0, 20, true, new PTHelpService.GetCallback() {
                
                @Override
                public void onServicesLoaded(List<PTHelpService> listHelpService) {
                    if(listHelp != null){
                        listHelp.clear();
                        if(listHelpService != null){
                            listHelp.addAll(listHelpService);
                        }
                    }
                    
                    updateList();
                    
                    
                    // delay for swipe refresh effect
                    swipe_refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss indicator.
                            swipe_refresh.setRefreshing(false);
                        }
                    }, 1000);
                }
            });
        }
    }
    
    /**
     * Looks the ListView up on first use, then sets the current tab's adapter and notifies it;
     * setting the adapter every time is what swaps the list between the two tabs.
     */
    private void updateList(){
        if(listVew == null){
            listVew = (ListView)findViewById(R.id.list);
        }

        if(this.isTime){
            listVew.setAdapter(adapterTime);
            adapterTime.notifyDataSetChanged();
        }
        else {
            listVew.setAdapter(adapterHelp);
            adapterHelp.notifyDataSetChanged();
            
            // Only help rows have countdowns. startTimeUp() does nothing if the tick chain is
            // already running. While paused, onResume() starts it instead.
            if(!isActivityPaused){
                startTimeUp();
            }
        }
    }
    
    /**
     * Synchronized, like startTimeUp and runTimeUp, so the flag and the Handler queue change
     * together.
     */
    private synchronized void stopTimeUp(){
        isTimeUpRunning = false;
    }
    
    /**
     * Runs at most one tick chain: the flag blocks repeat calls, and removing pending callbacks
     * drops a tick left over from before a pause, so a quick pause and resume does not leave two
     * chains running.
     */
    private synchronized void startTimeUp(){
        if(!isTimeUpRunning){
            isTimeUpRunning = true;
            mHander.removeCallbacksAndMessages(null);
            runTimeUp();
        }
    }
    
    /**
     * isTimeUpRunning gates the tick chain, and isActivityPaused stops updateList from starting it
     * while the activity is in the background.
     */
    private boolean isTimeUpRunning = false;
    private boolean isActivityPaused = false;
    /**
     * Maps each countdown label to the help service it counts down. Keys are recycled row views,
     * so each label has one entry, replaced on each bind.
     */
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<TextView, PTHelpService>();
    /**
     * Created with the activity on the main thread, so posted ticks run on that thread and may
     * change views.
     */
    private Handler mHander = new Handler();
    
    /**
     * One tick rewrites every registered label, then posts itself again for one second later while
     * the flag is still set.
     */
    private synchronized void runTimeUp(){
        if(isTimeUpRunning){
            Set<TextView> keySet = mapTimeUp.keySet();
            long now = System.currentTimeMillis();
            boolean hasTimeUp = false;
            for (TextView tv : keySet) {
                PTHelpService helpService = mapTimeUp.get(tv);
                // restTime is in milliseconds and hours are not wrapped at 24. Example: 90,061,000
                // ms gives hour 25, min 1 and sec 1, so the label reads 25:01:01.
                long restTime = helpService.getServiceTime() - now;
                if(restTime > 0){
                    long hour = restTime / HOUR;
                    long min = (restTime - HOUR * hour) / MINUTE;
                    long sec = (restTime - HOUR * hour - MINUTE * min) / SECOND;
                    
                    StringBuilder sb = new StringBuilder();
                    // Each part is zero-padded to at least two digits; hours of 100 or more print
                    // with three or more digits.
                    if(hour < 10){
                        sb.append("0");
                    }
                    sb.append(hour);
                    sb.append(":");
                    
                    if(min < 10){
                        sb.append("0");
                    }
                    sb.append(min);
                    sb.append(":");
                    
                    if(sec < 10){
                        sb.append("0");
                    }
                    sb.append(sec);
                    
                    tv.setText(sb.toString());
                }
                else{
                    // A label that has reached zero switches to overdue here; its map entry stays
                    // until the rebind removes it.
                    tv.setText(R.string.overdue);
                    hasTimeUp = true;
                }
            }
            
            // Any expiry rebinds the list, so getView applies the overdue colours and grey images
            // and takes those labels out of mapTimeUp.
            if(hasTimeUp){
                updateList();
            }
            
            // self call: run after 1 second
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runTimeUp();
                }
            }, 1000);
        }
    }
}
