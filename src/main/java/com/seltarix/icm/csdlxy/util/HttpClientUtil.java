package com.seltarix.icm.csdlxy.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP client of the app's downloads (the update package); like AsyncHttpHelper it takes the
 * server's certificate on https.
 */
public class HttpClientUtil {

	public static HttpClient getNewHttpClient() {
		try {
			return HttpClients.custom()
					.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		} catch (Exception e) {
			e.printStackTrace();
			return HttpClients.createDefault();
		}
	}
}
