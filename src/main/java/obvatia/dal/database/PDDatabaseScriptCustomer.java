/*
 * Lists the active scripts linked to a customer, each loaded in full through PDDatabaseScript.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The database scripts linked to customers (DATABASESCRIPTCUSTOMER), run when they are invoiced. */
@Repository
public class PDDatabaseScriptCustomer {

	private PDDatabaseScript pdDatabaseScript;

	/** The active scripts linked to the customer, loaded. */
	public List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException {
		List<DatabaseScript> scripts = new ArrayList<>();
		// The join keeps only scripts with ACTIVE Y, ordered by script ID. Each row then costs one
		// more LOAD query through loadInfo.
		for (Object[] row : DbUtils.queryRows("select dsc.DATABASESCRIPT_ID from DATABASESCRIPTCUSTOMER dsc, DATABASESCRIPT ds "
				+ "where ds.DATABASESCRIPT_ID = dsc.DATABASESCRIPT_ID and dsc.CUSTOMER_ID = ? and ds.ACTIVE = 'Y' order by dsc.DATABASESCRIPT_ID",
				customerID)) {
			DatabaseScript script = new DatabaseScript(DbUtils.asLong(row[0]));
			pdDatabaseScript.loadInfo(script);
			scripts.add(script);
		}
		return scripts;
	}
}
