/*
 * Builds a form-encoded parameter string and sends it either in the URL query or as a POST body,
 * depending on the method given to the constructor. It then reads the whole response, blocking the
 * calling thread, and returns it converted. Any failure, including a non-200 status or a parse
 * error, comes back as null, so callers cannot tell the causes apart.
 */
package com.evraria.eno.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Fetches a URL and gives its body as a String or, through Gson, as an object of a class.
 */
public class JSONAccessor {

	/** GET, the params going in the query. */
	public static final int METHOD_GET = 1;

	/** POST, the params going as a form body. */
	public static final int METHOD_POST = 2;

	private static final String TAG = "JSONAccessor";

	private final int mMethod;

	private boolean mJsonLog;

	public JSONAccessor(Context context, int method) {
		mMethod = method;
	}

	public void enableJsonLog(boolean enable) {
		mJsonLog = enable;
	}

	/**
	 * @return the body as clazz (the body itself when clazz is String), or null on any failure
	 */
	@SuppressWarnings("unchecked")
	public <T> T execute(String url, Map<String, String> params, Class<T> clazz) {
		HttpURLConnection connection = null;
		try {
			String query = toQuery(params);
			if (mMethod == METHOD_GET && query.length() > 0) {
				// The separator depends on whether the URL already has a query: "...?x=1" with
				// params a=b becomes "...?x=1&a=b", and a URL without "?" gets "?a=b".
				url += (url.contains("?") ? "&" : "?") + query;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (mMethod == METHOD_POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Returns before reading the body; the finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			String json = body.toString("UTF-8");
			if (mJsonLog) {
				Log.d(TAG, url + " -> " + json);
			}
			// A String target skips Gson, so the raw body comes back even when it is not JSON.
			if (clazz == String.class) {
				return (T) json;
			}
			return new Gson().fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String toQuery(Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Keys and values are form-encoded, so "a b" becomes "a+b"; a null value makes
				// encode throw, and execute turns that into a null result.
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
