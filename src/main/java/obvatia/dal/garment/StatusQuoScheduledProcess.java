/*
 * Every entry point of this service ends by throwing a ServerArchipelException, so a caller always
 * gets a failure and no data is read or written.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The status quo processes, which are not available: the code shows neither which status quo (type and its SQ table) each
 * process takes nor how the counts and variations of those tables are made, nor how the lease lines that the invoice reads
 * (SQLEASE) are made; the export of invoices to Etra is an exchange with an outside system that cannot be had here.
 */
@Service
public class StatusQuoScheduledProcess {

	/**
	 * The status quo processes (1-7, 23, 24, 30, 36, 38, 39, 51, 71, 72, 88, 124, 165): the code shows neither which status quo
	 * (type and its SQ table) each process takes nor how the counts and variations of those tables are made, so the run ends with that error.
	 */
	public void runSQ(PlantProcess plantProcess) throws ServerArchipelException {
		// The same text, which holds the plant process's process ID, is passed as both arguments
		// of the exception.
		String job = "The status quo of plant process " + plantProcess.getProcess().getID();
		throw new ServerArchipelException(job + " is not available in this build", job + " is not available in this build");
	}

	/**
	 * The status quo of the customer's leased items, which the lease lines of the invoice (SQLEASE) are read from: the code shows
	 * neither which items are leased nor how those lines are made, so it ends with that error.
	 */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException {
		// Only the customer ID goes into the text; nothing is queried for it.
		String job = "The status quo of the leased items of customer " + customerID;
		throw new ServerArchipelException(job + " is not available in this build", job + " is not available in this build");
	}

	/** The export of invoices to Etra (plant process 91): Etra is an outside system that cannot be had here, so no invoice is exported. */
	public void runExportInvoicesToEtra(PlantProcess plantProcess) throws ServerArchipelException {
		// The plant process argument is not read; the text is fixed.
		String job = "The export of invoices to Etra (an outside system)";
		throw new ServerArchipelException(job + " is not available in this build", job + " is not available in this build");
	}
}
