package com.cyridor.app.widget.galleryfinalview.loader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import cn.finalteam.galleryfinal.ImageLoader;

/**
 * Shows the photos of the GalleryFinal picker with Picasso, tagged with the screen so that
 * PicassoPauseOnScrollListener can pause and resume them.
 */
public class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, Drawable defaultDrawable, int width, int height) {
        RequestCreator request = Picasso.with(activity).load(new File(path)).tag(activity);
        if (defaultDrawable != null) {
            request = request.placeholder(defaultDrawable).error(defaultDrawable);
        }
        if (width > 0 && height > 0) {
            request = request.resize(width, height).centerInside();
        }
        request.into(imageView);
    }

    @Override
    public void clearMemoryCache() {
    }
}
