/*
 * Shows a swipeable full-screen pager of images whose URLs, starting index and optional captions
 * come from intent extras. getData must run before init, because init reads the index, URLs and
 * captions it fills in. Each URL becomes one ImageDetailFragment, and a page-change listener keeps
 * the "current / total" indicator and the bottom caption in step with the selected page. The
 * current page is saved on state save and, after recreation, overrides the intent's index.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.widget.HackyViewPager;

import java.util.ArrayList;

public class LookImageActivity extends SwipeBackFragentActivity {
    private static final String STATE_POSITION = "STATE_POSITION";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    /**
     * Optional list of captions, matched to the images by index.
     */
    public static final String EXTRA_IMAGE_DEXCS = "image_descs";
    public static final String TAG="LookImageActivity";
    private HackyViewPager mPager;
    private int pagerPosition;
    //添加图片描述
    private TextView indicator;
    private TextView tv_bottom_title;
    /**
     * True only when a non-empty caption list was passed; it decides whether the bottom caption
     * bar is shown.
     */
    private boolean isBottom = false;

    private ArrayList<String> descs,urls;
 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
       
        getData();
        init(savedInstanceState);
    }

    public void getData(){
    	
    	// Defaults to the first image when no index extra is given.
    	pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
    	urls=getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
    	descs = getIntent().getStringArrayListExtra(EXTRA_IMAGE_DEXCS);
    	if(descs!=null&&descs.size()>0){
    		isBottom=true;
    		Log.i(TAG, " 传递过来的 urls:"+urls.toString()+"     ,descs"+descs.toString()+"     ,pagerPosition"+pagerPosition);
    	}else{
    		Log.i(TAG, " 传递过来的 urls:"+urls.toString()+"     ,pagerPosition"+pagerPosition);
    	}
    }
    
    private void init(Bundle savedInstanceState) {

        mPager = (HackyViewPager)findViewById(R.id.pager);
        indicator = (TextView)findViewById(R.id.indicator);
        RelativeLayout rl_bottom_title=(RelativeLayout) findViewById(R.id.rl_bottom_title);
        tv_bottom_title = (TextView) findViewById(R.id.tv_bottom_title);
        if(isBottom){
        	rl_bottom_title.setVisibility(View.VISIBLE);
        	// Caption lookup assumes the caption list has an entry for every page index.
        	tv_bottom_title.setText(descs.get(pagerPosition));
        }else{
        	rl_bottom_title.setVisibility(View.GONE);
        }
        
        if(urls!=null&&urls.size()>0){
        	ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
            mPager.setAdapter(mAdapter);
        }

        // The counter is 1-based. With 5 URLs it is formatted with 1 and 5, and with no adapter
        // (null or empty URL list) the total shown is 0.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount());
        indicator.setText(text);

        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            public void onPageSelected(int select) {
            	Log.i(TAG, "onPageSelected select:"+select+"       select+1:"+select+"1");
                // select is zero-based, so the third page (select=2) shows as 3.
                CharSequence text = getString(R.string.viewpager_indicator, select + 1, mPager.getAdapter().getCount());
                indicator.setText(text);
                if(isBottom){
                	 tv_bottom_title.setText(descs.get(select));
                }else{
                    tv_bottom_title.setVisibility(View.GONE);
                }
               
            }

        });
        // On recreation the saved page replaces the index taken from the intent.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        mPager.setCurrentItem(pagerPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that the page survives configuration changes.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * The state pager adapter may destroy fragments for off-screen pages and keeps only their
     * saved state, which suits long image lists.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<String> fileList;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = fileList.get(position);
          
            // One fragment per URL; position maps directly to the index in the list.
            return ImageDetailFragment.newInstance(url);
        }

    }
}
