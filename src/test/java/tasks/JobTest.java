package tasks;

import QualaLor.Start;

import crushftp.server.ServerStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.io.TempDir;

/**
 * Runs jobs the way the host does: a Start given settings, then run(info) on an event.
 */
abstract class JobTest {

	@TempDir
	File dir;

	static Properties task(String... kv) {
		Properties p = new Properties();
		for (int x = 0; x < kv.length; x += 2)
			p.put(kv[x], kv[x + 1]);
		return p;
	}

	static Properties settings(Properties... tasks) {
		Properties settings = new Start().getDefaults();
		settings.put("enabled", "true");
		settings.put("tasks", new Vector(Arrays.asList(tasks)));
		return settings;
	}

	/** Runs the job on an event and returns its tracker. */
	static Properties run(Properties info, Vector items, Properties... tasks) throws Exception {
		Start start = new Start();
		start.setSettings(settings(tasks));
		info.put("action", "event");
		info.put("items", items);
		start.run(info);
		return (Properties) ServerStatus.siVG("running_tasks").lastElement();
	}

	static Properties run(Vector items, Properties... tasks) throws Exception {
		return run(new Properties(), items, tasks);
	}

	static String msgs(Properties tracker) {
		return tracker.get("msgs").toString();
	}

	/** An event item for a local file, as a listing makes it. */
	static Properties item(File f) {
		Properties p = new Properties();
		p.put("url", "file://" + f.getAbsolutePath() + (f.isDirectory() ? "/" : ""));
		p.put("name", f.getName());
		p.put("type", f.isDirectory() ? "DIR" : "FILE");
		p.put("size", "" + f.length());
		p.put("modified", "" + f.lastModified());
		return p;
	}

	static Vector items(File... files) {
		Vector v = new Vector();
		for (File f : files)
			v.addElement(item(f));
		return v;
	}

	File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** A WriteFile task that writes the url of every item it is handed into out. */
	static Properties listTo(File out) {
		return task("type", "WriteFile", "filePath", out.getPath(), "fileContents", "{url}");
	}

	static List<String> lines(File f) throws Exception {
		return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
	}
}
