/*
 * Extends java.util.Properties: each value is trimmed, and a blank value counts as missing. The
 * mandatory flag chooses between an IllegalArgumentException that names the key and a fallback of
 * null, zero or a default.
 */
package obvatia.util;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The server's settings (application.properties, or parameters handed between processes): getters
 * that name the key in their error when a mandatory value is missing or not a number.
 */
public class PropertiesChecked extends java.util.Properties {

	private static final long serialVersionUID = 1L;
	private final transient Component parent;

	/** parent: the window (splash screen) that the start shows, or null. */
	public PropertiesChecked(Component parent) {
		this.parent = parent;
	}

	public Component getParent() {
		return parent;
	}

	/** Replaces the content with that of the properties file. */
	public void load(String fileName) throws IOException {
		try (InputStream in = new FileInputStream(fileName)) {
			// clear runs only after the file has opened, so a missing file throws and keeps the
			// old content; keys absent from the new file do not survive.
			clear();
			load(in);
		}
	}

	/** The trimmed value; a missing mandatory value throws IllegalArgumentException, an optional one gives null. */
	public String getProperty(String key, boolean mandatory) {
		String value = getProperty(key);
		// "   " counts as missing, the same as an absent key.
		if (value == null || value.trim().isEmpty()) {
			if (mandatory) throw new IllegalArgumentException("Missing setting " + key + " in application.properties");
			return null;
		}
		return value.trim();
	}

	/** The trimmed value, or the default when it is missing; a missing mandatory value throws. */
	public String getProperty(String key, String defaultValue, boolean mandatory) {
		String value = getProperty(key, mandatory);
		// The default is used only for a missing optional value; a mandatory one has already
		// thrown.
		return value == null ? defaultValue : value;
	}

	public long getLongProperty(String key, boolean mandatory) {
		String value = getProperty(key, mandatory);
		// A missing optional number gives 0, the same as a stored 0; " 12 " gives 12, while "12a"
		// throws naming the key.
		if (value == null) return 0;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Setting " + key + " is not a number: " + value, e);
		}
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		// Only "true", in any case, gives true: "yes" gives false, and an empty value gives false
		// rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}
}
