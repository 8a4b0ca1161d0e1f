/*
 * Opens a connection to the URL and returns the response body stream, which the caller then owns
 * and must close; a non-200 status or any exception gives null.
 */
package com.cyridor.app.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP 下载：取 URL 的响应体流，失败时返回 null
 */
public class HTTPService {
	private static final HTTPService instance = new HTTPService();

	public static HTTPService getInstance() {
		return instance;
	}

	public InputStream fetchStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read are each capped at ten seconds, so a stalled server ends in the
			// catch below and a null result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (Exception e) {
			LogUtil.error("HTTPService", "fetch " + url + " failed: " + e);
			return null;
		}
	}
}
