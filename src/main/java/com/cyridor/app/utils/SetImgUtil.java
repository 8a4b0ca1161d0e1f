/*
 * Routes each public overload into show, and the overloads differ only in which placeholder and
 * error resources they pass, with 0 meaning none. For an empty address, show clears the view.
 * Otherwise it builds a Glide request from a local file or a URL, turns off animation, caches
 * source data on disk and loads into the view.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * 用 Glide 把网络地址或本地路径的图片显示到 ImageView。
 * 带两个资源的方法：第一个是加载中的占位图，第二个是地址为空或加载失败时显示的图（例如按性别的默认头像）；
 * 带一个资源的方法两者相同。动画关闭，圆形头像控件才能正常显示。
 */
public class SetImgUtil {

    public static void loadImage(Context context, String url, ImageView imageView) {
        // With 0 for both resources, an empty address just clears the view and shows no fallback
        // image.
        show(context, url, imageView, 0, 0);
    }

    public static void loadImage(Context context, String url, ImageView imageView, int defaultRes) {
        show(context, url, imageView, defaultRes, defaultRes);
    }

    public static void loadImageWithDefault(Context context, String url, ImageView imageView, int defaultRes) {
        show(context, url, imageView, defaultRes, defaultRes);
    }

    public static void loadImageWithDefault(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        show(context, url, imageView, placeholderRes, errorRes);
    }

    public static void loadImageWithFallback(Context context, String url, ImageView imageView, int placeholderRes, int fallbackRes) {
        show(context, url, imageView, placeholderRes, fallbackRes);
    }

    public static void loadImageWithPlaceholder(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        show(context, url, imageView, placeholderRes, errorRes);
    }

    public static void setImage(Context context, String url, ImageView imageView) {
        show(context, url, imageView, 0, 0);
    }

    public static void setImage(Context context, String url, ImageView imageView, int defaultRes) {
        show(context, url, imageView, defaultRes, defaultRes);
    }

    public static void setImageWithFallback(Context context, String url, ImageView imageView, int placeholderRes, int fallbackRes) {
        show(context, url, imageView, placeholderRes, fallbackRes);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int defaultRes) {
        show(context, url, imageView, defaultRes, defaultRes);
    }

    /** 路径指向一个已存在的文件时返回 true。 */
    public static boolean isFileExists(String path) {
        // An empty or null path is false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    private static void show(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        // Without a context or a view nothing is loaded and the view is left unchanged.
        if (context == null || imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Clearing first cancels any pending request on a reused view, so a late result cannot
            // replace the fallback set below; with errorRes 0 nothing is set here.
            Glide.clear(imageView);
            if (errorRes != 0) {
                imageView.setImageResource(errorRes);
            }
            return;
        }
        // 本地文件按文件加载，其余按地址加载
        DrawableRequestBuilder<?> request = isFileExists(url)
                ? Glide.with(context).load(new File(url))
                : Glide.with(context).load(url);
        // SOURCE keeps the original downloaded data in Glide's disk cache rather than resized
        // versions.
        request = request.dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // A resource id of 0 counts as not given and is skipped, so Glide's defaults apply.
        if (placeholderRes != 0) {
            request = request.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            request = request.error(errorRes);
        }
        request.into(imageView);
    }
}
