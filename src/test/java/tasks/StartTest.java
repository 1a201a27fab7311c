package tasks;

import static org.junit.jupiter.api.Assertions.*;

import QualaLor.Start;

import crushftp.server.ServerStatus;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class StartTest extends JobTest {

	Properties mkdir(String name, File f) {
		return task("type", "MakeDirectory", "name", name, "destPath", f.getPath());
	}

	@Test
	void eventRunsChainOnlyWhenEnabled() throws Exception {
		File made = new File(dir, "made");
		Start start = new Start();
		Properties settings = settings(mkdir("m", made));
		settings.put("enabled", "false");
		start.setSettings(settings);
		Properties info = new Properties();
		info.put("action", "event");
		info.put("items", new Vector());
		int jobs = ServerStatus.siVG("running_tasks").size();
		start.run(info);
		assertFalse(made.exists());
		assertEquals(jobs, ServerStatus.siVG("running_tasks").size());

		// A task of an unknown type is passed over.
		Properties tracker = run(new Vector(), task("type", "Unknown"), mkdir("m", made));
		assertTrue(made.isDirectory());
		assertEquals("completed", tracker.getProperty("status"));
		assertTrue(msgs(tracker).contains("QualaLor items size=0"));
	}

	@Test
	void failingTaskEndsInErrorOrJumps() throws Exception {
		Properties find = task("type", "Find", "findUrl", dir.getPath() + "/empty/", "changing", "false", "fail_no_files", "true");
		File after = new File(dir, "after"), recovered = new File(dir, "recovered");
		Properties tracker = run(new Vector(), find, mkdir("next", after));
		assertEquals("error", tracker.getProperty("status"));
		assertFalse(after.exists());

		find.put("fail_jump", "Recover");
		Properties info = new Properties();
		run(info, new Vector(), find, mkdir("next", after), mkdir("recover", recovered));
		assertTrue(recovered.exists());
		assertFalse(after.exists());
		assertEquals("No items were found.", ((Exception) ((Vector) info.get("errors")).get(0)).getMessage());

		// The tasks from the target on run once.
		File log = new File(dir, "log");
		run(new Vector(), find, task("type", "Execute", "name", "recover", "threaded", "true", "command", "sh", "argument", "-c;echo ran >> " + log.getPath()));
		assertEquals(List.of("ran"), lines(log));
	}

	@Test
	void jobJumpingToItselfStopsAt200Jumps() throws Exception {
		Properties jump = task("type", "Jump", "name", "loop", "jump_task", "loop", "variable1", "", "variable2", "");
		Properties tracker = run(items(file("a.txt", "a")), jump);
		assertEquals("error", tracker.getProperty("status"));
		assertTrue(msgs(tracker).contains("Maximum jump count of 200 reached"));
	}

	/** Starts a job whose first task waits a second, and returns its tracker once it runs. */
	Properties startSlowJob(File made, Thread[] job) throws Exception {
		int jobs = ServerStatus.siVG("running_tasks").size();
		job[0] = new Thread(() -> {
			try {
				run(new Vector(), task("type", "Wait", "delay", "1"), mkdir("m", made));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		job[0].start();
		while (ServerStatus.siVG("running_tasks").size() == jobs)
			Thread.sleep(10);
		return (Properties) ServerStatus.siVG("running_tasks").lastElement();
	}

	@Test
	void pausedJobWaitsAndCancelledJobStops() throws Exception {
		File made = new File(dir, "made");
		Thread[] job = new Thread[1];
		Properties tracker = startSlowJob(made, job);
		tracker.put("status", "paused");
		Thread.sleep(1500);
		assertFalse(made.exists());
		assertTrue(msgs(tracker).contains("Job paused."));
		tracker.put("status", "running");
		job[0].join();
		assertTrue(made.exists());
		assertTrue(msgs(tracker).contains("Job resumed."));
		assertEquals("completed", tracker.getProperty("status"));

		made.delete();
		tracker = startSlowJob(made, job);
		tracker.put("status", "cancelled");
		job[0].join();
		assertFalse(made.exists());
		assertEquals("cancelled", tracker.getProperty("status"));
	}

	@Test
	void settingsSurviveThePrefsPanel() throws Exception {
		Start start = new Start();
		Properties settings = start.getDefaults();
		settings.put("enabled", "true");
		start.setSettings(settings);
		start.getPrefsPanel();
		assertSame(settings, start.getSettings());
		assertEquals("true", start.getSettings().getProperty("enabled"));
		assertEquals("4.1", start.getSettings().getProperty("version"));
	}
}
