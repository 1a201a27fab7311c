/*
 * Copies or moves each item whose url matches the sourceFilter to a destination built from
 * destPath, passing copied and unmatched items on through newItems. run hands each match to doCopy
 * with move set to false. doCopy logs in to the source and normalises both URLs. It can wait for
 * the source to stop changing, then tries a rename when moving and otherwise streams the data to a
 * fresh destination client with retries. Start.checkStatus(tracker) is called between steps, and
 * failures are recorded in the shared error field.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

/**
 * This class is used to copy files or folders that meet the appropriate criteria.
 */

public class CopyTask extends Task{

	public CopyTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	/**
	 * Items are handled in list order, and an item that fails the filter goes forward unchanged.
	 * An exception stops the whole loop rather than just the current item.
	 */
	public void run(){
		try{
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker);
				Properties item = (Properties)items.elementAt(x);
				// Set before the filter and copy, so lastItem names the item being worked on if an
				// exception ends the loop.
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
					Start.checkStatus(tracker);
					// preserveModifiedDate must equal exactly "true". changed and changedTimeout
					// are seconds, and a missing or non-numeric value throws into the catch below.
					boolean ok = doCopy(url, item, false, prefs.getProperty("preserveModifiedDate").equals("true"), Integer.parseInt(prefs.getProperty("changed")), Integer.parseInt(prefs.getProperty("changedTimeout")));
					log(ok, ok+"", item);
				}else
					newItems.addElement(item);
				drainLog();
			}
		}
		catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog();
		}
	}
	/**
	 * When the copy succeeds, doCopy itself adds the item to newItems. Errors inside the try are
	 * caught here and give false, but a failure to create the source client or log in propagates
	 * to the caller.
	 */
	public boolean doCopy(String urlStr, Properties item, boolean move, boolean preserveModifiedDate, int changed, int changedTimeout) throws Exception{
		VRL vrl = new VRL(urlStr);
		Start.checkStatus(tracker);
                Properties tempPrefs = new Properties();
                tempPrefs.put("ssh_private_key", item.getProperty("ssh_private_key", ""));
                tempPrefs.put("ssh_private_key_pass", item.getProperty("ssh_private_key_pass", ""));
                tempPrefs.put("ssh_two_factor", item.getProperty("ssh_two_factor", "false"));
                GenericClient c = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", clientLogIn);
		 c.login(vrl.getUsername(), vrl.getPassword(), "");
		boolean ok = false;
		try{
			String destUrlStr = replace_vars_line(prefs.getProperty("destPath"), item, info);
			destUrlStr = Common.dots(destUrlStr);
			destUrlStr = Common.replace_str(destUrlStr, "\\", "/");
			destUrlStr = Common.replace_str(destUrlStr, "://", ":\\\\");
			destUrlStr = Common.replace_str(destUrlStr, "//", "/");
			destUrlStr = Common.replace_str(destUrlStr, ":\\\\", "://");
			if(destUrlStr.startsWith("/"))
				destUrlStr = "file:/"+destUrlStr;
			if(urlStr.toLowerCase().startsWith("file:/") && urlStr.toLowerCase().startsWith("file://") == false)
				urlStr = "file://"+urlStr.substring("file:/".length());
			if(destUrlStr.toLowerCase().startsWith("file:/") && destUrlStr.toLowerCase().startsWith("file://") == false)
				destUrlStr = "file://"+destUrlStr.substring("file:/".length());

			// Rebuilt because urlStr may have just been rewritten.
			vrl = new VRL(urlStr);
			VRL destVrl = new VRL(destUrlStr);
			long size = 0;
			// Polls every changed seconds until size and modified time both match the previous
			// reading. A differing reading after changedTimeout seconds throws, so with changed 5
			// and timeout 30 about six changing polls are allowed.
			if(changed > 0){
				try{
					Start.checkStatus(tracker);
					size = c.getLength(vrl.getPath());
					Start.checkStatus(tracker);
					long modified = c.getLastModified(vrl.getPath());
					Start.checkStatus(tracker);
					long startTime = new Date().getTime();
					do{
						Thread.sleep(changed * 1000);
						Start.checkStatus(tracker);
						long newSize = c.getLength(vrl.getPath());
						long newModified = c.getLastModified(vrl.getPath());
						if(newSize == size && newModified == modified){
							break;
						}
						size = newSize;
						modified = newModified;
						if(startTime + (changedTimeout * 1000) <= new Date().getTime()){
							msg("Timeout occurred waiting for file to not change:"+vrl.getPath());
							throw new TimeoutException("Timeout occurred waiting for file to not change:"+vrl.getPath());
						}
					}while(true);
				}catch(InterruptedException | TimeoutException e){
					// Sent on to the outer catch, so the item reports false.
					throw e;
				}catch(Exception e){
					// Any other failure, such as a protocol that cannot report length, skips the
					// check and the copy still proceeds.
					msg("Skipping file size changed check:"+e.toString());
				}
			}
			drainLog();
			Start.checkStatus(tracker);
			if(move){
				msg("Attempting rename move "+vrl.getPath()+" to "+destVrl.getPath());
				Start.checkStatus(tracker);
				// A failed rename leaves ok false, so the copy path below runs instead.
				ok = c.rename(vrl.getPath(), destVrl.getPath());
			}
			drainLog();
			Start.checkStatus(tracker);
			if(ok == false){
				// retry counts extra attempts, so "2" gives three tries.
				int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
				int retry_attempt = 0;
				while(retry_attempt < retries){
					GenericClient cDest = null;
					InputStream in = null;
					try{
						msg("attempting copy ("+(retry_attempt+1)+") "+vrl.getPath()+" to "+destVrl.getPath());
						Start.checkStatus(tracker);
						// A new destination client is made on each attempt and closed in the
						// finally block.
						cDest = com.crushftp.client.Common.getClient(Common.getBaseUrl(destVrl.toString()), "QualaLor2", clientLogOut);
						cDest.login(destVrl.getUsername(), destVrl.getPassword(), "");
						if(item.getProperty("type", "FILE").equals("DIR")){
							Start.checkStatus(tracker);
							cDest.makedirs(destVrl.getPath());
							ok = true;
						}else{
							long len = 0;
							boolean skipTransfer = false;
							if(prefs.getProperty("resume", "false").equalsIgnoreCase("true")
									|| (retry_attempt > 0 && prefs.getProperty("resume_failure", "false").equalsIgnoreCase("true"))){
								try{
									len = cDest.getLength(destVrl.getPath());
								}catch(Exception e){}
							}
							// When the destination already holds the same nonzero length, no bytes
							// are sent. Otherwise len is passed to both the download and upload
							// calls.
							if( len > 0 && len == c.getLength(vrl.getPath()) ) {
								skipTransfer = true;
							}

							if(! skipTransfer){
								in = c.download(vrl.getPath(), len, -1, true);
								OutputStream out = cDest.upload(destVrl.getPath(), len, true, true);
								drainLog();
								Start.checkStatus(tracker);
								Common.copyStreams(in, out, false, false);
								Start.checkStatus(tracker);
								in.close();
								out.close();
							}
							drainLog();
							
							if(skipTransfer){
								msg("Copy skipped, files are the same size:"+vrl.getPath());
							} else {
								msg("Copy finished:"+vrl.getPath());
							}
							Start.checkStatus(tracker);
							ok = true;
						}
						if(move){
							msg("Deleting source for copy/move:"+vrl.getPath());
							Start.checkStatus(tracker);
							// ok becomes the delete result, so a failed delete reports false even
							// though the data was copied.
							ok = c.delete(vrl.getPath());
						}
						try{
							// Failures setting the date are ignored and do not undo a successful
							// copy.
							if(preserveModifiedDate)
								cDest.mdtm(destVrl.getPath(), Long.parseLong(item.getProperty("modified")));
						}catch(Exception e2){}
						break;
					}catch(IOException e){
						retry_attempt++;
						if(in!=null)
							in.close();
						c.logout();
						if(retry_attempt >= retries)
							throw e;
						c.login(vrl.getUsername(), vrl.getPassword(), "");
						msg("Retrying ("+(retry_attempt+1)+"):"+e);
					}
					finally{
						if(cDest != null)
							cDest.close();
					}
				}
			}
			drainLog();
			Start.checkStatus(tracker);
			if(ok){
				newItems.addElement(item);
				// With addAfterCopy, a clone pointing at the destination is added using the task's
				// own ssh settings, with the password decoded first. A move without it rewrites
				// the original item's url in place.
				if(prefs.getProperty("addAfterCopy", "false").equals("true")){
					Properties newItem = (Properties)item.clone();
					newItem.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
					String pass = prefs.getProperty("ssh_private_key_pass", "");
					pass = ServerStatus.thisObj.common_code.decode_pass(pass);
					newItem.put("ssh_private_key_pass", pass);
					newItem.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
					newItem.put("url", destVrl.toString());
					newItems.addElement(newItem);
				}else if(move){
					item.put("url", destVrl.toString());
				}
			}
		}
		catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
		finally{
			// The source session is closed on every path through the try.
			c.logout();
		}
		drainLog();
		return ok;
	}
}
