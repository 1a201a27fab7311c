/*
 * Packs every item matching sourceFilter into one zip at filePath, which is substituted against
 * the first matching item. Items that do not match are passed on at once; matched ones are
 * appended to newItems only after zipping succeeds. With internal_zip, zip() streams each file
 * from its own GenericClient into a ZipOutputStream uploaded through clientLogOut. With
 * external_zip, the zip command is run with the raw paths. root_dir is narrowed as items are
 * scanned and makes internal entry names relative.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTask extends Task
{
	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads)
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
			Vector foundFiles=new Vector();
			String foundFilesStr="";
			String root_dir=null;
			for(int x=0; x<items.size(); x++)
			{
				Start.checkStatus(tracker);
				Properties item=(Properties)items.elementAt(x);
				this.lastItem=item;
				String url=item.getProperty("url");

				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
				{
					Start.checkStatus(tracker);
					String path=Common.all_but_last(new VRL(url).getPath());
					if (root_dir!=null)
					{
						// root_dir is cut back one level at a time with all_but_last until the
						// item's folder starts with it, leaving a shared string prefix of all
						// matched folders.
						while(path.startsWith(root_dir)==false)
						{
							root_dir=Common.all_but_last(root_dir);
						}
					}
					else
					{
						root_dir=path;
					}
					foundFiles.addElement(item);
					foundFilesStr=foundFilesStr+item.getProperty("name", "")+",";
				}
				else
				{
					this.newItems.addElement(item);
				}
			}
			if (foundFiles.size() > 0)
			{
				Start.checkStatus(tracker);
				msg("Zipping "+foundFilesStr);
				String filePath=replace_vars_line(prefs.getProperty("filePath"), (Properties)foundFiles.elementAt(0), info);
				// When neither flag is "true", nothing is written, yet the matched items are still
				// passed on and logged as success.
				if (prefs.getProperty("internal_zip","").equals("true"))
				{
					Start.checkStatus(tracker);
					zip(root_dir, foundFiles, filePath);
				}
				else if (prefs.getProperty("external_zip","").equals("true"))
				{
					Start.checkStatus(tracker);
					int offset=3;
					// The arguments are "zip", the output path, "-r", and then one url path per
					// matched item.
					String[] itemsStr=new String[foundFiles.size()+offset];
					itemsStr[0]="zip";
					itemsStr[1]=filePath;
					itemsStr[2]="-r";
					for(int x=0;x<foundFiles.size();x++)
					{
						VRL u2=new VRL(((Properties)foundFiles.elementAt(x)).getProperty("url"));
						itemsStr[x+offset]=u2.getPath();
					}

					Start.checkStatus(tracker);
					Process proc=Runtime.getRuntime().exec(itemsStr);
					final StringBuffer errors=new StringBuffer();
					class Discarder implements Runnable
					{
						InputStream in=null;
						StringBuffer results=null;
						public Discarder(InputStream in, StringBuffer results)
						{
							this.in=in;
							this.results=results;
						}
						public void run()
						{
							BufferedReader proc_in=new BufferedReader(new InputStreamReader(in));
							String data="";
							try
							{
								while((data=proc_in.readLine())!=null)
								{
									
									results.append(data+"\r\n");
									msg(data);
								}
								proc_in.close();
							}catch(Exception e){}
						}
					}
					
					// Both output streams are drained so zip cannot block; the error text is
					// collected but not examined.
					new Thread(new Discarder(proc.getInputStream(), new StringBuffer())).start();
					new Thread(new Discarder(proc.getErrorStream(), errors)).start();

					Start.checkStatus(tracker);
					// A non-zero exit from zip fails the task.
					int eCode=proc.waitFor();
					if (eCode!=0)
						throw new Exception("Process exit error:"+eCode);
				}
				this.newItems.addAll(foundFiles);
				log(true, "true", foundFiles);
			}
		}
		catch (Exception e)
		{
			drainLog();
			this.error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * Returns true or throws; the output client is logged out in the finally, even on failure.
	 */
	public boolean zip(String root_dir, Vector zipFiles, String outputPath) throws Exception
	{
		VRL vrl=new VRL(outputPath);

		GenericClient cOut=com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", clientLogOut);
		try
		{
			cOut.login(vrl.getUsername(), vrl.getPassword(), "");
			
			// The trailing slash makes the substring below keep a leading slash. For root_dir
			// "/data/in" it becomes "/data/in/" (length 9), so "/data/in/x/f.txt" yields
			// "/x/f.txt".
			root_dir=root_dir.replace('\\', '/')+"/";

			Start.checkStatus(tracker);
			// Level 9 is Deflater's strongest compression.
			ZipOutputStream zout=new ZipOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
			zout.setLevel(9);
			for(int xx=0;xx<zipFiles.size();xx++)
			{
				Start.checkStatus(tracker);
				Properties item=(Properties)zipFiles.elementAt(xx);
				this.lastItem=item;
				VRL vrl2=new VRL(item.getProperty("url"));

				// Paths ending in "/" become directory entries with no data.
				if (vrl2.getPath().endsWith("/"))
				{
					String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\', '/');
					msg("Creating folder:"+itemName);
					zout.putNextEntry(new ZipEntry(itemName));
				}
				else
				{
					Start.checkStatus(tracker);
					String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\', '/');
					// Anything up to the first colon is dropped and the rest is trimmed, so "C:
					// /x" becomes "/x".
					if (itemName.indexOf(":")>=0)
						itemName=itemName.substring(itemName.indexOf(":")+1).trim();
					msg("Adding zip entry:"+itemName);
					zout.putNextEntry(new ZipEntry(itemName));
					
					// Each file gets its own source client, which is logged out in the finally
					// after the read.
					GenericClient c=com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor2", clientLogIn);
					try
					{
						c.login(vrl2.getUsername(), vrl2.getPassword(), "");
						InputStream in=c.download(vrl2.getPath(), 0, -1, true);
						byte[] b=new byte[65535];
						int bytesRead=0;
						while(bytesRead>=0)
						{
							Start.checkStatus(tracker);
							bytesRead=in.read(b);
							if (bytesRead>0)
								zout.write(b, 0, bytesRead);
						}
						in.close();
					}
					finally
					{
						c.logout();
					}
				}
				// Every entry, folder or file, is closed before the next is started.
				zout.closeEntry();
				Start.checkStatus(tracker);
				drainLog();
			}
			// finish writes the zip's central directory, without which the archive cannot be read.
			zout.finish();
			zout.flush();
			zout.close();
		}
		finally
		{
			cOut.logout();
		}
		drainLog();
		return true;
	}
}
