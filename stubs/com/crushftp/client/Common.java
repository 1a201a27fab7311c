/*
 * Stand-in for the host server's Common class, which is not to be had: it hands out
 * clients for local files only.
 */
package com.crushftp.client;

import java.util.Vector;

public class Common {

	/** A client for the base url; any protocol but local files throws. */
	public static GenericClient getClient(String baseUrl, String logHeader, Vector log) throws Exception {
		String protocol = new VRL(baseUrl).getProtocol();
		if (!protocol.equalsIgnoreCase("file"))
			throw new Exception("No client for protocol " + protocol + " on this host.");
		return new GenericClient(logHeader, log);
	}
}
