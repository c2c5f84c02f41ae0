/*
 * Reads and changes the service event charges of a rental quantity adjustment, and reopens the
 * charges that given invoices had charged. Each method issues one statement through DbUtils,
 * except the reset, which issues one per invoice.
 */
package obvatia.dal.customer.serviceevent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The service event charges (SERVICEEVENTCHARGE) of rental quantity adjustments: STATUS 0 open,
 * 1 charged on the invoice in INVOICEHEADER_ID.
 */
@Repository
public class PDServiceEventCharge {

	public static final int STATUS_OPEN = 0;
	public static final int STATUS_CHARGED = 1;

	/**
	 * Removes every charge of the adjustment, whatever its status, so charged ones go as well.
	 * existsServiceEventChargeWithStatusChargedForRQA tells beforehand whether any of them is
	 * charged.
	 */
	public void deleteServiceEventChargeForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException {
		DbUtils.update("delete from SERVICEEVENTCHARGE where RENTALQUANTITYADJUSTMENT_ID = ?", rentalQuantityAdjustmentID);
	}

	public boolean existsServiceEventChargeWithStatusChargedForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException {
		// The count falls back to 0 when the query yields no value, and 0 reads as false.
		return DbUtils.queryLong(0, "select count(*) from SERVICEEVENTCHARGE where RENTALQUANTITYADJUSTMENT_ID = ? and STATUS = ?",
				rentalQuantityAdjustmentID, STATUS_CHARGED) > 0;
	}

	/** Opens again the charges that the invoices charged, so that a next invoice charges them. */
	public void resetServiceEventCharges(List<InvoiceHeader> invoices) throws ServerArchipelException {
		if (invoices == null) {
			return;
		}
		for (InvoiceHeader ih : invoices) {
			// One update per invoice: its charges go back to open and lose the invoice link. An
			// empty list changes nothing.
			DbUtils.update("update SERVICEEVENTCHARGE set STATUS = ?, INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", STATUS_OPEN, ih.getID());
		}
	}
}
