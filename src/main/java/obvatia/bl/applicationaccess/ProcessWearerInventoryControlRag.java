/*
 * Scheduled processor that only counts and logs; it writes nothing to the database. For the active
 * wearer inventories of the plant's customers that have a maximum, it runs one count query per
 * band and logs one line per band, in red, amber, green order.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Wearer inventory control, RAG: logs how many active wearer inventories of the plant's customers
 * stand over their maximum (red), at it (amber) or under it (green).
 */
@Service
public class ProcessWearerInventoryControlRag implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		String[] names = {"Red", "Amber", "Green"};
		// Conditions pair with names by index, so both arrays must stay in the same order. The
		// three comparisons do not overlap, so each inventory falls in one band; a null
		// circulating inventory matches none.
		String[] conditions = {"WI.CIRCINVENTORY > WI.MAXINVENTORY", "WI.CIRCINVENTORY = WI.MAXINVENTORY", "WI.CIRCINVENTORY < WI.MAXINVENTORY"};
		for (int i = 0; i < names.length; i++) {
			// The band condition is appended as SQL text. Inventories without a maximum are
			// excluded; for example, circulating 12 against a maximum of 10 counts as Red.
			long count = DbUtils.queryLong(0, "select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
					+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and WI.MAXINVENTORY is not null"
					+ " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > current_date) and " + conditions[i], plantProcess.getPlant().getID());
			logFile.addMessageLinePlusNewLine(names[i] + ": " + count);
		}
	}
}
