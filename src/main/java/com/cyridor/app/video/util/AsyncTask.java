package com.cyridor.app.video.util;

/**
 * 后台任务，即 android.os.AsyncTask。
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
