package QualaLor;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Preferences panel handed to the plugin host; keeps no settings itself.
 */
public class GUI extends JPanel {

	public void setParent(Object o) {
	}

	public Properties getSettings() {
		return null;
	}

	public void setSettings(Properties p) {
	}
}
