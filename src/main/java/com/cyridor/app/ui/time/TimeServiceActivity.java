/*
 * Shows one time-service listing: its type, tag, price, description, distance, seller profile,
 * image pager, favorite state and the first reviews. onCreate takes the service from the launching
 * intent, or fetches it by ID when only that is given, and then calls initView. initView fills the
 * fixed fields and starts the profile, favorite and review loads, whose callbacks update views
 * later. Whether the current user owns the service decides which controls appear: the owner gets a
 * link to their own profile editor, anyone else gets buy, favorite and chat buttons. listFavorite
 * is the state shared by the favorite button handler, refreshFavorite and updateFavoriteView.
 */
package com.cyridor.app.ui.time;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.CommentsActivity;
import com.cyridor.app.activity.LookImageActivity;
import com.cyridor.app.activity.UserInfoDetails2Activity;
import com.cyridor.app.activity.UserinfoDetails1Activity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.PersonalDataViewController;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTFavorite;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReview;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.AndroidShare;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.ysnowsslidingmenu.SlidingMenu;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeServiceActivity extends BaseActivity {

    private static final String Tag = "TimeServiceActivity";
	private PTTimeService timeService;
	/**
	 * Distance passed in under KeyTimeDistance, 0 when absent; initView truncates it to whole
	 * meters for display.
	 */
	private double distanceLag;
	/**
	 * Set by initView from the owner check.
	 */
	private boolean isMyService;
	private View view_bootom_divider;
	private PersonalDataViewController personalDataFragment;
	private SlidingMenu slidingMenu;
	private ArrayList<PTReview> reviews;
	/**
	 * Seller avatar URL, filled only when the profile callback returns, so a chat opened before
	 * that passes null.
	 */
	private String  avatarURl;
	private PTAsyncImageLoader loader = new PTAsyncImageLoader();
	/**
	 * Intent extra keys; a serialized service under KeyTimeService wins, and KeyTimeServiceID is
	 * read only when it is absent.
	 */
	public static final String KeyTimeService = "KeyTimeService";
	public static final String KeyTimeServiceID = "KeyTimeServiceID";
	public static final String KeyTimeDistance = "KeyTimeDistance";
	/**
	 * Guards onResume so its delayed post is scheduled at most once per activity instance, though
	 * onResume runs on every return.
	 */
	private boolean isSetDragViewHeight = false;
	/**
	 * Set when the user opens the full comment screen; refreshReviews then lists every fetched
	 * review and hides the see-all button.
	 */
	private boolean isShowAllApply = false;

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		setContentView(R.layout.activity_time_service);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent i = getIntent();
		// When neither extra yields a service, or the fetch returns null, initView never runs and
		// only the back button is wired.
		timeService = (PTTimeService) i.getSerializableExtra(KeyTimeService);
		distanceLag = i.getDoubleExtra(KeyTimeDistance, 0);
		if (timeService == null) {
			String serviceID = i.getStringExtra(KeyTimeServiceID);
			if (serviceID != null) {
				// initView is called from the fetch callback, so all views are filled only after
				// the service arrives.
				PTTimeService.getServiceByID(serviceID, new PTTimeService.GetOneCallback() {
					@Override
					public void onServiceLoaded(PTTimeService service) {
						if (service != null) {
							TimeServiceActivity.this.timeService = service;
							initView();
						}
					}
				});
			}
		} else {
			initView();
		}
	}

    /**
     * Shows the sold count and puts the comment header into the same "not evaluated" state as
     * updateCommentNumber(0), which stays until reviews load.
     */
    private void initComments(){
        TextView authentication_value = (TextView) findViewById(R.id.authentication_value);
        // The string concatenation makes setText receive text rather than a number.
        authentication_value.setText(""+timeService.getSoldNumber());

        TextView comment_2=(TextView)findViewById(R.id.comment_2);
        TextView comment_head_2=(TextView)findViewById(R.id.comment_head_2);
        TextView comment_tail_2=(TextView)findViewById(R.id.comment_tail_2);
        comment_head_2.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
        comment_head_2.setText(getString(R.string.temporary_not_evaluate));
        comment_2.setVisibility(View.GONE);
        comment_tail_2.setVisibility(View.GONE);
    }
	/**
	 * Needs timeService to be non-null; it is dereferenced throughout.
	 */
	private void initView() {
        initComments();

		view_bootom_divider = findViewById(R.id.bottom_divider);
		View bottom_layout = findViewById(R.id.bottom_layout);
		View btn_favorite = findViewById(R.id.btn_favorite);
		View btn_share = findViewById(R.id.btn_share);
		FloatingActionButton chat_icon=(FloatingActionButton)findViewById(R.id.chat_icon);



		// 分享
		View avatar = findViewById(R.id.avatar);
		final TextView username = (TextView) findViewById(R.id.username);
		btn_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidShare as = new AndroidShare(TimeServiceActivity.this, "来自极时间", null);
				as.show();

			}
		});
		HubUser hubUser = HubUser.current();
		Log.d(Tag, "helpService.getUserID()=" + timeService.getUserID());
		// Compares the logged-in user's name with the service's user ID; with nobody logged in the
		// service is treated as someone else's.
		if (hubUser != null && hubUser.getName().equals(timeService.getUserID())) {
			view_bootom_divider.setVisibility(View.GONE);
			bottom_layout.setVisibility(View.GONE);
			btn_favorite.setVisibility(View.GONE);
			chat_icon.setVisibility(View.GONE);
            isMyService = true;
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击头像进入我的个人信息（修改头像，个人信息）
					Intent intent = new Intent();
					intent.setClass(TimeServiceActivity.this, UserinfoDetails1Activity.class);
					startActivity(intent);
				}
			});
		} else {
            isMyService = false;
			view_bootom_divider.setVisibility(View.VISIBLE);




			//点击头像查看对方的个人信息
			avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(TimeServiceActivity.this, UserInfoDetails2Activity.class);
						intent.putExtra("user_name", timeService.getUserID());
						// Reads the nickname at click time, so before the profile loads it sends
						// the layout's default text.
						intent.putExtra("nick_name",username.getText().toString());
						// The relation is looked up on each click, so it reflects the contact list
						// at that moment.
						intent.putExtra("relation", PTContactManager.getInstance().RelationThisPerson(timeService.getUserID()));
						startActivity(intent);
					}
			});

            View btn_apply = findViewById(R.id.btn_apply);
            btn_apply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (timeService != null) {
                        Log.d(Tag, timeService.toString());
                        // The whole service object is passed on, not just its ID.
                        Intent i = new Intent(TimeServiceActivity.this, BuyTimeServiceActivity.class);
                        i.putExtra(KeyTimeService, timeService);
                        startActivity(i);
                    }
                }
            });

            btn_favorite.setVisibility(View.VISIBLE);
            btn_favorite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle rule: an empty list means not favorited, so a new record is created;
                    // otherwise every held record is deleted.
                    if (listFavorite == null || listFavorite.size() == 0) {
                        HubUser hubUser = HubUser.current();
                        // With nobody logged in the click does nothing.
                        if (hubUser != null) {
                            final PTFavorite favorite = new PTFavorite();
                            favorite.setUserID(hubUser.getName());
                            Log.e(Tag, "timeService.getUserID()=" + timeService.getUserID());
                            favorite.setSeller(timeService.getUserID());
                            favorite.setServiceID(timeService.getId());
                            favorite.setTimestamp(System.currentTimeMillis());
                            // The save is asynchronous; on failure the callback clears the list
                            // and restores the unselected icon.
                            favorite.save(new PTFavorite.SaveCallback() {
                                @Override
                                public void saveCallback(boolean r) {
                                    Log.i(Tag, "save favorite r=" + r);
                                    if (!r) {
                                        listFavorite.clear();
                                        updateFavoriteView();
                                    }
                                }
                            });
                            // Added before the save answers so the icon turns selected at once.
                            listFavorite.add(favorite);
                            updateFavoriteView();
                        }
                    } else {
                        // Each delete is fired without waiting, and the list is cleared locally
                        // straight after.
                        for (PTFavorite favorite : listFavorite) {
                            favorite.delete();
                        }
                        listFavorite.clear();
                        updateFavoriteView();
                    }
                }
            });
            // Loads existing favorites so the first toggle starts from the stored state.
            refreshFavorite();

            chat_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TimeServiceActivity.this, ChatActivity.class);
                    intent.putExtra("@#$Beloonging@#$", "");
                    intent.putExtra(ChatActivity.EXTRA_USER_ID, timeService.getUserID());
                    intent.putExtra(KeyTimeService, timeService);
                    intent.putExtra("ordertype", 10013);
                    intent.putExtra("orderavatorurl", avatarURl);
                    startActivity(intent);
                }
            });
        }
		TextView service_type=(TextView)findViewById(R.id.service_type);
		// Type codes "0", "1" and "2" pick three labels; any other value leaves the layout's
		// default text.
		if(timeService.getType().equals("0")){
			service_type.setText(R.string.type_online_short);
		} else if (timeService.getType().equals("1")) {
			service_type.setText(R.string.type_go_there);
		} else if (timeService.getType().equals("2")) {
			service_type.setText(R.string.type_go_here);
		}

		TextView tag = (TextView) findViewById(R.id.tag);
		String tagStr = timeService.getTag();
		if (tagStr == null || tagStr.length() == 0) {
			tagStr = getString(R.string.empty_input);
		}
		tag.setText(tagStr);

		TextView price = (TextView) findViewById(R.id.price);
		// "#0.00" keeps two decimals and at least one integer digit: 12.5 becomes "￥12.50", 0.5
		// becomes "￥0.50".
		DecimalFormat df = new DecimalFormat("￥#0.00");
		price.setText(df.format(timeService.getPrice()));

		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText(timeService.getDescription());

		TextView distance = (TextView) findViewById(R.id.distance);

		if(timeService!=null)
			Log.i(Tag,"timeService: "+ timeService.toString());
		// The int cast truncates, so 1234.9 shows as "1234m".
		distance.setText("" + (int) distanceLag + "m");

		// Fills the nickname and stores the avatar URL; an empty or missing URL leaves the default
		// avatar in place.
		PTProfile.getUserProfile(timeService.getUserID(), new PTProfile.GetProfileCallback() {
			@Override
			public void getProfileCallback(PTProfile profile) {
				if (profile != null) {
					username.setText(profile.getNickname());
                    TimeServiceActivity.this.avatarURl=profile.getAvator();
					if (avatarURl != null && avatarURl.length() > 0) {
						CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
						Picasso.with(TimeServiceActivity.this)
								.load(avatarURl)
								.placeholder(R.drawable.my_login_img_default)
								.error(R.drawable.my_login_img_default)
								.noFade()
								.into(avatar);
					}
				}
			}
		});

		//显示图片
		final List<PTServiceImage> images = PTServiceImage.fromUrls(timeService.getImages());
		// With no images the pager gets no adapter and shows nothing.
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		if (images == null || images.size() == 0) {
			viewPager.setAdapter(null);
		} else {
			// One page view is inflated per image up front and reused; instantiateItem and
			// destroyItem add and remove that same instance, which is why isViewFromObject can
			// compare identity.
			final View[] imgViewLayouts = new View[images.size()];
			for (int mi = 0; mi < imgViewLayouts.length; mi++) {
				View imgView = View.inflate(this, R.layout.publish_list_image_item, null);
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
				public Object instantiateItem(View container, final int position) {
					final ImageView imageView = (ImageView) imgViewLayouts[position].findViewById(R.id.image);
					PTServiceImage si = images.get(position);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The image index of the tapped page is passed so the viewer opens on
							// it.
							if (images != null && images.size() > 0) {
								imageBrower(position, images);
							}
						}
					});
					// Runs every time a page is instantiated; a null bitmap leaves the view's
					// current drawable.
					loader.loadBitmap(si.getUrl(), new PTAsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}, null);
					((ViewPager) container).addView(imgViewLayouts[position], 0);
					// The page view itself is the key object matched by isViewFromObject.
					return imgViewLayouts[position];
				}
			});
		}

		View fragment_container = findViewById(R.id.fragment_container);
		// Bound to the seller's ID and the container view; released in onDestroy.
		personalDataFragment = PersonalDataViewController.getInstance(timeService.getUserID(), fragment_container, this);

		refreshReviews();
	}

	/**
	 * Builds URL and title lists in the same order as the images, so image_index points at the
	 * tapped image in both lists.
	 */
	protected void imageBrower(int position, List<PTServiceImage> urls) {
		Intent intent = new Intent(this, LookImageActivity.class);
		ArrayList<String>  urls2 =new ArrayList<String>();
		ArrayList<String>  descs =new ArrayList<String>();
		for (int i = 0; i < urls.size(); i++){
			PTServiceImage item = urls.get(i);
			urls2.add(item.getUrl());
			descs.add(item.getTitle());
		}
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_descs", descs);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (!isSetDragViewHeight) {
			isSetDragViewHeight = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is shut down before the activity's own teardown and the reference dropped
        // so it is not reused.
        if (personalDataFragment != null) {
            personalDataFragment.onDestroy();
            personalDataFragment = null;
        }
        super.onDestroy();
    }

    /**
     * Favorite records the current user holds for this service; non-empty means favorited.
     * Initialized here, so it is never null.
     */
    private List<PTFavorite> listFavorite = new ArrayList<PTFavorite>();

    /**
     * Any entry selects the focused icon; an empty list restores the selector.
     */
    private void updateFavoriteView() {
        ImageView btn_favorite = (ImageView) findViewById(R.id.btn_favorite);
        Log.i(Tag, "listFavorite.size=" + listFavorite.size());
		if (listFavorite == null || listFavorite.size() == 0) {
			btn_favorite.setImageResource(R.drawable.btn_favorite_selector);
		} else {
			btn_favorite.setImageResource(R.drawable.collection_icon_focus);
		}
	}

	private void refreshFavorite() {
		HubUser user = HubUser.current();
		if (user != null) {
			// Queries by service ID and user name; the callback replaces the list contents,
			// treating a null result as none. Without a logged-in user nothing is queried and the
			// list stays empty.
			PTFavorite.getFavorites(timeService.getId(), user.getName(), new PTFavorite.GetCallback() {
				@Override
				public void getCallback(List<PTFavorite> list) {
					listFavorite.clear();
					if (list != null) {
						listFavorite.addAll(list);
					}
					updateFavoriteView();
				}
			});
		}
	}

	private void refreshReviews() {
		if (timeService != null) {
			// Rendering happens in the callback on each call.
			PTReview.getReviews(timeService.getId(), 0, 100, new PTReview.GetCallback() {
				@Override
				public void onReviews(List<PTReview> reviews) {
					if (reviews != null && reviews.size() > 0) {
						Log.i(Tag, "getReviews  listComment.size()=:" + reviews.size() + "    " + reviews.toString());
					}
					LinearLayout comment_list = (LinearLayout) findViewById(R.id.comment_list);
					// Cleared first so a repeated refresh does not duplicate rows.
					comment_list.removeAllViews();
					final View btn_see_all=findViewById(R.id.btn_see_all);
					int count = 0;
					if (reviews == null || reviews.size() == 0) {
						btn_see_all.setVisibility(View.GONE);
					} else {
						count = reviews.size();
						if (isShowAllApply) {
							btn_see_all.setVisibility(View.GONE);
							addCommentToList(reviews);
						} else {
							// At most three reviews appear inline: with five, the first three show
							// plus the see-all button; with three or fewer, all show and the
							// button is hidden.
							boolean isOnlyOne = reviews.size() <= 3;
							if (isOnlyOne) {
								for (PTReview item : reviews) {
									addCommentToList(item);
								}
								btn_see_all.setVisibility(View.GONE);
							} else {
								for (int i = 0; i < 3; i++) {
									addCommentToList(reviews.get(i));
								}
								btn_see_all.setVisibility(View.VISIBLE);
								btn_see_all.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The flag is set before leaving, so a later refresh shows
										// the full list.
										isShowAllApply = true;
										//查看所有的评论
										Intent intent = new Intent();
										intent.putExtra("HelpOrServiceID", timeService.getId());
										intent.setClass(TimeServiceActivity.this, CommentsActivity.class);
										startActivity(intent);
									}
								});
							}
						}
					}

                    // Passes the fetched count, not the shown count: five reviews show three rows
                    // but report 5.
                    updateCommentNumber(count);
				}
			});
		}
	}

    /**
     * A positive count shows the header, number and tail; zero or less hides the number and tail
     * and restores the gray "not evaluated" text.
     */
    private void updateCommentNumber(int count) {
        TextView comment_2=(TextView)findViewById(R.id.comment_2);
        TextView comment_head_2=(TextView)findViewById(R.id.comment_head_2);
        TextView comment_tail_2=(TextView)findViewById(R.id.comment_tail_2);
        //如果评论大于0则显示出来
        if(count>0){
            comment_head_2.setTextColor(getResources().getColor(R.color.main_text_balck_color));
            comment_head_2.setText(getString(R.string.comment_2));
            comment_2.setVisibility(View.VISIBLE);
            comment_tail_2.setVisibility(View.VISIBLE);
            comment_2.setText(""+count);
        }
        else{
            comment_head_2.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
            comment_head_2.setText(getString(R.string.temporary_not_evaluate));
            comment_2.setVisibility(View.GONE);
            comment_tail_2.setVisibility(View.GONE);
        }
    }

    /**
     * Adds every review in list order through the single-review overload.
     */
    private void addCommentToList(List<PTReview> reviews) {
        for (PTReview comment : reviews) {
            addCommentToList(comment);
        }
    }

    /**
     * Inflates and appends one row, then fills its description, formatted time and avatar; a
     * review with no avatar URL keeps the layout's default image.
     */
    private void addCommentToList(PTReview comment) {
        LinearLayout comment_list = (LinearLayout) findViewById(R.id.comment_list);
        View view = View.inflate(this, R.layout.comment_list_item, null);
        comment_list.addView(view);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setText(comment.getDescription());
        TextView time = (TextView) view.findViewById(R.id.time);
        // The timestamp is treated as milliseconds since the epoch by the Date constructor and
        // printed with the shared pattern, e.g. "2024/01/05   14:03:09".
        time.setText(formatter.format(new Date(comment.getTimestamp())));
        CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        // 评论者头像，不覆盖服务发布者的头像地址
        String commentAvatarURl = comment.getAvator();
        if (commentAvatarURl != null && commentAvatarURl.length() > 0) {
            Picasso.with(this)
                    .load(commentAvatarURl)
                    .placeholder(R.drawable.my_login_img_default)
                    .error(R.drawable.my_login_img_default)
                    .into(avatar);
        }
    }
}
