/*
 * Shows one help-service posting, which must be handed in through the static setter before launch:
 * its tag, price, description, address, status or countdown, an image pager, and a list of
 * applicants fetched asynchronously. onCreate wires the buttons according to whether the current
 * hub user posted the service, then calls updateTopViews and refreshHelperList. A one-second
 * Handler loop, started in onResume and stopped in onPause, rewrites the countdown text for every
 * view registered in mapTimeUp, and calls updateTopViews again once a deadline passes.
 * updateDragHeight resizes a placeholder so the content fills the expanded_menu height; it runs
 * after a delay on the first resume and after each applicant-list load.
 */
package com.cyridor.app.ui.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.fx.PersonalDataViewController;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTHelper;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.utils.AndroidShare;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.ysnowsslidingmenu.SlidingMenu;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HelpServiceActivity extends BaseActivity {
	private static final String Tag = "HelpServiceActivity";
	/**
	 * Millisecond units used by runTimeUp to split the remaining time into hours, minutes and
	 * seconds.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	
	public static final String KeyHelpService = "KeyHelpService";
	/**
	 * Shared formatter for applicant timestamps in addHelperToList.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	/**
	 * Static, so it must be set through setHelpService before the activity starts; when it is
	 * null, onCreate wires only the back button and looks up the sliding menu.
	 */
	private static PTHelpService helpService;

	public static void setHelpService(PTHelpService helpService) {
		HelpServiceActivity.helpService = helpService;
	}

	/**
	 * The current user's own application, found in refreshHelperList and passed to
	 * ApplyHelpActivity when it is present.
	 */
	private PTHelper myHelper;
	private SlidingMenu slidingMenu;
	private PersonalDataViewController personalDataFragment;
	/**
	 * True when the current user posted the service; it picks the wording of the price text when
	 * the price is negative.
	 */
	private boolean isMyService;

	private PTAsyncImageLoader loader = new PTAsyncImageLoader();

	/**
	 * Views whose text is a live countdown, each mapped to the service it counts down to;
	 * runTimeUp stops itself when this map is empty.
	 */
	private Map<TextView, PTHelpService> mapTimeUp = new HashMap<TextView, PTHelpService>();
	private Handler mHander = new Handler();
	/**
	 * Keeps startTimeUp from posting a second tick chain while one is already running.
	 */
	private boolean isTimeUpRunning = false;

	/**
	 * Set once the see-all button is tapped, so later refreshes list every applicant instead of
	 * only the first.
	 */
	private boolean isShowAllApply = false;
	/**
	 * Makes the delayed height measurement in onResume happen on the first resume only.
	 */
	private boolean isSetDragViewHeight = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_service);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		slidingMenu = (SlidingMenu) findViewById(R.id.expanded_menu);

		if (helpService != null) {
			View btn_share = findViewById(R.id.btn_share);
			btn_share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AndroidShare as = new AndroidShare(
							HelpServiceActivity.this, "来自极时间", null);
					as.show();
				}
			});

			final View bottom_layout = findViewById(R.id.bottom_layout);
			HubUser hubUser = HubUser.current();
			Log.d(Tag, "helpService.getUserID()="+helpService.getUserID());
			// The owner is detected by comparing the hub user's name with the service's user ID;
			// owners get no bottom bar, and so no apply button.
			if (hubUser!=null && hubUser.getName().equals(helpService.getUserID())) {
				bottom_layout.setVisibility(View.GONE);
				isMyService = true;
			} else {
				isMyService = false;
				// For other users, the bottom bar is shown only while the sliding menu reports
				// page one.
				slidingMenu.setOnPageChangeListener(new SlidingMenu.OnPageChangeListener() {
					
					@Override
					public void onPageChanged(boolean isPageOne) {
						if (isPageOne) {
							bottom_layout.setVisibility(View.VISIBLE);
						} else {
							bottom_layout.setVisibility(View.GONE);
						}
					}
				});

				View btn_apply = findViewById(R.id.btn_apply);
				btn_apply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (helpService!=null) {
							Log.d(Tag, helpService.toString());
							// Request code 116 must match onActivityResult, which reloads the
							// applicants after a successful apply.
							Intent i = new Intent(HelpServiceActivity.this, ApplyHelpActivity.class);
							if (myHelper!=null) {
								i.putExtra("KeyHelper", myHelper);
							}
							i.putExtra("KeyPrice", helpService.getPrice());
							i.putExtra("KeyHelpID", helpService.getId());
							Log.d(Tag, "helpService.getId()="+helpService.getId());
							startActivityForResult(i, 116);
						}
					}
				});
			}

			// isMyService has to be set before this call, because updateTopViews reads it to
			// choose the price text.
			updateTopViews();

			refreshHelperList();

			View fragment_container = findViewById(R.id.fragment_container);
			// The controller for the poster's personal data is released in onDestroy.
			personalDataFragment = PersonalDataViewController.getInstance(helpService.getUserID(),
					fragment_container,
					HelpServiceActivity.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 116
				&& resultCode == RESULT_OK) {
			refreshHelperList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// startTimeUp does nothing if a tick chain is already running, so resuming repeatedly
		// starts no duplicate loops.
		startTimeUp();
		
		if (!isSetDragViewHeight) {
			isSetDragViewHeight = true;
			// The one-second delay gives the first layout pass time to finish, because
			// updateDragHeight reads getHeight values, which are still zero before layout.
			mHander.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateDragHeight();
				}
			}, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Only clears the flag; the tick already posted still runs once, sees the flag is false
		// and does not reschedule.
		stopTimeUp();
	}

	@Override
	protected void onDestroy() {
		if (personalDataFragment != null) {
			personalDataFragment.onDestroy();
			personalDataFragment = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Adds the top body's margins and height; when that sum is below the menu's height, the
	 * placeholder gets the difference minus the drag hint's height and 30 px. For example, with a
	 * full height of 1600, a top height of 1000 and a hint of 100, the placeholder becomes 470.
	 * When the sum is not smaller, the placeholder keeps its previous height.
	 */
	private void updateDragHeight() {
		View expanded_menu = findViewById(R.id.expanded_menu);
		final int fullHeight = expanded_menu.getHeight();
		Log.i(Tag, "fullHeight=" + fullHeight);
		View item_main_body = findViewById(R.id.item_main_body);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item_main_body
				.getLayoutParams();
		Log.i(Tag, "layoutParams.topMargin=" + layoutParams.topMargin);
		Log.i(Tag, "item_main_body.getHeight()=" + item_main_body.getHeight());
		Log.i(Tag, "layoutParams.bottomMargin=" + layoutParams.bottomMargin);
		int topHeight = layoutParams.topMargin + item_main_body.getHeight()
				+ layoutParams.bottomMargin;
		Log.i(Tag, "topHeight=" + topHeight);
		if (topHeight < fullHeight) {
			View drag_hint = findViewById(R.id.drag_hint);
			View view_placeholder = findViewById(R.id.view_placeholder);
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) view_placeholder
					.getLayoutParams();
			layoutParams1.height = fullHeight - topHeight
					- drag_hint.getHeight() - 30;
			Log.i(Tag, "rest Height=" + layoutParams1.height);
			view_placeholder.setLayoutParams(layoutParams1);
			findViewById(R.id.drag_hint_view).setVisibility(View.VISIBLE);
		}
	}
	
	private void updateTopViews() {
		TextView tag = (TextView) findViewById(R.id.tag);
		String tagStr = helpService.getTag();
		if (tagStr == null || tagStr.length() == 0) {
			tagStr = getString(R.string.empty_input);
		}
		tag.setText(tagStr);

		TextView price = (TextView) findViewById(R.id.price);
		TextView price_unit = (TextView) findViewById(R.id.price_unit);
		// A negative price means the buyer sets the price. Otherwise it is formatted with two
		// decimals, so 12.5 shows as "￥12.50".
		if (helpService.getPrice()>=0) {
			price.setText(new DecimalFormat("￥#0.00").format(helpService
					.getPrice()));
			price_unit.setVisibility(View.VISIBLE);
		} else {
			price.setText(
					isMyService?R.string.buyer_define_price:R.string.buyer_define_price_2);
			price_unit.setVisibility(View.INVISIBLE);
		}

		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText(helpService.getDescription());

		TextView location_address = (TextView) findViewById(R.id.location_address);
		location_address.setText(helpService.getAddress());

		TextView time_count = (TextView) findViewById(R.id.time_count);
		boolean isDraft = false;
		boolean isTimeUp = false;
		// status 2: draft, status 10: done
		if (helpService.getStatus()==2) {
			isDraft = true;
			time_count.setText(R.string.not_publish);
			// Each non-countdown branch unregisters the view, because runTimeUp calls this method
			// again when a deadline passes; removing the entry lets the map empty and the loop
			// stop.
			mapTimeUp.remove(time_count);
		} else if (helpService.getStatus()==10) {
			time_count.setText(R.string.all_done);
			mapTimeUp.remove(time_count);
		} else if (helpService.getServiceTime()-System.currentTimeMillis()>0) {
			time_count.setText(null);
			mapTimeUp.put(time_count, helpService);
		} else {
			time_count.setText(R.string.overdue);
			mapTimeUp.remove(time_count);
			isTimeUp = true;
		}

		TextView apply_tail = (TextView) findViewById(R.id.apply_tail);
		TextView apply_head = (TextView) findViewById(R.id.apply_head);
		TextView apply = (TextView) findViewById(R.id.apply);
		// Overdue services grey every text and the images; active ones use red and black, except
		// that a draft's status text stays grey.
		if (isTimeUp) {
			time_count.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
			price.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
			price_unit.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
			apply.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
			apply_tail.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
			apply_head.setTextColor(getResources().getColor(
					R.color.main_text_dark_gray_color));
		} else {
			if (isDraft) {
				time_count.setTextColor(getResources().getColor(
						R.color.main_text_dark_gray_color));
			} else {
				time_count.setTextColor(getResources().getColor(
						R.color.main_text_red_color));
			}
			price.setTextColor(getResources().getColor(
					R.color.main_text_red_color));
			price_unit.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			apply.setTextColor(getResources().getColor(
					R.color.main_text_red_color));
			apply_tail.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			apply_head.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
		}

		// refresh helpService images
		final View top_imgs_layout = findViewById(R.id.top_imgs_layout);
		final List<PTServiceImage> images = helpService.getImages();
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// A final copy of isTimeUp for use inside the adapter's callbacks.
		final boolean isTimeUpCaptured = isTimeUp;
		if (images != null && images.size() != 0) {
			top_imgs_layout.setVisibility(View.VISIBLE);
			// One page view is inflated per image up front and reused by instantiateItem and
			// destroyItem.
			final View[] imgViewLayouts = new View[images.size()];
			for (int i = 0; i < imgViewLayouts.length; i++) {
				View imgView = View.inflate(HelpServiceActivity.this,
						R.layout.publish_list_image_item, null);
				imgViewLayouts[i] = imgView;
			}
			viewPager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object obj) {
					return view == obj;
				}

				@Override
				public int getCount() {
					return imgViewLayouts.length;
				}

				@Override
				public void destroyItem(View container, int position,
						Object object) {
					((ViewPager) container).removeView(imgViewLayouts[position]);
				}

				@Override
				public Object instantiateItem(View container, final int position) {
					final ImageView imageView = (ImageView) imgViewLayouts[position]
							.findViewById(R.id.image);
					final PTServiceImage si = images.get(position);
					// The loaded bitmap is cached on the image object; for overdue services the
					// loader callback caches a greyed copy, and later pages pass the cached bitmap
					// through grey again.
					if (si.bitmap == null) {
						loader.loadBitmap(si.getUrl(),
								new PTAsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Bitmap bitmap, String imageUrl,
											String info) {
										if (bitmap != null) {
											if (isTimeUpCaptured) {
												si.bitmap = PTAsyncImageLoader
														.grey(bitmap);
												imageView
														.setImageBitmap(si.bitmap);
											} else {
												si.bitmap = bitmap;
												imageView
														.setImageBitmap(bitmap);
											}
										}
									}
								}, null);
					} else {
						imageView.setImageBitmap(isTimeUpCaptured ? PTAsyncImageLoader.grey(si.bitmap) : si.bitmap);
					}
					((ViewPager) container).addView(imgViewLayouts[position], 0);
					return imgViewLayouts[position];
				}
			});
			// updateTopViews can run again from runTimeUp, so old listeners are cleared first to
			// keep them from piling up.
			viewPager.clearOnPageChangeListeners();
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// The page index is stored on the service object, so a rebuilt adapter reopens
					// on the same image.
					helpService.imagePageIndex = position;
				}

				@Override
				public void onPageSelected(int position) {
					helpService.imagePageIndex = position;
				}
			});
			viewPager.setCurrentItem(helpService.imagePageIndex);
		} else {
			// Without images, the adapter is detached and the image area is hidden.
			viewPager.setAdapter(null);
			top_imgs_layout.setVisibility(View.GONE);
		}

		updateApplyNumber();
	}
	
	/**
	 * The applicant count appears in two views and is taken from the service's apply value.
	 */
	private void updateApplyNumber() {
		TextView apply = (TextView) findViewById(R.id.apply);
		TextView apply_2 = (TextView) findViewById(R.id.apply_2);
		apply.setText(""+helpService.getApply());
		apply_2.setText(""+helpService.getApply());
	}

	private void refreshHelperList() {
		if (helpService != null) {
			// Requests up to 1000 applicants starting from offset 0; the callback rebuilds
			// apply_list from scratch each time.
			PTHelper.getHelperByHelpServiceID(helpService.getId(),
					0, 1000, true, new PTHelper.GetCallback() {
						@Override
						public void onResult(final List<PTHelper> helperList) {
							LinearLayout apply_list = (LinearLayout) findViewById(R.id.apply_list);
							apply_list.removeAllViews();
							
							final View btn_see_all = findViewById(R.id.btn_see_all);
							if (helperList != null && helperList.size() != 0) {
								// The count shown is the size of the fetched list, which replaces
								// the service's stored value.
								helpService.setApply(helperList.size());
								
								HubUser hubUser = HubUser.current();
								if (hubUser != null && hubUser.getName()!=null) {
									String username = hubUser.getName();
									// Looks for the current user's own application; if one is
									// found, the apply button reads as edit and myHelper is kept
									// for ApplyHelpActivity.
									for (PTHelper helper : helperList) {
										if (username.equals(helper.getUserID())) {
											TextView btn_apply = (TextView)findViewById(R.id.btn_apply);
											btn_apply.setText(R.string.apply_help_edit);
											myHelper = helper;
											break;
										}
									}
								}
								
								if (isShowAllApply) {
									btn_see_all.setVisibility(View.GONE);
									addHelpersToList(helpService, helperList);
								} else {
									// In collapsed mode only the first applicant is shown; it is
									// removed from the list, so the see-all listener that captures
									// this list appends only the rest.
									boolean isOnlyOne = helperList.size()==1;
									PTHelper helper = helperList.get(0);
									addHelperToList(helpService, helper);
									helperList.remove(helper);
									
									if(isOnlyOne){
										btn_see_all.setVisibility(View.GONE);
									} else {
										btn_see_all.setVisibility(View.VISIBLE);
										btn_see_all.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												isShowAllApply = true;
												addHelpersToList(helpService, helperList);
												btn_see_all.setVisibility(View.GONE);
												// The list just got taller, so the placeholder is
												// measured again after the next layout.
												final View applyListView = findViewById(R.id.apply_list);
												applyListView.getViewTreeObserver().addOnGlobalLayoutListener(
														new ViewTreeObserver.OnGlobalLayoutListener() {
															@Override
															public void onGlobalLayout() {
																applyListView.getViewTreeObserver()
																		.removeGlobalOnLayoutListener(this);
																updateDragHeight();
															}
														});
											}
										});
									}
								}
							} else {
								// A null or empty result hides see-all and resets the count to
								// zero.
								btn_see_all.setVisibility(View.GONE);
								helpService.setApply(0);
							}
							
							updateApplyNumber();
							
							// Re-measures the placeholder, since the applicant list height has
							// changed.
							updateDragHeight();
						}
				
					});
		}
	}

	private void addHelpersToList(final PTHelpService helpService, 
			final List<PTHelper> helperList) {
		for (PTHelper helper : helperList) {
			addHelperToList(helpService, helper);
		}
	}
	
	/**
	 * Inflates one applicant row and appends it to apply_list. Tapping the row opens
	 * BuyHelperActivity only for the service's owner. The avatar is filled asynchronously: first
	 * the profile is fetched, then its avatar image is loaded.
	 */
	private void addHelperToList(final PTHelpService helpService, final PTHelper helper) {
		LinearLayout apply_list = (LinearLayout) findViewById(R.id.apply_list);
		View view = View.inflate(this, R.layout.apply_list_item, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HubUser hubUser = HubUser.current();
				if (hubUser!=null && hubUser.getName()!=null &&
						helpService!=null &&
						hubUser.getName().equals(helpService.getUserID())) {
					Intent i = new Intent(HelpServiceActivity.this, BuyHelperActivity.class);
					i.putExtra("KeyHelper", helper);
					i.putExtra("KeyTag", helpService.getTag());
					i.putExtra("KeyHelperCount", helpService.getApply());
					i.putExtra("KeyServiceTime", helpService.getServiceTime());
					startActivity(i);
				}
			}
		});
		
		apply_list.addView(view);

		TextView desc = (TextView) view.findViewById(R.id.desc);
		desc.setText(helper.getDescription());

		TextView time = (TextView) view.findViewById(R.id.time);
		// The applicant's timestamp is taken as milliseconds since the epoch.
		time.setText(formatter.format(new Date(helper.getTimestamp())));

		final CircleImageView avatar = (CircleImageView)view.findViewById(R.id.avatar);
		PTProfile.getUserProfile(helper.getUserID(), new PTProfile.GetProfileCallback() {
			@Override
			public void getProfileCallback(PTProfile profile) {
				if (profile!=null) {
					String avatarURl = profile.getAvator();
					if (avatarURl!=null && avatarURl.length()>0) {
						loader.loadBitmap(
								avatarURl,
								new PTAsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap bitmap,
											String imageUrl, String info) {
										if (bitmap != null) {
											avatar.setImageBitmap(bitmap);
										}
									}
								}, null);
					}
				}
			}
		});
	}

	/**
	 * Only clears the flag; runTimeUp checks it before each tick.
	 */
	public synchronized void stopTimeUp() {
		isTimeUpRunning = false;
	}

	/**
	 * Starts the tick chain only when it is not already running.
	 */
	public synchronized void startTimeUp() {
		if (!isTimeUpRunning) {
			isTimeUpRunning = true;
			runTimeUp();
		}
	}

	/**
	 * Runs one tick and reschedules itself every second while the flag stays set.
	 */
	private synchronized void runTimeUp() {
		if (isTimeUpRunning) {
			// With no registered countdowns, the loop stops; the next onResume starts it again.
			if (mapTimeUp.size() == 0) {
				stopTimeUp();
			} else {
				Set<TextView> keySet = mapTimeUp.keySet();
				long now = System.currentTimeMillis();
				boolean hasTimeUp = false;
				for (TextView tv : keySet) {
					PTHelpService helpService = mapTimeUp.get(tv);
					long restTime = helpService.getServiceTime()-now;
					if (restTime>0) {
						// For example, 3,725,000 ms left gives hour 1, min 2 and sec 5, shown as
						// "01:02:05". There is no day unit, so large values show hours above 99
						// with more digits.
						long hour = restTime/HOUR;
						long min = (restTime-hour*HOUR)/MINUTE;
						long sec = (restTime-hour*HOUR-min*MINUTE)/SECOND;
						StringBuilder sb = new StringBuilder();
						if (hour<10) {
							sb.append("0");
						}
						sb.append(hour);
						sb.append(":");
						if (min<10) {
							sb.append("0");
						}
						sb.append(min);
						sb.append(":");
						if (sec<10) {
							sb.append("0");
						}
						sb.append(sec);

						tv.setText(sb.toString());
					} else {
						tv.setText(R.string.overdue);
						hasTimeUp = true;
					}
				}
				// updateTopViews is called after the loop, not inside it; it removes the expired
				// view from mapTimeUp, which must not change while its key set is being iterated.
				if(hasTimeUp){
					updateTopViews();
				}
				// The next tick is posted with the same one-second delay on mHander.
				mHander.postDelayed(new Runnable() {
					@Override
					public void run() {
						runTimeUp();
					}
				}, 1000);
			}
		}
	}
}
