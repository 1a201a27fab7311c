/*
 * For each incoming item whose URL passes sourceFilter, creates the directory named by destPath
 * with item and info variables filled in. Each item gets its own client connection, opened and
 * closed around the call. Items pass through to newItems unchanged, and with no items a single
 * directory is created.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {
    public MakeDirectoryTask(Properties prefs, Vector items, Properties info,
                             Vector threads) {
        super(prefs, items, info, threads);
    }

    public void run() {
        try {
            // Cloned before the synthetic item is added, so that item never reaches newItems.
            newItems = (Vector) items.clone();

            if (items.size() == 0) {
                Properties item = new Properties();
                item.put("url", prefs.getProperty("destPath"));
                items.addElement(item);
            }

            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker);

                Properties item = (Properties) items.elementAt(x);
                lastItem = item;

                String url = item.getProperty("url");

                if (Common.do_search(prefs.getProperty("sourceFilter"), url,
                            false, 0)) {
                    Start.checkStatus(tracker);

                    String resolvedUrl = replace_vars_line(prefs.getProperty(
                                "destPath"), item, info);
                    resolvedUrl = Common.dots(resolvedUrl);
                    resolvedUrl = Common.replace_str(resolvedUrl, "\\", "/");
                    resolvedUrl = Common.replace_str(resolvedUrl, "://",
                            ":\\\\");
                    resolvedUrl = Common.replace_str(resolvedUrl, "//", "/");
                    resolvedUrl = Common.replace_str(resolvedUrl, ":\\\\",
                            "://");

                    VRL vrl = new VRL(resolvedUrl);
                    msg("MakeDirectory:" + vrl.getPath());

                    Properties tempPrefs = new Properties();
                    tempPrefs.put("ssh_private_key",
                        item.getProperty("ssh_private_key", ""));
                    tempPrefs.put("ssh_private_key_pass",
                        item.getProperty("ssh_private_key_pass", ""));
                    tempPrefs.put("ssh_two_factor",
                        item.getProperty("ssh_two_factor", "false"));

                    GenericClient client = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl.toString()),
                            "QualaLor2", null);
                    // Login sits outside the try, so logout runs only after a successful login.
                    client.login(vrl.getUsername(), vrl.getPassword(), "");
                    try {
                        Start.checkStatus(tracker);
                        client.makedirs(vrl.getPath());
                    } finally {
                        client.logout();
                    }
                    log(true, "true", item);
                }
            }
        } catch (Exception e) {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
