/*
 * Base response handler for the async HTTP library: a subclass names its result type as the type
 * argument, parseResponse turns the raw JSON into that type with Gson, and onFailure only logs the
 * status, the raw text and the error.
 */
package com.seltarix.icm.csdlxy.util;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import cz.msebera.android.httpclient.Header;

/**
 * 网络回调：把应答的 JSON 用 gson 解析成子类声明的类型；空的或无法解析的应答走 onFailure
 */
public abstract class HttpCallBack<T> extends BaseJsonHttpResponseHandler<T> {

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
		Log.e("HttpCallBack", "request failed: " + statusCode + " " + rawJsonData, throwable);
	}

	@Override
	protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		if (isFailure) {
			return null;
		}
		// Reads T from the direct superclass of the runtime class, so a subclass must extend
		// HttpCallBack with a concrete type argument, as in new HttpCallBack<CardInfo>(){}.
		Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		T result = new Gson().fromJson(rawJsonData, type);
		// Gson gives null for empty input; throwing here routes that case to onFailure.
		if (result == null) {
			throw new IllegalStateException("empty response");
		}
		return result;
	}
}
