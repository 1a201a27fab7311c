/*
 * Stand-in for the host server's ServerStatus class, which is not to be had: its
 * settings, server info and alerts, with only the members the plug-in calls.
 */
package crushftp.server;

import crushftp.handlers.Common;
import crushftp.handlers.PreviewWorker;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

public class ServerStatus {

	public static ServerStatus thisObj = new ServerStatus();
	public static Properties server_settings = new Properties();
	static Properties server_info = new Properties();

	static {
		server_settings.put("schedules", new Vector());
	}

	public SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
	public Common common_code = new Common();
	public Vector previewWorkers = new Vector();

	public ServerStatus() {
		previewWorkers.addElement(new PreviewWorker());
	}

	public static String SG(String key) {
		return server_settings.getProperty(key, "");
	}

	public static boolean BG(String key) {
		return SG(key).equals("true");
	}

	/** A Vector kept in the server info, made on first use. */
	public static synchronized Vector siVG(String key) {
		if (!server_info.containsKey(key))
			server_info.put(key, new Vector());
		return (Vector) server_info.get(key);
	}

	public static int siIG(String key) {
		// This host has no Enterprise licence, whatever is set.
		if (key.equals("enterprise_level"))
			return 0;
		return Integer.parseInt(server_info.getProperty(key, "0"));
	}

	public void runAlerts(String alert, Properties values) {
		Common.debug(0, "Alert " + alert + ":" + values);
	}

	public void runAlerts(String alert, Properties values, Properties values2, Object source) {
		Common.debug(0, "Alert " + alert + ":" + values + " " + values2);
	}
}
