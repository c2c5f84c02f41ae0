package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The status quo processes: a snapshot (STATUSQUOHEADER with its SQWEARERINVENTORY lines) of the
 * wearer inventories as they are today for a customer's lease invoicing (type 3), and the export of
 * the plant's invoices to Etra (type 4 marks what was exported); the scheduled status quo processes
 * are not available (runSQ).
 */
@Service
public class StatusQuoScheduledProcess {

	private static final int TYPE_LEASE = 3;
	private static final int TYPE_ETRA_EXPORT = 4;

	/**
	 * The status quo processes (1-7, 23, 24, 30, 36, 38, 39, 51, 71, 72, 88, 124, 165): the code shows neither which status quo
	 * (type and its SQ table) each process takes nor how the counts and variations of those tables are made, so the run ends with that error.
	 */
	public void runSQ(PlantProcess plantProcess) throws ServerArchipelException {
		String job = "The status quo of plant process " + plantProcess.getProcess().getID();
		throw new ServerArchipelException(job + " is not available in this build", job + " is not available in this build");
	}

	/** Takes the status quo of the customer's active wearer inventories, which the lease lines of the invoice are made from. */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException {
		snapshot(TYPE_LEASE, customerID);
	}

	/**
	 * Records the invoices of the plant's business units not exported to Etra yet as exported: per invoice business unit a status
	 * quo header of the export (that unit its invoice and process business unit) with their number.
	 */
	public void runExportInvoicesToEtra(PlantProcess plantProcess) throws ServerArchipelException {
		for (long buID : DbUtils.queryLongs("select distinct ih.INVOICEBUSINESSUNIT_ID from INVOICEHEADER ih, BUSINESSUNIT bu where bu.BUSINESSUNIT_ID = "
				+ "ih.INVOICEBUSINESSUNIT_ID and bu.PLANT_ID = ? and ih.ETRASTATUSQUOHEADER_ID is null order by 1", plantProcess.getPlant().getID())) {
			long headerID = header(TYPE_ETRA_EXPORT, buID);
			int count = DbUtils.update("update INVOICEHEADER set ETRASTATUSQUOHEADER_ID = ? where ETRASTATUSQUOHEADER_ID is null and INVOICEBUSINESSUNIT_ID = ?",
					headerID, buID);
			DbUtils.update("update STATUSQUOHEADER set TOTALQUANTITY = ? where STATUSQUOHEADER_ID = ?", count, headerID);
		}
	}

	private long header(int type, Long businessUnitID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select SEQ_STATUSQUOHEADER.nextval from DUAL");
		Calendar today = Calendar.getInstance();
		DbUtils.update("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, STATUSQUOTYPE, STATUSQUODATE, YEAR, MONTH, WEEK, PROCESSBUSINESSUNIT_ID, "
				+ "INVOICEBUSINESSUNIT_ID) values (?, ?, ?, ?, ?, ?, ?, ?)", id, type, new Date(), today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.WEEK_OF_YEAR), businessUnitID, businessUnitID);
		return id;
	}

	private void snapshot(int type, long customerID) throws ServerArchipelException {
		long headerID = header(type, null);
		for (Object[] row : DbUtils.queryRows("select wi.WEARERINVENTORY_ID, wi.WEAREREMPLOYMENT_ID, w.CUSTOMER_ID, wi.PRODUCT_ID, wi.SIZEDEFINITION_ID, "
				+ "wi.FINISHINGMETHOD_ID, wi.MAXINVENTORY, wi.CIRCINVENTORY, wi.CHANGESPERWEEK from WEARERINVENTORY wi, WEAREREMPLOYMENT we, WEARER w "
				+ "where we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID and w.WEARER_ID = we.WEARER_ID and (? = -1 or w.CUSTOMER_ID = ?) "
				+ "and (wi.DATEINACTIVE is null or wi.DATEINACTIVE > ?)", customerID, customerID, new Date())) {
			DbUtils.update("insert into SQWEARERINVENTORY (SQWEARERINVENTORY_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_LINK_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_LINK_ID, MAXINVENTORY, CIRCINVENTORY, CHANGESPERWEEK) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					DbUtils.queryLong(-1, "select SEQ_SQWEARERINVENTORY.nextval from DUAL"), headerID, row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8]);
		}
		DbUtils.update("update STATUSQUOHEADER set TOTALQUANTITY = (select count(*) from SQWEARERINVENTORY where STATUSQUOHEADER_ID = ?) where STATUSQUOHEADER_ID = ?",
				headerID, headerID);
	}
}
