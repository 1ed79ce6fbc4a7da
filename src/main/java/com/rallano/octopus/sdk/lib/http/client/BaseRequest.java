/*
 * Performs one blocking HTTP exchange with HttpURLConnection. It opens the URL, writes a UTF-8
 * body for POST, requires status 200 and reads the whole answer into a string. Every failure
 * surfaces as ConnectionException. Since it blocks on the network, Android requires it to run off
 * the main thread.
 */
package com.rallano.octopus.sdk.lib.http.client;

import android.content.Context;

import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange with the API server (UTF-8). execute may be called again to repeat it.
 */
public class BaseRequest {

	public enum Method {
		GET, POST
	}

	/**
	 * headers are the connection's header fields (the status line under the null key); body is
	 * never null.
	 */
	public static class Response {
		public Map<String, List<String>> headers;
		public String body;

		public Response(Map<String, List<String>> headers, String body) {
			this.headers = headers;
			this.body = body;
		}
	}

	private final Context context;
	private final String url;
	/**
	 * GET unless setMethod changes it.
	 */
	private Method method = Method.GET;
	/**
	 * Sent only with POST; a body set on a GET request is ignored.
	 */
	private String body;

	public BaseRequest(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * A status other than 200 throws with that status; a failed exchange throws with -1.
	 */
	public Response execute() throws ConnectionException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name());
			// A POST with a null body sends no body at all.
			if (method == Method.POST && body != null) {
				// setDoOutput must come before getOutputStream, which otherwise throws.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// ConnectionException is not an IOException, so this passes the catch below with
				// its status intact, while finally still disconnects.
				throw new ConnectionException("HTTP " + status + " " + url, status);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole answer is buffered in memory before being decoded.
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			// Always decoded as UTF-8, whatever charset the server declares.
			return new Response(conn.getHeaderFields(), out.toString("UTF-8"));
		} catch (IOException e) {
			// Any IOException, including a malformed URL or a read failure, becomes status -1 with
			// the exception text as message.
			throw new ConnectionException(e.toString(), -1);
		} finally {
			if (conn != null) {
				// Runs on success and on both throw paths, so the connection is always released.
				conn.disconnect();
			}
		}
	}
}
