/*
 * Singleton wrapper around one AsyncHttpClient: each post overload first runs checkSSL, then sends
 * either a JSON string or form params, with results going to the given HttpCallBack.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * 网络请求：JSON 报文以 application/json 提交，表单以 multipart 提交
 */
public class AsyncHttpHelper {

	private static AsyncHttpHelper instance;
	/**
	 * A single client serves all requests, so a socket factory set for one https URL stays for
	 * later ones.
	 */
	private AsyncHttpClient client;

	private AsyncHttpHelper() {
		client = new AsyncHttpClient();
	}

	public static synchronized AsyncHttpHelper getInstance() {
		if (instance == null) {
			instance = new AsyncHttpHelper();
		}
		return instance;
	}

	/** https 地址时信任服务器证书 */
	private void checkSSL(String url) {
		if (url.startsWith("https")) {
			client.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
		}
	}

	public <T> void post(Context context, String url, String json, HttpCallBack<T> callBack) {
		checkSSL(url);
		// The JSON is sent as a UTF-8 body, and callBack acts directly as the response handler.
		client.post(context, url, new StringEntity(json, "UTF-8"), "application/json", callBack);
	}

	public <T> void post(Context context, String url, RequestParams params, HttpCallBack<T> callBack) {
		checkSSL(url);
		// Forces the multipart content type even when params hold no files.
		params.setForceMultipartEntityContentType(true);
		client.post(context, url, params, callBack);
	}
}
