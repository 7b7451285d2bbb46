package com.seltarix.icm.csdlxy.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client of the app's downloads (the update package).
 */
public class HttpClientUtil {

	public static HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
