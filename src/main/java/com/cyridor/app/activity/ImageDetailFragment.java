/*
 * Builds one page of a full-size image viewer: newInstance stores the image URL in the fragment
 * arguments, and onCreateView reads it back and hands it to SetImgUtil to load into a plain
 * ImageView scaled to fit.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyridor.app.utils.SetImgUtil;

/**
 * 大图浏览的单页：显示一张图片
 */
public class ImageDetailFragment extends Fragment {
    private static final String KEY_URL = "url";

    public static ImageDetailFragment newInstance(String url) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Missing arguments give a null URL, which is passed on to the loader unchanged.
        String url = getArguments() == null ? null : getArguments().getString(KEY_URL);
        SetImgUtil.loadImage(getActivity(), url, imageView);
        return imageView;
    }
}
