/*
 * Both delivery paths share one loop, uploadAll, which uploads one image at a time. It blocks on a
 * CountDownLatch until that image's OSS callback fires. start runs the loop on a new thread;
 * upload runs it on the calling thread. The cancelled flag and currentTask are volatile because
 * cancel and release can run on another thread while the loop reads them.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 把一组本地图片依次压缩后上传到 OSS（经 OssInterfaceUtil.uploadFile），得到各自的远程地址。
 * 结果的交付方式按构造方式而定：
 * 每传完一张回调一次 UpLoadUtil.CallBack；或全部传完后给 Handler 发一条 arg1 = 1 的消息，
 * obj 为地址列表（start）或地址数组（upload）。上传失败的图片不在结果里。
 */
public class UploadImageUtils {
    private static final String TAG = "UploadImageUtils";
    /**
     * Per-image callbacks are posted here, so CallBack.run always runs on the main thread
     * whichever thread uploads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<String> localPaths;
    private UpLoadUtil.CallBack callBack;
    private Handler handler;
    private volatile boolean cancelled = false;
    private volatile OSSAsyncTask currentTask;

    public UploadImageUtils(ArrayList<String> localPaths, UpLoadUtil.CallBack callBack) {
        this.localPaths = localPaths;
        this.callBack = callBack;
    }

    /**
     * With localPaths null, start uploads an empty list and sends nothing. Images are then given
     * through upload(String[], Handler).
     */
    public UploadImageUtils(Context context) {
        this.localPaths = null;
    }

    public UploadImageUtils(Context context, ArrayList<String> localPaths, Handler handler) {
        this.localPaths = localPaths;
        this.handler = handler;
    }

    /** 在后台线程上传构造时给的图片。 */
    public void start() {
        // Snapshots the list, so changes to the caller's list after start do not reach the worker
        // thread.
        final List<String> paths = localPaths == null ? new ArrayList<String>() : new ArrayList<String>(localPaths);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> urls = uploadAll(paths);
                // Reads the field once, because release can set it to null between the check and
                // the send.
                Handler h = handler;
                if (!cancelled && h != null) {
                    Message msg = h.obtainMessage();
                    msg.arg1 = 1;
                    msg.obj = urls;
                    h.sendMessage(msg);
                }
            }
        }).start();
    }

    /** 在当前线程上传 paths，全部完成后把地址数组发给 handler。 */
    public void upload(String[] paths, Handler handler) {
        List<String> list = new ArrayList<String>();
        if (paths != null) {
            for (String p : paths) {
                list.add(p);
            }
        }
        // Blocks until every image has finished or the batch is cancelled, so this must not run on
        // the main thread.
        ArrayList<String> urls = uploadAll(list);
        if (!cancelled && handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 1;
            // This path sends a String[], while start sends the ArrayList itself, so receivers
            // must know which call they came from.
            msg.obj = urls.toArray(new String[0]);
            handler.sendMessage(msg);
        }
    }

    /** 停止后面的上传，正在传的一张也取消。 */
    public void cancel() {
        // The flag is set first, so the loop also stops before its next image when no task is
        // running.
        cancelled = true;
        OSSAsyncTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    /** 取消上传，并不再交付结果。 */
    public void release() {
        cancel();
        handler = null;
        callBack = null;
    }

    // 依次上传，每张等它完成再传下一张（OssInterfaceUtil 的字节缓冲是共用的）
    private ArrayList<String> uploadAll(List<String> paths) {
        ArrayList<String> urls = new ArrayList<String>();
        // Cancellation is checked before each image. A cancel during an upload stops the batch
        // after that image returns.
        for (int i = 0; i < paths.size() && !cancelled; i++) {
            final String path = paths.get(i);
            // Null paths are skipped, but they still use up their index in the key.
            if (path == null) {
                continue;
            }
            final String[] result = new String[1];
            // The count is one, and both callbacks release it. So await returns after success or
            // failure, and a failed image just leaves result[0] null.
            final CountDownLatch latch = new CountDownLatch(1);
            // The index keeps keys apart within the same millisecond; the third image gives "." +
            // millis + "_2.jpg".
            String key = "." + System.currentTimeMillis() + "_" + i + ".jpg";
            try {
                currentTask = OssInterfaceUtil.uploadFile(path, key, new OssInterfaceUtil.GetOssCallBack() {
                    @Override
                    public void onUploadSuccess(String url) {
                        result[0] = url;
                        latch.countDown();
                    }

                    @Override
                    public void onUploadFailure(String errorMessage) {
                        Log.e(TAG, "upload " + path + " failed: " + errorMessage);
                        latch.countDown();
                    }
                });
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and drops the remaining images; the URLs collected
                // so far are still returned.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.e(TAG, "upload " + path + " failed", e);
                continue;
            } finally {
                // Cleared in every outcome, so a later cancel never targets a finished task.
                currentTask = null;
            }
            // A URL that arrives after cancel is left out of the result and is not reported.
            if (result[0] != null && !cancelled) {
                urls.add(result[0]);
                final String url = result[0];
                // The callback read here is the one the posted runnable runs, even if release
                // clears the field before then.
                final UpLoadUtil.CallBack cb = callBack;
                if (cb != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.run(url);
                        }
                    });
                }
            }
        }
        return urls;
    }
}
