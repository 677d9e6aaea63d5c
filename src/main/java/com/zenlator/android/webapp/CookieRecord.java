/*
 * Holds one cookie parsed from a Set-Cookie header by HttpPageLoader.
 */
package com.zenlator.android.webapp;

final class CookieRecord {
	private String expires;
	private String path;
	String host;
	String name;
	String value;

	public CookieRecord(String host, String path, String name, String value,
			String expires) {
		this.host = host;
		this.path = path;
		this.name = name;
		this.value = value;
		this.expires = expires;
	}

	/**
	 * A later cookie with the same host, path and name replaces the earlier one. For example, host
	 * h, no path and name sid give "h|null|sid".
	 */
	public String key() {
		return host + "|" + path + "|" + name;
	}

	@Override
	public String toString() {
		return name + "=" + value + ", expires: " + expires + ", path: " + path
				+ ", host: " + host;
	}
}
