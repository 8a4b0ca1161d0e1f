/*
 * Builds OSS clients with key credentials from constants and fixed timeout and retry limits, and
 * exposes the bucket name used by the upload callbacks. Each createClient call returns a new
 * client bound to the constructor's Context.
 */
package com.cyridor.app.utils;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

public class OSSInitialize {
	public static final String bucketName = "timegift";
	private Context context;
	/**
	 * Read once at class load: if the cyridor.server system property is set, the endpoint is plain
	 * http to that host; otherwise the default endpoint is used.
	 */
	private static final String endpoint = System.getProperty("cyridor.server") == null ? "https://oss-cn-hangzhou.aliyuncs.com" : "http://" + System.getProperty("cyridor.server");
	private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";
	private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
	public OSSInitialize(Context context){
		this.context = context;
	}
	public OSS createClient() {
			OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
			conf.setSocketTimeout(15 * 1000); // socket超时15秒
			conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
			conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
			OSS oss = new OSSClient(context, endpoint, credentialProvider, conf);
			return oss;
	}

	/**
	 * Delegates to the SDK's presignPublicObjectURL; the bucketName parameter shadows the
	 * constant, so the caller chooses the bucket.
	 */
	public static String getPublicUrl(OSS oss, String bucketName, String ossKey) {
		return oss.presignPublicObjectURL(bucketName, ossKey);
	}
}
