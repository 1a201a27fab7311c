/*
 * Encrypts or decrypts the files among a task's items with PGPLib, streaming each file from a
 * source connection straight into an upload on a second connection. run sends items whose url
 * matches sourceFilter to encrypt or decrypt, as chosen by encryption_method, and puts every other
 * item unchanged into newItems. Both paths read the key file named by key_path for each file,
 * write the result beside the source, rewrite the item's url and name, and append it to newItems.
 * A failure inside one file's conversion is stored in error and the loop moves on, while a failure
 * in connecting or logging in ends the whole run.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.didisoft.pgp.PGPLib;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task
{
    public PgpTask(Properties prefs, Vector items, Properties info, Vector threads)
    {
        super(prefs, items, info, threads);
    }

    /**
     * Runs the work synchronously on the caller's thread and returns null rather than a Task.
     */
    public Task go()
    {
        run();
        return null;
    }

    public void run()
    {
        try
        {
            Vector foundFiles = new Vector();
            // Splits the items in one pass: matches go to foundFiles for conversion, and
            // non-matches go straight into newItems, so converted items end up after all
            // non-matching ones.
            for (int x = 0; x < items.size(); x++)
            {
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);

                // for logging...
                lastItem = item;

                // check filter
                String url = item.getProperty("url");
                if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
                {
                    Start.checkStatus(tracker);
                    // found file to process...
                    foundFiles.addElement(item);
                }
                else
                {
                    newItems.addElement(item);
                }
            }

            if (foundFiles.size() >= 0)
            {
                Start.checkStatus(tracker);
                // Any encryption_method other than "encrypt" (case-insensitive), including a
                // missing one, selects decryption.
                if (prefs.getProperty("encryption_method","").equalsIgnoreCase("encrypt"))
                    this.encrypt(foundFiles);
                else
                    this.decrypt(foundFiles);
            }
        }
        catch (Exception e)
        {
            // Exceptions thrown out of encrypt or decrypt, such as a failed login, stop the
            // remaining files; items already appended to newItems stay there.
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }

    public boolean encrypt(Vector files) throws Exception
    {
        Start.checkStatus(tracker);
        PGPLib pgp = new PGPLib();
        for (int xx = 0; xx < files.size(); xx++)
        {
            Start.checkStatus(tracker);
            Properties item = (Properties)files.elementAt(xx);

            // for logging...
            lastItem = item;

            VRL vrl = new VRL(item.getProperty("url"));
            String tempName = item.getProperty("name");
            // vrl2 is Common.all_but_last of the source url joined with the item's name; the
            // actual upload adds ".pgp" to its path.
            VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName);

            // open connection to proper url
            GenericClient c = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", clientLogIn);
            try
            {
                c.login(vrl.getUsername(), vrl.getPassword(), "");
                // Source and destination get separate clients, using clientLogIn and clientLogOut;
                // each is logged out in its own finally, the destination first, even when
                // conversion throws.
                GenericClient cOut = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor2", clientLogOut);
                try
                {
                    cOut.login(vrl2.getUsername(), vrl2.getPassword(), "");

                    // if directory, then just pass it along to next task
                    if (item.getProperty("type", "").equalsIgnoreCase("DIR"))
                    {
                        // Directories skip conversion and keep their url and name.
                        newItems.addElement(item);
                    }
                    else
                    {
                        msg("Encrypting " + vrl.getPath());
                        Start.checkStatus(tracker);
                        try
                        {
                            // The whole key file is loaded into a byte array sized from
                            // File.length, and the stream is closed before encryption starts; this
                            // is repeated for every file.
                            byte encryption_key[] = new byte[(int)new File(prefs.getProperty("key_path","")).length()];
                            FileInputStream inFile = null;
                            try
                            {
                                inFile = new FileInputStream(new File(prefs.getProperty("key_path","")));
                                inFile.read(encryption_key);
                            }
                            finally
                            {
                                if (inFile!=null)
                                    inFile.close();
                            }
                            ByteArrayInputStream bytesIn = new ByteArrayInputStream(encryption_key);
                            // Streams the download of the source path through encryption into an
                            // upload of vrl2's path plus ".pgp"; the item's name is passed as the
                            // file name stored in the message, and ascii_armor must equal exactly
                            // "true" to turn armoring on.
                            pgp.encryptStream(c.download(vrl.getPath(),0,-1,true), item.getProperty("name"), bytesIn, cOut.upload(vrl2.getPath() + ".pgp",0,true,true), prefs.getProperty("ascii_armor","false").equals("true"),false);
                            bytesIn.close();
                            // The original is deleted unless delete_original holds something other
                            // than "true"; a missing setting deletes.
                            if (prefs.getProperty("delete_original","true").equals("true"))
                            {
                                c.delete(vrl.getPath());
                            }
                            // Example: name "a.txt" becomes "a.txt.pgp", and url becomes vrl2's
                            // string plus ".pgp", matching the uploaded file.
                            item.put("url", vrl2.toString() + ".pgp");
                            item.put("name", item.getProperty("name") + ".pgp");
                            newItems.addElement(item);
                        }
                        catch (Exception e)
                        {
                            // The failed item is not added to newItems, so later tasks never see
                            // it; the loop continues with the next file.
                            error = e;
                            msg(e);
                        }
                    }
                    Start.checkStatus(tracker);
                }
                finally
                {
                    cOut.logout();
                }
            }
            finally
            {
                c.logout();
            }
        }
        return true;
    }


    public boolean decrypt(Vector files) throws Exception
    {
        Start.checkStatus(tracker);
        PGPLib pgp = new PGPLib();
        for (int xx = 0; xx < files.size(); xx++)
        {
            Start.checkStatus(tracker);
            Properties item = (Properties)files.elementAt(xx);

            //	for logging...
            lastItem = item;

            VRL vrl = new VRL(item.getProperty("url"));
            // Output first goes to a temporary name, the item name plus ".decrypting" (e.g.
            // "a.txt.pgp" gives "a.txt.pgp.decrypting"), because the real name is only known after
            // decryption.
            String tempName = item.getProperty("name") + ".decrypting";
            VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName);

            //	open connection to proper url
            GenericClient c = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor2", clientLogIn);
            try
            {
                c.login(vrl.getUsername(), vrl.getPassword(), "");

                GenericClient cOut = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor2", clientLogOut);
                try
                {
                    cOut.login(vrl2.getUsername(), vrl2.getPassword(), "");

                    // if directory, then just pass it along to next task
                    if (item.getProperty("type", "").equalsIgnoreCase("DIR"))
                    {
                        newItems.addElement(item);
                    }
                    else
                    {
                        msg("Decrypting " + vrl.getPath());
                        Start.checkStatus(tracker);
                        try
                        {
                            String pass = prefs.getProperty("key_password","");
                            // key_password is passed through decode_pass before being used as the
                            // passphrase; a missing one is decoded from the empty string.
                            pass = ServerStatus.thisObj.common_code.decode_pass(pass);
                            byte encryption_key[] = new byte[(int)new File(prefs.getProperty("key_path","")).length()];
                            FileInputStream inFile = null;
                            try
                            {
                                inFile = new FileInputStream(new File(prefs.getProperty("key_path","")));
                                inFile.read(encryption_key);
                            }
                            finally
                            {
                                if (inFile != null)
                                    inFile.close();
                            }
                            ByteArrayInputStream bytesIn = new ByteArrayInputStream(encryption_key);
                            // decryptStream writes the plaintext into the temporary upload and
                            // returns the file name carried inside the PGP message, which becomes
                            // the item's new name.
                            String realName = pgp.decryptStream(c.download(vrl.getPath(),0,-1,true), bytesIn, pass, cOut.upload(vrl2.getPath(),0,true,true));
                            bytesIn.close();
                            // The source is also deleted when its name equals realName ignoring
                            // case, because the rename below then targets that same path;
                            // otherwise delete_original decides, defaulting to deletion.
                            if (prefs.getProperty("delete_original","true").equals("true") || item.getProperty("name").equalsIgnoreCase(realName))
                            {
                                c.delete(vrl.getPath());
                            }
                            // vrl3 places realName in the source url's folder; the temporary file
                            // is renamed there and the item is pointed at it.
                            VRL vrl3 = new VRL(Common.all_but_last(item.getProperty("url")) + realName);
                            cOut.rename(vrl2.getPath(), vrl3.getPath());
                            item.put("url", vrl3.toString());
                            item.put("name", realName);
                            newItems.addElement(item);
                        }
                        catch (Exception e)
                        {
                            error = e;
                            msg(e);
                        }
                    }
                    Start.checkStatus(tracker);
                }
                finally
                {
                    cOut.logout();
                }
            }
            finally
            {
                c.logout();
            }
        }
        return true;
    }
}
