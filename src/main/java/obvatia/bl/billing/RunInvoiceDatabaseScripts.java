/*
 * Turns the given path into a local path and reads the whole file. It then executes the statements
 * one by one through DbUtils.update and returns true once all have run. A read failure is rethrown
 * as a ServerArchipelException.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.stereotype.Service;

/**
 * Runs the database script that a user picks for an invoice (a file of SQL statements separated by ';'),
 * with the invoice's ID, reference and comment bound where the script has markers.
 */
@Service
public class RunInvoiceDatabaseScripts implements MethodObject, IABSInjectable {

	public boolean runInvoiceScript(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment,
			String filePath, char fileSeparator) throws ServerArchipelException {
		String script;
		try {
			// The given separator is swapped for this machine's separator. For example, with '\\'
			// on a Unix server, a\\b.sql becomes a/b.sql.
			script = Files.readString(Paths.get(filePath.replace(fileSeparator, File.separatorChar)));
		} catch (IOException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		for (String statement : script.split(";")) {
			String sql = statement.trim();
			if (sql.isEmpty()) {
				continue;
			}
			// Counts the '?' characters: the length drops by one for each one removed.
			int markers = sql.length() - sql.replace("?", "").length();
			Object[] values = {invoiceHeader.getID(), reference, comment};
			// Values are taken from the front. One marker binds the ID, two add the reference,
			// three add the comment, and none binds nothing.
			DbUtils.update(sql, java.util.Arrays.copyOf(values, Math.min(markers, values.length)));
		}
		return true;
	}
}
