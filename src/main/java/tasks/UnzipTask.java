/*
 * Extracts zip archives found among the task's items whose url matches sourceFilter, and passes
 * the results on through newItems. run walks the items in order and picks one extraction path from
 * the internal_zip and external_zip prefs. The internal path streams the archive through a
 * ZipInputStream from one GenericClient into another, uploads each entry as a file and adds each
 * extracted file as a new item. The external path runs ditto in the archive's own folder and
 * judges success by its stderr. Matching items that do not end in ".zip" are neither logged nor
 * added to newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends Task
{
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads)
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
			for(int x=0; x<items.size(); x++)
			{
				Start.checkStatus(tracker);
				Properties item=(Properties)items.elementAt(x);
				this.lastItem=item;
				String url=item.getProperty("url");

				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
				{
					Start.checkStatus(tracker);
					if (item.getProperty("url", "").endsWith(".zip"))
					{
						VRL vrl=new VRL(item.getProperty("url", ""));

						// The destination defaults to the folder holding the archive; a destPath
						// pref replaces it.
						VRL vrl2=new VRL(prefs.getProperty("destPath", Common.all_but_last(vrl.getPath()) ));
						msg("Unzipping "+vrl.toString());
						boolean ok=false;
						// When neither internal_zip nor external_zip is "true", ok stays false, so
						// the item is logged as failed and not passed on.
						if (prefs.getProperty("internal_zip", "").equals("true"))
						{
							Start.checkStatus(tracker);
							ok=unzip(vrl, vrl2, item);
						}
						else if (prefs.getProperty("external_zip", "").equals("true"))
						{
							// The path is url-decoded because it is handed to the operating system
							// as a plain file path.
							String path=(new VRL(item.getProperty("url", "")).getPath());
							path=Common.url_decode(path);
							Start.checkStatus(tracker);
							// ditto -xk extracts into "./", and that working directory is set to
							// the archive's parent folder, so the files land beside the zip.
							Process proc=Runtime.getRuntime().exec(new String[]{"ditto", "-xk", path, "./"}, null, new File(path).getParentFile());
							final StringBuffer errors=new StringBuffer();
							// Reads a process stream line by line, appends each line with CRLF to
							// results, echoes it through msg, and ignores any read error.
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
							
							// Stdout must be read so the process cannot stall on a full pipe; its
							// text is kept only in a throwaway buffer, and this thread is never
							// joined.
							new Thread(new Discarder(proc.getInputStream(), new StringBuffer())).start();
							Thread errorReader=new Thread(new Discarder(proc.getErrorStream(), errors));
							errorReader.start();

							Start.checkStatus(tracker);
							proc.waitFor();
							// The join ensures the errors buffer holds all of stderr before it is
							// tested below.
							errorReader.join();
							// Success here means stderr, read to its end, produced no text. The
							// process exit value is not consulted.
							if (errors.length() == 0)
							{
								ok=true;
							}
							// The archive is deleted only on success with delete_zip set; in every
							// other case the archive item itself passes on.
							if (ok && prefs.getProperty("delete_zip", "").equals("true"))
							{
								msg("Deleting:"+vrl.toString());
								(new File(path)).delete();
							}
							else
							{
								newItems.addElement(item);
							}
						}
						log(ok, ok+"", item);
					}
				}
				else
				{
					newItems.addElement(item);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop, so the items after the failing one are not processed.
			drainLog();
			this.error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * Returns true or throws. Two clients are used: clientLogIn reads the archive and clientLogOut
	 * writes the entries, and each is logged out in its own finally.
	 */
	public boolean unzip(VRL vrl, VRL vrl2, Properties item) throws Exception
	{
		GenericClient c=com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", clientLogIn);
		try
		{
			c.login(vrl.getUsername(), vrl.getPassword(), "");
			GenericClient cOut=com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor2", clientLogOut);
			try
			{
				cOut.login(vrl2.getUsername(), vrl2.getPassword(), "");
				
				String path1=vrl2.getPath();
				String filename=Common.last(vrl.getPath());
				// With unzip_in_folder, entries go into a subfolder named after the archive: for
				// "/in/data.zip" and path1 "/out/", path1 becomes "/out/data/".
				if (prefs.getProperty("unzip_in_folder").equals("true"))
					path1=path1+filename.substring(0, filename.lastIndexOf("."))+"/";

				Start.checkStatus(tracker);
				ZipInputStream zin=new ZipInputStream(c.download(vrl.getPath(), 0, -1, true));
				
				try
				{
					ZipEntry entry=null;
					Vector folders=new Vector();
					while((entry=zin.getNextEntry())!=null)
					{
						Start.checkStatus(tracker);
						String path2=entry.getName();
						// The name is normalised: backslashes become slashes, every ".." is
						// removed, and leading slashes are stripped. For example "..\a\..\b.txt"
						// becomes "../a/../b.txt", then "/a//b.txt", then "a//b.txt".
						path2=path2.replace('\\', '/');
						while (path2.indexOf("..")>=0)
							path2=Common.replace_str(path2, "..", "");
						while (path2.startsWith("/"))
							path2=path2.substring(1);
						if (entry.isDirectory() == false)
						{
							// Parent folders are created for every file because an archive need
							// not list its directory entries.
							cOut.makedirs(Common.all_but_last(path1+path2));
						}
						
						if (entry.isDirectory())
						{
							//Make dir
							cOut.makedirs(path1+path2);
							//Remember to set dir dates later
							folders.addElement(entry.getTime()+":"+path1+path2);
							
						}
						else
						{
							byte[] b=new byte[32768];
							int bytes_read=0;
							
							Start.checkStatus(tracker);
							OutputStream out=cOut.upload(path1+path2, 0, true, true);
							Properties newItem=(Properties)item.clone();
							// The new url is the destination base plus the part of path1 beyond
							// vrl2's path, plus the entry name. With vrl2 path "/out/", path1
							// "/out/data/" and entry "x/y.txt", the result is vrl2 followed by
							// "data/x/y.txt".
							VRL vrlNew=new VRL(vrl2.toString()+path1.substring(vrl2.getPath().length())+path2);
							newItem.put("url", vrlNew.toString());
							newItem.put("name", Common.last(vrlNew.getPath()));
							this.newItems.addElement(newItem);
							// zin.read returns -1 at the end of the current entry, not at the end
							// of the archive.
							while (bytes_read>=0)
							{
								bytes_read=zin.read(b);
								if (bytes_read > 0)
									out.write(b, 0, bytes_read);
							}
							out.close();
							// The modification time is set after close so that writing the data
							// does not overwrite it.
							cOut.mdtm(path1+path2, entry.getTime());
							Start.checkStatus(tracker);
						}
					}
					
					// Folder dates are applied only after every file is written, since creating
					// files inside a folder changes its time; the last-recorded folder is handled
					// first.
					for(int x=folders.size()-1;x>=0;x--)
					{
						Start.checkStatus(tracker);
						String s2=folders.elementAt(x).toString();
						cOut.mdtm(s2.substring(s2.indexOf(":")+1), Long.parseLong(s2.substring(0, s2.indexOf(":"))));
					}
				}
				catch(Exception e)
				{
					// The stream is closed before rethrowing; the finally blocks still log both
					// clients out.
					msg(e);
					zin.close();
					throw e;
				}
				zin.close();
				if (vrl.getProtocol().equalsIgnoreCase("file"))
					Common.updateOSXInfo(path1, "-R");
			}
			finally
			{
				cOut.logout();
			}
			// Deletion goes through the source client after the destination is logged out; an
			// earlier exception skips it.
			if (prefs.getProperty("delete_zip", "").equals("true"))
			{
				msg("Deleting:"+vrl.toString());
				c.delete(vrl.getPath());
			}
			else
			{
				this.newItems.addElement(item);
			}
		}
		finally
		{
			c.logout();
		}
		drainLog();
		Start.checkStatus(tracker);
		return true;
	}
}
