/*
 * Stand-in for the host server's VRL class, which is not to be had: parses
 * protocol://user:pass@host:port/path. A bare path is a local file path.
 */
package com.crushftp.client;

public class VRL {

	String url;
	String protocol = "file";
	String username = "";
	String password = "";
	String path;

	public VRL(String url) {
		this.url = url;
		path = url;
		if (url.toLowerCase().startsWith("file:")) {
			// "file:/x", "file://x" and "file:///x" all name /x.
			path = "/" + url.substring("file:".length()).replaceFirst("^/+", "");
		} else if (url.indexOf("://") > 0) {
			protocol = url.substring(0, url.indexOf("://"));
			String rest = url.substring(url.indexOf("://") + 3);
			String authority = rest.indexOf("/") >= 0 ? rest.substring(0, rest.indexOf("/")) : rest;
			path = rest.substring(authority.length());
			if (authority.lastIndexOf("@") >= 0) {
				String login = authority.substring(0, authority.lastIndexOf("@"));
				username = login.split(":", 2)[0];
				password = login.indexOf(":") >= 0 ? login.substring(login.indexOf(":") + 1) : "";
			}
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		return url;
	}
}
