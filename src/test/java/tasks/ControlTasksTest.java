/*
 * Tests the Execute, Wait, Jump and UsersList tasks through JobTest jobs, checking the tracker's
 * status and messages and the files that commands or tasks leave behind. Several runs reuse one
 * item vector, so a value a task writes into an item, such as execute_log, is visible to the
 * assertions afterwards.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import crushftp.server.ServerStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ControlTasksTest extends JobTest {

	@Test
	void executeKeepsOutputAndFailsOnNonZeroExit() throws Exception {
		Vector items = items(file("in/a.txt", "a"));
		// The argument is split on ; into -c and the script; the echo output is stored on the item
		// as execute_log, and pwd shows that the command ran in the item's folder.
		Properties tracker = run(items, task("type", "Execute", "command", "sh", "argument", "-c;echo ran {name} in $(pwd)"));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("ran a.txt in " + dir.getPath() + "/in", ((Properties) items.get(0)).getProperty("execute_log"));

		tracker = run(items, task("type", "Execute", "command", "sh", "argument", "-c;exit 3"));
		assertEquals("error", tracker.getProperty("status"));
		// A nonzero exit fails the job and logs the exit code after Process exit error:.
		assertTrue(msgs(tracker).contains("Process exit error:3"));

		// separator replaces ; as the delimiter between arguments.
		assertEquals("completed", run(items, task("type", "Execute", "command", "sh", "argument", "-c|exit 0", "separator", "|")).getProperty("status"));

		// Run once for a job without items, it hands on no items.
		File list = new File(dir, "list");
		run(new Vector(), task("type", "Execute", "command", "sh", "argument", "-c;exit 0"), listTo(list));
		assertEquals(List.of(), lines(list));

		// Much error output does not stall the command.
		Properties noisy = task("type", "Execute", "command", "sh", "argument", "-c;head -c 100000 /dev/zero | tr '\\0' e >&2");
		// The command writes 100000 bytes to stderr; the preemptive timeout fails the test if the
		// job blocks on error output it never reads.
		assertEquals("completed", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(items, noisy)).getProperty("status"));
	}

	@Test
	void waitCollectsItemsOfThreadedTasks() throws Exception {
		File a = file("in/a.txt", "a");
		new File(dir, "out").mkdirs();
		// threaded true runs Copy on its own thread, so the item it adds reaches later tasks only
		// once Wait, with waitThreads set, has collected it.
		Properties copy = task("type", "Copy", "threaded", "true", "destPath", dir.getPath() + "/out/{name}", "preserveModifiedDate", "false", "changed", "0", "changedTimeout", "0", "addAfterCopy", "true");
		File out = new File(dir, "list");
		run(items(a), copy, task("type", "Wait", "delay", "0", "waitThreads", "true"), listTo(out));
		// Two urls: the original item first, then the copy made on the other thread.
		assertEquals(2, lines(out).size());
		assertTrue(lines(out).get(1).endsWith("/out/a.txt"));
	}

	@Test
	void jumpGoesToTaskOrJobAndIgnoresConditionsWithoutLicence() throws Exception {
		Vector items = items(file("in/a.txt", "a"));
		// variable1 expands to a.txt and does not equal variable2, but without the licence the
		// condition is ignored and the jump still goes to the task named there.
		Properties jump = task("type", "Jump", "jump_task", "there", "continueJump", "false", "variable1", "{name}", "variable2", "no match");
		Properties tracker = run(items, jump, task("type", "MakeDirectory", "destPath", dir.getPath() + "/skipped"), task("type", "MakeDirectory", "name", "there", "destPath", dir.getPath() + "/jumped"));
		assertTrue(new File(dir, "jumped").exists());
		assertFalse(new File(dir, "skipped").exists());
		assertTrue(msgs(tracker).contains("Conditionals only apply for Enterprise licenses."));

		Properties other = task("scheduleName", "Other");
		// A second schedule is added to the shared schedules list; jump_job other finds it even
		// though its scheduleName is Other.
		other.put("tasks", new Vector(List.of(task("type", "MakeDirectory", "name", "there", "destPath", dir.getPath() + "/other"))));
		((Vector) ServerStatus.server_settings.get("schedules")).addElement(other);
		jump.put("jump_job", "other");
		run(items, jump);
		assertTrue(new File(dir, "other").exists());

		jump.put("jump_job", "missing");
		// A jump_job that matches no schedule fails the job.
		assertEquals("error", run(items, jump).getProperty("status"));

		// The lower-case type jump still runs as a Jump, and jump_task none with continueJump
		// false ends the job, so the MakeDirectory after it never runs.
		run(items, task("type", "jump", "continueJump", "false", "jump_task", "none", "variable1", "", "variable2", ""), task("type", "MakeDirectory", "destPath", dir.getPath() + "/after"));
		assertFalse(new File(dir, "after").exists());
	}

	@Test
	void usersListRunsTaskToCallOncePerUser() throws Exception {
		for (String user : new String[] { "alice", "bob", "carol" })
			file("users/g/" + user + "/user.properties", "email=" + user + "@example.com");
		// A plain file beside the user folders; the filters would not match its name either.
		file("users/g/notes.txt", "not a user");
		ServerStatus.server_settings.put("users_path", dir.getPath() + "/users/");
		// Each per-user Execute appends one line, and the Jump with continueJump false stops the
		// main flow, so Execute runs only through taskToCall.
		File log = new File(dir, "log");
		// The empty entry excludes only an empty name.
		run(new Vector(), task("type", "UsersList", "userConnectionGroup", "g", "findUserFilters", "a*, b*, c*", "excludeUserFilters", "carol, ", "taskToCall", "perUser"),
				task("type", "Jump", "continueJump", "false"),
				task("type", "Execute", "name", "perUser", "command", "sh", "argument", "-c;echo {username} {email} >> " + log.getPath()));
		List<String> lines = Files.readAllLines(log.toPath());
		// Sorted because the per-user runs are not checked to write in user order.
		lines.sort(null);
		assertEquals(List.of("alice alice@example.com", "bob bob@example.com"), lines);
	}
}
