/*
 * Sends form-encoded POSTs through one shared OkHttp client with 7-second connect and read
 * timeouts.
 */
package com.tortano.handheldneighbor.util;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtils {
	public static OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(7, TimeUnit.SECONDS)
			.readTimeout(7, TimeUnit.SECONDS).build();

	public static void postJson(final String url, String jsonStr,
			Callback callBack) {
		// The JSON string is sent as the value of the form field requestjson, not as a raw body.
		FormBody body = new FormBody.Builder().add("requestjson", jsonStr)
				.build();
		Request request = new Request.Builder().url(url)
				.addHeader("Content-Type", "text/plain").post(body).build();
		// The call is enqueued, so this returns at once and the callback runs later on an OkHttp
		// worker thread, not the UI thread.
		client.newCall(request).enqueue(callBack);
	}
}
