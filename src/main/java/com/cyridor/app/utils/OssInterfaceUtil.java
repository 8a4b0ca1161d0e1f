/*
 * Uploads images or raw bytes through UpLoadUtil.uploadBytesToGiftBucket and reports the outcome
 * through callbacks. A file upload first decodes the image at a reduced sample size and
 * recompresses it as JPEG, then converts it to bytes. Each upload builds a fresh OSS client and
 * gives it to a completion callback, which turns the result into a public URL for GetOssCallBack.
 * The CallBack overload folds both outcomes into one tagged method.
 */
package com.cyridor.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.cyridor.app.TimeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class OssInterfaceUtil {
	static private byte[] fileBytes;
	static private OSS ossClient;
	public interface GetOssCallBack{
		void onUploadSuccess(String url);
		void onUploadFailure(String errorMessage);
	}
	/** 上传结束：tag 1 成功（fileName 为远程地址），2 失败（fileName 为原因）。 */
	public interface CallBack{
		void run(String name, String fileName, int tag);
	}

	public static OSSAsyncTask uploadBytes(byte[] bytes, final String keyPrefix, final CallBack callBack){
		// The name argument of CallBack.run is the key prefix in both outcomes.
		return uploadBytes(bytes, keyPrefix, new GetOssCallBack() {
			@Override
			public void onUploadSuccess(String url) {
				callBack.run(keyPrefix, url, 1);
			}

			@Override
			public void onUploadFailure(String errorMessage) {
				callBack.run(keyPrefix, errorMessage, 2);
			}
		});
	}
	
	/**
	 * 上传文件
	 * @param filePath：文件本地路径
	 * @param keyPrefix:文件的Key值
	 * @param callBack：上传完成调用的回调
	 * @return 上传任务
	 */
	
	public static OSSAsyncTask uploadFile(String filePath, String keyPrefix,GetOssCallBack callBack){
		byte[] bytes = null;
		if (filePath != null) {
			Bitmap decodeSampledBitmap = decodeSampledBitmap(filePath);
			if (decodeSampledBitmap != null) {
				bytes = AppUtils.bitmapToBytes(decodeSampledBitmap);
			}
		}
		// A null path or undecodable image reports failure synchronously and returns null instead
		// of a task, so callers must check for null.
		if (bytes == null) {
			callBack.onUploadFailure("cannot decode " + filePath);
			return null;
		}

		OSSInitialize initialize = new OSSInitialize(TimeApplication.getInstance().getApplicationContext());
		OSS oss = initialize.createClient();
		return UpLoadUtil.uploadBytesToGiftBucket(TimeApplication.getInstance().getApplicationContext(), keyPrefix,
				bytes, new FileProgressCallback(), new FileCompletedCallback
						(oss, keyPrefix, callBack));
	}

	public static Bitmap decodeSampledBitmap(String pathName){
		int inSample = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight; inJustDecodeBounds is reset before
		// the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		int outHeight;
		options.inJustDecodeBounds = false;
		int outWidth = options.outWidth;
		outHeight = options.outHeight;
		int widthSample = 0;
		int heightSample = 0;
		int width = 480;
		int height = 800;
		// Example: 1920x1080 gives 1920/480 = 4; a 1080x2400 portrait gives 2400/800 = 3; 400x600
		// keeps inSample at 1.
		if(outWidth >= outHeight && outWidth > width){//宽大于高时按宽采样
			widthSample = (int) (options.outWidth / width);
		}else if (outWidth < outHeight && outHeight > height){
			heightSample = (int) (options.outHeight / height);
		}
		if (widthSample > 0) {
			inSample = widthSample;
		} else if (heightSample > 0) {
			inSample = heightSample;
		}
		if (inSample <= 0){ inSample = 1;}
		options.inSampleSize = inSample;
		// For an unreadable file the bounds stay at -1, inSample stays 1, and this decode returns
		// null.
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		if (bitmap == null) {
			return null;
		}



		Bitmap compressBitmap = compressBitmap(bitmap);
		return compressBitmap;
	}

	public static Bitmap compressBitmap(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// Quality steps 100, 90, and so on down to 0 while the data is at least 101 x 1024 bytes,
		// since the kilobyte count uses integer division. After quality 0 the loop ends whatever
		// the size.
		int options = 100;
		// 循环判断如果压缩后图片是否大于100kb,大于继续压缩
		while (baos.toByteArray().length / 1024 > 100 && options >= 0) {
			// 重置baos即清空baos
			baos.reset();
			// 这里压缩options%，把压缩后的数据存放到baos中
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			// 每次都减少10
			options -= 10;
		}

		// 把压缩后的数据baos存放到ByteArrayInputStream中
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		// 把ByteArrayInputStream数据生成图片
		bitmap = BitmapFactory.decodeStream(isBm, null, null);
		// The returned bitmap is decoded from the recompressed JPEG, so it carries that quality
		// loss.
		return bitmap;
	}
	
	/**
	 * 上传字节数据
	 * @param bytes：上传文件的bytes
	 * @param keyPrefix:文件的key值
	 * @param callBack：上传完成调用的回调
	 * @return 上传任务
	 */
	public static OSSAsyncTask uploadBytes(byte[] bytes, String keyPrefix,GetOssCallBack callBack){
		OSSInitialize initialize = new OSSInitialize(TimeApplication.getInstance().getApplicationContext());
	    OSS oss = initialize.createClient();

	    return UpLoadUtil.uploadBytesToGiftBucket(TimeApplication.getInstance().getApplicationContext(), keyPrefix,
	    		bytes, new BytesProgressCallback(), new BytesCompletedCallback
						(oss, keyPrefix, callBack));
	}
	
}
