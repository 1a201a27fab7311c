/*
 * Sends each matching item as an AS2 message and collects MDN receipts for it. For each item whose
 * url matches sourceFilter, As2Msg.createMessage builds the payload from compression, signing and
 * encryption settings in prefs, and doPost sends it. The task prefs and the MDN response are then
 * merged into the item. A receipt returned in the reply is put in the shared As2Msg.mdnResponses
 * map and written beside the file as a .mdn item. All sent items are then polled in that map by
 * oid until each has arrived or the timeout passes, and the sent and received MICs are compared.
 * Failures are stored in error rather than thrown.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.As2Msg;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;

public class As2Task extends Task
{
	public As2Task(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		try
		{
			// Every input item is passed through; .mdn receipt items and items carried by
			// responses are appended after them.
			newItems.addAll(items);
			Vector mdnItems = new Vector();
			for (int x = 0; x < items.size(); x++)
			{
				boolean success = false;
				Exception lastError = null;
				Start.checkStatus(tracker);
				// With recent set to "true", x jumps to the last index, so only the newest item is
				// sent and the loop ends after it.
				if (prefs.getProperty("recent", "").equals("true"))
					x = items.size() - 1;
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				if (Common.do_search(prefs.getProperty("sourceFilter"), item.getProperty("url"), false, 0))
				{
					Start.checkStatus(tracker);
					String recipientUrl = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");

					Properties otherParams = new Properties();
					if (recipientUrl.indexOf("#") >= 0)
					{
						String[] params = recipientUrl.substring(recipientUrl.indexOf("#") + 1).split("&");
						recipientUrl = recipientUrl.substring(0, recipientUrl.indexOf("#"));
						for (int xx = 0; xx < params.length; xx++)
							otherParams.put(params[xx].split("=")[0].toUpperCase().trim(), params[xx].split("=")[1].trim());
					}
					Properties msgInfo = new Properties();

					File file = new File(new VRL(item.getProperty("url")).getPath());
					As2Msg as2Msg = new As2Msg();
					// algorithmLookup turns the lower-cased sign and encrypt type names into
					// numeric ids, and an unknown name makes parseInt throw. createMessage fills
					// msgInfo, whose "mic" is checked against the receipt later.
					Object outData = as2Msg.createMessage(msgInfo, file, prefs.getProperty("as2Compress", "false").equals("true"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(prefs.getProperty("as2SignType", "sha1").toLowerCase())), prefs.getProperty("as2SignKeystoreFormat", "JKS"), prefs.getProperty("as2SignKeystorePath", "keystore"), prefs.getProperty("as2SignKeystorePassword", "changeit"), prefs.getProperty("as2SignKeyPassword", "changeit"), prefs.getProperty("as2SignKeyAlias", "myKey"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(prefs.getProperty("as2EncryptType", "3des").toLowerCase())), prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), prefs.getProperty("as2EncryptKeystorePath", "keystore"), prefs.getProperty("as2EncryptKeystorePassword", "changeit"), prefs.getProperty("as2EncryptKeyAlias", "myKey"), file.getName(), otherParams);
					Properties mdnInfo = as2Msg.doPost(null, "", "", prefs.getProperty("expect100", "false").equals("true"), outData, prefs.getProperty("as2FromPartner", ""), prefs.getProperty("as2ToPartner", ""), prefs.getProperty("as2Subject", "AS2 Message"), prefs.getProperty("as2From", "AS2 User"), recipientUrl, prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), prefs.getProperty("as2AsyncMdn", "false").equals("true"), prefs.getProperty("as2SignKeystorePath", "keystore"), prefs.getProperty("as2SignKeystorePassword", "changeit"), prefs.getProperty("as2SignKeyPassword", "changeit"), true);
					// Overlaying the item on a copy of prefs means the item's own values win on
					// shared keys, and prefs keys the item lacks are added. MDN fields then
					// override both.
					Properties copyPrefs = (Properties) prefs.clone();
					copyPrefs.putAll(item);
					item.putAll(copyPrefs);
					item.putAll(mdnInfo);
					item.put("msgInfo", msgInfo);
					mdnItems.addElement(item);

					// An "async" of "false" means the receipt came back in the reply. Storing it
					// under its oid lets the wait loop below find it on its first pass.
					if (mdnInfo.getProperty("async", "false").equals("false"))
					{
						As2Msg.mdnResponses.put(mdnInfo.getProperty("oid"), item);

						// The original message id, with "<", ">" and "/" turned into "_", names
						// the receipt file, which is written in the same folder as the sent item.
						String filename = mdnInfo.getProperty("Original-Message-ID".toLowerCase()).replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
						String mdnUrl = Common.all_but_last(item.getProperty("url")) + filename;
						RandomAccessFile out = new RandomAccessFile(new VRL(mdnUrl).getPath(), "rw");
						byte[] mdnBytes = mdnInfo.toString().getBytes("UTF8");
						try
						{
							out.write(mdnBytes);
						}
						finally
						{
							out.close();
						}
						// The receipt item copies the sent item's fields and points url, size and
						// name at the .mdn file.
						Properties mdnItem = (Properties) item.clone();
						mdnItem.put("url", mdnUrl);
						mdnItem.put("size", "" + mdnBytes.length);
						mdnItem.put("name", filename);
						newItems.addElement(mdnItem);
					}
					log(true, "true", item);

					if (!success && lastError != null)
						throw lastError;
				}
			}
			msg("Waiting for " + mdnItems.size() + " MDN responses.");
			String mdn_errors = "";
			long mdnStart = System.currentTimeMillis();
			while (mdnItems.size() > 0)
			{
				// The wait is measured from when it began, not per item; after mdnWaitSeconds
				// (default 600) it throws and lists the items still pending.
				if (System.currentTimeMillis() - mdnStart > 1000 * Long.parseLong(prefs.getProperty("mdnWaitSeconds", "600")))
					throw new Exception("Timeout reached while waiting for MDN responses." + mdnItems);
				Start.checkStatus(tracker);
				// Walking backwards keeps the remaining indexes valid while received items are
				// removed.
				for (int x = mdnItems.size() - 1; x >= 0; x--)
				{
					Start.checkStatus(tracker);
					Properties item = (Properties) mdnItems.elementAt(x);
					if (As2Msg.mdnResponses.containsKey(item.getProperty("oid")))
					{
						mdnItems.removeElementAt(x);
						Properties mdnInfo = (Properties) As2Msg.mdnResponses.remove(item.getProperty("oid"));
						// A response stored with an "item" entry adds that item to the output as
						// well.
						if (mdnInfo.containsKey("item"))
							newItems.addElement(mdnInfo.get("item"));
						Properties msgInfo = (Properties) item.get("msgInfo");
						String sendMic = msgInfo.getProperty("mic");
						// A missing received MIC compares as "NONE".
						String receiveMic = mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "NONE");
						if (sendMic.equals(receiveMic))
							msg("AS2 send successful for file " + item.getProperty("url") + ", MDN received and verified. " + mdnInfo);
						else
						{
							String s = "AS2 send MIC (" + sendMic + ") did not match with received MIC (" + receiveMic + ") for file " + item.getProperty("url");
							// Mismatches are gathered rather than thrown right away, so the loop
							// keeps waiting for the other receipts and reports every mismatch in
							// one exception.
							mdn_errors += s + "\r\n";
							msg(s);
						}
					}
				}
				Start.checkStatus(tracker);
				if (mdnItems.size() > 0)
					Thread.sleep(1000);
			}
			if (mdn_errors.length() > 0)
				throw new Exception(mdn_errors);
		}
		catch (Exception e)
		{
			// Stored instead of rethrown. doTasks reads error to choose a fail_jump target or to
			// throw it, and the log line records the failure.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
