/*
 * Writes or edits the single file named by filePath, once, if any item matches sourceFilter. All
 * four text prefs are substituted against the whole set of matching items. An empty file, or any
 * file when overwrite is "true", is first replaced by fileContents. The file is then read back,
 * beforeContent is inserted ahead of the first findBefore, afterContent is inserted after the last
 * findAfter, and the result is uploaded again. Every incoming item passes on whether it matched or
 * not.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class WriteFileTask extends Task
{
	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	public Task go()
	{
		run();
		return null;
	}
	public void run()
	{
		try
		{
			Vector itemsFound=new Vector();
			for(int x=0; x<items.size(); x++)
			{
				Start.checkStatus(tracker);
				Properties item=(Properties)items.elementAt(x);
				this.lastItem=item;
				String url=item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
				{
					itemsFound.addElement(item);
				}
			}
			if (itemsFound.size()>0)
			{
				Start.checkStatus(tracker);
				String filePath=this.replace_vars(prefs.getProperty("filePath", ""), itemsFound, info);
				String fileContents=this.replace_vars(prefs.getProperty("fileContents", ""), itemsFound, info);
				String beforeContent=this.replace_vars(prefs.getProperty("beforeContent", ""), itemsFound, info);
				String afterContent=this.replace_vars(prefs.getProperty("afterContent", ""), itemsFound, info);
				msg("filePath:"+filePath);
				msg("fileContents:"+fileContents);
				
				VRL vrl=new VRL(filePath);
				Properties tempPrefs=new Properties();
				tempPrefs.put("ssh_private_key", lastItem.getProperty("ssh_private_key", ""));
				tempPrefs.put("ssh_private_key_pass", lastItem.getProperty("ssh_private_key_pass", ""));
				tempPrefs.put("ssh_two_factor", lastItem.getProperty("ssh_two_factor", "false"));
				
				GenericClient c=com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", null);
				c.login(vrl.getUsername(), vrl.getPassword(), "");
				Start.checkStatus(tracker);
				msg("Writing contents to:"+vrl.toString());
				long len=c.getLength(vrl.getPath());
				Start.checkStatus(tracker);
				// Without overwrite, a file of nonzero length keeps its text, and only the before
				// and after inserts apply to it.
				if (len==0 || prefs.getProperty("overwrite","false").equals("true"))
				{
					OutputStream out=c.upload(vrl.getPath(), 0,true,  true);
					out.write(fileContents.getBytes("UTF8"));
					out.close();
				}
				
				Start.checkStatus(tracker);
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				InputStream in=c.download(vrl.getPath(), 0, -1, true);
				Start.checkStatus(tracker);
				Common.copyStreams(in, baos, false, true);
				in.close();

				// The text is decoded as UTF-8, the same encoding used to write it.
				fileContents=new String(baos.toByteArray(), "UTF8");
				
				String findBefore=prefs.getProperty("findBefore", "");
				String findAfter=prefs.getProperty("findAfter", "");
				// Empty markers default to the first and last character. For "abc" with
				// beforeContent "X" and afterContent "Y", the result is "Xabc" and then "XabcY".
				// For an empty file, both markers stay "", so the text is prepended and appended.
				if (findBefore.equals("") && fileContents.length()>0)
					findBefore=fileContents.substring(0,1);
				if (findAfter.equals("") && fileContents.length()>0)
					findAfter=fileContents.substring(fileContents.length()-1);
				
				if (fileContents.indexOf(findBefore)>=0)
					fileContents=fileContents.substring(0, fileContents.indexOf(findBefore))+beforeContent+fileContents.substring(fileContents.indexOf(findBefore));
				// findAfter is searched in text that already holds beforeContent; lastIndexOf
				// finds its final occurrence.
				if (fileContents.lastIndexOf(findAfter)>=0)
					fileContents=fileContents.substring(0, fileContents.lastIndexOf(findAfter)+findAfter.length())+afterContent+fileContents.substring(fileContents.lastIndexOf(findAfter)+findAfter.length());
				
				Start.checkStatus(tracker);
				OutputStream out=c.upload(vrl.getPath(), 0,true,  true);
				out.write(fileContents.getBytes("UTF8"));
				out.close();
				
				c.logout();
				log(true, "true", itemsFound);
			}
			// All items pass on, including those that did not match.
			this.newItems.addAll(items);
		}
		catch (Exception e)
		{
			this.error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
