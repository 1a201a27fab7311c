/*
 * Picks the incoming items that satisfy a condition between two variable strings. When any match,
 * it hands them to parentObj.doTasks at the index of the named task, either in this job or in
 * another scheduled job. go does the work on the calling thread and returns null. Afterwards
 * newItems holds the matched items followed by the unmatched ones.
 */
package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task {
    public JumpTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public Task go() {
        run();

        return null;
    }

    public void run() {
        try {
            String cond = prefs.getProperty("variableCondition", "equals");

            Vector tempItems = new Vector();

            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker);

                Properties item = (Properties) items.elementAt(x);
                lastItem = item;

                String url = item.getProperty("url");

                // Below enterprise level the condition and sourceFilter are not checked, and every
                // item matches; a note is logged when either variable is set.
                if (ServerStatus.siIG("enterprise_level") <= 0) {
                    if (!prefs.getProperty("variable1").equals("") ||
                            !prefs.getProperty("variable2").equals("")) {
                        msg("Conditionals only apply for Enterprise licenses.");
                    }

                    tempItems.addElement(item);
                } else {
                    // Items failing sourceFilter are left out of the match, and an unknown
                    // condition matches nothing.
                    if (Common.do_search(prefs.getProperty("sourceFilter"), url,
                                false, 0)) {
                        String value1 = replace_vars_line(prefs.getProperty(
                                    "variable1"), item, info);
                        String value2 = replace_vars_line(prefs.getProperty(
                                    "variable2"), item, info);

                        if (cond.equals("equals")) {
                            if (value1.equals(value2)) {
                                tempItems.addElement(item);
                            }
                        } else if (cond.equals("contains")) {
                            if (value1.indexOf(value2) >= 0) {
                                tempItems.addElement(item);
                            }
                        } else if (cond.equals("matches pattern")) {
                            // For matches pattern, variable2 is the pattern and variable1 is the
                            // text tested against it.
                            if (Common.do_search(value2, value1, false, 0)) {
                                tempItems.addElement(item);
                            }
                        }
                    }
                }
            }

            msg("Found " + tempItems.size() + " matching the condition " +
                prefs.getProperty("variable1") + " " + cond + " " +
                prefs.getProperty("variable2"));

            if (tempItems.size() > 0) {
                String jump_job = prefs.getProperty("jump_job", "").trim();

                if (jump_job.equals("")) {
                    jump_job = "(This Job)";
                }

                msg("Jumping to task " + prefs.getProperty("jump_task", "") +
                    " in the job " + jump_job + ".");

                Vector targetTasks = tasks;
                boolean jumpJob = false;
                boolean foundJob = false;

                // Job names are compared without case. The loop does not stop at a match, so with
                // duplicate names the last one wins.
                if (!prefs.getProperty("jump_job", "").trim().equals("")) {
                    jumpJob = true;

                    Vector schedules = (Vector) ServerStatus.server_settings.get(
                            "schedules");

                    for (int x = 0; x < schedules.size(); x++) {
                        Properties settings = (Properties) schedules.elementAt(x);

                        if (settings.getProperty("scheduleName")
                                        .equalsIgnoreCase(prefs.getProperty(
                                        "jump_job", "").trim())) {
                            targetTasks = (Vector) settings.get("tasks");
                            foundJob = true;
                        }
                    }
                }

                if (jumpJob && !foundJob) {
                    throw new Exception("Error:Could not find job " +
                        prefs.getProperty("jump_job", "") + " to jump to.");
                }

                // Only the first task whose name matches, ignoring case, is used; if none matches,
                // nothing runs and no error is raised.
                for (int x = 0; x < targetTasks.size(); x++) {
                    Properties taskProps = (Properties) targetTasks.elementAt(x);

                    if (taskProps.getProperty("name", "").equalsIgnoreCase(
                                prefs.getProperty("jump_task", ""))) {
                        // A fresh thread list is passed instead of this task's own.
                        Vector threads2 = new Vector();

                        parentObj.doTasks(x, targetTasks, tracker, tempItems,
                            info, threads2, d, error);

                        // jumpCount in info is lowered by one after doTasks returns; a missing
                        // value starts from 0 and becomes -1.
                        info.put("jumpCount",
                            (Integer.parseInt(info.getProperty("jumpCount", "0")) -
                            1) + "");

                        break;
                    }
                }
            }

            // Matched items come first. indexOf compares by content, so an unmatched item equal to
            // a matched one is not added twice.
            newItems = tempItems;

            for (int x = 0; x < items.size(); x++) {
                if (newItems.indexOf(items.elementAt(x)) < 0) {
                    newItems.addElement(items.elementAt(x));
                }
            }
        } catch (Exception e) {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
