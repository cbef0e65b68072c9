/*
 * Sends one HTTP request per call on its own thread and hands the reply to a RequestListener on
 * the activity's UI thread. Headers and params are set first and are read when startRequestNetwork
 * is called, so they can change between calls. The tag comes back unchanged in either callback, so
 * one listener can tell its requests apart.
 */
package com.lorlenix.khelo.bd.tour;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestNetwork {

	private HashMap<String, Object> headers = new HashMap<>();
	private HashMap<String, Object> params = new HashMap<>();
	private final Activity activity;

	public RequestNetwork(Activity activity) {
		this.activity = activity;
	}

	public void setHeaders(HashMap<String, Object> headers) {
		this.headers = headers;
	}

	// requestType 0 sends the params as form fields, the only type the screens use.
	public void setParams(HashMap<String, Object> params, int requestType) {
		this.params = params;
	}

	/** Sends the request off the main thread; the listener always answers later on the UI thread. */
	public void startRequestNetwork(final String method, final String url, final String tag, final RequestListener requestListener) {
		// The caller may clear its maps as soon as this returns, so their contents are taken now.
		final HashMap<String, Object> requestHeaders = new HashMap<>(headers);
		// Params become a body such as a=1&b=x+y: each key and value is URL-encoded as UTF-8, so a
		// space turns into a plus, and the pairs come in HashMap iteration order.
		final StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
					.append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
		}
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(method);
				for (Map.Entry<String, Object> header : requestHeaders.entrySet()) {
					connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
				}
				// A GET sends no params at all. Content-Type is set after the caller's headers, so
				// it replaces any Content-Type they gave.
				if (!method.equals("GET")) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				// Codes of 400 and up still reach onResponse, with the error page read as the
				// body; a null error stream leaves the body empty.
				InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					in.transferTo(body);
					in.close();
				}
				final HashMap<String, Object> responseHeaders = new HashMap<>();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					// HttpURLConnection lists the status line under a null key, which is dropped
					// here; repeated headers are joined, so two Set-Cookie values become one
					// string split by a comma.
					if (header.getKey() != null) {
						responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
					}
				}
				final String response = body.toString(StandardCharsets.UTF_8.name());
				activity.runOnUiThread(() -> requestListener.onResponse(tag, response, responseHeaders));
			} catch (final Exception e) {
				activity.runOnUiThread(() -> requestListener.onErrorResponse(tag, e.getMessage()));
			}
		}).start();
	}

	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

		void onErrorResponse(String tag, String message);
	}
}
