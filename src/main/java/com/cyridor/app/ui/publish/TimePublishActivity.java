/*
 * Runs the screen for creating or editing one time-service listing. The caller hands in a listing
 * through the static timeService field, and it is copied into internalTimeService, a working copy
 * that every field, tab and picker result writes into. Publishing or saving a draft checks the
 * inputs and then uploads images that exist only as local files, one at a time, to an OSS bucket.
 * It then collects the image URLs and saves the listing. On success the working copy is copied
 * back into timeService and the activity finishes with RESULT_OK; otherwise the static listing
 * stays untouched.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cyridor.app.model.PTAddress;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTServiceTime;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.ImageCache;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TimePublishActivity extends Activity {
	private static final String Tag = "TimePublishActivity";

	private View waitingView;

	/**
	 * Handoff slot shared with the caller. onCreate reads it, and saveData overwrites it in place,
	 * or creates it when null, only after a successful save.
	 */
	private static PTTimeService timeService;

	/**
	 * Working copy that all edits go into; it is dropped unsaved when the activity finishes
	 * without a successful save.
	 */
	private PTTimeService internalTimeService;
	// 编辑中的图片项；PTTimeService 只存图片地址
	private List<PTServiceImage> images;

	public static PTTimeService getTimeService() {
		return timeService;
	}

	/**
	 * Set before starting this activity; null opens an empty listing with no images.
	 */
	public static void setTimeService(PTTimeService timeService) {
		TimePublishActivity.timeService = timeService;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_publish);

		// Leaving by back or the back button therefore reports canceled; only a successful
		// saveData switches this to RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Always created, so later code reads it without null checks. When no listing was handed
		// in, images stays null and the tag, description and fee fields keep their layout
		// defaults.
		internalTimeService = new PTTimeService();
		if (timeService != null) {
			PTTimeService.copyAllValues(timeService, internalTimeService);
			// Each rebuilt item carries only a URL and no local path, so updateImageViews loads it
			// remotely and publish does not upload it again.
			images = PTServiceImage.fromUrls(timeService.getImages());
			updateTagView();
			updateDescriptionView();
			updatePriceView();
		}

		// Status 2 is what publish(true) stores for a draft. Only a draft gets the extra save
		// button, which saves again without the required-field checks.
		if (internalTimeService.getStatus() == 2) {
			// have saved
			View btn_save = (View) findViewById(R.id.btn_save);
			btn_save.setVisibility(View.VISIBLE);
			btn_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					publish(true);
				}
			});
		}

		// These read internalTimeService, so they must run after it is set above.
		updateImageViews();
		updateServiceTab();
		updateServiceTimeView();
		updateAddress();
		updateCity();

		// Runs last and also assigns waitingView and swipe_refresh, which publish relies on.
		bindAction();
	}

	@Override
	protected void onDestroy() {
		// Clears each image item's row view, decoded bitmap and local path. The items come from
		// images; the outer check only decides whether the loop runs.
		if (internalTimeService != null) {
			List<PTServiceImage> list = images;
			if (list != null) {
				if (list != null && list.size() > 0) {
					for (PTServiceImage si : list) {
						si.viewHolder = null;
						si.bitmap = null;
						si.setLocalFilePath(null);
					}
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * Used only as a busy spinner while publishing, together with waitingView.
	 */
	private SwipeRefreshLayout swipe_refresh;

	private void bindAction() {
		// Full-screen waiting overlay. Its empty click listener makes it consume taps, so controls
		// beneath it can't be used during upload and save.
		waitingView = (View) findViewById(R.id.waiting);

		swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		// 顶部刷新的样式
		swipe_refresh.setProgressViewOffset(false, 0,
				DensityUtil.dip2px(this, 100));
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);

		waitingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		View btnPublish = (View) findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish(false);
			}
		});

		final EditText inputTag = (EditText) findViewById(R.id.input_tag);
		inputTag.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Live counter of the tag length, for example "abc" shows 3.
				String tag = inputTag.getText().toString();
				TextView tagCount = (TextView) findViewById(R.id.tag_count);
				tagCount.setText(tag == null ? "0" : "" + tag.length());
			}
		});

		final EditText inputDesc = (EditText) findViewById(R.id.input_des);
		inputDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String desc = inputDesc.getText().toString();
				TextView tagCount = (TextView) findViewById(R.id.des_count);
				tagCount.setText(desc == null ? "0" : "" + desc.length());
			}
		});

		// Each tab sets its type string ("0", "1" or "2") only when it differs from the current
		// one, then restyles the tabs. publish reads these same strings.
		View tab_online = findViewById(R.id.tab_online);
		tab_online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!internalTimeService.getType().equals("0")) {
					internalTimeService.setType("0");
					updateServiceTab();
				}
			}
		});
		View tab_go_there = findViewById(R.id.tab_go_there);
		tab_go_there.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!internalTimeService.getType().equals("1")) {
					internalTimeService.setType("1");
					updateServiceTab();
				}
			}
		});
		View tab_go_here = findViewById(R.id.tab_go_here);
		tab_go_here.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!internalTimeService.getType().equals("2")) {
					internalTimeService.setType("2");
					updateServiceTab();
				}
			}
		});

		View service_time_body = findViewById(R.id.service_time_body);
		service_time_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the morning, afternoon and night flags into new objects, so the picker
				// edits a separate list. internalTimeService changes only when onActivityResult
				// reads the list back on RESULT_OK. A null list is passed as null.
				List<PTServiceTime> internalList = internalTimeService
						.getServiceTime();
				List<PTServiceTime> list = null;
				if (internalList != null) {
					list = new ArrayList<PTServiceTime>();
					for (int i = 0; i < internalList.size(); i++) {
						PTServiceTime st = internalList.get(i);
						PTServiceTime newST = new PTServiceTime();
						newST.setMorning(st.isMorning());
						newST.setAfternoon(st.isAfternoon());
						newST.setNight(st.isNight());
						list.add(newST);
					}
				}

				// Handed over through a static field, not the Intent; the result comes back
				// through getListServiceTime.
				ServiceTimeActivity.setListServiceTime(list);

				Intent i = new Intent(TimePublishActivity.this,
						ServiceTimeActivity.class);
				startActivityForResult(i, ReqServiceTime);
			}
		});

		View service_address_body = findViewById(R.id.service_address_body);
		service_address_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TimePublishActivity.this,
						AddressListActivity.class);
				// The current address goes out as an extra, and the picker returns its choice
				// under the same "address" key.
				i.putExtra("address", internalTimeService.getAddress());
				startActivityForResult(i, ReqServiceAddress);
			}
		});

		View service_city_body = findViewById(R.id.service_city_body);
		service_city_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TimePublishActivity.this,
						CityPickerActivity.class);
				// The city picker gets no current value; its choice returns as the "city" string
				// extra.
				startActivityForResult(i, ReqServiceCity);
			}
		});

		// This listener only logs focus changes; the fee text itself is read in publish.
		EditText inputFee = (EditText) findViewById(R.id.input_fee);
		inputFee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean r) {
				Log.d(Tag, "onFocusChange r=" + r);
			}
		});
	}

	private void updateAddress() {
		TextView addressView = (TextView) findViewById(R.id.service_address_value);
		PTAddress address = internalTimeService.getAddress();
		// With a null address the label keeps whatever it shows; an address with an empty name
		// shows the unselected text.
		if (address != null) {
			String value = address.getName();
			if (value != null && value.length() != 0) {
				addressView.setText(value);
			} else {
				addressView.setText(R.string.unselect);
			}
		}
	}

	private void updateCity() {
		TextView cityView = (TextView) findViewById(R.id.service_city_value);
		String city = internalTimeService.getCity();
		if (city == null || city.length() == 0) {
			cityView.setText(R.string.unselect);
		} else {
			cityView.setText(city);
		}
	}

	private void updateServiceTimeView() {
		List<PTServiceTime> list = internalTimeService.getServiceTime();
		TextView stView = (TextView) findViewById(R.id.service_time_value);
		// Reports only whether any entries exist, as set-done or unselected; it does not summarise
		// which times are set.
		if (list != null && list.size() != 0) {
			stView.setText(R.string.set_done);
		} else {
			stView.setText(R.string.unselect);
		}
	}

	/**
	 * Colors the selected tab red and hides its bottom divider while the other dividers stay
	 * visible. Only the location row the type needs is shown: none for "0", city for "1", address
	 * for "2". Any other type leaves all these views unchanged.
	 */
	private void updateServiceTab() {
		TextView tab_online_title = (TextView) findViewById(R.id.tab_online_title);
		TextView tab_go_there_title = (TextView) findViewById(R.id.tab_go_there_title);
		TextView tab_go_here_title = (TextView) findViewById(R.id.tab_go_here_title);
		View tab_online_bottom_divider = findViewById(R.id.tab_online_bottom_divider);
		View tab_go_there_bottom_divider = findViewById(R.id.tab_go_there_bottom_divider);
		View tab_go_here_bottom_divider = findViewById(R.id.tab_go_here_bottom_divider);
		View service_address_body = findViewById(R.id.service_address_body);
		View service_city_body = findViewById(R.id.service_city_body);
		if (internalTimeService.getType().equals("0")) {
			tab_online_title.setTextColor(getResources().getColor(
					R.color.main_text_red_color));
			tab_go_there_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_go_here_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_online_bottom_divider.setVisibility(View.GONE);
			tab_go_there_bottom_divider.setVisibility(View.VISIBLE);
			tab_go_here_bottom_divider.setVisibility(View.VISIBLE);
			service_address_body.setVisibility(View.GONE);
			service_city_body.setVisibility(View.GONE);
		} else if (internalTimeService.getType().equals("1")) {
			tab_online_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_go_there_title.setTextColor(getResources().getColor(
					R.color.main_text_red_color));
			tab_go_here_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_online_bottom_divider.setVisibility(View.VISIBLE);
			tab_go_there_bottom_divider.setVisibility(View.GONE);
			tab_go_here_bottom_divider.setVisibility(View.VISIBLE);
			service_address_body.setVisibility(View.GONE);
			service_city_body.setVisibility(View.VISIBLE);
		} else if (internalTimeService.getType().equals("2")) {
			tab_online_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_go_there_title.setTextColor(getResources().getColor(
					R.color.main_text_balck_color));
			tab_go_here_title.setTextColor(getResources().getColor(
					R.color.main_text_red_color));
			tab_online_bottom_divider.setVisibility(View.VISIBLE);
			tab_go_there_bottom_divider.setVisibility(View.VISIBLE);
			tab_go_here_bottom_divider.setVisibility(View.GONE);
			service_address_body.setVisibility(View.VISIBLE);
			service_city_body.setVisibility(View.GONE);
		}
	}

	private void updateTagView() {
		String tag = internalTimeService.getTag();
		EditText inputTag = (EditText) findViewById(R.id.input_tag);
		// Called from onCreate before bindAction attaches the watchers, so the counter must be set
		// directly here.
		inputTag.setText(tag == null ? "" : tag);
		TextView tagCount = (TextView) findViewById(R.id.tag_count);
		tagCount.setText(tag == null ? "0" : "" + tag.length());

	}

	private void updateDescriptionView() {
		String description = internalTimeService.getDescription();
		EditText inputDesc = (EditText) findViewById(R.id.input_des);
		inputDesc.setText(description == null ? "" : description);
		TextView desCount = (TextView) findViewById(R.id.des_count);
		desCount.setText(description == null ? "0" : "" + description.length());
	}

	private void updatePriceView() {
		double price = internalTimeService.getPrice();
		EditText inputFee = (EditText) findViewById(R.id.input_fee);
		// "#0.00" keeps two decimals and at least one integer digit, for example 12.5 becomes
		// "12.50" and 0 becomes "0.00".
		inputFee.setText(new DecimalFormat("#0.00").format(price));
	}

	/**
	 * Incremental: a row is inflated only for items whose viewHolder is null, so repeated calls
	 * after adding or removing do not duplicate rows. The add button is then moved back to the
	 * end.
	 */
	private void updateImageViews() {
		final LinearLayout images_layout = (LinearLayout) findViewById(R.id.images_layout);
		List<PTServiceImage> list = images;
		if (list != null) {
			if (list != null && list.size() > 0) {
				for (final PTServiceImage si : list) {
					if (si.viewHolder == null) {
						final View imgLayout = View.inflate(this,
								R.layout.publish_add_image, null);
						si.viewHolder = imgLayout;
						imgLayout.findViewById(R.id.add_layout).setVisibility(
								View.GONE);
						imgLayout.findViewById(R.id.inpout_image_des_layout)
								.setVisibility(View.VISIBLE);
						images_layout.addView(imgLayout);
						final ImageView imageView = (ImageView) imgLayout
								.findViewById(R.id.image);
						final EditText inputImageDes = (EditText) imgLayout
								.findViewById(R.id.inpout_image_des);
						View removeView = imgLayout.findViewById(R.id.remove);
						View removeBGView = imgLayout
								.findViewById(R.id.remove_bg);
						final View waitingHint = imgLayout
								.findViewById(R.id.waiting_hint);

						// Image captions are capped at 20 characters.
						inputImageDes
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										20) });

						imageView.setVisibility(View.VISIBLE);
						inputImageDes.setVisibility(View.VISIBLE);
						removeView.setVisibility(View.VISIBLE);
						removeBGView.setVisibility(View.VISIBLE);
						// The waiting hint stays visible until a bitmap has been set on the row.
						waitingHint.setVisibility(View.VISIBLE);

						// Removes the item from images and its row from the layout, then rebuilds.
						// The rebuild re-appends the add button, because the count may have
						// dropped below five.
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<PTServiceImage> list = images;
								if (list != null) {
									list.remove(si);
								}
								images_layout.removeView(imgLayout);
								si.viewHolder = null;
								updateImageViews();
							}
						};

						removeView.setOnClickListener(listener);
						removeBGView.setOnClickListener(listener);

						// The saved title is set before the watcher is attached, so loading it
						// does not write back. Every later edit stores the caption straight into
						// the item.
						inputImageDes.setText(si.getTitle());
						inputImageDes
								.addTextChangedListener(new TextWatcher() {
									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									@Override
									public void onTextChanged(CharSequence s,
											int start, int before, int count) {
									}

									@Override
									public void afterTextChanged(Editable s) {
										si.setTitle(inputImageDes.getText()
												.toString());
									}
								});

						// Cleared first; a tap action is attached only once a bitmap is actually
						// available.
						imageView.setOnClickListener(null);
						final String localPath = si.getLocalFilePath();
						Bitmap bitmap = null;
						if (localPath != null && localPath.length() > 0) {
							// Looks for the local path in the shared bitmap cache first and
							// decodes the file only on a miss.
							bitmap = ImageCache.getInstance().get(localPath);
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeFile(localPath);
							}
							if (bitmap != null) {
								imageView
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														TimePublishActivity.this,
														ShowBigImage.class);

												// File existence is checked again at tap time; if
												// the file is gone, the tap does nothing.
												File file = new File(localPath);
												if (file.exists()) {
													Uri uri = Uri
															.fromFile(file);
													intent.putExtra("uri", uri);
													startActivity(intent);
												}
											}
										});
							}
						}
						// Without a local bitmap the row falls back to the item's URL. The async
						// callback sets the bitmap, hides the hint and opens the viewer with a
						// one-URL list at index 0. If loading yields null, the hint stays and the
						// image has no tap action.
						if (bitmap == null) {
							final String url = si.getUrl();
							if (url != null && url.length() > 0) {
								PTAsyncImageLoader loader = new PTAsyncImageLoader();
								loader.loadBitmap(url,
										new PTAsyncImageLoader.ImageCallback() {
											@Override
											public void imageLoaded(
													Bitmap imageBitmap,
													String imageUrl, String info) {
												if (imageBitmap != null) {
													si.bitmap = imageBitmap;
													imageView
															.setImageBitmap(imageBitmap);
													waitingHint
															.setVisibility(View.GONE);
													imageView
															.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	ArrayList<String> urls = new ArrayList<String>();
																	urls.add(url);

																	Intent intent = new Intent(
																			TimePublishActivity.this,
																			LookImageActivity.class);
																	intent.putExtra(
																			"image_urls",
																			urls);
																	intent.putExtra(
																			"image_index",
																			0);
																	startActivity(intent);
																}
															});
												}
											}
										}, null);
							}
						} else {
							waitingHint.setVisibility(View.GONE);
							imageView.setImageBitmap(bitmap);
							si.bitmap = bitmap;
						}
					}
				}
			}
		}

		// Removing and re-adding the single reused add row keeps it last. It is shown only while
		// there are fewer than five images; at five it stays removed.
		if (AddImageView != null) {
			images_layout.removeView(AddImageView);
		}
		// add button
		if (list == null || list.size() < 5) {
			if (AddImageView == null) {
				AddImageView = View.inflate(this, R.layout.publish_add_image,
						null);
				View btnAdd = AddImageView.findViewById(R.id.btn_add);
				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides the soft keyboard from whichever view has focus before leaving for
						// the gallery.
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						View focus = TimePublishActivity.this.getCurrentFocus();
						if (focus != null) {
							imm.hideSoftInputFromWindow(
									focus.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}

						// Builds functionConfig, which openGallerySingle below reads, so it must
						// run first.
						startGallery();

						// When the Android 6 flag is set, camera permission is checked at runtime.
						// If it is missing, the request reuses ReqAddImage, and the gallery opens
						// from onRequestPermissionsResult only when it is granted; a denial opens
						// nothing.
						if (DemoApplication.isAndroid6) {
							try {
								int hasWriteContactsPermission = TimePublishActivity.this
										.checkSelfPermission(Manifest.permission.CAMERA);
								if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
									requestPermissions(
											new String[] { Manifest.permission.CAMERA },
											ReqAddImage);
								} else {
									GalleryFinal.openGallerySingle(
											ReqAddImage, functionConfig,
											mOnHanlderResultCallback);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "操作失败",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							GalleryFinal.openGallerySingle(ReqAddImage,
									functionConfig, mOnHanlderResultCallback);
						}
					}
				});
			}
			images_layout.addView(AddImageView);
		}
	}

	/**
	 * ReqAddImage doubles as the camera permission request code.
	 */
	private static final int ReqAddImage = 101;
	private static final int ReqServiceTime = 102;
	private static final int ReqServiceAddress = 103;
	private static final int ReqServiceCity = 104;

	private View AddImageView;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ReqAddImage:
			// Only the first result is checked, because only one permission is requested under
			// this code.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GalleryFinal.openGallerySingle(ReqAddImage, functionConfig,
						mOnHanlderResultCallback);
			}
			break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private ThemeConfig themeConfig;
	private FunctionConfig functionConfig;

	/**
	 * Rebuilt on every add tap: GalleryFinal is configured for up to five selections with editing,
	 * crop that replaces the source, camera and preview. Universal Image Loader and Fresco are
	 * also initialised here.
	 */
	private void startGallery() {
		themeConfig = ThemeConfig.DEFAULT;

		final FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();
		ImageLoader imageLoader = new PicassoImageLoader();
		PauseOnScrollListener pauseOnScrollListener = new PicassoPauseOnScrollListener(
				false, true);

		functionConfigBuilder.setMutiSelectMaxSize(5);
		functionConfigBuilder.setEnableEdit(true);
		functionConfigBuilder.setEnableCrop(true);
		functionConfigBuilder.setCropReplaceSource(true);
		functionConfigBuilder.setEnableCamera(true);
		functionConfigBuilder.setEnablePreview(true);

		functionConfig = functionConfigBuilder.build();

		CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader,
				themeConfig).setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(pauseOnScrollListener)
				.setNoAnimcation(false)
				.build();
		GalleryFinal.init(coreConfig);

		initImageLoader(this);
		initFresco();
	}

	private void initImageLoader(Context context) {
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		// Lower thread priority, an MD5-named 50 MB disk cache, one cached size per image in
		// memory, and LIFO so the newest requests load first.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
	}

	private void initFresco() {
		ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig
				.newBuilder(this).setBitmapsConfig(Bitmap.Config.ARGB_8888)
				.build();
		Fresco.initialize(this, imagePipelineConfig);
	}

	/**
	 * On success the image loader is initialised again, and only the first returned photo is added
	 * because of the break. Failures are ignored.
	 */
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			initImageLoader(TimePublishActivity.this);
			if (resultList != null) {
				Log.i(Tag, resultList.toString());
				for (PhotoInfo info : resultList) {
					addImage(info.getPhotoPath());
					break;
				}
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
		}
	};

	/**
	 * The picked file is scaled into a new file, and that path is stored. The new item has no URL,
	 * so publish will upload it. A null or empty path is ignored, and the list is created on first
	 * use.
	 */
	private void addImage(String imagePath) {
		if (imagePath != null && imagePath.length() != 0) {
			String scaledImage = ImageUtils.getScaledImage(this,
					imagePath, 320, 640);

			PTServiceImage serviceImage = new PTServiceImage();
			serviceImage.setLocalFilePath(scaledImage);
			List<PTServiceImage> list = images;
			if (list == null) {
				list = new ArrayList<PTServiceImage>();
			}
			list.add(serviceImage);
			images = list;
			updateImageViews();
		}
	}

	/**
	 * Checks tag, description, fee and then the type-specific fields in that order, stopping at
	 * the first failure with a toast. A draft skips every check. Tag and description are written
	 * into internalTimeService as they pass, so a later failure leaves them updated.
	 */
	private void publish(boolean isDraft) {
		EditText inputTag = (EditText) findViewById(R.id.input_tag);
		String tag = inputTag.getText().toString();
		if (!isDraft && (tag == null || tag.length() == 0)) {
			DemoApplication.showToast(this, R.string.please_input_time_tag,
					true);
			return;
		}
		internalTimeService.setTag(inputTag.getText().toString());

		EditText inputDesc = (EditText) findViewById(R.id.input_des);
		String desc = inputDesc.getText().toString();
		if (!isDraft && (desc == null || desc.length() == 0)) {
			DemoApplication.showToast(this, R.string.please_input_time_desc,
					true);
			return;
		}
		internalTimeService.setDescription(desc);

		EditText input_fee = (EditText) findViewById(R.id.input_fee);
		String price = input_fee.getText().toString();
		if (!isDraft && (price == null || price.length() == 0)) {
			DemoApplication.showToast(this, R.string.please_input_fee_per_hour,
					true);
			return;
		}
		// Text that doesn't parse leaves the fee at 0, for example "abc" gives 0. Publishing then
		// rejects it, while a draft saves 0.
		double fee = 0;
		try {
			fee = Double.parseDouble(price);
		} catch (Exception e) {
			Log.e(Tag, e.toString());
		}
		if (!isDraft && fee <= 0) {
			DemoApplication.showToast(this, R.string.please_input_fee_per_hour,
					true);
			return;
		}

		Log.e(Tag, "internalTimeService.getType()="
				+ internalTimeService.getType());
		String type = internalTimeService.getType();
		// Every known type needs at least one service time. "1" also needs a non-empty city, and
		// "2" needs a non-null address. Any other type gets no check here.
		if ("0".equals(type)) {
			// 线上
			List<PTServiceTime> list = internalTimeService.getServiceTime();
			if (!isDraft && (list == null || list.size() == 0)) {
				DemoApplication.showToast(this,
						R.string.please_set_service_time, true);
				return;
			}
		} else if ("1".equals(type)) {
			// 我到你
			List<PTServiceTime> list = internalTimeService.getServiceTime();
			if (!isDraft && (list == null || list.size() == 0)) {
				DemoApplication.showToast(this,
						R.string.please_set_service_time, true);
				return;
			}

			String city = internalTimeService.getCity();
			if (!isDraft && (city == null || city.length() == 0)) {
				DemoApplication.showToast(this,
						R.string.please_set_service_city, true);
				return;
			}
		} else if ("2".equals(type)) {
			// 你到我
			List<PTServiceTime> list = internalTimeService.getServiceTime();
			if (!isDraft && (list == null || list.size() == 0)) {
				DemoApplication.showToast(this,
						R.string.please_set_service_time, true);
				return;
			}
			Log.e(Tag,
					"internalTimeService.getAddress()="
							+ internalTimeService.getAddress());
			if (!isDraft && internalTimeService.getAddress() == null) {
				DemoApplication.showToast(this,
						R.string.please_set_service_address, true);
				return;
			}
		}

		// Price and timestamp are set on every save, draft or not.
		internalTimeService.setPrice(fee);
		internalTimeService.setTimestamp(System.currentTimeMillis());

		// Publishing sets status 0 unless the status is already 1 or -1, which are kept. A draft
		// always gets 2, which makes onCreate show the save button next time.
		if (!isDraft) {
			if (internalTimeService.getStatus() != 1
					&& internalTimeService.getStatus() != -1) {
				internalTimeService.setStatus(0);
			}
		} else {
			internalTimeService.setStatus(2);
		}

		// upload images
		waitingView.setVisibility(View.VISIBLE);

		swipe_refresh.post(new Runnable() {
			@Override
			public void run() {
				swipe_refresh.setRefreshing(true);
			}
		});

		List<PTServiceImage> list = images;
		// Rebuilt on each attempt from items that have a local file but no URL yet. Items uploaded
		// by an earlier failed attempt already have a URL and are skipped.
		toUploadImages.clear();
		if (list != null && list.size() > 0) {
			for (PTServiceImage si : list) {
				String url = si.getUrl();
				String localPath = si.getLocalFilePath();
				if ((url == null || url.length() == 0) && localPath != null
						&& localPath.length() > 0) {
					// upload
					toUploadImages.add(si);
				}
			}

			// When uploads are pending, saveImages runs saveData after the last one; otherwise
			// control falls through to saveData directly.
			if (toUploadImages.size() > 0) {
				saveImages();
				return;
			}
		} else {
			// no image
			if (!isDraft) {
				// No images at all: publishing is refused, while a draft continues with an empty
				// URL list.
				swipe_refresh.post(new Runnable() {
					@Override
					public void run() {
						swipe_refresh.setRefreshing(false);
						waitingView.setVisibility(View.GONE);
					}
				});

				DemoApplication.showToast(this, R.string.please_add_one_pic,
						true);
				return;
			}
		}

		saveData();
	}

	/**
	 * Queue shared by publish and the upload callbacks; the head is removed after each successful
	 * upload.
	 */
	private List<PTServiceImage> toUploadImages = new ArrayList<PTServiceImage>();

	/**
	 * Uploads run one at a time: upload the head, remove it on success and call again, until the
	 * queue is empty and saveData runs. A failure stops the chain, leaves the rest queued and
	 * hides the busy UI.
	 */
	private void saveImages() {
		if (toUploadImages.size() == 0) {
			saveData();
		} else {
			// 上传时间的图片
			final PTServiceImage si = toUploadImages.get(0);
			// Each upload uses a fresh key from ChatActivity.UUID(). ossAsyncPutObject sets the
			// item's URL before this callback runs, so saveData sees it.
			ossAsyncPutObject(this, si, ChatActivity.UUID(),
					si.getLocalFilePath(), null,
					new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
						@Override
						public void onSuccess(PutObjectRequest request,
								PutObjectResult result) {
							toUploadImages.remove(si);
							saveImages();
						}

						@Override
						public void onFailure(PutObjectRequest request,
								ClientException clientExcepion,
								ServiceException serviceException) {
							DemoApplication.showToast(TimePublishActivity.this,
									R.string.failed_upload_img, true);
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

	/**
	 * Builds the URL list in the order of images and skips items without a URL; it replaces the
	 * listing's whole image list.
	 */
	private void saveData() {
		List<String> urls = new ArrayList<String>();
		for (PTServiceImage si : images != null ? images : new ArrayList<PTServiceImage>()) {
			if (si.getUrl() != null) urls.add(si.getUrl());
		}
		internalTimeService.setImages(urls);
		internalTimeService.save(new PTTimeService.SaveCallback() {
			@Override
			public void onSaved(boolean r) {
				if (r) {
					// The working copy is copied into the static slot, created if needed, so the
					// caller can read the saved listing after RESULT_OK.
					if (timeService == null) {
						timeService = new PTTimeService();
					}
					PTTimeService.copyAllValues(internalTimeService,
							timeService);
					DemoApplication.showToast(TimePublishActivity.this,
							R.string.publish_success, true);
					setResult(Activity.RESULT_OK);
					TimePublishActivity.this.finish();
				} else {
					// On failure the busy UI is hidden and the activity stays open, so the user
					// can retry.
					swipe_refresh.post(new Runnable() {
						@Override
						public void run() {
							swipe_refresh.setRefreshing(false);
							waitingView.setVisibility(View.GONE);
						}
					});
					DemoApplication.showToast(TimePublishActivity.this,
							R.string.publish_failure, true);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Resolves a content URI through its "_data" column, and the text "null" also counts as
		// missing. When the query returns no cursor, the URI's path is treated as a file path.
		if (requestCode == ReqAddImage && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();

			Cursor cursor = getContentResolver().query(selectedImage,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex("_data");
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				if (picturePath == null || picturePath.equals("null")) {
					DemoApplication.showToast(this,
							R.string.failed_to_find_img, true);
					return;
				}
				addImage(picturePath);
			} else {
				File file = new File(selectedImage.getPath());
				if (file.exists()) {
					addImage(file.getAbsolutePath());
				} else {
					DemoApplication.showToast(this,
							R.string.failed_to_find_img, true);
				}
			}
		} else if (requestCode == ReqServiceTime && resultCode == RESULT_OK) {
			// Reads the edited list back from the static handoff filled by ServiceTimeActivity.
			List<PTServiceTime> list = ServiceTimeActivity.getListServiceTime();
			internalTimeService.setServiceTime(list);
			updateServiceTimeView();
		} else if (requestCode == ReqServiceAddress && resultCode == RESULT_OK) {
			// The returned address or city replaces the stored value as is, even when the extra is
			// absent and it becomes null.
			PTAddress address = (PTAddress) data.getSerializableExtra("address");
			internalTimeService.setAddress(address);
			updateAddress();
		} else if (requestCode == ReqServiceCity && resultCode == RESULT_OK) {
			String city = data.getStringExtra("city");
			internalTimeService.setCity(city);
			updateCity();
		}
	}

	/**
	 * Creates an OSS client through OSSInitialize on each call and puts the file into the
	 * "timegift" bucket under objectKey. On success it builds the object URL from the same bucket
	 * and key, stores it on serviceImage and caches any decoded bitmap under that URL. It then
	 * forwards the result to completedCallback.
	 */
	public static void ossAsyncPutObject(Context ctx,
			final PTServiceImage serviceImage, final String objectKey,
			String uploadFilePath,
			final OSSProgressCallback<PutObjectRequest> progressCallback,
			final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
		OSSInitialize ossInitialize = new OSSInitialize(ctx);
		final OSS oss = ossInitialize.GetOSS();

		// 构造上传请求
		PutObjectRequest put = new PutObjectRequest(
				"timegift", objectKey,
				uploadFilePath);

		// 异步上传时可以设置进度回调
		if (progressCallback != null) {
			// The progress wrapper is attached only when a callback is given; it logs each step
			// and forwards it. saveImages passes null.
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request,
						long currentSize, long totalSize) {
					Log.d("PutObject", "currentSize: " + currentSize
							+ " totalSize: " + totalSize);
					if (progressCallback != null) {
						progressCallback.onProgress(request, currentSize,
								totalSize);
					}
				}
			});
		}

		oss.asyncPutObject(put,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request,
							PutObjectResult result) {
						Log.d("PutObject", "UploadSuccess");

						Log.d("ETag", result.getETag());
						Log.d("RequestId", result.getRequestId());

						String url = OSSInitialize.getUrlFromOSS(oss,
								"timegift",
								objectKey);
						// The URL must be set before completedCallback runs, because saveData
						// gathers URLs from the items.
						serviceImage.setUrl(url);
						if (serviceImage.bitmap != null) {
							// Caching the bitmap under the new URL lets later loads by that URL
							// reuse it. An IOException here is only printed, and the upload still
							// counts as a success.
							try {
								PTAsyncImageLoader.saveImage(serviceImage.bitmap, url);
								ImageCache.getInstance().put(
										url, serviceImage.bitmap);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (completedCallback != null) {
							completedCallback.onSuccess(request, result);
						}
					}

					@Override
					public void onFailure(PutObjectRequest request,
							ClientException clientExcepion,
							ServiceException serviceException) {
						// 请求异常
						if (clientExcepion != null) {
							// 本地异常如网络异常等
							clientExcepion.printStackTrace();
						}
						// Either exception may be null. Both are logged when present and forwarded
						// unchanged to the caller's failure callback.
						if (serviceException != null) {
							// 服务异常
							Log.e("ErrorCode", serviceException.getErrorCode());
							Log.e("RequestId", serviceException.getRequestId());
							Log.e("HostId", serviceException.getHostId());
							Log.e("RawMessage",
									serviceException.getRawMessage());
						}

						if (completedCallback != null) {
							completedCallback.onFailure(request,
									clientExcepion, serviceException);
						}
					}
				});
	}
}
