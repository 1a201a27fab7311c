/*
 * For each item whose URL passes sourceFilter, calls doCopy on a new CopyTask built with this
 * task's settings. Items that fail the filter pass straight to newItems.
 */
package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task {
    public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public void run() {
        try {
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker);

                Properties item = (Properties) items.elementAt(x);
                lastItem = item;

                String url = item.getProperty("url");

                if (Common.do_search(prefs.getProperty("sourceFilter"), url,
                            false, 0)) {
                    Start.checkStatus(tracker);

                    CopyTask copyTask = new CopyTask(prefs, items, info,
                            threads);
                    copyTask.d = d;
                    copyTask.tracker = tracker;
                    // Sharing the list lets the copy add its results directly to this task's
                    // newItems.
                    copyTask.newItems = newItems;

                    boolean ok = copyTask.doCopy(url, item, true, true, 0, 0);
                    // A failed move is logged for that item, and the loop goes on to the next one.
                    log(ok, ok + "", item);
                    // An error, once set, stays for the later items.
                    if (copyTask.error != null) {
                        error = copyTask.error;
                    }
                } else {
                    newItems.addElement(item);
                }
            }
        } catch (Exception e) {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
