/*
 * Exports the plant's printed invoices one at a time through the export client and tallies the
 * results in the scheduled process log. Invoices are picked when PRINTDATE is set and the export
 * type is not already 2, in invoice number order. Each accepted invoice is marked at once, so a
 * rerun skips it while refused ones are tried again.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import external.itella.ItellaClient;

import org.springframework.stereotype.Service;

/**
 * Sends the plant's finalized invoices that are not yet exported to Itella (export type 2) to the
 * Itella service (a stand-in under stubs/); an accepted invoice gets export type 2.
 */
@Service
public class ProcessExportToItella {

	/**
	 * Written to EXPORTTYPE on success and used in the query to exclude invoices already exported.
	 */
	static final int EXPORTTYPE_ITELLA = 2;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			ItellaClient client = new ItellaClient();
			int exported = 0;
			int refused = 0;
			for (Object[] row : DbUtils.queryRows("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, C.CUSTOMERNUMBER from INVOICEHEADER IH"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID left join CUSTOMER C on C.CUSTOMER_ID = IH.DEBTOR_ID"
					+ " where BU.PLANT_ID = ? and IH.PRINTDATE is not null and (IH.EXPORTTYPE is null or IH.EXPORTTYPE <> ?) order by IH.INVOICENUMBER",
					plantProcess.getPlant().getID(), EXPORTTYPE_ITELLA)) {
				// The client gets the invoice number and the debtor's customer number as text. An
				// invoice without a debtor (left join) sends an empty string.
				if (client.sendInvoice(DbUtils.asLong(row[1]), row[2] == null ? "" : String.valueOf(DbUtils.asLong(row[2])))) {
					DbUtils.update("update INVOICEHEADER set EXPORTTYPE = ? where INVOICEHEADER_ID = ?", EXPORTTYPE_ITELLA, DbUtils.asLong(row[0]));
					exported++;
				} else {
					refused++;
				}
			}
			log.addMessageLinePlusNewLine("Invoices exported to Itella: " + exported + ", not accepted: " + refused);
		} finally {
			runner.endLog(log);
		}
	}
}
