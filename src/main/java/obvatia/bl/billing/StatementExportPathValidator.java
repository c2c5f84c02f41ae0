/*
 * Rejects a null path, a path that is missing or not a directory, and a directory the server
 * process cannot write. Each case throws one ServerArchipelException that names the path.
 */
package obvatia.bl.billing;

import java.io.File;
import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Checks that the folder that statements are exported to exists on the server and can be written.
 */
@Service
public class StatementExportPathValidator implements MethodObject, IABSInjectable {

	public void validatePath(String exportPath) throws ServerArchipelException {
		// A null path becomes a null File, so every failure goes through the same check and
		// message.
		File dir = exportPath == null ? null : new File(exportPath);
		if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
			throw new ServerArchipelException("The statement export path " + exportPath + " is not a writable folder on the server");
		}
	}
}
