/*
 * Binds help-service list items into RecyclerView rows and drives a one-second countdown on the
 * rows whose service time is still ahead. setData replaces the items, clears the countdown
 * registry (mapTimeUp) and starts the ticker. Each bind then decides whether the row's time
 * TextView joins that registry or shows fixed status text. runTimeUp rewrites each registered
 * TextView every second and requests a full rebind once any countdown reaches zero, which moves
 * that row into its overdue state. Each row also gets an image ViewPager whose current page is
 * kept on the service object, so a rebind restores it.
 */
package com.cyridor.app.fx.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.ui.help.HelpServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.mapview.model.PTClusterItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.MyViewHolder> {
    /**
     * Durations in milliseconds, used by runTimeUp to split the remaining time into hours, minutes
     * and seconds.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private Activity mActivity;
    /**
     * Owned by the adapter: setData copies entries into it rather than keeping the caller's list.
     */
    private List<PTClusterItem> mDatas = new ArrayList<PTClusterItem>();
    /**
     * Countdown registry keyed by the row's TextView. When a recycled row is rebound to another
     * service, its entry is replaced or removed, so no stale countdown is left behind.
     */
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<>();

    /**
     * One loader shared by the image pagers of all rows.
     */
    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

    public HelpListAdapter(Activity context) {
        mActivity = context;
    }

    /**
     * The registry is cleared with the data because rows will be rebound and register again. A
     * null list just empties the adapter, and startTimeUp does nothing if the ticker already runs.
     */
    public void setData(List<PTClusterItem> newData) {
        mDatas.clear();
        mapTimeUp.clear();
        if (newData != null) {
            mDatas.addAll(newData);
        }
        notifyDataSetChanged();
        startTimeUp();
    }

    /**
     * Stopping only clears the flag. A tick that is already posted still runs once, sees the flag
     * off and does not post again.
     */
    public void clear() {
        mapTimeUp.clear();
        stopTimeUp();
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.publish_help_list_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int i) {
        PTClusterItem item = mDatas.get(i);
        final PTHelpService helpService = item.getHelpService();
        // Items without a help service return before any child view is touched, so the row keeps
        // whatever an earlier bind set.
        if (helpService == null) {
            return;
        }
        View view = holder.view;

        final View action_layout = view.findViewById(R.id.action_layout);
        action_layout.setVisibility(View.GONE);
        final View action_layout_divider = view.findViewById(R.id.action_layout_divider);
        action_layout_divider.setVisibility(View.INVISIBLE);
        // Hands the service to HelpServiceActivity through its static setter before starting it,
        // not through Intent extras. Taps on the image pager below do the same.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, HelpServiceActivity.class);
                HelpServiceActivity.setHelpService(helpService);
                mActivity.startActivity(i);
            }
        });

        View topPlaceholder = view.findViewById(R.id.placeholder_top);
        // INVISIBLE keeps the placeholder's space above the first row only. Every other row drops
        // it with GONE.
        if (i == 0) {
            topPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            topPlaceholder.setVisibility(View.GONE);
        }

        TextView tag = (TextView) view.findViewById(R.id.tag);
        String tagStr = helpService.getTag();
        if (tagStr == null || tagStr.length() == 0) {
            tagStr = mActivity.getString(R.string.empty_input);
        }
        tag.setText(tagStr);

        TextView price = (TextView) view.findViewById(R.id.price);
        TextView price_unit = (TextView) view.findViewById(R.id.price_unit);
        // A negative price means the buyer defines it: the label text is shown and the unit hidden
        // while keeping its space. Otherwise 12.5 formats as ￥12.50 and 0 as ￥0.00.
        if (helpService.getPrice() >= 0) {
            price.setText(new DecimalFormat("￥#0.00").format(helpService.getPrice()));
            price_unit.setVisibility(View.VISIBLE);
        } else {
            price.setText(R.string.buyer_define_price);
            price_unit.setVisibility(View.INVISIBLE);
        }

        final TextView apply = (TextView) view.findViewById(R.id.apply);
        apply.setText("" + helpService.getApply());

        final TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(helpService.getDescription());

        TextView location_address = (TextView) view.findViewById(R.id.location_address);
        location_address.setText(helpService.getAddress());

        boolean isDraft = false;
        TextView time_count = (TextView) view.findViewById(R.id.time_count);
        // Exactly one branch below runs. Drafts and finished services show fixed text, and a
        // future service time registers the TextView for the ticker. Anything else is overdue.
        // Each non-ticking branch removes the TextView from the registry, so a recycled row stops
        // counting.
        boolean isTimeUP;
        // status 2: not yet published, status 10: finished
        if (helpService.getStatus() == 2) {
            isDraft = true;
            time_count.setText(R.string.not_publish);
            mapTimeUp.remove(time_count);
            isTimeUP = false;
        } else if (helpService.getStatus() == 10) {
            time_count.setText(R.string.all_done);
            mapTimeUp.remove(time_count);
            isTimeUP = false;
        } else if (helpService.getServiceTime() - System.currentTimeMillis() > 0) {
            // Left blank here; the ticker writes the hh:mm:ss text on its next pass.
            time_count.setText(null);
            mapTimeUp.put(time_count, helpService);
            isTimeUP = false;
        } else {
            time_count.setText(R.string.overdue);
            mapTimeUp.remove(time_count);
            isTimeUP = true;
        }

        TextView apply_tail = (TextView) view.findViewById(R.id.apply_tail);
        TextView apply_head = (TextView) view.findViewById(R.id.apply_head);
        // Overdue rows grey out every number and label. Live rows use red for the time, price and
        // applicant count, except that drafts keep a grey time text.
        if (isTimeUP) {
            time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            price.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            price_unit.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            apply.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            apply_tail.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            apply_head.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
        } else {
            if (isDraft) {
                time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_dark_gray_color));
            } else {
                time_count.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
            }
            price.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
            price_unit.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
            apply.setTextColor(mActivity.getResources().getColor(R.color.main_text_red_color));
            apply_tail.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
            apply_head.setTextColor(mActivity.getResources().getColor(R.color.main_text_balck_color));
        }


        view.findViewById(R.id.service_edit);
        view.findViewById(R.id.service_delete);

        View top_imgs_layout = view.findViewById(R.id.top_imgs_layout);
        final List<PTServiceImage> images = helpService.getImages();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, HelpServiceActivity.class);
                HelpServiceActivity.setHelpService(helpService);
                mActivity.startActivity(i);
            }
        });
        // Final copy so that the pager and the image-load callbacks can read the overdue state
        // decided in this bind.
        final boolean fIsTimeUp = isTimeUP;
        // With no images the pager loses its adapter, so a recycled row does not keep pages from
        // another service.
        if (images == null || images.size() == 0) {
            viewPager.setAdapter(null);
            top_imgs_layout.setVisibility(View.GONE);
        } else {
            top_imgs_layout.setVisibility(View.VISIBLE);

            // One page view is inflated per image up front, and the anonymous PagerAdapter below
            // serves exactly those views.
            final View[] imgViewLayouts = new View[images.size()];
            for (int mi = 0; mi < imgViewLayouts.length; mi++) {
                View imgView = View.inflate(mActivity, R.layout.publish_list_image_item, null);
                imgViewLayouts[mi] = imgView;
            }
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return imgViewLayouts.length;
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    // instantiateItem returns the page view itself, so identity is the match.
                    return arg0 == arg1;
                }

                @Override
                public void destroyItem(View container, int position,
                                        Object object) {
                    ((ViewPager) container).removeView(imgViewLayouts[position]);
                }

                @Override
                public Object instantiateItem(View container, int position) {
                    final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);
                    final PTServiceImage si = images.get(position);
                    // si.bitmap caches the image on the service's image object, so later binds
                    // skip the load. For an overdue service the cached copy is already the grey
                    // version.
                    if (si.bitmap == null) {
                        loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                // A failed load leaves si.bitmap null, so this page loads again
                                // the next time it is instantiated.
                                if (bitmap != null) {
                                    if (fIsTimeUp) {
                                        si.bitmap = PTAsyncImageLoader.grey(bitmap);
                                        imageView.setImageBitmap(si.bitmap);
                                    } else {
                                        si.bitmap = bitmap;
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }, null);
                    } else {
                        // A cached bitmap is greyed again each time it is shown for an overdue
                        // service.
                        imageView.setImageBitmap(fIsTimeUp ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
                    }
                    ((ViewPager) container).addView(imgViewLayouts[position], 0);
                    return imgViewLayouts[position];
                }
            });

            // Old listeners are removed first because the ViewPager is recycled. A listener left
            // from an earlier bind would keep writing page indexes into a different service.
            viewPager.clearOnPageChangeListeners();

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Both callbacks store the page on the service object, which outlives the row,
                    // so setCurrentItem below restores the page after the row scrolls away and
                    // back.
                    helpService.imagePageIndex = position;
                }

                @Override
                public void onPageSelected(int position) {
                    helpService.imagePageIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            viewPager.setCurrentItem(helpService.imagePageIndex);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Guards the ticker loop. It is read and written only inside synchronized methods.
     */
    private boolean isTimeUpRunning = false;

    public synchronized void stopTimeUp() {
        isTimeUpRunning = false;
    }

    public synchronized void startTimeUp() {
        if (!isTimeUpRunning) {
            isTimeUpRunning = true;
            // Drops any pending tick before starting. Otherwise a tick left from before a stop
            // would see the flag on again and run a second loop beside the new one.
            mHander.removeCallbacksAndMessages(null);
            runTimeUp();
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter, and that thread must have one.
     */
    private Handler mHander = new Handler();

    /**
     * Each pass formats the remaining time of every registered row. For example, 3,725,000 ms left
     * gives hour 1, min 2, sec 5 and the text 01:02:05. Hours are not wrapped at 24, so 100 hours
     * shows as 100:00:00.
     */
    private synchronized void runTimeUp() {
        if (isTimeUpRunning) {
            Set<TextView> keySet = mapTimeUp.keySet();
            long now = System.currentTimeMillis();
            boolean hasTimeUp = false;
            for (TextView tv : keySet) {
                PTHelpService helpService = mapTimeUp.get(tv);
                long restTime = helpService.getServiceTime() - now;
                if (restTime > 0) {
                    long hour = restTime / HOUR;
                    long min = (restTime - HOUR * hour) / MINUTE;
                    long sec = (restTime - HOUR * hour - MINUTE * min) / SECOND;
                    StringBuilder sb = new StringBuilder();
                    if (hour < 10) {
                        sb.append("0");
                    }
                    sb.append(hour);
                    sb.append(":");
                    if (min < 10) {
                        sb.append("0");
                    }
                    sb.append(min);
                    sb.append(":");
                    if (sec < 10) {
                        sb.append("0");
                    }
                    sb.append(sec);
                    tv.setText(sb.toString());
                } else {
                    // A countdown that reached zero shows the overdue text at once. The full
                    // rebind below then moves the row to its overdue branch, which greys it and
                    // removes it from the registry.
                    tv.setText(R.string.overdue);
                    hasTimeUp = true;
                }
            }
            if (hasTimeUp) {
                notifyDataSetChanged();
            }
            // Reposts itself one second later for as long as the flag stays on. Only stopTimeUp
            // ends the loop.
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runTimeUp();
                }
            }, SECOND);
        }
    }

    /**
     * Holds only the row root, so every bind looks up the child views again by id.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        View view;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
