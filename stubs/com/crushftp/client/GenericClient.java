/*
 * Stand-in for the host server's GenericClient class, which is not to be had: a
 * working client for local files. Each command goes into the log Vector when one is given.
 */
package com.crushftp.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class GenericClient {

	String logHeader;
	Vector log;

	public GenericClient(String logHeader, Vector log) {
		this.logHeader = logHeader;
		this.log = log;
	}

	void log(String s) {
		if (log != null)
			log.addElement(logHeader + ":" + s);
	}

	public void login(String username, String password, String clientid) {
		log("login " + username);
	}

	public void logout() {
		log("logout");
	}

	public void close() {
		log("close");
	}

	/** Adds a Properties per entry of the folder; nothing for a missing folder. */
	public void list(String path, Vector list) {
		log("list " + path);
		File[] files = new File(path).listFiles();
		for (int x = 0; files != null && x < files.length; x++) {
			String full = files[x].getAbsolutePath() + (files[x].isDirectory() ? "/" : "");
			Properties p = new Properties();
			p.put("url", "file://" + full);
			p.put("name", files[x].getName());
			p.put("path", full);
			p.put("type", files[x].isDirectory() ? "DIR" : "FILE");
			p.put("size", "" + files[x].length());
			p.put("modified", "" + files[x].lastModified());
			list.addElement(p);
		}
	}

	public long getLength(String path) {
		return new File(path).length();
	}

	public long getLastModified(String path) {
		return new File(path).lastModified();
	}

	public boolean rename(String path1, String path2) {
		log("rename " + path1 + " " + path2);
		return new File(path1).renameTo(new File(path2));
	}

	public boolean makedirs(String path) {
		log("makedirs " + path);
		return new File(path).mkdirs();
	}

	public boolean delete(String path) {
		log("delete " + path);
		return new File(path).delete();
	}

	/** Reads from start to the end of the file; the callers always ask for the rest (end -1). */
	public InputStream download(String path, long start, long end, boolean binary) throws Exception {
		log("download " + path);
		InputStream in = new FileInputStream(path);
		in.skipNBytes(start);
		return in;
	}

	/** Writes from start on, after what the file holds; makes no parent folders. */
	public OutputStream upload(String path, long start, boolean truncate, boolean binary) throws Exception {
		log("upload " + path);
		return new FileOutputStream(path, start > 0);
	}

	public boolean mdtm(String path, long time) {
		log("mdtm " + path + " " + time);
		// An archive entry without a time gives -1, which leaves the file as it is.
		return time >= 0 && new File(path).setLastModified(time);
	}
}
