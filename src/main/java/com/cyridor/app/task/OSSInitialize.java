/*
 * Builds an object-storage client from fixed plain-text credentials and an endpoint chosen once at
 * class load. It also turns a bucket and object path into a presigned public URL. GetOSS creates a
 * new client on each call.
 */
package com.cyridor.app.task;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

public class OSSInitialize {

    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
    /**
     * When the cyridor.server system property is set, it replaces the default endpoint with plain
     * http to that host; it is read only at class load, so later changes have no effect.
     */
    private static final String endpoint = System.getProperty("cyridor.server") == null ? "https://oss-cn-hangzhou.aliyuncs.com" : "http://" + System.getProperty("cyridor.server");

    public static final String OssBucket = "timegift";

    /**
     * Not final, unlike OssBucket, so other code can reassign it.
     */
    public static String PrivateBucket = "time-auth";

    private Context context;

    public OSSInitialize(Context context) {
        this.context = context;
    }

    /**
     * Every client it returns uses 15-second connection and socket timeouts, at most 5 concurrent
     * requests and 2 retries.
     */
    public OSS GetOSS() {

        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
                accessKeyId, accessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        OSS oss = new OSSClient(context, endpoint, credentialProvider, conf);
        return oss;
    }

    public static String getUrlFromOSS(OSS oss, String approveBucket, String path) {
        String url = oss.presignPublicObjectURL(approveBucket, path);
        return url;
    }
}
