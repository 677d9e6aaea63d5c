/*
 * Opens a connection to the URL, sets the method from the enum constant's name and sets each
 * header as a request property, then reads the whole reply as UTF-8. An IOException does not
 * propagate; it comes back as a string starting with "Error :". The connection is disconnected in
 * every case.
 */
package com.zenlator.android.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.message.BasicHeader;

/**
 * Sends one request with the given headers and no body, and returns the response text. Failures
 * are returned as the error text, for the caller to log.
 */
public final class HttpHelper {

	public enum Method {
		POST
	}

	public static String request(String url, Method method, BasicHeader[] headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name());
			for (BasicHeader header : headers) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			// readLine drops line endings, so a reply of "a\nb" comes back as "ab".
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				text.append(line);
			}
			in.close();
			return text.toString();
		} catch (IOException e) {
			return "Error :" + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
