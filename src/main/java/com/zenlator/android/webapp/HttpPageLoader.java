/*
 * Runs an HTTP GET and keeps the status, content type and body bytes in public fields, following
 * at most one redirect. loadWithRedirects drives fetch. fetch opens the connection, adds app
 * identity and screen headers plus the stored cookies, reads the body, then parses Set-Cookie
 * headers into the cookies vector. Later fetches on the same loader send those cookies again. A
 * redirect target found by one fetch stays in redirectUrl and becomes the address that the next
 * fetch connects to.
 */
package com.zenlator.android.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public final class HttpPageLoader {
	public byte[] body;
	public String contentType;
	public int statusCode;
	/**
	 * Only one follow-up fetch is allowed, so a second 3xx in a row leaves redirectUrl set but is
	 * not followed.
	 */
	private int maxRedirects = 1;
	private WebApp app;
	private String url;
	private int contentLength;
	private String contentEncoding;
	private int redirectCount;
	private Properties requestHeaders;
	private Properties responseHeaders;
	/**
	 * Lives as long as the loader, so cookies set by the first response go out with the redirected
	 * request.
	 */
	private Vector<CookieRecord> cookies = new Vector<CookieRecord>();
	private OutputStream output;
	private String redirectUrl;

	public HttpPageLoader(String url, WebApp app) {
		this.url = url;
		// An address with no scheme separator is treated as plain HTTP.
		if (this.url.indexOf("://") == -1) {
			this.url = "http://" + this.url;
		}
		this.app = app;
	}

	/**
	 * The null key is skipped because HttpURLConnection reports the status line under it.
	 * getHeaderField gives one value per name, so a repeated header keeps only one value here.
	 */
	private static Properties getHeaderProperties(HttpURLConnection conn) {
		Properties props = new Properties();
		for (String key : conn.getHeaderFields().keySet()) {
			if (key != null) {
				props.setProperty(key, conn.getHeaderField(key));
			}
		}
		return props;
	}

	private void fetch(String urlString) throws IOException {
		URL url = new URL(urlString);
		String host = url.getHost();
		OutputStream out = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		URL actualUrl;
		// Once a redirect is recorded, it is the address that is opened, while host still comes
		// from urlString. loadWithRedirects passes redirectUrl in both places, so they agree
		// there.
		if (redirectUrl != null) {
			actualUrl = new URL(redirectUrl);
		} else {
			actualUrl = url;
		}
		try {
			conn = (HttpURLConnection) actualUrl.openConnection();
			// This is a static HttpURLConnection setting, so it applies process-wide, not just to
			// this connection.
			HttpURLConnection.setFollowRedirects(false);
			conn.setRequestProperty("ops.app.id", WebApp.appId);
			conn.setRequestProperty("ops.screen.width", "" + app.screenWidth);
			conn.setRequestProperty("ops.screen.height", "" + app.screenHeight);
			if (requestHeaders != null) {
				Enumeration<Object> headers = requestHeaders.keys();
				while (headers.hasMoreElements()) {
					String name = (String) headers.nextElement();
					conn.setRequestProperty(name, requestHeaders.getProperty(name));
				}
			}

			conn.setRequestProperty("ops-uid", app.uid);
			if (!app.registrationId.equals("")) {
				conn.setRequestProperty("ops-deviceToken", app.registrationId);
			}

			if (cookies != null) {
				sendCookies(conn, host, cookies);
			}
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			// getResponseCode sends the request, so every request property must be set before this
			// line.
			statusCode = conn.getResponseCode();
			if (statusCode >= 300 && statusCode < 400) {
				// A null return means the 3xx response carried no Location header.
				redirectUrl = getRedirectLocation(conn);
			}
			contentLength = conn.getContentLength();
			contentEncoding = conn.getContentEncoding();
			contentType = conn.getContentType();
			in = conn.getInputStream();

			byte[] buf = new byte[4096];
			if (output != null) {
				out = output;
			} else {
				out = new ByteArrayOutputStream();
			}
			int read = 0;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			// body is filled only when the bytes went into the loader's own buffer.
			if (output == null) {
				body = ((ByteArrayOutputStream) out).toByteArray();
			}
			storeCookies(conn, host);
			responseHeaders = getHeaderProperties(conn);
		} finally {
			// The stream is closed even when it is the caller-supplied output.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	private void storeCookies(HttpURLConnection conn, String host) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		for (String key : headers.keySet()) {
			if ("Set-Cookie".equalsIgnoreCase(key)) {
				String header = headers.get(key).toString().trim();
				if (header.startsWith("[")) {
					header = header.substring(1).trim();
				}
				if (header.endsWith("]")) {
					header = header.substring(0, header.length() - 1).trim();
				}
				// Cut out the expires attributes, remembering the last value
				int index = -1;
				String expires = null;
				// "; expires=" is 10 characters long, so the value starts at index + 10. Each cut
				// removes the attribute, which ends the loop once none are left.
				while ((index = header.indexOf("; expires=")) != -1) {
					int end = header.indexOf(";", index + 1);
					if (end == -1) {
						end = header.length();
					}
					// The date has one comma of its own ("Wed, 09 Jun ..."); a comma after it, before
					// the next ";", starts the next cookie, so the date ends there.
					int comma = header.indexOf(",", header.indexOf(",", index + 1) + 1);
					if (comma > index && comma < end) {
						end = comma;
					}
					expires = header.substring(index + 10, end);
					header = header.substring(0, index) + header.substring(end);
				}
				// Cut out the path attributes, remembering the last value
				index = -1;
				String path = null;
				// "; path=" is 7 characters long, so the value starts at index + 7. It ends at the
				// next ';' or at an earlier ',' that begins the next cookie.
				while ((index = header.indexOf("; path=")) != -1) {
					int end = header.indexOf(";", index + 1);
					if (end == -1) {
						end = header.length();
					}
					if (header.indexOf(",", index + 1) != -1) {
						if (header.indexOf(",", index + 1) < end) {
							end = header.indexOf(",", index + 1);
						}
					}
					path = header.substring(index + 7, end);
					header = header.substring(0, index) + header.substring(end);
				}
				// What remains is split at commas. Each token is cut at its first ';' and split at
				// its first '='. A token with no '=', or with '=' first, is skipped. Every cookie
				// from this header gets the same path and expires.
				StringTokenizer st = new StringTokenizer(header, ",", false);
				while (st.hasMoreTokens()) {
					String cookie = st.nextToken().trim();
					if (cookie.indexOf(";") != -1) {
						cookie = cookie.substring(0, cookie.indexOf(";"));
					}
					index = cookie.indexOf("=");
					if (index > 0) {
						String cookieName = cookie.substring(0, index);
						String cookieValue = cookie.substring(index + 1);
						CookieRecord record = new CookieRecord(host, path,
								cookieName, cookieValue, expires);
						CookieRecord dup = null;
						// The loop runs to the end, so dup holds the last matching record.
						for (int i = 0; i < cookies.size(); i++) {
							dup = (cookies.elementAt(i).key()
									.equals(record.key())) ? cookies
									.elementAt(i) : dup;
						}
						if (dup != null) {
							cookies.removeElement(dup);
						}
						cookies.addElement(record);
					}
				}
			}
		}
	}

	private static void sendCookies(HttpURLConnection conn, String host,
			Vector<CookieRecord> cookies) {
		// Only cookies whose host equals the request host exactly are sent. For example, a=1 and
		// b=2 give the header "a=1; b=2" once the trailing "; " is cut.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			CookieRecord cr = cookies.elementAt(i);
			if (cr.host.equals(host)) {
				buff.append(cr.name + "=" + cr.value + "; ");
			}
			String cookieHeader = buff.toString();
			if (cookieHeader.endsWith("; ")) {
				cookieHeader = cookieHeader.substring(0,
						cookieHeader.length() - 2);
			}
			conn.setRequestProperty("Cookie", cookieHeader);
		}
	}

	/**
	 * The header's value list prints as "[value]", so the brackets are stripped. Several values
	 * would stay joined by ", ". The first matching key wins.
	 */
	private static String getRedirectLocation(HttpURLConnection conn) {
		String uri = null;
		Map<String, List<String>> headers = conn.getHeaderFields();
		for (String key : headers.keySet()) {
			if ("Location".equalsIgnoreCase(key)) {
				uri = headers.get(key).toString();
				if (uri.startsWith("[")) {
					uri = uri.substring(1);
				}
				if (uri.endsWith("]")) {
					uri = uri.substring(0, uri.length() - 1);
				}
				break;
			}
		}
		return uri;
	}

	public String getText() {
		// Decodes with the platform default charset, ignoring contentType, and needs body to have
		// been filled by a fetch.
		return new String(body);
	}

	/**
	 * First fetches url. If that response was a 3xx with a Location, redirectUrl is now set and
	 * one more fetch goes to it.
	 */
	public void loadWithRedirects() throws IOException {
		redirectCount = 0;
		fetch(url);
		if (redirectUrl != null) {
			if (redirectCount < maxRedirects) {
				redirectCount++;
				System.out.println("Redirect (" + redirectCount + "): " + url
						+ " -> " + redirectUrl);
				fetch(redirectUrl);
			}
		}
	}
}
