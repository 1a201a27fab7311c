/*
 * Renames each item whose url matches sourceFilter to a target built from the newName template,
 * using a GenericClient opened for the item's own url, and retries failed renames. Each renamed
 * item is remembered in parentItems with its new url in url2; when skipSubitems is "true", a later
 * item under an already-renamed folder is not renamed again but has its url prefix rewritten to
 * the folder's new location. Non-matching items pass through unchanged, and a rename that still
 * fails after all attempts throws, which ends the run so no later items reach newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task
{
    public RenameTask(Properties prefs, Vector items, Properties info, Vector threads)
    {
        super(prefs, items, info, threads);
    }

    public void run()
    {
        try
        {
            Vector parentItems = new Vector();
            for (int x = 0; x < items.size(); x++)
            {
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);

                // for logging...
                lastItem = item;

                String urlStr = item.getProperty("url");

                VRL vrl = new VRL(urlStr);
                // check filter
                if (Common.do_search(prefs.getProperty("sourceFilter"), urlStr, false, 0))
                {
                    Start.checkStatus(tracker);
                    // create the temporary properties used for login
                    Properties tempPrefs = new Properties();
                    tempPrefs.put("ssh_private_key", item.getProperty("ssh_private_key", ""));
                    tempPrefs.put("ssh_private_key_pass", item.getProperty("ssh_private_key_pass", ""));
                    tempPrefs.put("ssh_two_factor", item.getProperty("ssh_two_factor", "false"));

                    String urlStr2 = replace_vars_line(prefs.getProperty("newName"), item, info);
                    // A newName without ":" is treated as relative and joined to
                    // Common.all_but_last of the source url; one containing ":" is used as a full
                    // url.
                    if (urlStr2.indexOf(":") < 0)
                    {
                        urlStr2 = Common.all_but_last(urlStr) + urlStr2;
                    }
                    urlStr2 = Common.dots(urlStr2);
                    urlStr2 = Common.replace_str(urlStr2, "\\", "/");
                    urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
                    urlStr2 = Common.replace_str(urlStr2, "//", "/");
                    urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
                    VRL vrl2 = new VRL(urlStr2);

                    // open connection to proper url
                    GenericClient c = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", null);
                    c.login(vrl.getUsername(), vrl.getPassword(), "");
                    boolean ok = false;
                    try
                    {
                        boolean parentRenamed = false;
                        int retry = 0;
                        try
                        {
                            // A missing or unparsable retry gives 0, meaning a single attempt.
                            retry = Integer.parseInt(prefs.getProperty("retry", "0"));
                        }
                        catch (Exception e)
                        {
                        }
                        if (prefs.getProperty("skipSubitems", "true").equals("true"))
                        {
                            // The prefix test adds "/" to the parent url when missing, so a parent
                            // ending in "/a" does not capture a sibling ending in "/ab".
                            for (int xx = 0; xx < parentItems.size(); xx++)
                            {
                                Properties pitem = (Properties)parentItems.elementAt(xx);
                                // only the items inside a renamed folder
                                if (item.getProperty("url").startsWith(pitem.getProperty("url").endsWith("/") ? pitem.getProperty("url") : pitem.getProperty("url") + "/"))
                                {
                                    // fix src
                                    item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
                                    // allow!
                                    ok = true;
                                    parentRenamed = true;
                                }
                            }
                        }
                        // Makes retry + 1 attempts with a one-second pause between them and none
                        // after the last; e.g. retry 2 gives three attempts. Items already handled
                        // through a renamed parent skip the loop because ok is true.
                        while (retry-- >= 0 && !ok)
                        {
                            Start.checkStatus(tracker);
                            msg("renaming " + vrl.getPath() + " to " + vrl2.getPath());
                            ok = c.rename(vrl.getPath(),vrl2.getPath());
                            if (!ok && retry >= 0)
                            {
                                msg("rename failed, trying again..." + vrl2.getPath());
                                Thread.sleep(1000);
                            }
                        }
                        Start.checkStatus(tracker);
                        if (ok)
                        {
                            // The clone is what moves on; the original item, now holding url2,
                            // stays in parentItems to rewrite later children. Items fixed through
                            // a parent keep their name and only get the corrected url.
                            Properties newItem = (Properties)item.clone();
                            if (!parentRenamed)
                            {
                                parentItems.addElement(item);
                                // A folder's new url keeps its trailing "/".
                                item.put("url2", vrl2.toString() + (urlStr.endsWith("/") ? "/" : ""));
                                newItem.put("url", item.getProperty("url2"));
                                newItem.put("name", Common.last(vrl2.toString()));
                                newItem.put("the_file_name", Common.last(vrl2.toString()));
                            }
                            newItems.addElement(newItem);
                        }
                    }
                    finally
                    {
                        c.logout();
                    }

                    // for logging...
                    log(ok, ok + "", item);
                    // Throwing here leaves later items out of newItems; items already added
                    // remain.
                    if (!ok)
                        throw new Exception("Renamed failed after " + prefs.getProperty("retry", "1") + " attempts.");
                }
                else
                {
                    newItems.addElement(item);
                }
            }
        }
        catch (Exception e)
        {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
