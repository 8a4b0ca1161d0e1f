/*
 * Shows the current user's favorites, filling each row from a time service and a seller profile
 * that are fetched lazily. refreshData asks PTFavorite.getMyFavorites for the list, replaces
 * listData, then updates the title and reattaches the adapter. getView looks up the service and
 * the profile in two in-memory maps. On a miss it starts a fetch whose callback stores the result
 * and calls notifyDataSetChanged, so the row is rebound once data arrives. Until then the row
 * shows an empty tag and name, a zero price and a fixed distance, and tapping it does nothing.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTFavorite;
import com.cyridor.app.model.PTFavorite.GetCallback;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTProfile.GetProfileCallback;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.PTTimeService.GetOneCallback;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.PTAsyncImageLoader.ImageCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendTimeServiceActivity extends BaseActivity {
	
    private View waitingView;
    /**
     * Never null. refreshData clears and refills it in place, so the adapter's count always
     * follows it.
     */
    private List<PTFavorite> listData = new ArrayList<PTFavorite>();
    private ListView listVew;
    /**
     * Filled under the loaded service's getId but read under favorite.getServiceID, so a row hits
     * the cache only when those two values match.
     */
    private Map<String, PTTimeService> mapService = new HashMap<String, PTTimeService>();
    private Map<String, PTProfile> mapProfile = new HashMap<String, PTProfile>();

    private PTAsyncImageLoader loader = new PTAsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_time_service);
		
		// RESULT_CANCELED is set up front, so the caller receives it however this
		// screen closes.
		setResult(RESULT_CANCELED);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		updateTitle();
		
		waitingView = findViewById(R.id.waiting);
		// Passing false keeps the current rows on screen while the fetch runs; passing true
		// empties the list first.
		refreshData(false);
	}

	private void updateTitle() {
		TextView title_count = (TextView) findViewById(R.id.title_count);
		title_count.setText("" + listData.size());
	}
	
	private void refreshData(final boolean isClearList) {
		if (isClearList) {
			listData.clear();
			updateList();
		}
		
		// Stays visible until the getMyFavorites callback hides it.
		waitingView.setVisibility(View.VISIBLE);

		PTFavorite.getMyFavorites(new GetCallback() {
			@Override
			public void getCallback(List<PTFavorite> list) {
				// Cleared again in the callback, so a refresh with isClearList false still
				// replaces the list rather than appending to it.
				listData.clear();
				if (list != null) {
					listData.addAll(list);
				}
				updateTitle();
				updateList();
		    	
		    	waitingView.setVisibility(View.GONE);
			}
		});
	}
	
    private void updateList() {
		// Looked up on first use, because onCreate never assigns listVew.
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
				view = View.inflate(RecommendTimeServiceActivity.this, R.layout.favorite_list_item, null);
			}
			
			View topPlaceholder = view.findViewById(R.id.placeholder_top);
			if (position == 0) {
				topPlaceholder.setVisibility(View.INVISIBLE);
			} else {
				topPlaceholder.setVisibility(View.GONE);
			}

			final PTFavorite favorite = listData.get(position);
			final PTTimeService timeService = mapService.get(favorite.getServiceID());
			// On a miss the row binds with empty values now. The callback stores the result and
			// rebinds every row, while a null result stores nothing.
			if (timeService == null) {
				PTTimeService.getServiceByID(favorite.getServiceID(), new GetOneCallback() {
					@Override
					public void onServiceLoaded(PTTimeService data) {
						if (data != null) {
							mapService.put(data.getId(), data);
							notifyDataSetChanged();
						}
					}
				});
			}
			
			TextView name = (TextView) view.findViewById(R.id.name);
			// Looked up and stored under the favorite's seller value.
			PTProfile profile = mapProfile.get(favorite.getSeller());
			if (profile == null) {
				PTProfile.getUserProfile(favorite.getSeller(), new GetProfileCallback() {
					@Override
					public void getProfileCallback(PTProfile profile) {
						if (profile != null) {
							mapProfile.put(favorite.getSeller(), profile);
							notifyDataSetChanged();
						}
					}
				});
				
				name.setText(null);
				
			} else {
				name.setText(profile.getNickname());
			}
			
			final View item_main_body = view.findViewById(R.id.item_main_body);
			item_main_body.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
			    	// timeService is captured at bind time, so a row bound before its service
			    	// loaded stays untappable until it is rebound.
			    	if (timeService != null) {
			    		Intent i = new Intent(RecommendTimeServiceActivity.this, TimeServiceActivity.class);
			    		// putExtra takes the service as a Serializable or Parcelable, so the next
			    		// screen receives its own copy.
			    		i.putExtra("KeyTimeService", timeService);
			    		startActivity(i);
			    	}
				}
			});
			
			final TextView tag = (TextView) view.findViewById(R.id.tag);
			if (timeService != null) {
				String tagStr = timeService.getTag();
				if ((tagStr == null) || (tagStr.length() == 0)) {
					tagStr = getString(R.string.empty_input);
				}
				tag.setText(tagStr);
			} else {
				tag.setText(null);
			}
			
			TextView price = (TextView) view.findViewById(R.id.price);
			if (timeService != null) {
				// For example, a price of 8 is shown as "￥8.00".
				price.setText(new DecimalFormat("￥#0.00").format(timeService.getPrice()));
			} else {
				price.setText(new DecimalFormat("￥#0.00").format(0));
			}
			
			TextView distance = (TextView) view.findViewById(R.id.distance);
			if (timeService != null) {
				distance.setText(new DecimalFormat("#0.00m").format(timeService.getDistance()));
				
			} else {
				// TODO 需从位置服务计算距离
				distance.setText(new DecimalFormat("#0.00m").format(1.37));
			}
			
			// The service's image URLs are wrapped as PTServiceImage pages; no service or no
			// images leaves the pager empty.
			List<PTServiceImage> images = (timeService == null) ? null : PTServiceImage.fromUrls(timeService.getImages());
			final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
			if (images == null || images.size() == 0) {
	        	viewPager.setAdapter(null);
			} else {
				final List<PTServiceImage> list = images;

		        final View[] imgViewLayouts = new View[images.size()];
		        for (int mi = 0; mi < imgViewLayouts.length; mi++) {
		        	View imgView = View.inflate(RecommendTimeServiceActivity.this, R.layout.publish_list_image_item, null);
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
		                PTServiceImage si = list.get(position);
		                
			    		// Unlike the help-service list, no bitmap is cached on the model here, so
			    		// each time a page is instantiated the image is loaded through loader
			    		// again.
			    		loader.loadBitmap(si.getUrl(), new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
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
