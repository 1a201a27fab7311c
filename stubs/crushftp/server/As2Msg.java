/*
 * Stand-in for the host server's As2Msg class, which is not to be had. It sends the file
 * as it is, deflated when asked, with no S/MIME signing or encryption: the keystore arguments are
 * not used. Asynchronous MDNs would reach mdnResponses through the host's own server, which is not
 * rebuilt here.
 */
package crushftp.server;

import crushftp.handlers.Common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

public class As2Msg {

	/** Sign and encrypt names, in lower case, to their codes. */
	public static Properties algorithmLookup = new Properties();
	/** MDNs received, by the oid of the message they answer. */
	public static Properties mdnResponses = new Properties();

	static {
		String[] names = { "md5", "sha1", "sha256", "sha384", "sha512", "3des", "aes128", "aes192", "aes256" };
		for (int x = 0; x < names.length; x++)
			algorithmLookup.put(names[x], "" + (x + 1));
	}

	static String algorithmName(int code) {
		for (Object name : algorithmLookup.keySet())
			if (algorithmLookup.getProperty(name.toString()).equals("" + code))
				return name.toString();
		return "sha1";
	}

	/**
	 * Reads the file, deflated when compress is true, and puts its "mic" into msgInfo: base64 of
	 * the sign algorithm's digest of the bytes sent, then ", " and the algorithm name.
	 */
	public Object createMessage(Properties msgInfo, File file, boolean compress, int signType, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptType, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties otherParams) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		if (compress) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(baos);
			out.write(data);
			out.close();
			data = baos.toByteArray();
		}
		String sign = algorithmName(signType);
		String digest = sign.equals("md5") ? "MD5" : sign.toUpperCase().replace("SHA", "SHA-");
		msgInfo.put("mic", Base64.getEncoder().encodeToString(MessageDigest.getInstance(digest).digest(data)) + ", " + sign);
		return data;
	}

	/**
	 * Posts the message to the recipient and returns "oid" (the Message-ID sent), "async", and for
	 * a synchronous MDN each "Name: value" line of the reply, the name in lower case.
	 */
	public Properties doPost(Object unused, String user, String pass, boolean expect100, Object data, String fromPartner, String toPartner, String subject, String from, String recipientUrl, String responseUrl, boolean asyncMdn, String signKeystorePath, String signKeystorePassword, String signKeyPassword, boolean unused2) throws Exception {
		String oid = "<" + Common.makeBoundary(20) + "@" + fromPartner + ">";
		HttpURLConnection urlc = (HttpURLConnection) new URL(recipientUrl).openConnection();
		urlc.setRequestMethod("POST");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("Content-Type", "application/octet-stream");
		urlc.setRequestProperty("AS2-Version", "1.1");
		urlc.setRequestProperty("AS2-From", fromPartner);
		urlc.setRequestProperty("AS2-To", toPartner);
		urlc.setRequestProperty("Subject", subject);
		urlc.setRequestProperty("From", from);
		urlc.setRequestProperty("Message-ID", oid);
		urlc.setRequestProperty("Disposition-Notification-To", from);
		if (asyncMdn)
			urlc.setRequestProperty("Receipt-Delivery-Option", responseUrl);
		OutputStream out = urlc.getOutputStream();
		out.write((byte[]) data);
		out.close();
		Properties mdnInfo = new Properties();
		mdnInfo.put("oid", oid);
		mdnInfo.put("async", "" + asyncMdn);
		BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF8"));
		String line;
		while ((line = in.readLine()) != null)
			if (!asyncMdn && line.indexOf(":") > 0)
				mdnInfo.put(line.substring(0, line.indexOf(":")).trim().toLowerCase(), line.substring(line.indexOf(":") + 1).trim());
		in.close();
		return mdnInfo;
	}
}
