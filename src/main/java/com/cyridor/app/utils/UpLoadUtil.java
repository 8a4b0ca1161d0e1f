/*
 * Two groups of static helpers share this class. The first puts local files and byte arrays into
 * two object-storage buckets through the OSS Android SDK, and reads objects back into local files;
 * most calls build a fresh client from OSSInitialize. The wrappers near the top combine the
 * low-level put methods with completion callbacks that turn the stored key into a public URL and
 * post it to app listeners on the main thread, and uploadVideo chains two such puts, the newest
 * device video and then one of its frames. The second group checks mainland 15- and 18-digit ID
 * numbers and Hong Kong, Macau and Taiwan numbers, and reads birth date, age, gender and region
 * from them; 15-digit numbers are first widened through convert15To18. Smaller helpers cache the
 * screen size, convert dp, load bitmaps and make grayscale thumbnails.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.json.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpLoadUtil {

    /**
     * Cached screen size in pixels, where 0 means not yet measured: the first getScreen* call
     * fills it from the display, and every later call returns the stored value without looking at
     * the display again.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public static final String LOG_TAG = "Utils";

    /**
     * BUCKET_AUTH is only used by uploadToAuthBucket; BUCKET_GIFT backs every other put in this
     * class and the public URLs built after those puts.
     */
    public static final String BUCKET_AUTH = "time-auth";
    public static final String BUCKET_GIFT = "timegift";

    /** 一个文件上传完成，url 为远程地址。 */
    public interface CallBack {
        void run(String url);
    }

    /** 上传结束：失败时 tag 为 "fail"、msg 为原因；成功时 tag 为对象名（键为 voice|video/timegift-tag）。 */
    public interface CallBackOss {
        void ossCallBack(String msg, String tag);
    }

    /**
     * Handler bound to the main looper. The upload wrappers call every app-facing listener through
     * post() on it, so listener code runs on the main thread rather than on the thread that
     * delivered the OSS callback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 录音（.amr）放 voice/，其余放 video/
    private static String giftKey(String name) {
        // Example: "note.amr" becomes "voice/timegift-note.amr" and "clip.mp4" becomes
        // "video/timegift-clip.mp4". The suffix test is case-sensitive, so "NOTE.AMR" goes under
        // video/.
        return (name.endsWith(".amr") ? "voice" : "video") + "/timegift-" + name;
    }

    /**
     * Builds the completion callback used by the name-based file and byte uploads; both listeners
     * may be null. On success callBack gets the public URL and callBackOss gets "ok" with the
     * caller's plain name, not the prefixed key. On failure only callBackOss hears, with tag
     * "fail".
     */
    private static OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossDone(final Context context, final String name,
                                                                                   final CallBack callBack, final CallBackOss callBackOss) {
        return new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // A new client is built just to form the URL, because getPublicUrl needs a client
                // instance and this callback holds none.
                final String url = getPublicUrl(new OSSInitialize(context).createClient(), BUCKET_GIFT, request.getObjectKey());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both listeners run inside one posted Runnable, with the URL callback
                        // always before the "ok" notice.
                        if (callBack != null) callBack.run(url);
                        if (callBackOss != null) callBackOss.ossCallBack("ok", name);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, final ClientException clientExcepion, final ServiceException serviceException) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The message prefers the client exception's text and falls back to the
                        // service exception's error code, so one of the two must be non-null for a
                        // message to be formed.
                        if (callBackOss != null)
                            callBackOss.ossCallBack(clientExcepion != null ? clientExcepion.getMessage() : serviceException.getErrorCode(), "fail");
                    }
                });
            }
        };
    }

    public static OSSAsyncTask uploadToGiftBucket(Context context, String name, String srcPath, CallBack callBack, CallBackOss callBackOss) {
        // This resolves to the key-based overload because the fifth argument is an
        // OSSCompletedCallback. The name is turned into a storage key by giftKey, and no progress
        // callback is attached.
        return uploadToGiftBucket(context, giftKey(name), srcPath, null, ossDone(context, name, callBack, callBackOss));
    }

    public static OSSAsyncTask uploadBytesToGiftBucket(Context context, String name, byte[] srcBytes, CallBack callBack, CallBackOss callBackOss) {
        // Byte-array counterpart of the call above: same key rule, same callbacks, no progress
        // reporting.
        return uploadBytesToGiftBucket(context, giftKey(name), srcBytes, null, ossDone(context, name, callBack, callBackOss));
    }

    /** 上传字节到 timegift，完成后在主线程把公开地址交给 listener。 */
    public static OSSAsyncTask uploadBytes(final Context context, String key, byte[] bytes,
                                           final AsyncTaskUploadBytesFinishListener listener, UpLoadProgressListener progress) {
        // The progress listener goes straight to the byte upload, while completion is wrapped and
        // posted to the main thread. The listener is called without a null check, so it must be
        // supplied.
        return uploadBytesToGiftBucket(context, key, bytes, progress, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                final String url = getPublicUrl(new OSSInitialize(context).createClient(), BUCKET_GIFT, request.getObjectKey());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUploadSuccess(url);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, final ClientException clientExcepion, ServiceException serviceException) {
                // The failure text is worked out on the callback thread before posting, so only
                // the final String is handed to the main thread.
                final String msg = clientExcepion != null ? clientExcepion.getMessage() : serviceException.getErrorCode();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUploadFailure(msg);
                    }
                });
            }
        });
    }

    /**
     * 上传设备上最新的一段视频（键 video/timegift-name+format）和它的一帧截图，
     * 完成后交给 listener：第 0 项截图地址，第 1 项时长（秒），以及视频地址；上传失败时报 videoFailed。
     */
    public static void uploadVideo(final Context context, final String name, final String format,
                                   final AsyncVideoFileFinishListener listener, final UpLoadProgressListener progress) {
        // Picks the most recently added video: the MediaStore query sorts by DATE_ADDED
        // descending, and only the DATA column of the first row is read.
        String path = null;
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
        if (c != null) {
            if (c.moveToFirst()) path = c.getString(0);
            c.close();
        }
        // With no readable row the method logs and returns, and the listener gets neither
        // videoFinish nor videoFailed.
        if (path == null) {
            Log.e(LOG_TAG, "uploadVideo: no video");
            return;
        }
        final String videoPath = path;
        // format is appended exactly as given, so it must carry its own dot. For example, name g1
        // with format .mp4 stores the video as video/timegift-g1.mp4 and its frame as
        // video/timegift-g1.jpg.
        final String frameKey = "video/timegift-" + name + ".jpg";
        // One Runnable serves both failure paths, so a failed video put and a failed frame put
        // look the same to the listener.
        final Runnable reportFailure = new Runnable() {
            @Override
            public void run() {
                listener.videoFailed();
            }
        };
        // Only this first put reports progress; the frame put that follows passes null.
        uploadToGiftBucket(context, "video/timegift-" + name + format, videoPath, progress, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The client built here is reused for both public URLs.
                final OSS oss = new OSSInitialize(context).createClient();
                final String videoUrl = getPublicUrl(oss, BUCKET_GIFT, request.getObjectKey());
                // The frame comes from the local file, and only after the video put has succeeded,
                // so the two uploads always run one after the other.
                byte[] frame = GetNatviePic.bitmapToBytes(GetNatviePic.getVideoFrame(videoPath));
                uploadBytesToGiftBucket(context, frameKey, frame, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest r, PutObjectResult res) {
                        final ArrayList<String> urls = new ArrayList<String>();
                        // The frame URL is built from frameKey directly, which is the key this
                        // inner put was given.
                        urls.add(getPublicUrl(oss, BUCKET_GIFT, frameKey));
                        // Index 1 holds the duration value divided by 1000, as a string. The video
                        // URL is passed as a separate argument, not in this list.
                        urls.add(String.valueOf(GetNatviePic.getVideoDuration(videoPath) / 1000));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.videoFinish(urls, videoUrl);
                            }
                        });
                    }

                    @Override
                    public void onFailure(PutObjectRequest r, ClientException e, ServiceException se) {
                        Log.e(LOG_TAG, "uploadVideo frame failed");
                        mainHandler.post(reportFailure);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException e, ServiceException se) {
                Log.e(LOG_TAG, "uploadVideo failed");
                mainHandler.post(reportFailure);
            }
        });
    }

    public static int dpToPx(int dp) {
        // Scales by the system display density and truncates toward zero. For example, 10 dp at
        // density 2.75 gives 27 px, not 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        // The display is measured only while the cache is 0, so a later size change, such as after
        // rotation, is not seen. Width and height are cached separately and may come from
        // different calls.
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenHeight = point.y;
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        // Same caching as getScreenHeight, using the x part of the display size.
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
        }
        return screenWidth;
    }

    public static boolean isAboveLollipop() {
        // True on API level 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 异步上传本地文件到 time-auth 存储桶
     */
    public static void uploadToAuthBucket(Context context, String key, String srcPath,
                                          final OSSProgressCallback<PutObjectRequest> uploadProgress,
                                          final OSSCompletedCallback<PutObjectRequest, PutObjectResult> uploadCompletedCallback
    ) {
        // Each call builds its own client; nothing is shared between uploads.
        OSSInitialize ossInitialize = new OSSInitialize(context);
        OSS oss = ossInitialize.createClient();

        PutObjectRequest put = new PutObjectRequest(BUCKET_AUTH, key, srcPath);
        // SDK progress is logged and then passed on unchanged when a listener was given.
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d(LOG_TAG, "PutObject      currentSize: " + currentSize + " totalSize: " + totalSize);
                if (uploadProgress != null) {
                    uploadProgress.onProgress(request, currentSize, totalSize);
                }
            }
        });
        // Unlike the gift-bucket puts, this one drops the task handle from asyncPutObject, so
        // callers get no handle for the request.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(LOG_TAG, "PutObject  UploadSuccess");
                Log.d(LOG_TAG, "result.getETag():  " + result.getETag());
                Log.d(LOG_TAG, "result.getRequestId():  " + result.getRequestId());
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Logs whichever of the two exceptions is present, then passes both on to the
                // caller's callback; either may be null.
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onFailure(request, clientExcepion, serviceException);
                }
            }
        });
    }

    /**
     * Core file put into BUCKET_GIFT, used by the wrappers above. The progress and completion
     * callbacks are optional and are passed on after logging, and the OSSAsyncTask from
     * asyncPutObject is returned. Completion is not moved to the main thread here; the wrappers
     * above do that through mainHandler.
     */
    public static OSSAsyncTask uploadToGiftBucket(Context context, String key, String srcPath,
                                                  final OSSProgressCallback<PutObjectRequest> uploadProgress,
                                                  final OSSCompletedCallback<PutObjectRequest, PutObjectResult> uploadCompletedCallback
    ) {
        OSSInitialize ossInitialize = new OSSInitialize(context);
        OSS oss = ossInitialize.createClient();

        PutObjectRequest put = new PutObjectRequest(BUCKET_GIFT, key, srcPath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                if (uploadProgress != null) {
                    uploadProgress.onProgress(request, currentSize, totalSize);
                }
            }
        });

        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onFailure(request, clientExcepion, serviceException);
                }
            }
        });
        return task;
    }


    /**
     * Same flow as the file put, but the request carries the byte array itself as the body.
     * uploadBytes and the frame step of uploadVideo rely on this.
     */
    public static OSSAsyncTask uploadBytesToGiftBucket(Context context, String key, byte[] srcBytes,
                                                       final OSSProgressCallback<PutObjectRequest> uploadProgress,
                                                       final OSSCompletedCallback<PutObjectRequest, PutObjectResult> uploadCompletedCallback
    ) {
        OSSInitialize ossInitialize = new OSSInitialize(context);
        OSS oss = ossInitialize.createClient();

        PutObjectRequest put = new PutObjectRequest(BUCKET_GIFT, key, srcBytes);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                if (uploadProgress != null) {
                    uploadProgress.onProgress(request, currentSize, totalSize);
                }
            }
        });

        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                if (uploadCompletedCallback != null) {
                    uploadCompletedCallback.onFailure(request, clientExcepion, serviceException);
                }
            }
        });
        return task;
    }

    /**
     * 再起一条线程上传
     */
    public static void uploadInBackground(final OSS oss, final String bucketName, final String key, final String localFilePath, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> uploadCompletedCallback) {
        // The thread only issues the asynchronous put and then ends. Completion still arrives
        // through the SDK callback, and no progress callback is attached.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 构造上传请求
                PutObjectRequest put = new PutObjectRequest(bucketName, key, localFilePath);
                oss.asyncPutObject(put, uploadCompletedCallback);
            }
        });
        thread.start();
    }

    /**
     * Fetches an object from the bucket named by the literal "timegift", the same value as
     * BUCKET_GIFT, and writes it to saveLocalPath, replacing any file already there. The caller's
     * callback hears of success only after the whole stream has been copied and closed.
     */
    public static void downloadGiftObject(Context context, String objectKey, final String saveLocalPath, final OSSCompletedCallback<GetObjectRequest, GetObjectResult> downloadCompletedCallback) {
        OSSInitialize ossInitialize = new OSSInitialize(context);

        OSS oss = ossInitialize.createClient();
        // 构造下载文件请求
        GetObjectRequest get = new GetObjectRequest("timegift", objectKey);

        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                // 请求成功
                InputStream inputStream = getObjectResult.getObjectContent();
                String filePath = saveLocalPath;
                File file = new File(filePath);
                // Deleting first and then creating a new file means a failed copy leaves a partial
                // or empty file rather than the earlier contents.
                if (file.exists()) {
                    file.delete();
                }
                file = new File(filePath);
                FileOutputStream fileOutputStream = null;
                try {
                    file.createNewFile();
                    fileOutputStream = new FileOutputStream(file);
                    // Copies in 2048-byte chunks until read() returns -1 at the end of the stream.
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        // 处理下载的数据
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                } catch (IOException e) {
                    if (downloadCompletedCallback != null) {
                        // An IOException is reported as a ClientException wrapping it, with a null
                        // service exception. The return skips the success callback, and the
                        // finally block still closes both streams.
                        downloadCompletedCallback.onFailure(getObjectRequest, new ClientException(e), null);
                    }
                    return;
                } finally {
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (downloadCompletedCallback != null) {
                    // The result passed on still refers to a content stream that has already been
                    // read and closed, so callers should use the saved file rather than that
                    // stream.
                    downloadCompletedCallback.onSuccess(getObjectRequest, getObjectResult);
                }
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                // 请求异常
                if (downloadCompletedCallback != null) {
                    downloadCompletedCallback.onFailure(getObjectRequest, e, e1);
                }
            }
        });
    }

    /**
     * Fire-and-forget download: both callbacks are empty, so the caller learns nothing of the
     * outcome.
     */
    public static void downloadObject(Context context, String objectKey, final String saveLocalPath) {
        UpLoadUtil.downloadGiftObject(context, objectKey, saveLocalPath, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {

            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {

            }
        });
    }

    public static String getPublicUrl(OSS oss, String bucket, String objectKey) {
        // The URL is built without a signature, so unlike getSignedUrl it carries no expiry.
        String url = oss.presignPublicObjectURL(bucket, objectKey);
        return url;
    }

    /**
     * Generates a signed URL of the object, validility period is 30 minutes from now
     */
    public static String getSignedUrl(OSS oss, String bucket, String objectKey) throws ClientException {
        // 30 * 60 sets an expiry of 1800 seconds. A ClientException from the SDK is passed on to
        // the caller.
        String url = oss.presignConstrainedObjectURL(bucket, objectKey, 30 * 60);
        return url;
    }

    public static void saveJsonDocument(JsonObject jsonObject, String key) {
        // The JSON object is put under the fixed field name "JsonObject" in a new HubDocument
        // named by key; the document is not returned.
        HubDocument document = new HubDocument(key);
        document.put("JsonObject", jsonObject);
    }

    public static Bitmap loadBitmap(Context context, String url) {
        String fileNmae = url.substring(url.lastIndexOf("/") + 1);
        String localPath = context.getCacheDir() + "/" + fileNmae + ".jpg";
        Bitmap bitmap = null;
        // This method never writes the cache file; it reads a copy only if one already exists, and
        // otherwise loads the URL. Picasso's synchronous get() refuses to run on the main thread,
        // so call this from a worker thread. An IOException prints a trace and leaves the result
        // null.
        if (fileExists(localPath)) {
            try {
                bitmap = Picasso.with(context)
                        .load(new File(localPath))
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                bitmap = Picasso.with(context)
                        .load(url)
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, String.valueOf(bitmap));
        return bitmap;
    }

    /**
     * Any exception from building the File or from exists() counts as absent, so this never
     * throws; a null path also gives false because its exception is caught.
     */
    public static boolean fileExists(String path) {
        boolean exists;
        try {
            File file = new File(path);
            exists = file.exists();
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    public static void downloadObjectWithLog(Context context, String objectKey, final String saveLocalPath) {
        UpLoadUtil.downloadGiftObject(context, objectKey, saveLocalPath, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                Log.e(LOG_TAG, "oos保存本地  onSuccess________getObjectRequest1=" + getObjectRequest.toString() + "    ,getObjectResult2=" + getObjectResult.toString());
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                Log.e(LOG_TAG, "oos保存本地 onFailure________getObjectRequest=" + getObjectRequest.toString() + "    ,e=" + String.valueOf(e) + "    ,e1=" + String.valueOf(e1));
            }
        });
    }

    /**
     * Gray is 0.3 R + 0.59 G + 0.11 B, truncated: pure red (255, 0, 0) becomes 76 and white stays
     * 255. Alpha is dropped, and every output pixel is fully opaque.
     */
    public static Bitmap toGrayscaleThumbnail(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int color = pixels[width * y + x];
                int r = ((color & 0x00FF0000) >> 16);
                int g = ((color & 0x0000FF00) >> 8);
                int b = (color & 0x000000FF);
                int gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);
                pixels[width * y + x] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
        }
        // RGB_565 keeps 5 or 6 bits per channel, so gray levels are quantized when written into
        // this bitmap.
        Bitmap gradeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        gradeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // extractThumbnail scales and center-crops to exactly 380 by 460 pixels, whatever the
        // source's aspect ratio.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(gradeBitmap, 380, 460);
        return thumbnail;
    }

    private static void deleteFilesInDirectory(File portraitDir) {
        // Returns quietly for null, missing or non-directory input. Only direct children are
        // deleted, and a child directory that still has contents stays without any error.
        if (portraitDir == null || !portraitDir.exists() || !portraitDir.isDirectory()) return;
        File[] files = portraitDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /* 根据身份证的号码算出当前身份证持有者的性别和年龄 */
    public static final int ID_LENGTH_15 = 15;
    public static final int ID_LENGTH_18 = 18;

    public static final int MIN_BIRTH_YEAR = 1930;

    public static final String AREA_CODES[] = {"11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91"};
    /**
     * One weight for each of the first 17 digits of an 18-digit number; weightedSum ignores input
     * of any other length.
     */
    public static final int ID_WEIGHTS[] = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Check character for each remainder 0 to 10 of the weighted sum modulo 11.
     * checkCodeFromRemainder encodes the same table in a switch, with a lowercase x.
     */
    public static final String ID_CHECK_CODES[] = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
    /**
     * Maps a two-digit region prefix to a region name. getProvince and the 15-digit check read it,
     * and a missing key marks an unknown prefix.
     */
    public static Map<String, String> PROVINCE_NAMES = new HashMap<String, String>();
    static {
        PROVINCE_NAMES.put("11", "北京");
        PROVINCE_NAMES.put("12", "天津");
        PROVINCE_NAMES.put("13", "河北");
        PROVINCE_NAMES.put("14", "山西");
        PROVINCE_NAMES.put("15", "内蒙古");
        PROVINCE_NAMES.put("21", "辽宁");
        PROVINCE_NAMES.put("22", "吉林");
        PROVINCE_NAMES.put("23", "黑龙江");
        PROVINCE_NAMES.put("31", "上海");
        PROVINCE_NAMES.put("32", "江苏");
        PROVINCE_NAMES.put("33", "浙江");
        PROVINCE_NAMES.put("34", "安徽");
        PROVINCE_NAMES.put("35", "福建");
        PROVINCE_NAMES.put("36", "江西");
        PROVINCE_NAMES.put("37", "山东");
        PROVINCE_NAMES.put("41", "河南");
        PROVINCE_NAMES.put("42", "湖北");
        PROVINCE_NAMES.put("43", "湖南");
        PROVINCE_NAMES.put("44", "广东");
        PROVINCE_NAMES.put("45", "广西");
        PROVINCE_NAMES.put("46", "海南");
        PROVINCE_NAMES.put("50", "重庆");
        PROVINCE_NAMES.put("51", "四川");
        PROVINCE_NAMES.put("52", "贵州");
        PROVINCE_NAMES.put("53", "云南");
        PROVINCE_NAMES.put("54", "西藏");
        PROVINCE_NAMES.put("61", "陕西");
        PROVINCE_NAMES.put("62", "甘肃");
        PROVINCE_NAMES.put("63", "青海");
        PROVINCE_NAMES.put("64", "宁夏");
        PROVINCE_NAMES.put("65", "新疆");
        PROVINCE_NAMES.put("71", "台湾");
        PROVINCE_NAMES.put("81", "香港");
        PROVINCE_NAMES.put("82", "澳门");
        PROVINCE_NAMES.put("91", "国外");
    }

    // 台湾身份首字母对应数字
    public static Map<String, Integer> TAIWAN_LETTER_VALUES = new HashMap<String, Integer>();
    static {
        TAIWAN_LETTER_VALUES.put("A", 10);
        TAIWAN_LETTER_VALUES.put("B", 11);
        TAIWAN_LETTER_VALUES.put("C", 12);
        TAIWAN_LETTER_VALUES.put("D", 13);
        TAIWAN_LETTER_VALUES.put("E", 14);
        TAIWAN_LETTER_VALUES.put("F", 15);
        TAIWAN_LETTER_VALUES.put("G", 16);
        TAIWAN_LETTER_VALUES.put("H", 17);
        TAIWAN_LETTER_VALUES.put("J", 18);
        TAIWAN_LETTER_VALUES.put("K", 19);
        TAIWAN_LETTER_VALUES.put("L", 20);
        TAIWAN_LETTER_VALUES.put("M", 21);
        TAIWAN_LETTER_VALUES.put("N", 22);
        TAIWAN_LETTER_VALUES.put("P", 23);
        TAIWAN_LETTER_VALUES.put("Q", 24);
        TAIWAN_LETTER_VALUES.put("R", 25);
        TAIWAN_LETTER_VALUES.put("S", 26);
        TAIWAN_LETTER_VALUES.put("T", 27);
        TAIWAN_LETTER_VALUES.put("U", 28);
        TAIWAN_LETTER_VALUES.put("V", 29);
        TAIWAN_LETTER_VALUES.put("X", 30);
        TAIWAN_LETTER_VALUES.put("Y", 31);
        TAIWAN_LETTER_VALUES.put("W", 32);
        TAIWAN_LETTER_VALUES.put("Z", 33);
        TAIWAN_LETTER_VALUES.put("I", 34);
        TAIWAN_LETTER_VALUES.put("O", 35);
    }

    public static Map<String, Integer> LETTER_VALUES_SECONDARY = new HashMap<String, Integer>();
    static {
        LETTER_VALUES_SECONDARY.put("A", 1);
        LETTER_VALUES_SECONDARY.put("B", 2);
        LETTER_VALUES_SECONDARY.put("C", 3);
        LETTER_VALUES_SECONDARY.put("R", 18);
        LETTER_VALUES_SECONDARY.put("U", 21);
        LETTER_VALUES_SECONDARY.put("Z", 26);
        LETTER_VALUES_SECONDARY.put("X", 24);
        LETTER_VALUES_SECONDARY.put("W", 23);
        LETTER_VALUES_SECONDARY.put("O", 15);
        LETTER_VALUES_SECONDARY.put("N", 14);
    }

    /**
     * 公民身份合法性验证
     *
     * @param idCard 公民身份证号码，15位或18位；或香港身份号码或澳门身份号码或台湾身份号码
     * @return 公民身份证号码有效，返回true；否则，返回false
     */
    public static boolean isValidIdCard(String idCard) {
        // idCard must be non-null because trim() is called on it, and surrounding whitespace is
        // ignored. The checks stop at the first one that accepts.
        boolean isIdCardLegal = false;
        // 输入的身份证号去掉空格
        String trimIdCard = idCard.trim();
        // 18位身份证
        if (isValid18IdCard(trimIdCard)) {
            isIdCardLegal = true;
        }
        // 15位身份证
        else if (isValid15IdCard(trimIdCard)) {
            isIdCardLegal = true;
        }
        // 香港身份号码或澳门身份号码或台湾身份号码
        else {
            String[] tmp = parseHmtPermit(trimIdCard);
            if (tmp != null && "true".equals(tmp[2])) {
                isIdCardLegal = true;
            }
        }
        return isIdCardLegal;
    }

    /**
     * 18位身份证合法性验证
     *
     * @param idCard 18位公民身份证号码
     * @return 公民身份证号码有效，返回true；否则，返回false
     */
    public static boolean isValid18IdCard(String idCard) {
        boolean isValid = false;
        // Only the length, the first 17 characters being digits, and the check character are
        // tested; the region prefix and the birth date are not examined here.
        if (idCard.length() == ID_LENGTH_18) {
            String code17 = idCard.substring(0, 17);
            String checkCode = idCard.substring(17, 18);
            if (isAllDigits(code17)) {
                char[] cs = code17.toCharArray();
                if (cs != null) {
                    int[] iCS = toIntArray(cs);
                    // 计算校验位并比对输入的校验位
                    if (checkCode.equalsIgnoreCase(checkCodeFromRemainder(weightedSum(iCS)))) {
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * 15位的公民身份证合法性验证
     *
     * @param idCard 15位公民身份证号码
     * @return 公民身份证号码有效，返回true；否则，返回false
     */
    public static boolean isValid15IdCard(String idCard) {
        if (idCard.length() != ID_LENGTH_15) {
            return false;
        }
        // The region prefix must be in PROVINCE_NAMES, and positions 6 to 11 must form a plausible
        // yyMMdd date; this format has no check digit.
        if (isAllDigits(idCard)) {
            String provCode = idCard.substring(0, 2);
            if (PROVINCE_NAMES.get(provCode) == null) {
                return false;
            }
            String birthday = idCard.substring(6, 12);
            Date birthdate = null;
            try {
                // Only the two-digit year is parsed, and a "yy" year is placed in 1900 to 1999,
                // the century of 15-digit numbers. If parsing fails, the calendar
                // keeps the current year, which isValidDate then rejects.
                SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
                yearFormat.set2DigitYearStart(new SimpleDateFormat("yyyy").parse("1900"));
                birthdate = yearFormat.parse(birthday.substring(0, 2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cday = Calendar.getInstance();
            if (birthdate != null) {
                cday.setTime(birthdate);
            }

            // Month and day come straight from the digits. For example, "850229" gives year 1985,
            // month 2 and day 29, which isValidDate rejects because 1985 is not a leap year.
            return isValidDate(cday.get(Calendar.YEAR), Integer.valueOf(birthday.substring(2, 4)), Integer.valueOf(birthday.substring(4, 6)));
        }
        return false;
    }

    /**
     * 台湾、澳门、香港身份号码解析与验证
     *
     * @param permitId 台湾、澳门或香港身份号码
     * @return [0]地区，[1]性别，[2]是否有效；格式不符返回null
     */
    public static String[] parseHmtPermit(String permitId) {
        String[] tmp = new String[3];
        // The stripped copy is used only for the length gate; the pattern checks below run on the
        // original string. "A123456(3)" is 10 characters as given and 8 once stripped.
        String card = permitId.replaceAll("[\\(|\\)]", "");
        // Passes 8 or 9 characters after stripping, or 10 as given; anything else drops to the
        // final null.
        if (card.length() == 8 || card.length() == 9 || permitId.length() == 10) {
            // 台湾
            if (permitId.matches("^[a-zA-Z][0-9]{9}$")) {
                tmp[0] = "台湾";
                System.out.println("11111");
                String str = permitId.substring(1, 2);
                if (str.equals("1")) {
                    tmp[1] = "M";
                    System.out.println("MMMMMMM");
                } else if (str.equals("2")) {
                    tmp[1] = "F";
                    System.out.println("FFFFFFF");
                } else {
                    tmp[1] = "N";
                    tmp[2] = "false";
                    System.out.println("NNNN");
                    return tmp;
                }
                if (!isValidTaiwanId(permitId)) {
                    tmp[2] = "false";
                    return tmp;
                }
                tmp[2] = "true";
                return tmp;
            }
            // 澳门
            if (permitId.matches("^[1|5|7][0-9]{6}\\(?[0-9A-Z]\\)?$")) {
                tmp[0] = "澳门";
                tmp[1] = "N";
                tmp[2] = "true";
                return tmp;
            }
            // 香港
            if (permitId.matches("^[A-Z]{1,2}[0-9]{6}\\(?[0-9A]\\)?$")) {
                tmp[0] = "香港";
                tmp[1] = "N";
                if (!isValidHongKongId(permitId)) {
                    tmp[2] = "false";
                    return tmp;
                }
                tmp[2] = "true";
                return tmp;
            }
        }
        // A string that fails the length gate or fits none of the three shapes gives null, which
        // isValidIdCard treats as invalid.
        return null;
    }

    /**
     * 验证台湾身份证号码
     *
     * @param idStr 身份证号码
     * @return 验证码是否符合
     */
    public static boolean isValidTaiwanId(String idStr) {
        String start = idStr.substring(0, 1).toUpperCase();
        String mid = idStr.substring(1, 9);
        String end = idStr.substring(9, 10);
        Integer iStart = TAIWAN_LETTER_VALUES.get(start);
        // The letter's two-digit value is split into a tens digit with weight 1 and a ones digit
        // with weight 9. This assumes idStr has at least ten characters and starts with a letter
        // whose upper case is a key of TAIWAN_LETTER_VALUES. parseHmtPermit only calls this after its Taiwan pattern has
        // matched.
        Integer sum = ((iStart) / 10) + (((iStart) % 10) * 9);
        // The eight middle digits take weights 8 down to 1, and the check digit must bring the
        // total to a multiple of 10. For A123456789, A is worth 10, giving 1 + 0×9 = 1. The middle
        // digits give 8+14+18+20+20+18+14+8 = 120, so the total is 121, the expected check digit
        // is 10 - 1 = 9, and it matches the last digit.
        char[] chars = mid.toCharArray();
        Integer iflag = 8;
        for (char c : chars) {
            sum = sum + Integer.valueOf("" + c) * iflag;
            iflag--;
        }
        // When the total is already a multiple of 10, the expected check digit is 0 rather than
        // 10.
        return ((sum % 10 == 0 ? 0 : (10 - sum % 10)) == Integer.valueOf(end)) ? true : false;
    }

    /**
     * 验证香港身份证号码
     *
     * @param idStr 身份证号码
     * @return 验证码是否符合
     */
    public static boolean isValidHongKongId(String idStr) {
        // Once the parentheses are removed, two-letter numbers have nine characters and one-letter
        // numbers have eight.
        String regExpTrim = idStr.replaceAll("[\\(|\\)]", "");
        Integer sum = 0;
        if (regExpTrim.length() == 9) {
            // Letters count as their code point minus 55, so A is 10 and Z is 35. In the
            // two-letter form they take weights 9 and 8, and then the first letter is dropped so
            // the rest lines up with the one-letter layout.
            sum = 9 * ((int) regExpTrim.substring(0, 1).toUpperCase().toCharArray()[0] - 55)
                    + 8 * ((int) regExpTrim.substring(1, 2).toUpperCase().toCharArray()[0] - 55);
            regExpTrim = regExpTrim.substring(1, 9);
        } else {
            // 单字母开头，首位补足固定值 522
            sum = 8 * ((int) regExpTrim.substring(0, 1).toUpperCase().toCharArray()[0] - 55) + 522;

        }
        // Here index 0 is a letter, indices 1 to 6 are digits weighted 7 down to 2, and index 7 is
        // the check character with weight 1, where A counts as 10. For A123456(3): 8×10 + 522 =
        // 602, the digits add 7+12+15+16+15+12 = 77 for 679, and the check digit 3 makes 682 =
        // 11×62, so it is valid.
        String mid = regExpTrim.substring(1, 7);
        String end = regExpTrim.substring(7, 8);
        char[] chars = mid.toCharArray();
        Integer iflag = 7;
        for (char c : chars) {
            sum = sum + Integer.valueOf("" + c) * iflag;
            iflag--;
        }
        if (end.toUpperCase().equals("A")) {
            sum = sum + 10;
        } else {
            sum = sum + Integer.valueOf(end);
        }
        // Valid exactly when the weighted total divides by 11.
        return (sum % 11 == 0) ? true : false;
    }

    /**
     * 将15位的身份证转成18位身份证
     */
    public static String convert15To18(String idCard) {
        // Returns null for any length other than 15. A 15-character string that is not all digits
        // also ends with null, because idCard18 is never set.
        String idCard18 = null;
        if (idCard.length() != ID_LENGTH_15) {
            return null;
        }
        if (isAllDigits(idCard)) {
            // 获取出生年月日
            String birthday = idCard.substring(6, 12);
            Date birthdate = null;
            try {
                // Here the whole yyMMdd is parsed, with two-digit years placed from 1900 on, so
                // "85" becomes 1985. If parsing fails, the calendar stays at today and the current
                // year is used.
                SimpleDateFormat birthFormat = new SimpleDateFormat("yyMMdd");
                birthFormat.set2DigitYearStart(new SimpleDateFormat("yyyy").parse("1900"));
                birthdate = birthFormat.parse(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cday = Calendar.getInstance();
            if (birthdate != null) {
                cday.setTime(birthdate);
            }
            String year = String.valueOf(cday.get(Calendar.YEAR));    // 年份

            // 拼接前17位
            StringBuffer idCardBuffer = new StringBuffer();
            // Example: 110105850101123 becomes 110105 + 1985 + 0101123, a 17-digit body, before
            // the check character is added. substring(8) skips the two-digit year that the
            // four-digit year replaced.
            idCardBuffer.append(idCard.substring(0, 6));
            idCardBuffer.append(year);
            idCardBuffer.append(idCard.substring(8));

            idCard18 = idCardBuffer.toString();

            char[] cs = idCard18.toCharArray();
            if (cs != null) {
                int[] iCS = toIntArray(cs);

                // 获取校验位
                String checkCode = checkCodeFromRemainder(weightedSum(iCS));

                // An empty check code makes the method return null instead of a 17-character
                // result.
                if (checkCode.length() <= 0) {
                    return null;
                }
                idCard18 += checkCode;
            }
        }
        return idCard18;
    }

    /**
     * <p>
     * 字符数组转整型数组
     * </p>
     */
    public static int[] toIntArray(char[] source) {
        // A character that is not a digit stops the loop: that slot and every later one stay 0,
        // and the exception is only printed.
        int[] dest = new int[source.length];
        try {
            for (int i = 0; i < source.length; i++) {
                dest[i] = Integer.parseInt(String.valueOf(source[i]));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * <p>
     * 将身份证的每位和对应位的加权因子相乘之后，再得到和值
     * </p>
     *
     * @return 加权和
     */
    public static int weightedSum(int[] iArr) {
        int iSum = 0;
        // Returns 0 unless the array holds exactly 17 values. Of the nested loops only the i == j
        // pairs add anything, so the result is the plain sum of each digit times its weight.
        if (ID_WEIGHTS.length == iArr.length) {
            for (int i = 0; i < iArr.length; i++) {
                for (int j = 0; j < ID_WEIGHTS.length; j++) {
                    if (i == j) {
                        iSum += iArr[i] * ID_WEIGHTS[j];
                    }
                }
            }
        }
        return iSum;
    }

    /**
     * <p>
     * 通过模得到对应的校验码
     * </p>
     *
     * @return 校验码
     */
    public static String checkCodeFromRemainder(int iSum) {
        String sCode = "";

        // Maps the remainder modulo 11 to the check character. For example, a sum of 150 leaves 7
        // and gives "5".
        switch (iSum % 11) {
            case 10:
                sCode = "2";
                break;
            case 9:
                sCode = "3";
                break;
            case 8:
                sCode = "4";
                break;
            case 7:
                sCode = "5";
                break;
            case 6:
                sCode = "6";
                break;
            case 5:
                sCode = "7";
                break;
            case 4:
                sCode = "8";
                break;
            case 3:
                sCode = "9";
                break;
            case 2:
                sCode = "x";
                break;
            case 1:
                sCode = "0";
                break;
            case 0:
                sCode = "1";
                break;
        }
        return sCode;
    }

    /**
     * <p>
     * 根据身份编号获取年龄
     * </p>
     *
     * @param idCard 身份编号
     * @return 年龄
     */
    public static int getAge(String idCard) {
        // 15
        if (idCard.length() == ID_LENGTH_15) {
            // convert15To18 returns null for a 15-character input that is not all digits, so input
            // should be validated before calling this.
            idCard = convert15To18(idCard);
        }
        String birthYear = idCard.substring(6, 10);
        // Age is the difference in calendar years only, with month and day ignored: birth year
        // 1985 gives the current year minus 1985 on every day of the year.
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(birthYear);
    }

    /**
     * <p>
     * 根据身份编号获取生日,返回yyyyMMdd字符串
     * </p>
     *
     * @param idCard 身份编号
     * @return 生日(yyyyMMdd)
     */
    public static String getBirthDate(String idCard) {
        Integer len = idCard.length();
        // Fewer than 15 characters gives null, and a 15-character number is widened first. Any
        // longer string is read directly at positions 6 to 13 as yyyyMMdd.
        if (len < ID_LENGTH_15) {
            return null;
        } else if (len == ID_LENGTH_15) {
            idCard = convert15To18(idCard);
        }
        return idCard.substring(6, 14);
    }

    /**
     * <p>
     * 根据身份编号获取生日年
     * </p>
     *
     * @param idCard 身份编号
     * @return 生日(yyyy)
     */
    public static Short getBirthYear(String idCard) {
        String year = null;
        Integer len = idCard.length();
        if (len < UpLoadUtil.ID_LENGTH_15) {
            return null;
        } else if (len == UpLoadUtil.ID_LENGTH_15) {
            idCard = UpLoadUtil.convert15To18(idCard);
        }
        // Four-digit year from positions 6 to 9 of the 18-digit form; Short.valueOf throws
        // NumberFormatException if these are not digits.
        year = idCard.substring(6, 10);
        return Short.valueOf(year);
    }

    /**
     * <p>
     * 根据身份编号获取生日月
     * </p>
     *
     * @param idCard 身份编号
     * @return 生日(MM)
     */
    public static Short getBirthMonth(String idCard) {
        String month = null;
        Integer len = idCard.length();
        if (len < UpLoadUtil.ID_LENGTH_15) {
            return null;
        } else if (len == UpLoadUtil.ID_LENGTH_15) {
            idCard = UpLoadUtil.convert15To18(idCard);
        }
        // Month from positions 10 and 11, so "01" becomes 1 without the leading zero.
        month = idCard.substring(10, 12);
        return Short.valueOf(month);
    }

    /**
     * <p>
     * 根据身份编号获取生日天
     * </p>
     *
     * @param idCard 身份编号
     * @return 生日(dd)
     */
    public static Short getBirthDay(String idCard) {
        String day = null;
        Integer len = idCard.length();
        if (len < UpLoadUtil.ID_LENGTH_15) {
            return null;
        } else if (len == UpLoadUtil.ID_LENGTH_15) {
            idCard = UpLoadUtil.convert15To18(idCard);
        }
        // Day from positions 12 and 13 of the 18-digit form.
        day = idCard.substring(12, 14);
        return Short.valueOf(day);
    }

    /**
     * <p>
     * 根据身份编号获取性别
     * </p>
     *
     * @param idCard 身份编号
     * @return 性别(M 为男，F为女)
     */
    public static String getGender(String idCard) {
        String sGender = "M";
        // 15
        if (idCard.length() == ID_LENGTH_15) {
            idCard = convert15To18(idCard);
        }
        // Index 16 is the last of the sequence digits: odd means M and even means F. For a widened
        // 15-digit number this is the original last digit.
        String sCardNum = idCard.substring(16, 17);
        if (Integer.parseInt(sCardNum) % 2 == 0) {
            sGender = "F";
        }
        return sGender;
    }

    /**
     * <p>
     * 根据身份编号获取户籍省份
     * </p>
     *
     * @param idCard 身份编码
     * @return 省份名称
     */
    public static String getProvince(String idCard) {
        String sProvince = null;
        Integer len = idCard.length();
        //长度为15或18，则进行省份的判别
        String sProvinNum = (len == ID_LENGTH_15 || len == ID_LENGTH_18 ? idCard.substring(0, 2) : "");
        sProvince = PROVINCE_NAMES.get(sProvinNum);
        return sProvince;
    }

    /**
     * <p>
     * 数字验证
     * </p>
     */
    public static boolean isAllDigits(String str) {
        // Null and empty give false; otherwise only the ASCII digits 0 to 9 pass.
        return (str == null || "".equals(str)) ? false : str.matches("^[0-9]*$");
    }

    /**
     * <p>
     * 验证小于当前日期 是否有效
     * </p>
     *
     * @param iYear  待验证日期(年)
     * @param iMonth 待验证日期(月 1-12)
     * @param iDate  待验证日期(日)
     * @return 是否有效
     */
    public static boolean isValidDate(int iYear, int iMonth, int iDate) {
        boolean bLeapYear = false;

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        // Accepts years from MIN_BIRTH_YEAR (1930) up to last year; the current year and later are
        // rejected, as are months outside 1 to 12.
        if (iYear < MIN_BIRTH_YEAR || iYear >= year || (iMonth < 1 || iMonth > 12)) {
            return false;
        }
        switch (iMonth) {
            case 2: // 2月份的日期的判断是关键，需要先得到该年的2月份是否为闰月
                // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400. So 2000
                // is a leap year and 1900 is not.
                if (((iYear % 4 == 0) && !(iYear % 100 == 0)) || (iYear % 400 == 0)) {
                    bLeapYear = (iYear > MIN_BIRTH_YEAR && iYear < year);
                }

                if (bLeapYear) {
                    return iDate >= 1 && iDate <= 29;
                } else {
                    return iDate >= 1 && iDate <= 28;
                }

            case 4:
            case 6:
            case 9:
            case 11:
                // April, June, September and November allow 30 days; every other month except
                // February allows 31.
                return iDate >= 1 && iDate <= 30;

            default:
                return iDate >= 1 && iDate <= 31;
        }
    }

}
