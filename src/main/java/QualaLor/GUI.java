package QualaLor;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Preferences panel handed to the plugin host; it hands back the settings it was given.
 */
public class GUI extends JPanel {

	public void setParent(Object o) {
	}

	public Properties getSettings() {
		return (Properties) getClientProperty("settings");
	}

	public void setSettings(Properties p) {
		putClientProperty("settings", p);
	}
}
