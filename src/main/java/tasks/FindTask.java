/*
 * Lists a remote location and keeps entries whose URL passes findFilter and whose modified time
 * falls on the chosen side of a minutes/hours/days cutoff. It appends them to newItems after the
 * incoming items. When changing is on, run lists twice, three seconds apart, and keeps only
 * entries whose size held. With changingAll also on, any size change fails the scan and run
 * rescans every retry_delay seconds until retry_minutes have passed. An optional named cache in
 * info drops files already reported with the same name, path and modified value. getList walks
 * subdirectories to the configured depth, and drainLog forwards lines gathered in ftpLogIn to msg.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class FindTask extends Task {
    /**
     * Handed to the client factory, then emptied into msg by drainLog after the first listing of
     * each pass and at the end of run.
     */
    Vector ftpLogIn = new Vector();

    public FindTask(Properties prefs, Vector items, Properties info,
                    Vector threads) {
        super(prefs, items, info, threads);
    }

    public void run() {
        // Declared outside the try so the fail_no_files check after logout can see the final list
        // of stable matches.
        Vector firstCheck = new Vector();

        try {
            String findPath = prefs.getProperty("findUrl");

            // Incoming items always pass through, and found files are appended after them. Because
            // the copy happens first, clearing items below does not take them out of newItems.
            newItems.addAll(items);

            if (items.size() >= 1) {
                // Only the first item feeds the variables, so with several items the path is
                // resolved once, from item 0.
                String resolvedPath = replace_vars_line(findPath,
                        (Properties) items.elementAt(0), info);

                // Items is emptied only when the path used variables; a literal path leaves it
                // untouched.
                if (!resolvedPath.equals(findPath)) {
                    items.removeAllElements();
                }

                findPath = resolvedPath;
            } else {
                try {
                    // With no items, variables resolve against an empty item and info; a failure
                    // is only reported, and the unresolved path is used.
                    findPath = replace_vars_line(findPath, new Properties(),
                            info);
                } catch (Exception e) {
                    msg(e);
                }
            }

            VRL vrl = new VRL(findPath);
            Start.checkStatus(tracker);
            GenericClient client = com.crushftp.client.Common.getClient(Common.getBaseUrl(vrl
                        .toString()), "QualaLor2", ftpLogIn);

            try {
                client.login(vrl.getUsername(), vrl.getPassword(), "");

                // Cutoff age in milliseconds. Example: minutes 30, hours 2 and days 1 give
                // 1,800,000 + 7,200,000 + 86,400,000 = 95,400,000. A total of zero turns the age
                // test off.
                long timeOffset = 0;
                timeOffset = timeOffset +
                    (Long.parseLong(prefs.getProperty("minutes", "0")) * 1000 * 60);
                timeOffset = timeOffset +
                    (Long.parseLong(prefs.getProperty("hours", "0")) * 1000 * 60 * 60);

                // Days are added one per loop pass, and the days value is parsed again on every
                // test.
                for (int x = 0;
                        x < Long.parseLong(prefs.getProperty("days", "0"));
                        x++)
                    timeOffset = timeOffset + (1000 * 24 * 60 * 60);

                int retry_minutes = Integer.parseInt(prefs.getProperty(
                            "retry_minutes", "0"));
                int retry_delay = Integer.parseInt(prefs.getProperty(
                            "retry_delay", "0"));
                // Start of the retry window that is measured against retry_minutes.
                long start = System.currentTimeMillis();
                // Only the value new, in any case, keeps files modified at or after the cutoff;
                // any other value keeps files modified at or before it.
                boolean newer = prefs.getProperty("modified_comparison", "old")
                                     .equalsIgnoreCase("new");

                // Rescan until the found files are stable or the retry time runs out
                while (true) {
                    // Reset on each pass so a rescan starts from a fresh listing.
                    firstCheck = new Vector();
                    Vector firstList = new Vector();
                    getList(client, firstList, vrl,
                        Integer.parseInt(prefs.getProperty("depth", "1")));

                    for (int x = 0; x < firstList.size(); x++) {
                        Start.checkStatus(tracker);

                        Properties item = (Properties) firstList.get(x);
                        lastItem = item;

                        String url = item.getProperty("url");

                        if (Common.do_search(prefs.getProperty("findFilter"), url,
                                    false, 0)) {
                            // A missing modified value counts as now. It always passes in new mode
                            // and, when the offset is above zero, never passes in old mode.
                            if ((timeOffset == 0) ||
                                    (newer &&
                                    (System.currentTimeMillis() -
                                    timeOffset <= Long.parseLong(
                                        item.getProperty("modified",
                                            System.currentTimeMillis() + ""))) ||
                                    (!newer &&
                                    (System.currentTimeMillis() -
                                    timeOffset >= Long.parseLong(
                                        item.getProperty("modified",
                                            System.currentTimeMillis() + "")))))) {
                                Start.checkStatus(tracker);

                                // Any value other than true makes path relative to the search
                                // folder. Example: search path /in/ (length 4) and item path
                                // /in/sub/ give substring(3) = /sub/.
                                if (!prefs.getProperty("absolute_paths", "true")
                                              .equals("true")) {
                                    String tmpPath = item.getProperty("path");

                                    // When the search path lacks a leading slash but the item path
                                    // has one, that slash is dropped first so the lengths line up.
                                    if (tmpPath.startsWith("/") &&
                                            !vrl.getPath().startsWith("/")) {
                                        tmpPath = tmpPath.substring(1);
                                    }

                                    item.put("path", tmpPath.substring(
                                            vrl.getPath().length() - 1));
                                }

                                firstCheck.addElement(item);
                                log(true, "Check1:true", item);
                            }
                        }
                    }

                    drainLog();

                    Vector secondCheck = new Vector();

                    if (prefs.getProperty("changing", "true").equals("true")) {
                        // A second listing three seconds later shows whether files are still being
                        // written.
                        Thread.sleep(3000);
                        Start.checkStatus(tracker);

                        Vector secondList = new Vector();
                        getList(client, secondList, vrl,
                            Integer.parseInt(prefs.getProperty("depth", "1")));

                        for (int x = 0; x < secondList.size(); x++) {
                            Start.checkStatus(tracker);

                            // Each entry is copied, so second-pass items are separate objects from
                            // the first-pass items that may be kept.
                            Properties item = new Properties();
                            item.putAll((Properties) secondList.get(x));
                            lastItem = item;

                            String url = item.getProperty("url");

                            if (Common.do_search(prefs.getProperty("findFilter"),
                                        url, false, 0)) {
                                if ((timeOffset == 0) ||
                                        (newer &&
                                        (System.currentTimeMillis() -
                                        timeOffset <= Long.parseLong(
                                            item.getProperty("modified",
                                                System.currentTimeMillis() + ""))) ||
                                        (!newer &&
                                        (System.currentTimeMillis() -
                                        timeOffset >= Long.parseLong(
                                            item.getProperty("modified",
                                                System.currentTimeMillis() + "")))))) {
                                    Start.checkStatus(tracker);
                                    secondCheck.addElement(item);
                                    log(true, "Check2:true", item);
                                }
                            }
                        }
                    }

                    boolean ok = true;

                    if (prefs.getProperty("changing", "true").equals("true")) {
                        Vector goodItems = new Vector();

                        // With changingAll false, each file is judged alone: one whose size moved
                        // is dropped, and the scan still counts as ok.
                        if (!prefs.getProperty("changingAll", "true").equals("true")) {
                            for (int x = 0; x < firstCheck.size(); x++) {
                                Start.checkStatus(tracker);

                                Properties p1 = (Properties) firstCheck.elementAt(x);

                                for (int xx = 0; xx < secondCheck.size(); xx++) {
                                    Start.checkStatus(tracker);

                                    Properties p2 = (Properties) secondCheck.elementAt(xx);

                                    if (p1.getProperty("url").equals(p2.getProperty(
                                                    "url"))) {
                                        if (!p1.getProperty("size", "0").equals(p2.getProperty(
                                                        "size", "0"))) {
                                            break;
                                        } else {
                                            goodItems.addElement(p1);
                                        }
                                    }
                                }
                            }
                        } else {
                            // With changingAll true, the first size change sets ok to false, ends
                            // both loops and forces a rescan. In both modes, first-pass entries
                            // with no URL match in the second list are left out of goodItems.
                            for (int x = 0; (x < firstCheck.size()) && ok; x++) {
                                Start.checkStatus(tracker);

                                Properties p1 = (Properties) firstCheck.elementAt(x);

                                for (int xx = 0;
                                        (xx < secondCheck.size()) && ok; xx++) {
                                    Start.checkStatus(tracker);

                                    Properties p2 = (Properties) secondCheck.elementAt(xx);

                                    if (p1.getProperty("url").equals(p2.getProperty(
                                                    "url"))) {
                                        if (p1.getProperty("size", "0").equals(p2.getProperty(
                                                        "size", "0"))) {
                                            goodItems.addElement(p1);
                                        } else {
                                            Start.checkStatus(tracker);

                                            lastItem = p1;
                                            log(true, "Item1 different", p1);
                                            log(true, "Item2 different", p2);
                                            ok = false;
                                        }

                                        // Stops at the first entry in the second list with the
                                        // same URL.
                                        break;
                                    }
                                }
                            }
                        }

                        // Only entries seen in both listings with equal size survive.
                        firstCheck = goodItems;
                    }

                    Vector cachedItems = null;

                    // A named cache lives in info under cache_ plus the name and is created empty
                    // on first use, so any task given the same info object sees it.
                    if (!prefs.getProperty("cache_name", "").trim().equals("")) {
                        cachedItems = (Vector) info.get("cache_" +
                                prefs.getProperty("cache_name"));

                        if (cachedItems == null) {
                            cachedItems = new Vector();
                        }

                        info.put("cache_" + prefs.getProperty("cache_name"),
                            cachedItems);
                    }

                    // Caching and output happen only for a stable scan; an unstable one leaves
                    // newItems with just the incoming items.
                    if (ok) {
                        // the_file_name and the_file_path are set now because the cache pruning
                        // below compares against them.
                        for (int x = 0; x < firstCheck.size(); x++) {
                            Start.checkStatus(tracker);

                            Properties item = (Properties) firstCheck.elementAt(x);
                            item.put("the_file_name", item.getProperty("name"));
                            item.put("the_file_path", item.getProperty("path"));
                        }

                        Start.checkStatus(tracker);

                        if (cachedItems != null) {
                            // Walks backward so removing an entry does not shift the ones still to
                            // be checked. A cached entry stays only while a current file matches
                            // its name, path and modified time. The defaults -1 and -2 make two
                            // missing modified values unequal.
                            for (int xx = cachedItems.size() - 1; xx >= 0;
                                    xx--) {
                                Start.checkStatus(tracker);

                                Properties p = (Properties) cachedItems.elementAt(xx);

                                boolean found = false;

                                for (int x = 0; x < firstCheck.size(); x++) {
                                    Start.checkStatus(tracker);

                                    Properties item = (Properties) firstCheck.elementAt(x);

                                    if (p.getProperty("name").equals(item.getProperty(
                                                    "the_file_name")) &&
                                            p.getProperty("the_file_path").equals(item.getProperty(
                                                    "the_file_path")) &&
                                            p.getProperty("modified", "-1")
                                             .equals(item.getProperty("modified",
                                                    "-2"))) {
                                        found = true;

                                        break;
                                    }
                                }

                                if (!found) {
                                    log(true, "Removing existant cached item:true", p);
                                    msg(
                                        "Removing non existant cached item:" +
                                        p.getProperty("name"));
                                    cachedItems.removeElementAt(xx);
                                }
                            }
                        }

                        // Each surviving item also gets the_file_size and the SSH key settings
                        // from prefs. The key password is decoded before it is stored.
                        for (int x = 0; x < firstCheck.size(); x++) {
                            Start.checkStatus(tracker);

                            Properties item = (Properties) firstCheck.elementAt(x);
                            item.put("the_file_name", item.getProperty("name"));
                            item.put("the_file_path", item.getProperty("path"));
                            item.put("the_file_size", item.getProperty("size", "0"));
                            item.put("ssh_private_key",
                                prefs.getProperty("ssh_private_key", ""));

                            String pass = prefs.getProperty("ssh_private_key_pass",
                                    "");
                            pass = ServerStatus.thisObj.common_code.decode_pass(pass);
                            item.put("ssh_private_key_pass", pass);
                            item.put("ssh_two_factor",
                                prefs.getProperty("ssh_two_factor", "false"));

                            boolean skip = false;

                            // Uses the same three-field match as the pruning; a hit means the file
                            // was already reported through this cache, so it is skipped.
                            for (int xx = 0;
                                    (cachedItems != null) &&
                                    (xx < cachedItems.size()); xx++) {
                                Start.checkStatus(tracker);

                                Properties p = (Properties) cachedItems.elementAt(xx);

                                if (p.getProperty("name").equals(item.getProperty(
                                                "the_file_name")) &&
                                        p.getProperty("the_file_path").equals(item.getProperty(
                                                "the_file_path")) &&
                                        p.getProperty("modified", "-1")
                                         .equals(item.getProperty("modified", "-2"))) {
                                    skip = true;

                                    log(true, "Skipped cached item:true", item);
                                    msg("Skipped cached item:" +
                                        item.getProperty("name"));

                                    break;
                                }
                            }

                            if (!skip) {
                                log(true, "Added:true", item);
                                msg("Added:" + item.getProperty("name"));
                                // A clone goes into the cache, so later edits to the item passed
                                // on do not alter the cached record.
                                newItems.addElement(item);

                                if (cachedItems != null) {
                                    cachedItems.addElement(item.clone());
                                }
                            }
                        }
                    }

                    if (ok) {
                        break;
                    }

                    log(true,
                        "Found files were still changing.  Ignoring.", lastItem);

                    // Gives up once elapsed time exceeds retry_minutes; with the default of 0, the
                    // first unstable scan ends the loop.
                    if (((retry_minutes * 1000) * 60) <
                            (System.currentTimeMillis() - start)) {
                        log(true,
                            "Giving up looking for files after " + retry_minutes +
                            " minutes.", lastItem);

                        // Giving up fails the task only when fail_no_files is true; otherwise run
                        // ends with no files added.
                        if (prefs.getProperty("fail_no_files", "false").equals(
                                    "true")) {
                            throw new Exception("No stable items were found.");
                        }

                        break;
                    }

                    log(true, "Waiting " + retry_delay +
                        " seconds and scanning again.", lastItem);
                    // retry_delay is in seconds; a value of 0 rescans at once.
                    Thread.sleep(1000 * retry_delay);
                }
            } finally {
                // Logout runs whether the scan finishes, gives up or throws.
                client.logout();
            }

            // Also fails when a stable scan matched nothing.
            if (prefs.getProperty("fail_no_files", "false").equals("true") &&
                    (firstCheck.size() == 0)) {
                throw new Exception("No items were found.");
            }
        } catch (Exception e) {
            // Errors are stored in error instead of being rethrown, so the caller reads the
            // outcome from the task.
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }

        // Runs after the catch, so lines gathered before an error still reach msg.
        drainLog();
    }

    /**
     * Appends listing entries to list and recurses into each DIR entry with one less depth. Depth
     * 1 lists only the given path, and 0 or less lists nothing.
     */
    public void getList(GenericClient client, Vector list, VRL vrl, int depth)
        throws Exception {
        if (depth <= 0) {
            return;
        }

        int first = list.size();
        client.list(vrl.getPath(), list);

        // Only the entries this listing added; deeper calls append after them.
        for (int x = first, last = list.size(); x < last; x++) {
            Start.checkStatus(tracker);

            Properties item = (Properties) list.get(x);

            // A subdirectory's VRL is built from this VRL's path alone, plus the entry name and a
            // trailing slash.
            if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
                getList(client, list,
                    new VRL(vrl.getPath() + item.getProperty("name") + "/"),
                    depth - 1);
            }
        }
    }

    public void drainLog() {
        // Removes from the front so lines reach msg in the order they were added.
        while (ftpLogIn.size() > 0) {
            msg(ftpLogIn.remove(0).toString());
        }
    }
}
