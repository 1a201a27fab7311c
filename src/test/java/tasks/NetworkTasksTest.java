/*
 * Tests the Email, Http, As2 and PopImap tasks against local servers: an in-memory mail server and
 * a loopback HTTP server whose handler records the last request's body and headers in received.
 * Each test checks what the server got, together with the tracker's status and messages.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import crushftp.server.ServerStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NetworkTasksTest extends JobTest {

	/**
	 * Set by serve, and stopped after each test by stop.
	 */
	HttpServer server;
	Properties received = new Properties();

	/** A loopback server that keeps what it is sent and answers with reply(body). */
	String serve(java.util.function.Function<byte[], String> reply) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			received.put("body", new String(body, "UTF8"));
			// Header names are lowercased and only the first value of each header is kept; each
			// request overwrites the entries of the one before it.
			exchange.getRequestHeaders().forEach((k, v) -> received.put(k.toLowerCase(), v.get(0)));
			byte[] answer = reply.apply(body).getBytes("UTF8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.stop(0);
	}

	@Test
	void emailSendsVariablesAndAttachment() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			// smtp_server is shared server state, pointed here at the mail server's dynamic port.
			ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + mail.getSmtp().getPort());
			File a = file("in/a.txt", "attached");
			Properties tracker = run(items(a), task("type", "Email", "emailFrom", "job@example.com", "emailTo", "me@example.com", "emailSubject", "Got {name}", "emailBody", "Size {size}", "attachFiles", "true"));
			assertTrue(msgs(tracker).contains("email results:Success"));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("Got a.txt", m.getSubject());
			MimeMultipart parts = (MimeMultipart) m.getContent();
			// Size 8 is the byte length of the text attached, taken from the item's size field.
			assertEquals("Size 8", parts.getBodyPart(0).getContent());
			assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		} finally {
			mail.stop();
		}
	}

	@Test
	void httpPostsItemVariablesWithBasicAuth() throws Exception {
		String url = serve(body -> "ok");
		// retries 0 means a failure is not tried again; username and password become a Basic
		// Authorization header.
		Properties http = task("type", "Http", "destUrl", url + "{name}", "post", "file={name}", "httpMethod", "post", "retries", "0", "maxFiles", "10", "delay", "0", "username", "user", "password", "pass");
		assertEquals("completed", run(items(file("in/a.txt", "a")), http).getProperty("status"));
		assertEquals("file=a.txt", received.getProperty("body"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), received.getProperty("authorization"));

		received.clear();
		// With an empty username, no Authorization header is sent at all.
		http.put("username", "");
		run(items(file("in/a.txt", "a")), http);
		assertEquals("file=a.txt", received.getProperty("body"));
		assertNull(received.getProperty("authorization"));
	}

	@Test
	void as2PassesItemAndMdnOnWhenMicMatches() throws Exception {
		boolean[] tamper = { false };
		String url = serve(body -> {
			try {
				// The reply carries the Base64 SHA-1 of the received body followed by , sha1, and
				// echoes the request's message-id.
				String mic = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body)) + ", sha1";
				// When tamper is set, a leading x makes the returned MIC differ from the real one.
				return "Original-Message-ID: " + received.getProperty("message-id") + "\r\nReceived-Content-MIC: " + (tamper[0] ? "x" : "") + mic + "\r\n";
			} catch (Exception e) {
				return e.toString();
			}
		});
		File a = file("in/a.txt", "payload");
		File list = new File(dir, "list");
		Properties as2 = task("type", "As2", "as2RecipientUrl", url, "as2FromPartner", "me", "as2ToPartner", "them");
		assertEquals("completed", run(items(a), as2, listTo(list)).getProperty("status"));
		assertEquals("payload", received.getProperty("body"));
		assertEquals("them", received.getProperty("as2-to"));
		// Two urls: the item that was sent, then the saved MDN file, whose name ends with
		// @me_.mdn.
		assertEquals(2, lines(list).size());
		assertTrue(new File(lines(list).get(1).substring("file://".length())).getName().endsWith("@me_.mdn"));

		tamper[0] = true;
		Properties tracker = run(items(a), as2);
		assertEquals("error", tracker.getProperty("status"));
		assertTrue(msgs(tracker).contains("did not match"));
	}

	@Test
	void popImapIsRefusedWithoutEnterpriseLicence() throws Exception {
		// The host and port are only set here; the expected error is the licence message.
		Properties tracker = run(new Vector(), task("type", "PopImap", "mail_host", "localhost", "mail_port", "1"));
		assertEquals("error", tracker.getProperty("status"));
		assertTrue(msgs(tracker).contains("only for Enterprise"));
	}
}
