package com.cyridor.app.widget.galleryfinalview.loader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import cn.finalteam.galleryfinal.ImageLoader;

/**
 * 选图界面用 Picasso 显示本地图片，按给出的宽高缩小，加载前显示默认图。
 */
public class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, Drawable defaultDrawable,
                             int width, int height) {
        Uri uri = path.startsWith("http") || path.startsWith("file:") || path.startsWith("content:")
                ? Uri.parse(path) : Uri.fromFile(new File(path));
        com.squareup.picasso.RequestCreator request = Picasso.with(activity).load(uri);
        if (defaultDrawable != null) {
            request.placeholder(defaultDrawable).error(defaultDrawable);
        }
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        }
        request.tag(activity).into(imageView);
    }

    @Override
    public void clearMemoryCache() {
    }
}
