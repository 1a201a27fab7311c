/*
 * Runs a configured chain of tasks against the file items of a server event, as a plugin. run
 * builds a tracker record, adds it to the server's running_tasks list, and hands the task list to
 * doTasks. doTasks turns each task entry into a Task subclass by its "type" and runs it. A
 * finished task's new items become the next task's input, while tasks returned from go are
 * collected and waited on. Between steps checkStatus reads the tracker's status, so "paused"
 * blocks the job and "cancelled" aborts it.
 */
package QualaLor;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JPanel;

import tasks.As2Task;
import tasks.CopyTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.HttpTask;
import tasks.JumpTask;
import tasks.MakeDirectoryTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RenameTask;
import tasks.Task;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

public class Start implements Serializable {

	/**
	 * Shared by run, doTasks and msg. setSettings replaces it wholesale, and getSettings replaces
	 * it with the panel's copy whenever a panel exists.
	 */
	Properties settings = new Properties();
	String version = "4.1";
	GUI gui = null;

	/**
	 * Flags are stored as the strings "true" and "false". Later checks compare against "true", so
	 * any other value counts as off.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("version", version);
		p.put("tasks", "");
		return p;
	}

	/**
	 * The panel is kept in step because getSettings reads back from the panel, not from this
	 * field, once a panel exists.
	 */
	public void setSettings(Properties p) throws Exception {
		// update plugin settings
		settings = p;
		if (gui != null)
			gui.setSettings(settings);
	}

	public Properties getSettings() {
		// return the plugin settings
		if (gui != null) {
			// Whatever the panel holds wins over the last setSettings call.
			settings = gui.getSettings();
		}
		// Stamped on every read, so the returned settings always carry this class's version.
		settings.put("version", version);
		return settings;
	}

	/**
	 * One panel is created lazily and reused, and it is reloaded with the current settings on each
	 * call.
	 */
	public JPanel getPrefsPanel() {
		// return prefs panel for configuring server settings
		if (gui == null) {
			gui = new GUI();
		}
		gui.setParent(this);
		gui.setSettings(settings);
		return gui;
	}

	/**
	 * Request CrushFTP to run this plugin.
	 */
	public Object run(Properties info) {
		// Only "true", in any case, enables the plugin; otherwise nothing runs and null is
		// returned.
		if (!settings.getProperty("enabled").equalsIgnoreCase("true")) {
			// plugin disabled, so skip it!
			return null;
		}
		// On an older server, one log line and a ten second pause, then a return without running
		// anything.
		if (Common.V() < 6) {
			Common.debug(0, "Sorry, this plugin is only designed to run in CrushFTP6.");
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
			}
			return null;
		}

