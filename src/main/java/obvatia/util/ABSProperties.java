/*
 * Adds loading a properties file by its path to java.util.Properties. The stream is closed after
 * reading, and a missing file throws FileNotFoundException.
 */
package obvatia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A properties file read by name, such as the server's application.properties read by the server window. */
public class ABSProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	public void load(String fileName) throws IOException {
		try (InputStream in = new FileInputStream(fileName)) {
			load(in);
		}
	}
}
