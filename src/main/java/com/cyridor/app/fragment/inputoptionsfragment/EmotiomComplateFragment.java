/*
 * Builds a paged emoji picker for one emotion map type read from the fragment arguments.
 * initEmotionPages sizes a 7-column, 3-row grid from the screen width, splits the map's names into
 * pages of 20, and makes one GridView per page through createGridView. It hands those grids to a
 * ViewPager with a matching dot indicator. Item clicks go to the shared listener from
 * GlobalOnItemClickManagerUtils for the same type, and a page-change listener moves the indicator
 * from the previous page to the new one.
 */
package com.cyridor.app.fragment.inputoptionsfragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cyridor.app.R;
import com.cyridor.app.adapter.EmotionGridViewAdapter;
import com.cyridor.app.adapter.EmotionPagerAdapter;
import com.cyridor.app.utils.DisplayUtils;
import com.cyridor.app.utils.EmotionUtils;
import com.cyridor.app.utils.GlobalOnItemClickManagerUtils;
import com.cyridor.app.widget.emotionkeyboardview.EmojiIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class EmotiomComplateFragment extends BaseFragment {

    private EmotionPagerAdapter pagerAdapter;
    EmojiIndicatorView indicatorView;
    private ViewPager viewPager;
    private int emotionMapType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complate_emotion, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    protected void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.vp_complate_emotion_layout);
        indicatorView = (EmojiIndicatorView) view.findViewById(R.id.ll_point_group);
        // The fragment must be created with an EMOTION_MAP_TYPE_KEY bundle, as FragmentFactory
        // does.
        emotionMapType = arguments.getInt(FragmentFactory.EMOTION_MAP_TYPE_KEY);
        initEmotionPages();
    }

    protected void setListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Remembers the last selected page so the indicator can move from it; it starts at 0
            // to match the ViewPager's first page.
            int currentPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.playByStartPointToNext(currentPosition, position);
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 设置表情
     */

    private void initEmotionPages() {
        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        int itemPadding = DisplayUtils.dpToPx(getActivity(), 12.0F);
        // Seven columns need eight paddings across: two side paddings and six spacings. For
        // example, a 1080 px width with 36 px padding gives (1080 - 288) / 7 = 113 px per item.
        int itemWidth = (screenWidth - itemPadding * 8) / 7;
        // item固定尺寸
        int gvHeight = itemWidth * 3 + itemPadding * 6;
        List<GridView> gridViews = new ArrayList<>();
        List<String> emotionNames = new ArrayList<>();
        for (String name : EmotionUtils.getEmotionMap(emotionMapType).keySet()) {
            emotionNames.add(name);
            // Each page holds 20 names, with any remainder on a final page, so 45 names give pages
            // of 20, 20 and 5. An empty map gives no pages.
            if (emotionNames.size() == 20) {
                GridView gridView = createGridView(emotionNames, screenWidth, itemPadding, itemWidth, gvHeight);
                gridViews.add(gridView);
                emotionNames = new ArrayList<>();
            }
        }
        if (emotionNames.size() > 0) {
            GridView gridView = createGridView(emotionNames, screenWidth, itemPadding, itemWidth, gvHeight);
            gridViews.add(gridView);
        }
        indicatorView.initIndicator(gridViews.size());
        pagerAdapter = new EmotionPagerAdapter(gridViews);
        viewPager.setAdapter(pagerAdapter);
        // 因为GridView的宽高设置了固定值, 所以这里ViewPager的宽高也要对应进行固定
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, gvHeight);
        viewPager.setLayoutParams(params);
    }

    /**
     * 创建GridView
     *
     * @param emotionNames 表情名字
     * @return GridView
     */
    private GridView createGridView(List<String> emotionNames, int screenWidth, int itemPadding, int itemWidth, int gvHeight) {
        // 给GridView设置表情图片
        GridView gv = new GridView(getActivity());
        gv.setSelector(android.R.color.transparent);
        gv.setNumColumns(7);
        gv.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        gv.setHorizontalSpacing(itemPadding);
        // Vertical spacing is double the padding, which is why gvHeight counts six paddings.
        gv.setVerticalSpacing(itemPadding * 2);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, gvHeight);
        gv.setLayoutParams(params);
        EmotionGridViewAdapter adapter = new EmotionGridViewAdapter(getActivity(), emotionNames, itemWidth,emotionMapType);
        gv.setAdapter(adapter);
        // 设置监听
        gv.setOnItemClickListener(GlobalOnItemClickManagerUtils.getInstance(getActivity())
                .createOnItemClickListener(emotionMapType));
        return gv;
    }
}
