// Stand-in for the Facebook wrapper's asynchronous Graph requests
// (com.dradetia.social.facebook.GraphRequest). Requests go, on a thread of their own, to the local
// Graph replacement (stubs/server/GraphServer) at GRAPH_URL instead of graph.facebook.com, as a
// multipart form with the session's access_token; the answer's text (or the error text) is handed
// to the listener.
package com.dradetia.social.facebook;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

	public static String GRAPH_URL = "http://127.0.0.1:8193/";

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onRequestError(GraphException e, Object state);

		void onFileNotFound(FileNotFoundException e, Object state);

		void onIoError(IOException e, Object state);

		void onMalformedUrl(MalformedURLException e, Object state);
	}

	private final FacebookSession session;

	public GraphRequest(FacebookSession session) {
		this.session = session;
	}

	/** Ends the session; the listener hears "true". */
	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				session.clear();
				listener.onComplete("true", null);
			}
		}.start();
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(send(graphPath, parameters, httpMethod), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFound(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedUrl(e, state);
				} catch (IOException e) {
					listener.onIoError(e, state);
				}
			}
		}.start();
	}

	private String send(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		Bundle params = parameters == null ? new Bundle() : parameters;
		params.putString("format", "json");
		if (session.isSessionValid()) {
			params.putString("access_token", session.getAccessToken());
		}
		String method = httpMethod == null ? "GET" : httpMethod;
		URL url;
		if (method.equals("GET")) {
			StringBuilder query = new StringBuilder();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof String) {
					query.append(query.length() == 0 ? "" : "&").append(key).append('=')
							.append(URLEncoder.encode((String) value, "UTF-8"));
				}
			}
			url = new URL(GRAPH_URL + graphPath + "?" + query);
		} else {
			url = new URL(GRAPH_URL + graphPath);
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (!method.equals("GET")) {
			String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			for (String key : params.keySet()) {
				Object value = params.get(key);
				out.writeBytes("--" + boundary + "\r\n");
				if (value instanceof byte[]) {
					out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n");
					out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					out.write((byte[]) value);
				} else if (value != null) {
					out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
					out.write(String.valueOf(value).getBytes("UTF-8"));
				}
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + boundary + "--\r\n");
			out.close();
		}
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (FileNotFoundException e) {
			if (connection.getErrorStream() == null) {
				throw e;
			}
			in = connection.getErrorStream();
		} catch (IOException e) {
			if (connection.getErrorStream() == null) {
				throw e;
			}
			in = connection.getErrorStream();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
