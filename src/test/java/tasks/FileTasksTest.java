/*
 * Tests the local file tasks: Find with its filters, change detection and cache, then Copy, Move,
 * Rename, Delete, MakeDirectory, Exclude, WriteFile and UserVariable. Each test builds files under
 * the temporary folder, runs a short job, and checks the disk, the tracker's status and messages,
 * or the urls that listTo writes. Find jobs start from an empty item vector, so whatever reaches
 * listTo came from the scan itself.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FileTasksTest extends JobTest {

	/**
	 * The default Find scans dir/in/ with change checks off; kv overrides any of these keys
	 * through putAll.
	 */
	Properties find(String... kv) {
		Properties p = task("type", "Find", "findUrl", "file://" + dir.getPath() + "/in/", "changing", "false");
		p.putAll(task(kv));
		return p;
	}

	@Test
	void findFiltersByNameDepthAndAge() throws Exception {
		file("in/a.txt", "a");
		file("in/b.log", "b");
		// c.txt is two hours old and one folder down, so only a depth of 2 reaches it, and it
		// counts as older than one hour.
		file("in/sub/c.txt", "c").setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		File out = new File(dir, "list");
		run(new Vector(), find("findFilter", "*.txt"), listTo(out));
		// Without depth only the top level of in/ is matched, giving the single file a.txt.
		assertEquals(1, lines(out).size());
		assertTrue(lines(out).get(0).endsWith("/in/a.txt"));

		out.delete();
		run(new Vector(), find("findFilter", "*.txt", "depth", "2"), listTo(out));
		assertEquals(2, lines(out).size());

		out.delete();
		// modified_comparison new keeps files changed within the last hour, which leaves a.txt.
		run(new Vector(), find("findFilter", "*.txt", "depth", "2", "hours", "1", "modified_comparison", "new"), listTo(out));
		assertEquals(List.of("file://" + dir.getPath() + "/in/a.txt"), lines(out));

		out.delete();
		// Without modified_comparison, hours keeps the older files instead, which leaves
		// sub/c.txt.
		run(new Vector(), find("findFilter", "*.txt", "depth", "2", "hours", "1"), listTo(out));
		assertEquals(List.of("file://" + dir.getPath() + "/in/sub/c.txt"), lines(out));

		file("in/s2/d.txt", "d");
		new File(dir, "in/sub/s2").mkdirs();
		assertEquals(2, msgs(run(new Vector(), find("findFilter", "*/d.txt", "depth", "2"))).split("Added:d.txt").length);
	}

	@Test
	void findDropsFilesStillChanging() throws Exception {
		file("in/stable.txt", "s");
		File growing = file("in/sub/growing.txt", "g");
		// Appends one character after 1.5 seconds, while the Find below is still comparing sizes.
		Runnable grow = () -> {
			try {
				Thread.sleep(1500);
				Files.writeString(growing.toPath(), Files.readString(growing.toPath()) + "+");
			} catch (Exception e) {
			}
		};
		Thread writer = new Thread(grow);
		writer.start();
		// With changingAll false each file is judged on its own, so only growing.txt, which
		// changed during the wait, is dropped.
		Properties tracker = run(new Vector(), find("changing", "true", "changingAll", "false", "depth", "2"));
		writer.join();
		assertTrue(msgs(tracker).contains("Added:stable.txt"));
		assertFalse(msgs(tracker).contains("Added:growing.txt"));

		// With changingAll the scan is made again, and it starts afresh.
		writer = new Thread(grow);
		writer.start();
		tracker = run(new Vector(), find("changing", "true", "depth", "2", "findFilter", "*.txt", "retry_minutes", "1"));
		writer.join();
		// Two parts mean Added:stable.txt appears once in total, not once for each scan.
		assertEquals(2, msgs(tracker).split("Added:stable.txt").length);
	}

	@Test
	void findCacheSkipsUnchangedFilesAndKeepsThemOnDisk() throws Exception {
		file("in/a.txt", "a");
		Properties info = new Properties();
		// write mode saves the items that Find passed on as the cache named seen under
		// cache_folder.
		Properties write = task("type", "FindCache", "cache_mode", "write", "cache_folder", dir.getPath() + "/", "cache_name", "seen");
		// Both runs share the same info; the second Find logs a.txt as a skipped cached item
		// instead of adding it.
		assertTrue(msgs(run(info, new Vector(), find("cache_name", "seen"), write)).contains("Added:a.txt"));
		assertTrue(msgs(run(info, new Vector(), find("cache_name", "seen"))).contains("Skipped cached item:a.txt"));

		Properties fresh = new Properties();
		// With a new info and no cache_mode, FindCache loads the saved cache from disk into info
		// as cache_seen, a vector of items.
		run(fresh, new Vector(), task("type", "FindCache", "cache_folder", dir.getPath() + "/", "cache_name", "seen"));
		assertEquals("a.txt", ((Properties) ((Vector) fresh.get("cache_seen")).get(0)).getProperty("name"));
	}

	@Test
	void findWithFailNoFilesFailsOnEmptyFolder() throws Exception {
		new File(dir, "in").mkdirs();
		// An empty in/ still completes; only fail_no_files turns it into an error.
		assertEquals("completed", run(new Vector(), find()).getProperty("status"));
		assertEquals("error", run(new Vector(), find("fail_no_files", "true")).getProperty("status"));
	}

	@Test
	void copyKeepsModifiedDateAndAddsTheCopy() throws Exception {
		File a = file("in/a.txt", "data");
		// A fixed old timestamp, so the assertion below shows it was carried over rather than set
		// by the copy.
		a.setLastModified(1_000_000_000_000L);
		new File(dir, "out").mkdirs();
		File out = new File(dir, "list");
		// changed and changedTimeout of 0 skip the wait for the file to settle, and addAfterCopy
		// hands on the copy after the source.
		Properties copy = task("type", "Copy", "destPath", dir.getPath() + "/out/{name}", "preserveModifiedDate", "true", "changed", "0", "changedTimeout", "0", "addAfterCopy", "true");
		assertEquals("completed", run(items(a), copy, listTo(out)).getProperty("status"));
		File b = new File(dir, "out/a.txt");
		assertEquals("data", Files.readString(b.toPath()));
		assertEquals(1_000_000_000_000L, b.lastModified());
		// The original item comes first in the list, then the copy.
		assertEquals("file://" + a.getPath(), lines(out).get(0));
		assertTrue(lines(out).get(1).endsWith(b.getPath()));

		// A file still growing after changedTimeout is not copied, and the job fails.
		File growing = file("in/growing.txt", "g");
		// Appends every 100 ms for about 2 seconds, longer than the 1-second changedTimeout set
		// below.
		Thread writer = new Thread(() -> {
			try {
				for (int x = 0; x < 20; x++) {
					Thread.sleep(100);
					Files.writeString(growing.toPath(), "+", StandardOpenOption.APPEND);
				}
			} catch (Exception e) {
			}
		});
		writer.start();
		copy.put("changed", "1");
		copy.put("changedTimeout", "1");
		assertEquals("error", run(items(growing), copy).getProperty("status"));
		writer.join();
		assertFalse(new File(dir, "out/growing.txt").exists());

		// So does a Copy without the settings it must have.
		copy.remove("changed");
		assertEquals("error", run(items(a), copy).getProperty("status"));
	}

	@Test
	void moveRenameAndDeleteChangeTheFiles() throws Exception {
		File a = file("in/a.txt", "a"), b = file("in/b.txt", "b"), c = file("in/c.txt", "c");
		new File(dir, "out").mkdirs();
		// The missing file fails the job, yet the existing a.txt after it is still moved.
		Properties tracker = run(items(new File(dir, "in/missing.txt"), a), task("type", "Move", "destPath", dir.getPath() + "/out/{name}"));
		assertFalse(a.exists());
		assertEquals("a", Files.readString(new File(dir, "out/a.txt").toPath()));
		assertEquals("error", tracker.getProperty("status"));

		Properties info = new Properties();
		// Neither item has a stamp value, so it comes from info and {stamp}_{name} gives x_b.txt.
		info.put("stamp", "x");
		// b.txt.done is handed in with b.txt, and both are renamed with the same pattern.
		run(info, items(b, file("in/b.txt.done", "")), task("type", "Rename", "newName", "{stamp}_{name}"));
		assertFalse(b.exists());
		assertEquals("b", Files.readString(new File(dir, "in/x_b.txt").toPath()));
		assertTrue(new File(dir, "in/x_b.txt.done").exists());

		// Delete acts only on items that match sourceFilter, so x_b.txt stays.
		run(items(c, new File(dir, "in/x_b.txt")), task("type", "Delete", "sourceFilter", "*/c.txt"));
		assertFalse(c.exists());
		assertTrue(new File(dir, "in/x_b.txt").exists());

		File x = file("tree/dir/x.txt", "x"), out = new File(dir, "list");
		// The folder is renamed to dir.old, and the listed url of the file inside it is rewritten
		// under dir.old, still named x.txt.
		run(items(x.getParentFile(), x), task("type", "Rename", "newName", "{name}.old"), listTo(out));
		assertEquals(List.of("file://" + dir.getPath() + "/tree/dir.old/", "file://" + dir.getPath() + "/tree/dir.old/x.txt"), lines(out));
	}

	@Test
	void makeDirectoryPerItemAndExcludeDropsItems() throws Exception {
		File a = file("in/a.txt", "a"), b = file("in/b.log", "b");
		File out = new File(dir, "list");
		// Exclude drops b.log before MakeDirectory, so only a.txt gets a folder and reaches the
		// list.
		run(items(a, b), task("type", "Exclude", "sourceFilter", "*.log"), task("type", "MakeDirectory", "destPath", dir.getPath() + "/made/{name}/"), listTo(out));
		assertEquals(List.of("file://" + a.getPath()), lines(out));
		assertTrue(new File(dir, "made/a.txt").isDirectory());
		assertFalse(new File(dir, "made/b.log").exists());
	}

	@Test
	void writeFileWritesWrapsAndListsItems() throws Exception {
		File a = file("in/a.txt", "a"), b = file("in/b.txt", "b");
		File out = new File(dir, "out.txt");
		// The plain first line appears once and the {name} line once per item, as replace_vars
		// expands them.
		run(items(a, b), task("type", "WriteFile", "filePath", out.getPath(), "fileContents", "names:\n{name}"));
		assertEquals("names:\na.txt\nb.txt", Files.readString(out.toPath()));

		// The new fileContents is not written; beforeContent and afterContent wrap what the file
		// already held.
		run(items(a), task("type", "WriteFile", "filePath", out.getPath(), "fileContents", "ignored", "beforeContent", "<{name}>", "afterContent", "</end>"));
		assertEquals("<a.txt>names:\na.txt\nb.txt</end>", Files.readString(out.toPath()));

		File list = new File(dir, "list");
		run(items(a, b), task("type", "WriteFile", "filePath", out.getPath(), "fileContents", "x", "sourceFilter", "*/a.txt"), listTo(list));
		// WriteFile hands on every item it received, not only those that match sourceFilter.
		assertEquals(List.of("file://" + a.getPath(), "file://" + b.getPath()), lines(list));
	}

	@Test
	void userVariableIsFilledInByALaterTask() throws Exception {
		File a = file("in/a.txt", "a");
		// UserVariable sets target for the tasks after it, so {target} in the next destPath
		// becomes made_a.txt.
		run(items(a), task("type", "UserVariable", "varName", "target", "varValue", "made_{name}"), task("type", "MakeDirectory", "destPath", dir.getPath() + "/{target}"));
		assertTrue(new File(dir, "made_a.txt").isDirectory());
	}
}
