/*
 * Stores special orders, which are packing notes, and their invoice lines. After a line is
 * created, changed or removed, a shared helper asks InvoiceManualMaintenance to recompute the
 * special charges and minimum invoice amount lines for the line's invoice header. Status changes
 * and lookups go straight to the PACKINGNOTE table through SQL.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Special orders: packing notes of a customer with lines that are invoiced as they are entered.
 */
@Service
public class SpecialOrderMaintenance implements MethodObject, IABSInjectable {

	private PDInvoiceLine pdInvoiceLine;

	public PackingNote createSpecialOrderAndCommitChanges(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException {
		// Writes the packing note through the persistence delegate for PackingNote and returns the
		// same instance.
		obvatia.dal.PersistenceDelegate.getPersistenceDelegateByPO(PackingNote.class).create(packingNote);
		return packingNote;
	}

	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		obvatia.dal.PersistenceDelegate.getPersistenceDelegateByPO(PackingNote.class).store(packingNote);
	}

	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException {
		// The line is written first and maintained afterwards, so a failing create throws before
		// any charges are recomputed.
		pdInvoiceLine.create(invoiceLine);
		maintain(invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
		return invoiceLine;
	}

	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException {
		pdInvoiceLine.store(invoiceLine);
		maintain(invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException {
		pdInvoiceLine.remove(invoiceLine.getID());
		// After a delete, minimum-amount lines are never updated, only special charges may be;
		// maintain still reads the header from the removed line object.
		maintain(invoiceLine, false, updateSpecialCharges);
	}

	/** Sets the status of the packing note from the status code of packing notes ("PN"). */
	public void updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		// The status ID is looked up by the "PN" group, the given code and the session locale. It
		// is then written with a plain SQL update that bypasses the persistence delegate.
		long statusID = getBean(obvatia.bl.session.AppServerCache.class).getStatusID("PN", statusCode, ServerSessionMgr.getCurrentSession().getLocale());
		DbUtils.update("update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ?", statusID, packingNote.getID());
	}

	/** The special order of the customer for the delivery date and reference, or 0. */
	public long getSpecialOrderID(long customerID, Date deliveryDate, String referenceNumber) throws ServerArchipelException {
		// Converts the java.util.Date to java.sql.Date and passes null through. In SQL,
		// DELIVERYDATE = null never matches, so a null date yields the default 0.
		return DbUtils.queryLong(0, "select PACKINGNOTE_ID from PACKINGNOTE where CUSTOMER_ID = ? and DELIVERYDATE = ? and REFERENCENUMBER = ?", customerID,
				deliveryDate == null ? null : new java.sql.Date(deliveryDate.getTime()), referenceNumber);
	}

	private void maintain(InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		InvoiceManualMaintenance imm = getBean(InvoiceManualMaintenance.class);
		// Lines without an invoice header skip both updates, since the minimum-amount update works
		// on the header.
		if (invoiceLine.getInvoiceHeader() == null) {
			return;
		}
		if (updateSpecialCharges) {
			imm.updateSpecialChargesForInvoiceLine(invoiceLine, true, true, null, false);
		}
		if (updateForMinimumInvoiceAmount) {
			imm.updateMinimumInvoiceAmountLines(invoiceLine.getInvoiceHeader(), true, true, false, false, null);
		}
	}
}
