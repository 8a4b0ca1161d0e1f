/*
 * Gives the object-storage upload, download, URL and ID-check helpers of UpLoadUtil a second set
 * of names, and passes each call through with its arguments unchanged. A Picasso call that shows a
 * remote image is added. Uploads and the callback download return nothing, so their results can
 * reach the caller only through the callbacks passed in.
 */
package com.cyridor.app.widget.cameraview.util;

import android.content.Context;
import android.widget.ImageView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.utils.UpLoadUtil;
import com.squareup.picasso.Picasso;

/**
 * 对象存储和图片的常用操作，是 UpLoadUtil 里同一批操作的另一组名字。
 */
public class Utils {

    /** 上传本地文件到公开桶。 */
    public static void ossAsyncPutObject(Context context, String key, String srcPath,
                                         OSSProgressCallback<PutObjectRequest> progress,
                                         OSSCompletedCallback<PutObjectRequest, PutObjectResult> completed) {
        UpLoadUtil.uploadToGiftBucket(context, key, srcPath, progress, completed);
    }

    /** 上传本地文件到私有桶（认证资料）。 */
    public static void ossAsyncPutPrivateObject(Context context, String key, String srcPath,
                                                OSSProgressCallback<PutObjectRequest> progress,
                                                OSSCompletedCallback<PutObjectRequest, PutObjectResult> completed) {
        UpLoadUtil.uploadToAuthBucket(context, key, srcPath, progress, completed);
    }

    /** 从公开桶下载对象存到 saveLocalPath，存好后回调。 */
    public static void ossAsyncGetObject(Context context, String key, String saveLocalPath,
                                         OSSCompletedCallback<GetObjectRequest, GetObjectResult> completed) {
        UpLoadUtil.downloadGiftObject(context, key, saveLocalPath, completed);
    }

    /** 从公开桶下载对象存到 saveLocalPath，不回调。 */
    public static void saveOOSFile(Context context, String key, String saveLocalPath) {
        UpLoadUtil.downloadObject(context, key, saveLocalPath);
    }

    /**
     * Plain object URL built by UpLoadUtil.getPublicUrl, unlike the time-limited signed form
     * below.
     */
    public static String getUrlFromOSS(OSS oss, String bucket, String key) {
        return UpLoadUtil.getPublicUrl(oss, bucket, key);
    }

    /** 私有对象的限时（30 分钟）签名地址。 */
    public static String getPrivateUrlFromOSS(OSS oss, String bucket, String key) throws ClientException {
        // The declared ClientException comes straight through from UpLoadUtil.getSignedUrl.
        return UpLoadUtil.getSignedUrl(oss, bucket, key);
    }

    /** 身份证号（含港澳台证件号）是否合法。 */
    public static boolean validateCard(String idCard) {
        return UpLoadUtil.isValidIdCard(idCard);
    }

    /** 把网址上的图片显示到 imageView。 */
    public static void getUriToView(Context context, String url, ImageView imageView) {
        // A null or empty url leaves imageView as it was. Picasso loads asynchronously, so the
        // image shows up after this method returns.
        if (url == null || url.length() == 0) {
            return;
        }
        Picasso.with(context).load(url).into(imageView);
    }
}
