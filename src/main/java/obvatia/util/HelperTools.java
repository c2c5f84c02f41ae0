/*
 * A static helper that makes sure a folder exists.
 */
package obvatia.util;

import java.io.File;

public class HelperTools {

	private HelperTools() {
	}

	/** Creates the folder and its parents when missing; true when it exists afterwards. */
	public static boolean makeFolder(String folder) {
		File f = new File(folder);
		// isDirectory is checked first because mkdirs gives false for a folder that already
		// exists.
		return f.isDirectory() || f.mkdirs();
	}
}
