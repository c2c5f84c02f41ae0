/*
 * Declares the one entry point for importing supplier catalogue lines: the caller passes the
 * supplier, the format, the file name, the start date and the file lines already read, with a
 * callback and a session.
 */
package obvatia.bl.product;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

/**
 * Imports the lines of a supplier's catalogue file (in one of the supported formats) as the
 * supplier's products and prices from a start date.
 */
public interface IImportSupplierCatalog {

	/**
	 * The file content arrives as a list of lines, so the implementation does not open fileName
	 * itself; failures surface as ServerArchipelException.
	 */
	void initialize(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate, List<String> linesFile,
			Session session) throws ServerArchipelException;
}
