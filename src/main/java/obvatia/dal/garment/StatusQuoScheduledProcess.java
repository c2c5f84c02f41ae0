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
 * wearer inventories as they are today, for the statistics (type 1), for a customer's lease
 * invoicing (type 3), and the export of the invoices to Etra (type 4 marks what was exported).
 */
@Service
public class StatusQuoScheduledProcess {

	private static final int TYPE_STATUS_QUO = 1;
	private static final int TYPE_LEASE = 3;
	private static final int TYPE_ETRA_EXPORT = 4;

	/** Takes the status quo of all active wearer inventories. */
	public void runSQ(PlantProcess plantProcess) throws ServerArchipelException {
		snapshot(TYPE_STATUS_QUO, -1);
	}

	/** Takes the status quo of the customer's active wearer inventories, which the lease lines of the invoice are made from. */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException {
		snapshot(TYPE_LEASE, customerID);
	}

	/** Records the invoices not exported to Etra yet as exported, in a status quo header of the export with their number. */
	public void runExportInvoicesToEtra(PlantProcess plantProcess) throws ServerArchipelException {
		long headerID = header(TYPE_ETRA_EXPORT);
		int count = DbUtils.update("update INVOICEHEADER set ETRASTATUSQUOHEADER_ID = ? where ETRASTATUSQUOHEADER_ID is null", headerID);
		DbUtils.update("update STATUSQUOHEADER set TOTALQUANTITY = ? where STATUSQUOHEADER_ID = ?", count, headerID);
	}

	private long header(int type) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select SEQ_STATUSQUOHEADER.nextval from DUAL");
		Calendar today = Calendar.getInstance();
		DbUtils.update("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, STATUSQUOTYPE, STATUSQUODATE, YEAR, MONTH, WEEK) values (?, ?, ?, ?, ?, ?)", id, type,
				new Date(), today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.WEEK_OF_YEAR));
		return id;
	}

	private void snapshot(int type, long customerID) throws ServerArchipelException {
		long headerID = header(type);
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
