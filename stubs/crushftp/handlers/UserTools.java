/*
 * Stand-in for the host server's UserTools class, which is not to be had: users are
 * folders under <users_path><group>/, each with a user.properties.
 */
package crushftp.handlers;

import crushftp.server.ServerStatus;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

public class UserTools {

	public static UserTools ut = new UserTools();

	static File groupFolder(String group) {
		return new File(ServerStatus.server_settings.getProperty("users_path", "users/") + group + "/");
	}

	public static void refreshUserList(String group, Vector users) {
		File[] list = groupFolder(group).listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			if (list[x].isDirectory())
				users.addElement(list[x].getName());
	}

	/** The user's user.properties plus "username", or null when there is no such user. */
	public Properties getUser(String username, String group, boolean unused, boolean unused2) throws Exception {
		File f = new File(groupFolder(group), username + "/user.properties");
		if (!f.exists())
			return null;
		Properties user = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			user.load(in);
		}
		user.put("username", username);
		return user;
	}
}
