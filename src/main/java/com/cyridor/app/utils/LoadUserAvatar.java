/*
 * Returns a user avatar bitmap from a memory cache keyed by URL, or from a disk file named after
 * the URL's last path segment. Otherwise it queues a download on a five-thread pool and returns
 * null. A finished download is stored in both caches and handed to the callback through a Handler
 * on the calling thread.
 */
package com.cyridor.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadUserAvatar {
	private static final int THREAD_POOL_SIZE = 5;
	private ExecutorService executor=null;
	/**
	 * Keyed by the full URL, while the disk file uses only the last segment, so two URLs ending in
	 * the same name share one file.
	 */
	BitmapCache memoryCache = new BitmapCache();
	FileUtil fileUtil;
	public interface ImageDownloadedCallBack {
		// 图片下载完成后回调
		public void onImageDownloaded(ImageView imageView , Bitmap bitmap);
	}
	public LoadUserAvatar(Context context, String directory) {
		// 初始化文件管理器
		fileUtil = new FileUtil(context, directory);
		// 创建线程池
		executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	}

	// load image
	@SuppressLint("HandlerLeak")
	public  Bitmap loadAvatar(final ImageView view, final String url, final ImageDownloadedCallBack back) {

		if (url == null) {
			return null;
		}
		// a file for the image
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
        // Assumes getDirectoryPath ends with a separator, since the name is appended directly.
        final String filePath = fileUtil.getDirectoryPath() + fileName;

		// retrieve from memory cache
		Bitmap  bitmap = memoryCache.getBitmap(url);
		if (bitmap != null) {
            Log.i("aaaa","image exists in memory");
		} else {
			if (fileUtil.isFileExists(fileName)
					&& (bitmap = BitmapFactory.decodeFile(filePath)) != null) {
				// retrieve from disk
                Log.i("aaaa","image exists in file" + fileName);
				//save to memory cache
				memoryCache.putBitmap(url, bitmap);
			} else {
				// retrieve from network
				if(url!=null&&!url.equals("")){
					// A no-argument Handler binds to the calling thread's Looper, so loadAvatar
					// must be called from a thread that has one, such as the main thread.
					final Handler handler = new Handler() {
	
						@Override
						@SuppressLint("HandlerLeak")
						public void handleMessage(Message msg) {
							// The callback fires only for a successful download and a non-null
							// callback. A failed fetch or decode reports nothing.
							if (msg.what == 111 && back!=null) {
								// update user interface

								Bitmap bitmap = (Bitmap)msg.obj;
								back.onImageDownloaded(view, bitmap );
							}
						}
					};
					// create thread to downloading
					executor.execute(
							new Thread() {
								@Override
								@SuppressLint("NewApi")
								public void run() {
									Log.i("aaaa", Thread.currentThread().getName() + " is running");
									InputStream in = HTTPService.getInstance().fetchStream(url);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = false;
									// The decoder rounds this down to a power of two, so each
									// dimension is reduced to a quarter.
									options.inSampleSize=5;
									Bitmap bitmap = BitmapFactory.decodeStream(in, null,options);
									if (in != null) {
										try {
											in.close();
										} catch (IOException e) {
											Log.w("aaaa", "close stream failed", e);
										}
									}
	
									if (bitmap != null) {
										// save to memory cache
										memoryCache.putBitmap(url, bitmap);
	
										// write to disk
										fileUtil.saveBitmap(fileName, bitmap);
	
										// post the message to handler
										Message message = new Message();
										message.what = 111;
										message.obj = bitmap;
										handler.sendMessage(message);
									}
	
								}
							}
					);
				}
				// A null return means the image is not ready yet; callers must wait for the
				// callback.
				return null;
			}
		}
		return bitmap;
	}
	
}
