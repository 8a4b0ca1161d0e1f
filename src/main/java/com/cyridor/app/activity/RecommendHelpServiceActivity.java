/*
 * Shows a list of help services, handed in through the static setListData before launch, and gives
 * each row a countdown that updates live. getView binds each row and registers the row's countdown
 * TextView with its service in mapTimeUp. runTimeUp starts in onResume and stops in onPause. While
 * it runs, it reposts itself on the main Handler once a second and rewrites those TextViews as
 * hh:mm:ss. When a countdown runs out, the row reads as overdue and the adapter is notified, so
 * getView restyles that row grey. Tapping a row hands its service to HelpServiceActivity through a
 * static setter, then starts that activity.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.ui.help.HelpServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.PTAsyncImageLoader.ImageCallback;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendHelpServiceActivity extends BaseActivity {
	
	/**
	 * Millisecond units used by runTimeUp to split a remaining time into hours, minutes and
	 * seconds.
	 */
	private final static long SECOND = 1000;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	
	/**
	 * Static, so setListData must be called before this activity is created. The title and the
	 * adapter both treat null as an empty list.
	 */
	private static List<PTHelpService> listData;

	public static void setListData(List<PTHelpService> list){
		listData = list;
	}

    private View waitingView;

    private ListView listVew;

    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

    /**
     * Created with the activity on the UI thread, so runnables posted here run on that thread and
     * may update the views.
     */
    private Handler mHander = new Handler();

    /**
     * Guards the one-second loop: runTimeUp reposts itself only while this is true, so clearing it
     * ends the loop after at most one more tick.
     */
    private boolean isTimeUpRunning = false;

    /**
     * Keyed by each row's countdown TextView. A recycled row view therefore replaces its old
     * service, and getView removes the key whenever a row needs no countdown.
     */
    private Map<TextView, PTHelpService> mapTimeUp = new HashMap<TextView, PTHelpService>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_help_service);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		listVew = (ListView) findViewById(R.id.list);
		// The adapter is a field initializer, so it already exists when onCreate attaches it.
		listVew.setAdapter(adapter);
		
		waitingView = findViewById(R.id.waiting);
		
		updateTitle();
	}
	
	private void updateTitle() {
		TextView title_count = (TextView) findViewById(R.id.title_count);

		if (listData != null) {
			title_count.setText("" + listData.size());
		} else {
			title_count.setText("0");
		}
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        startTimeUp();
    }

    @Override
	protected void onPause() {
        super.onPause();
        // Any run already posted stays queued. It runs once more, sees the flag is false and does
        // not repost.
        stopTimeUp();
    }

    public synchronized void stopTimeUp() {
    	isTimeUpRunning = false;
    }
    
    public synchronized void startTimeUp() {
    	// The flag check stops a second resume from starting a parallel loop. Clearing the Handler
    	// first drops a run still queued from the last loop, so only one chain ticks.
    	if (!isTimeUpRunning) {
    		isTimeUpRunning = true;
    		mHander.removeCallbacksAndMessages(null);
    		runTimeUp();
    	}
    }
    
    private synchronized void runTimeUp() {
        if (isTimeUpRunning) {
            Set<TextView> keySet = mapTimeUp.keySet();
            long now = System.currentTimeMillis();
            boolean hasTimeUp = false;
            
            for (TextView tv : keySet) {
            	PTHelpService helpService = mapTimeUp.get(tv);
            	// Example: restTime 3,725,000 gives hour 1, then min (3,725,000 - 3,600,000) /
            	// 60,000 = 2, then sec (125,000 - 120,000) / 1,000 = 5, so the text is "01:02:05".
            	long restTime = helpService.getServiceTime() - now;
            	if(restTime > 0) {
            		long hour = (long) (restTime / HOUR);
            		long min = (long) ((restTime - HOUR * hour)/MINUTE);
            		long sec = (long) ((restTime - HOUR * hour - MINUTE * min) / SECOND);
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
            		// A time already passed shows the overdue text instead of a negative
            		// countdown.
            		tv.setText(R.string.overdue);
            		hasTimeUp = true;
            	}
            }

		    if (hasTimeUp) {
		    	// Rebinding lets getView drop the overdue row from mapTimeUp and apply the grey
		    	// styling.
		    	adapter.notifyDataSetChanged();
		    }
		    
            // Reposting only inside the isTimeUpRunning branch is what stops the loop once
            // stopTimeUp clears the flag.
            mHander.postDelayed(new Runnable() {
				@Override
				public void run() {
					runTimeUp();
				}
            }, 1000);
        }
    }

    private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return listData == null ? 0 : listData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			if (view == null) {
				view = View.inflate(RecommendHelpServiceActivity.this, R.layout.publish_help_list_item, null);
			}
			
			// With a null list or a null entry, the inflated view is returned unbound.
			final PTHelpService helpService = (listData == null) ? null : listData.get(position);
			if (helpService == null) {
				return view;
			}
			
			View action_layout = view.findViewById(R.id.action_layout);
			action_layout.setVisibility(View.GONE);
			
			View action_layout_divider = view.findViewById(R.id.action_layout_divider);
			action_layout_divider.setVisibility(View.INVISIBLE);
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(RecommendHelpServiceActivity.this, HelpServiceActivity.class);
					// The service is handed over through a static setter, not through Intent
					// extras.
					HelpServiceActivity.setHelpService(helpService);
					startActivity(i);
				}
			});
			
			final View topPlaceholder = view.findViewById(R.id.placeholder_top);
			// INVISIBLE keeps the top spacing on the first row, and GONE collapses it on every
			// other row.
			if (position == 0) {
				topPlaceholder.setVisibility(View.INVISIBLE);
			} else {
				topPlaceholder.setVisibility(View.GONE);
			}
			
			TextView tag = (TextView) view.findViewById(R.id.tag);
			String strTag = helpService.getTag();
			if ((strTag == null) || (strTag.length() == 0)) {
				strTag = getString(R.string.empty_input);
			}
			tag.setText(strTag);
			
			TextView price = (TextView) view.findViewById(R.id.price);
			TextView price_unit = (TextView) view.findViewById(R.id.price_unit);
			// A negative price shows the buyer_define_price text and hides the unit. For example,
			// 12.5 shows "￥12.50".
			if (helpService.getPrice() >= 0.0) {
				price.setText(new DecimalFormat("￥#0.00").format(helpService.getPrice()));
				price_unit.setVisibility(View.VISIBLE);
			} else {
				price.setText(R.string.buyer_define_price);
				price_unit.setVisibility(View.INVISIBLE);
			}
			
			TextView apply = (TextView) view.findViewById(R.id.apply);
			apply.setText("" + helpService.getApply());
			
			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(helpService.getDescription());
			
			TextView location_address = (TextView) view.findViewById(R.id.location_address);
			location_address.setText(helpService.getAddress());
			
			TextView time_count = (TextView) view.findViewById(R.id.time_count);
			final boolean isTimeUP;
			final boolean isDraft;
			// Status 2 and status 10 get fixed text and no countdown. Other statuses count down to
			// getServiceTime, compared against currentTimeMillis as milliseconds.
			if (helpService.getStatus() == 2) {
				isTimeUP = false;
				isDraft = true;
				time_count.setText(R.string.not_publish);
				mapTimeUp.remove(time_count);
				
			} else if (helpService.getStatus() == 10) {
				isTimeUP = false;
				isDraft = false;
				time_count.setText(R.string.all_done);
				mapTimeUp.remove(time_count);
				
			} else {
				long restTime = helpService.getServiceTime() - System.currentTimeMillis();
				if (restTime > 0) {
					isTimeUP = false;
					isDraft = false;
					// Left blank here; the next runTimeUp tick fills it in within a second.
					time_count.setText(null);
					mapTimeUp.put(time_count, helpService);
				} else {
					isTimeUP = true;
					isDraft = false;
					time_count.setText(R.string.overdue);
					mapTimeUp.remove(time_count);
				}
			}
			
			final TextView apply_tail = (TextView) view.findViewById(R.id.apply_tail);
			final TextView apply_head = (TextView) view.findViewById(R.id.apply_head);
			// Overdue rows turn all their text dark gray. Status-2 rows grey only the countdown
			// and keep the price red.
			if (isTimeUP) {
				// 当前为已过期的服务
				time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				price.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				price_unit.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				apply.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				apply_tail.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				apply_head.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				
			} else {
				if (isDraft) {
					time_count.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
				} else {
					time_count.setTextColor(getResources().getColor(R.color.main_text_red_color));
				}
				price.setTextColor(getResources().getColor(R.color.main_text_red_color));
				price_unit.setTextColor(getResources().getColor(R.color.main_text_balck_color));
				apply.setTextColor(getResources().getColor(R.color.main_text_red_color));
				apply_tail.setTextColor(getResources().getColor(R.color.main_text_balck_color));
				apply_head.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			}

			View service_edit = view.findViewById(R.id.service_edit);
			View service_delete = view.findViewById(R.id.service_delete);
			View top_imgs_layout = view.findViewById(R.id.top_imgs_layout);
			
			final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
			final List<PTServiceImage> images = helpService.getImages();
			// Setting a null adapter detaches any pager adapter left over from a recycled row.
			if (images == null || images.size() == 0) {
				viewPager.setAdapter(null);
	        	top_imgs_layout.setVisibility(View.GONE);
			} else {
		        top_imgs_layout.setVisibility(View.VISIBLE);

		        // One page view is inflated per image, up front. The pager adds and removes these
		        // same views rather than creating new ones.
		        final View[] imgViewLayouts = new View[images.size()];
		        for (int mi = 0; mi < imgViewLayouts.length; mi++) {
		        	View imgView = View.inflate(RecommendHelpServiceActivity.this, R.layout.publish_list_image_item, null);
		        	imgViewLayouts[mi] = imgView;
		        }
		        
				viewPager.setAdapter(new PagerAdapter() {
		            @Override
		            public int getCount() {
		                return imgViewLayouts.length;  
		            }  
		              
		            @Override
		            public boolean isViewFromObject(View arg0, Object arg1) {  
		                return arg0 == arg1;  
		            }  
		            
		            @Override
		            public void destroyItem(View container, int position, Object object) {  
		                ((ViewPager) container).removeView(imgViewLayouts[position]);  
		            }  
		              
		            @Override
		            public Object instantiateItem(View container, int position) {
		                final ImageView imageView = ((ImageView) imgViewLayouts[position].findViewById(R.id.image));
		                final PTServiceImage si = images.get(position);
		                // The first load caches the bitmap on the model, greyed already for
		                // overdue rows. A cached bitmap is greyed again at display time when
		                // isTimeUP.
		                if(si.bitmap == null) {
				    		loader.loadBitmap(si.getUrl(), new ImageCallback() {
				    			@Override
				    			public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
				    				if (bitmap != null) {
				    					if (isTimeUP) {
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
		                	imageView.setImageBitmap(isTimeUP ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
		                }
		                
		                ((ViewPager) container).addView(imgViewLayouts[position], 0);
		                return imgViewLayouts[position];  
		            }  
		        });
				// The recycled pager would otherwise keep the listener from its previous row and
				// write page indexes into that row's service.
				viewPager.clearOnPageChangeListeners();
				viewPager.addOnPageChangeListener(new OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						helpService.imagePageIndex = arg0;
					}
					@Override
					public void onPageSelected(int position) {
						helpService.imagePageIndex = position;
					}
				});
				// Restores the page saved in imagePageIndex, so scrolling the list away and back
				// keeps the image position.
				viewPager.setCurrentItem(helpService.imagePageIndex);
			}
			
			return view;
		}
	};
	
}
