/*
 * Loads an image into an ImageView off the main thread and reshapes it according to a mode string,
 * or rounds a resource image synchronously. The load methods store the context and target view in
 * shared fields and start a TaskYiBu. Its background step finds a bitmap in the disk cache, a
 * local file, the network or a default resource. It then re-encodes the bitmap and shapes it
 * through the private bitmap helpers. Its post-execute step sets the drawable on the view, or a
 * fallback image when the result is null.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageLoad_Circle {
    /**
     * Shared with the task, and overwritten by every load call, so a task still running when the
     * instance is reused shows its result in the view set last.
     */
    Context context;
    ImageView imageView;
    private String displayMode = "0";//0原图，1模糊，2圆形，4圆角(40)，其他圆角(50)
    private String logTag = "ImageLoad_CIrcle";
    private Bitmap resultBitmap;//生成圆形截图后的结果
    /**
     * Passed to ImageFileCache.saveBitmap whenever a freshly fetched image is written to disk.
     */
    String cacheSuffix = "1";

    /**
     * Keeps whatever displayMode the instance already has: "0" unless an earlier loadWithMode on
     * the same object changed it.
     */
    public void load2(Context context, ImageView imageView, String url) {
        this.context = context;
        this.imageView = imageView;
        // A String[] given to a varargs Object parameter is passed as the array itself, which is
        // why the cast in doInBackground succeeds.
        new TaskYiBu().execute(new String[]{url});
    }

    /**
     * Besides choosing the shape in buildDrawable, mode "4" also makes loadImage scale cached and
     * default images to exactly 800x800.
     */
    public void loadWithMode(Context context, ImageView imageView, String url, String mode) {
        this.context = context;
        this.imageView = imageView;
        displayMode = mode;
        new TaskYiBu().execute(new String[]{url});
    }

    public void loadResource(Context context, ImageView imageView, int resource) {
        try {
            // Runs in the calling thread, which must be a background one (Picasso's get refuses the
            // main thread), decodes the resource at 500x500 and rounds it with 50px corners; the view
            // is then set on its own thread. Any error, including running out of memory, leaves the
            // view unchanged.
            Bitmap bitmap = Picasso.with(TimeApplication.getInstance().getApplicationContext()).load(resource).memoryPolicy(MemoryPolicy.NO_CACHE).resize(500, 500).get();
            // Passing the bitmap's own size, 500x500 after the resize, keeps the rounded mask
            // aligned with the unscaled draw inside roundRect.
            final Bitmap resultBitmap = roundRect(bitmap, bitmap.getWidth(), bitmap.getHeight());
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(resultBitmap);
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class TaskYiBu extends AsyncTask {

        /**
         * Tries four sources in order: the processed cache file, the default resource for an
         * absent URL, a local file, and the network. Only a network or local-file load starts a
         * background save, and an IOException from any source leads to one retry in the catch
         * block below.
         */
        protected Drawable loadImage(String... param) {
            Bitmap bitmap = null;
            String url = null;
            Context applicationContext = TimeApplication.getInstance().getApplicationContext();
            try {
                url = param[0];
                // The cache file name is derived from the URL alone, so the same URL always maps
                // to the same file regardless of mode.
                String cachePath = ImageFileCache.getCacheDir2() + "/" + ImageFileCache.getCacheFileName(url);
                Log.i("ImageFileCache", cachePath);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {//先看缓存文件有没有处理过
                    Log.i(logTag, "从cache中加载");
                    if ("3".equals(displayMode)) {
                        bitmap = Picasso.with(context).load(cacheFile).memoryPolicy(MemoryPolicy.NO_CACHE).get();
                    } else if ("4".equals(displayMode)) {
                        bitmap = Picasso.with(context).load(cacheFile).memoryPolicy(MemoryPolicy.NO_CACHE).resize(800, 800).get();
                    } else {
                        bitmap = Picasso.with(context).load(cacheFile).memoryPolicy(MemoryPolicy.NO_CACHE).get();
                    }
                } else {
                    Log.i(logTag, "从网上中加载 url=" + url);
                    // A null URL or one of three characters or fewer is treated as having no
                    // image, and the default avatar resource is loaded instead.
                    if (url == null || url.length() <= 3) {
                        if ("3".equals(displayMode)) {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .get();
                        } else if ("4".equals(displayMode)) {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .resize(800, 800)
                                    .get();
                        } else {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .get();
                        }
                    } else {
                        // A string naming an existing local file is read from disk, so local paths
                        // never go to Picasso's URL loader.
                        if (fileExists(url)) {
                            File file = new File(url);
                            bitmap = Picasso.with(applicationContext).load(file).memoryPolicy(MemoryPolicy.NO_CACHE).get();
                        } else {
                            //先从网络中加载
                            bitmap = Picasso.with(applicationContext).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).get();
                        }
                        //保存文件到本地
                        final Bitmap bitmap1 = bitmap;
                        final String url1 = url;
                        // The write runs on its own thread so that saving does not delay shaping.
                        // What it saves is the bitmap as fetched, before recompress and shaping.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ImageFileCache.saveBitmap(bitmap1, url1, cacheSuffix);
                            }
                        });
                        thread.start();
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // A null result makes showResult fall back to the viewpager_bg image.
                return null;
            } catch (IOException e) {
                //读取失败时重新从网络或默认图加载
                try {
                    // The retry fetches the URL from the network directly, skipping the cache file
                    // that may have failed to read. If the retry itself throws, bitmap stays null
                    // and the fallback image is shown. Exceptions other than IOException or
                    // OutOfMemoryError from the first attempt are not caught here.
                    if (url != null && url.length() > 3) {
                        bitmap = Picasso.with(applicationContext).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).get();
                    } else {
                        if ("3".equals(displayMode)) {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .get();
                        } else if ("4".equals(displayMode)) {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .get();
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .resize(800, 800)
                                    .get();
                        } else {
                            bitmap = Picasso.with(applicationContext).load(R.mipmap.my_personal_img_default)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .get();
                        }
                    }
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                    return null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // A null bitmap reaching here yields null and therefore the fallback image.
            return buildDrawable(bitmap);
        }

        private Drawable buildDrawable(Bitmap bitmap) {
            Bitmap resultBitmap;
            Drawable result = null;
            if (bitmap == null) {
                return null;
            }
            // Every mode first goes through a JPEG round trip, so any transparency in the source
            // is lost. A failed round trip gives null, and so the fallback image.
            resultBitmap = recompress(bitmap);
            if (resultBitmap == null) {
                return null;
            }
            // Mode "0" shows the re-encoded bitmap unchanged.
            if ("0".equals(displayMode)) {
                result = new BitmapDrawable(resultBitmap);
            } else if ("1".equals(displayMode)) {
                result = new BitmapDrawable(NativeStackBlur.a(resultBitmap, 200));
            } else if ("2".equals(displayMode)) {
                // A null from toCircle means the fallback image is shown instead of a broken
                // drawable.
                if (toCircle(resultBitmap) == null) {
                    return null;
                } else {
                    result = new BitmapDrawable(toCircle(resultBitmap));
                }
            } else if ("4".equals(displayMode)) {
                // Mode "4" gets 40px corners.
                if (roundRect(resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight()) == null) {
                    return null;
                } else {
                    result = new BitmapDrawable(roundCornersBitmap(resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight()));
                }
            } else {
                // This branch covers "3" and every unrecognised mode, and gives 50px corners.
                compressToSize(resultBitmap);
                if (roundRect(resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight()) == null) {
                    return null;
                } else {
                    result = new BitmapDrawable(roundRect(resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight()));
                }
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on AsyncTask's worker thread, so the Picasso get calls inside may block.
            return loadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Drawable) result);
        }

        /**
         * Called from onPostExecute on the main thread, which is why the view can be touched here.
         */
        protected void showResult(Drawable result) {
            super.onPostExecute(result);
            Log.i("aaa", "result     " + result);
            try {
                if (result == null) {
                    imageView.setImageResource(R.mipmap.viewpager_bg);
                } else {
                    imageView.setImageDrawable(result);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes to JPEG at quality 80 and decodes the bytes again, giving an opaque copy. The result
     * is null if the bytes cannot be decoded or memory runs out.
     */
    private Bitmap recompress(Bitmap bitmap) {
        Bitmap resultBitmap = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            resultBitmap = BitmapFactory.decodeStream(bais, null,
                    null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return resultBitmap;
    }

    /**
     * 判断文件是否存在
     *
     * @return true 存在  false 不存在
     */
    public boolean fileExists(String filePath) {

        // Any exception counts as "not found". A directory path also passes, since File.exists is
        // true for directories.
        try {
            File f = new File(filePath);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 将 Bitmap 转换成圆形
     *
     * @param source 原始位图
     * @return 圆形图
     */
    public Bitmap toCircle(Bitmap source) {
        // Crops to a square of the shorter side and masks it to a circle. Example: a 300x200
        // source gives c=200, src (50,0,250,200), dst (0,0,200,200) and a 200x200 result. A
        // 200x300 source takes the top square (0,0,200,200).
        int width = source.getWidth();
        int height = source.getHeight();
        float left, top, bottom, right;
        Rect src, dst;
        int c;

        if (width <= height) {
            c = width;
            left = 0;
            top = 0;
            right = width;
            bottom = width;

            height = width;

            dst = new Rect(0, 0, width, width);
            src = new Rect(0, 0, width, width);
        } else {
            c = height;

            // Integer division happens before the float assignment. With a width of 301 and a
            // height of 200, left=50 and right=251, so a 201-pixel-wide strip is squeezed into
            // 200.
            left = (width - height) / 2;
            top = 0;
            right = width - left;
            bottom = height;

            width = height;

            dst = new Rect(0, 0, height, height);
            src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        }

        RectF rectF = new RectF(dst);
        try {
            // The result is kept in the resultBitmap field and uses the lower-precision ARGB_4444
            // format.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);//画成灰色
            // The opaque grey circle is only a mask. SRC_IN then keeps source pixels where the
            // circle was drawn and leaves the corners transparent.
            canvas.drawCircle(c / 2, c / 2, c / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, src, dst, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * 剪成圆角
     */
    private Bitmap roundRect(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The bitmap is drawn unscaled at the origin, so callers pass its own width and height for
        // the 50px-radius mask to line up.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 50, 50, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * 转化成圆角的bitmap
     *
     * @param bitmap 原始位图
     * @return 圆角图
     */
    private Bitmap roundCornersBitmap(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Uses the same masking as roundRect, but with a 40px corner radius.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 40, 40, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /*
     * 压缩图片
     * */
    private Bitmap compressToSize(Bitmap bitMap) {
        // Shrinks the image when its JPEG at quality 80 exceeds 40 KB, scaling both sides by the
        // square root of the size ratio. Example: 160 KB gives val=4, so a 1000x800 image targets
        // 500x400.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        int size1024 = 40;
        // Integer division means 40.9 KB rounds down to 40 and is not shrunk.
        if (out.toByteArray().length / 1024 > size1024) {
            double bmpSize = out.toByteArray().length / 1024;
            double val = bmpSize / size1024;
            double widthVal = bitMap.getWidth() / Math.sqrt(val);
            double heightVal = bitMap.getHeight() / Math.sqrt(val);
            bitMap = scaleBitmap(bitMap, widthVal, heightVal);//调用方法，缩小分辨率
        }
        return bitMap;
    }

    /**
     * Takes the top-left square of the shorter side and scales it to widthVal x heightVal.
     * Example: for 1000x800 with targets 500 and 400, the 800x800 square is scaled by 0.625 and
     * 0.5, giving 500x400.
     */
    public static Bitmap scaleBitmap(Bitmap bitMap, double widthVal, double heightVal) {
        float width = bitMap.getWidth();
        float height = bitMap.getHeight();
        if (width > height) {
            width = height;
        } else {
            height = width;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) widthVal / width, (float) heightVal / height);
        return Bitmap.createBitmap(bitMap, 0, 0, (int) width, (int) height, matrix, true);
    }


}
