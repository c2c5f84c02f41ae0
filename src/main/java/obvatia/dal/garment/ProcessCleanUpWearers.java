/*
 * Closes out the wearers of customers whose default business unit belongs to the plant process's
 * plant, in two updates that share one date taken at the start of run. First, wearer inventories
 * are dated inactive when their employment ended on or before that date and their circulating
 * inventory is zero. Then wearers that are still active are set inactive when none of their
 * employments is open or ends after that date. initialize must be called before run, because the
 * plant comes from the stored plant process, and database failures are logged and not rethrown.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The clean-up of the wearers of the plant's customers: wearer employments that have ended and hold no garments any more
 * are closed with their inventories, and wearers without an open employment are set inactive.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpWearers implements Runnable {

	/**
	 * Set by initialize and read by run, both for the plant ID and for the log message.
	 */
	private PlantProcess plantProcess;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	@Override
	public void run() {
		// One timestamp serves both updates, so they use the same cut-off.
		Date today = new Date();
		// The subquery for the plant's wearers is pasted into both updates, and its one
		// placeholder takes the plant ID.
		String plantWearers = "select WEARER_ID from WEARER where CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where DEFAULTBUSINESSUNIT_ID in "
				+ "(select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?))";
		try {
			// The values are bound in placeholder order: the new DATEINACTIVE, the employment
			// cut-off, then the plant ID inside plantWearers. A null CIRCINVENTORY counts as 0;
			// for example, an employment that ended last month with nothing in circulation has its
			// inventory closed today.
			DbUtils.update("update WEARERINVENTORY wi set DATEINACTIVE = ? where DATEINACTIVE is null and exists (select 1 from WEAREREMPLOYMENT we "
					+ "where we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID and we.DATEINACTIVE <= ? and we.WEARER_ID in (" + plantWearers + ")) "
					+ "and nvl(wi.CIRCINVENTORY, 0) = 0", today, today, plantProcess.getPlant().getID());
			// Here the plant ID comes before the date, because plantWearers comes before the date
			// test in the SQL. A null ACTIVE counts as active, so a wearer whose only employment
			// ended yesterday is set to 'N'.
			DbUtils.update("update WEARER w set ACTIVE = 'N' where nvl(ACTIVE, 'Y') = 'Y' and WEARER_ID in (" + plantWearers + ") and not exists "
					+ "(select 1 from WEAREREMPLOYMENT we where we.WEARER_ID = w.WEARER_ID and (we.DATEINACTIVE is null or we.DATEINACTIVE > ?))",
					plantProcess.getPlant().getID(), today);
		} catch (ServerArchipelException e) {
			// The plant process ID is added to the message only when a plant process was set.
			ExceptionHandlerServer.handleWithLogOnly(e, "Clean up of the wearers failed" + (plantProcess == null ? "" : " (plant process " + plantProcess.getID() + ")"));
		}
	}
}
