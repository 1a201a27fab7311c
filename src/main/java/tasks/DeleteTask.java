/*
 * Deletes each item whose url matches the sourceFilter, opening and closing a client per item, and
 * logs the outcome. Items are walked from last to first. Only unmatched items reach newItems, in
 * reverse order, whether or not a delete succeeded.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to delete the files or folders that meet the appropriate criteria.
 *
 */

public class DeleteTask extends Task{


	public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}


	public void run(){
		try{
			// Walks backwards, so newItems ends up in reverse of the input order.
			for(int x=items.size()-1; x>=0; x--){
				Start.checkStatus(tracker);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String urlStr = item.getProperty("url");
				if(Common.do_search(prefs.getProperty("sourceFilter"), urlStr, false, 0)){
					Start.checkStatus(tracker);
					// GenericClient is the API for all protocols.
					Properties tempPrefs = new Properties();
					tempPrefs.put("ssh_private_key", item.getProperty("ssh_private_key", ""));
					tempPrefs.put("ssh_private_key_pass", item.getProperty("ssh_private_key_pass", ""));
					tempPrefs.put("ssh_two_factor", item.getProperty("ssh_two_factor", "false"));
					VRL vrl = new VRL(urlStr);
					GenericClient c = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", null);
					boolean ok = false;
					try{
						c.login(vrl.getUsername(), vrl.getPassword(), "");
						int retry = 0;
						try{
							// Missing or invalid retry leaves 0, meaning a single attempt.
							retry = Integer.parseInt(prefs.getProperty("retry"));
						}catch(Exception e){}
						// Gives retry+1 attempts: with retry 2 the tries see 2, 1 and 0, and the
						// sleep is skipped after the last failure because retry is then -1.
						while(retry-- >= 0){
							if(ok == false){
								Start.checkStatus(tracker);
								msg("Deleting "+vrl.getPath());
								ok = c.delete(vrl.getPath());
								if(ok == false && retry >= 0){
									msg("Delete failed, trying again..."+vrl.getPath());
									Thread.sleep(1000);
								}
							}
						}
					}finally{
						c.logout();
					}
					log(ok, ok+"", item);
				}else{
					newItems.addElement(item);
				}
			}
		}
		catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