		Properties tracker = null;
		try {
			// Only the "event" action runs tasks; any other action leaves tracker null and returns
			// null.
			if (info.getProperty("action", "").equals("event")) {
				tracker = new Properties();
				tracker.put("id", Common.makeBoundary(20));
				tracker.put("msgs", new Vector());
				tracker.put("status", "running");
				tracker.put("settings", settings);
				tracker.put("start", "" + System.currentTimeMillis());
				// Being in running_tasks makes the tracker the job's live record: its msgs vector
				// gathers log lines, and its status field is what checkStatus polls.
				ServerStatus.siVG("running_tasks").addElement(tracker);

				Vector tasks = (Vector) settings.get("tasks");
				Vector items = (Vector) info.get("items");
				// Built only so the item count is logged through Task.msg into this tracker.
				Task startTask = new Task(new Properties(), new Vector(), info, new Vector());
				startTask.tracker = tracker;
				startTask.msg("QualaLor items size=" + items.size());

				Vector threads = new Vector();
				// Starts at index 0 with a fresh background list and one Date shared by every task
				// in this run.
				doTasks(0, tasks, tracker, items, info, threads, new Date(), null);

				// A status changed during the run is left as it is.
				if (tracker.getProperty("status", "").equals("running"))
					tracker.put("status", "completed");
			}

		} catch (Exception e) {
			// Any failure, including a cancellation thrown by checkStatus, raises an alert and
			// logs through a throwaway Task. The status becomes "error" unless the job was
			// cancelled.
			ServerStatus.thisObj.runAlerts("pluginMessage_" + e, null);
			if (tracker != null && !tracker.getProperty("status").equalsIgnoreCase("cancelled"))
				tracker.put("status", "error");
			Task t = new Task(new Properties(), new Vector(), info, new Vector());
			t.tracker = tracker;
			t.msg(e);
		}
		if (tracker != null) {
			// Recorded on both the success and failure paths.
			tracker.put("end", "" + System.currentTimeMillis());
		}
		return null;
	}

	/**
	 * Each call, recursive fail_jump calls included, adds 1 to info's jumpCount. The check below
	 * throws once the count exceeds 200, so the 201st call fails before its first task.
	 */
	public void doTasks(int loc, Vector tasks, Properties tracker, Vector items, Properties info, Vector threads, Date d, Exception error) throws Exception {
		info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) + 1));
		// After the background tasks drain, the outer loop checks loc again. It only runs another
		// pass if the task list has grown past loc in the meantime.
		while (loc < tasks.size()) {
			while (loc < tasks.size()) {
				if (Integer.parseInt(info.getProperty("jumpCount", "0")) > 200)
					throw new Exception("Task is looping!  Maximum jump count of 200 reached.");
				boolean jumpingError = false;
				// Each entry is a Properties with a "type". An unrecognised type leaves t null, so
				// the entry is skipped and loc simply advances.
				Properties p = (Properties) tasks.elementAt(loc);
				Task t = null;
				checkStatus(tracker);
				if (p.getProperty("type").equalsIgnoreCase("Rename"))
					t = new RenameTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Move"))
					t = new MoveTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Copy"))
					t = new CopyTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Execute"))
					t = new ExecuteTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Delete"))
					t = new DeleteTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Exclude"))
					t = new ExcludeTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Wait"))
					t = new WaitTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Jump"))
					t = new JumpTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Email"))
					t = new EmailTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Preview"))
					t = new PreviewTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("As2"))
					t = new As2Task(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Pgp"))
					t = new PgpTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("PopImap"))
					t = new PopImapTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("MakeDirectory"))
					t = new MakeDirectoryTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Http"))
					t = new HttpTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("WriteFile"))
					t = new WriteFileTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Unzip"))
					t = new UnzipTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Zip"))
					t = new ZipTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("UsersList"))
					t = new UsersListTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("UserVariable"))
					t = new UserVariableTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("Find"))
					t = new FindTask(p, items, info, threads);
				else if (p.getProperty("type").equalsIgnoreCase("FindCache"))
					t = new FindCacheTask(p, items, info, threads);
				checkStatus(tracker);
				if (t != null) {
					// Tasks get the full list and this runner, plus the tracker so their msg calls
					// land in the job log.
					t.setTasks(tasks);
					t.setStart(this);
					t.tracker = tracker;
					// Debug needs the exact lowercase "true".
					t.debug = settings.getProperty("debug").equals("true");
					// Non-null only in a doTasks call started by fail_jump, so the jumped-to task
					// can see the error that caused the jump.
					t.error = error;
					t.msg("Starting...");
					checkStatus(tracker);
					// A non-null result is kept as a background task whose thread is polled below;
					// null is handled as a completed task.
					Task task = t.go(d);
					checkStatus(tracker);
					if (task != null) {
						threads.addElement(task);
					} else { // completed task
						// If fail_jump names a task, the error is added to info's "errors" vector.
						// The run then restarts at the first entry whose name matches, ignoring
						// case, through a recursive doTasks with its own thread list.
						if (t.error != null && !t.prefs.getProperty("fail_jump", "").equals("")) {
							if (!info.containsKey("errors"))
								info.put("errors", new Vector());
							Vector errors = (Vector) info.get("errors");
							errors.addElement(t.error);
							for (int x = 0; x < tasks.size(); x++) {
								Properties pp = (Properties) tasks.elementAt(x);
								if (pp.getProperty("name", "").equalsIgnoreCase(t.prefs.getProperty("fail_jump", ""))) {
									loc = x;
									t.msg("Jumping to task '" + t.prefs.getProperty("fail_jump", "") + "' due to an error:" + t.error.getMessage());
									Vector threads2 = new Vector();
									doTasks(loc, tasks, tracker, items, info, threads2, d, t.error);
									// The jump ran the rest of the job, so this pass ends.
									loc = tasks.size();
									jumpingError = true;
									break;
								}
							}
							// When no name matches, control falls through and the error is thrown
							// like any other.
							if (jumpingError)
								break;
						}
						if (t.error != null)
							throw t.error;
						// The completed task's output items feed the next task.
						items = t.getNewItems();
					}
				}
				if (jumpingError)
					break;
				// A Jump with continueJump "false" ends this pass by moving loc past the last
				// task.
				if (p.getProperty("type").equalsIgnoreCase("Jump") && p.getProperty("continueJump", "true").equals("false"))
					loc = tasks.size();
				else
					loc++;
			}
			// Polls every 500 ms and removes tasks whose threads have died, returning only when
			// none are left.
			while (threads.size() > 0) {
				for (int xx = threads.size() - 1; xx >= 0; xx--) {
					Task t = (Task) threads.elementAt(xx);
					if (!t.thread.isAlive())
						threads.removeElementAt(xx);
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * On "paused" it logs, sleeps in 500 ms steps until the status changes, and logs the resume.
	 * On "cancelled" it logs and throws, which unwinds doTasks into run's catch. A job resumed
	 * straight into "cancelled" is caught by the second check at once.
	 */
	public static void checkStatus(Properties tracker) throws Exception {
		if (tracker.getProperty("status", "").equals("paused")) {
			((Vector) tracker.get("msgs")).addElement(ServerStatus.thisObj.logDateFormat.format(new Date(System.currentTimeMillis())) + ":" + "Job paused.");
			while (tracker.getProperty("status", "").equals("paused")) {
				Thread.sleep(500);
			}
			((Vector) tracker.get("msgs")).addElement(ServerStatus.thisObj.logDateFormat.format(new Date(System.currentTimeMillis())) + ":" + "Job resumed.");
		}
		if (tracker.getProperty("status", "").equals("cancelled")) {
			((Vector) tracker.get("msgs")).addElement(ServerStatus.thisObj.logDateFormat.format(new Date(System.currentTimeMillis())) + ":" + "Job cancelled.");
			throw new Exception("Task cancelled!");
		}
	}

	/**
	 * Reads a raw setting; a missing key gives null.
	 */
	public String get(String key) {
		return settings.getProperty(key);
	}

	/**
	 * Writes to the server debug log only when debug is exactly "true".
	 */
	public void msg(String s) {
		if (settings.getProperty("debug").equals("true"))
			Common.debug(0, "QualaLor:" + s);
	}

	/**
	 * Same debug gate as the string form, but logs the exception itself.
	 */
	public void msg(Exception e) {
		if (settings.getProperty("debug").equals("true"))
			Common.debug(0, e);
	}

}
