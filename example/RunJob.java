import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Does the host server's part for one job: java RunJob JOB_FILE [MORE_JOB_FILES...] [ITEM_URL...].
 * A job file holds the plug-in settings (enabled, debug), server settings as server.<key> and the
 * tasks as task.<n>.<pref> from n=0 up. Every job file goes into the schedules, for Jump's
 * jump_job; the first one is run on an event holding the ITEM_URLs.
 */
public class RunJob {

	public static void main(String[] args) throws Exception {
		Vector schedules = (Vector) ServerStatus.server_settings.get("schedules");
		Properties settings = null;
		Vector items = new Vector();
		for (int x = 0; x < args.length; x++) {
			if (args[x].indexOf("://") >= 0) {
				items.addElement(item(args[x]));
				continue;
			}
			Properties job = new Properties();
			try (FileInputStream in = new FileInputStream(args[x])) {
				job.load(in);
			}
			Properties plugin = new Properties();
			Vector tasks = new Vector();
			for (String key : job.stringPropertyNames()) {
				if (key.startsWith("server."))
					ServerStatus.server_settings.put(key.substring("server.".length()), job.getProperty(key));
				else if (key.startsWith("task.")) {
					int n = Integer.parseInt(key.split("\\.")[1]);
					while (tasks.size() <= n)
						tasks.addElement(new Properties());
					((Properties) tasks.elementAt(n)).put(key.substring(key.indexOf(".", 5) + 1), job.getProperty(key));
				} else
					plugin.put(key, job.getProperty(key));
			}
			Properties schedule = new Properties();
			schedule.put("scheduleName", new File(args[x]).getName().replaceFirst("\\.[^.]*$", ""));
			schedule.put("tasks", tasks);
			schedules.addElement(schedule);
			if (settings == null) {
				settings = new Start().getDefaults();
				settings.putAll(plugin);
				settings.put("tasks", tasks);
			}
		}
		Start start = new Start();
		start.setSettings(settings);
		Properties info = new Properties();
		info.put("action", "event");
		info.put("items", items);
		start.run(info);
		Vector running = ServerStatus.siVG("running_tasks");
		if (running.isEmpty()) {
			System.out.println("Nothing ran: the plug-in is disabled (set enabled=true in the job file).");
			System.exit(1);
		}
		Properties tracker = (Properties) running.lastElement();
		// A copy, as threads a task started may still add messages.
		for (Object msg : new Vector((Vector) tracker.get("msgs")))
			System.out.println(msg);
		System.out.println(tracker.getProperty("status"));
		System.exit(tracker.getProperty("status").equals("completed") ? 0 : 1);
	}

	/** An event item for the url, with type, size and modified as a listing gives them for a local file. */
	static Properties item(String url) {
		Properties item = new Properties();
		item.put("url", url);
		// A folder is named without its "/", as a listing names it.
		item.put("name", Common.last(url).replace("/", ""));
		File f = new File(new VRL(url).getPath());
		if (f.exists()) {
			item.put("type", f.isDirectory() ? "DIR" : "FILE");
			item.put("size", "" + f.length());
			item.put("modified", "" + f.lastModified());
		}
		return item;
	}
}
