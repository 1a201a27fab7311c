/*
 * Stand-in for the host server's Common class, which is not to be had: only the
 * members the plug-in calls, doing that work for real on this machine.
 */
package crushftp.handlers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Common {

	/** The host version the plug-in is written for. */
	public static int V() {
		return 6;
	}

	public static void debug(int level, Object o) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "|" + o);
		if (o instanceof Throwable)
			((Throwable) o).printStackTrace(System.out);
	}

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom r = new SecureRandom();
		String s = "";
		for (int x = 0; x < len; x++)
			s += chars.charAt(r.nextInt(chars.length()));
		return s;
	}

	/**
	 * A null pattern (a filter that is not set) matches everything; any other, the empty one too,
	 * is a case-insensitive match of the whole text, where * stands for any run of characters and
	 * ? for one.
	 */
	public static boolean do_search(String pattern, String text, boolean unused, int unused2) {
		if (pattern == null)
			return true;
		String regex = "";
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))"))
			regex += part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part);
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	public static String replace_str(String s, String find, String replace) {
		return s.replace(find, replace);
	}

	/** "/a/b/c.txt" gives "/a/b/", "/a/b/" gives "/a/". */
	public static String all_but_last(String s) {
		String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return t.substring(0, t.lastIndexOf("/") + 1);
	}

	public static String last(String s) {
		return s.substring(all_but_last(s).length());
	}

	/** Protocol, user, password, host and port, then "/": "file:///tmp/x" gives "file:///". */
	public static String getBaseUrl(String url) {
		int i = url.indexOf("://");
		if (i < 0)
			return "/";
		int j = url.indexOf("/", i + 3);
		return j < 0 ? url + "/" : url.substring(0, j + 1);
	}

	/** Resolves "." and ".." segments. */
	public static String dots(String s) {
		Vector out = new Vector();
		for (String seg : s.split("/", -1)) {
			if (seg.equals("..")) {
				if (out.size() > 1)
					out.removeElementAt(out.size() - 1);
			} else if (!seg.equals("."))
				out.addElement(seg);
		}
		return String.join("/", out);
	}

	public static void copyStreams(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws Exception {
		in.transferTo(out);
		if (closeIn)
			in.close();
		if (closeOut)
			out.close();
	}

	public static String encode64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF8"));
	}

	public static String url_decode(String s) throws Exception {
		return URLDecoder.decode(s, "UTF8");
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toLowerCase().contains("windows");
	}

	/** The host refreshes Finder information on macOS; there is nothing to do elsewhere. */
	public static void updateOSXInfo(String path, String args) {
	}

	/**
	 * Sends through the smtp_server given ("host" or "host:port"), logging in when a user is set.
	 * Returns a text with "Success", or the error.
	 */
	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean smtp_html, File[] files) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", smtp_server.split(":")[0]);
			props.put("mail.smtp.port", smtp_server.indexOf(":") > 0 ? smtp_server.split(":")[1] : (smtp_ssl ? "465" : "25"));
			props.put("mail.smtp.ssl.enable", "" + smtp_ssl);
			props.put("mail.smtp.auth", "" + !smtp_user.equals(""));
			if (!server_ip.equals(""))
				props.put("mail.smtp.localhost", server_ip);
			Session session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(smtp_user, smtp_pass);
				}
			});
			MimeMessage m = new MimeMessage(session);
			m.setFrom(new InternetAddress(from));
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			m.setSubject(subject, "UTF8");
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(body, (smtp_html ? "text/html" : "text/plain") + "; charset=UTF-8");
			mp.addBodyPart(text);
			for (int x = 0; files != null && x < files.length; x++) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(files[x])));
				part.setFileName(files[x].getName());
				mp.addBodyPart(part);
			}
			m.setContent(mp);
			Transport.send(m);
			return "Success";
		} catch (Exception e) {
			return "ERROR:" + e;
		}
	}

	/** This host keeps passwords as they are given. */
	public String decode_pass(String s) {
		return s;
	}
}
