/*
 * Assigns a turnover group to one invoice line, trying sources in a fixed order and stopping at
 * the first hit. It then sets the group on the line and may persist it. All inputs come through
 * the DTO, and the service keeps no state between calls.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Finds the turnover group of an invoice line: the customer's own one for the line type when the customer
 * has such groups, else the group of the line's sub type (repair, service costs, budget, emblem, loss) or
 * of its line type. A line that must have one and gets none is an error.
 */
@Service
public class TurnoverGroupForInvoiceLineProcessing implements MethodObject, IABSInjectable {

	private PDTurnoverGroup pdTurnoverGroup;

	public void updateTurnoverGroupForInvoiceLine(TurnoverGroupForInvoiceLineProcessingDTO data) throws ServerArchipelException {
		InvoiceLine il = data.getInvoiceline();
		TurnoverGroup tg = null;
		if (data.isShouldDetermineTurnoverGroupOnCustomerLevel() && data.getCustomer() != null) {
			// Runs only when asked and a customer is given. Any non-positive ID counts as no row,
			// and a hit becomes a TurnoverGroup that carries just that ID.
			long id = DbUtils.queryLong(0, "select TURNOVERGROUP_ID from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?",
					data.getCustomer().getID(), il.getInvoiceLineType().getID());
			tg = id > 0 ? new TurnoverGroup(id) : null;
		}
		if (tg == null) {
			tg = bySubtype(data, il);
		}
		// A line without a line type throws NullPointerException here, or earlier in the customer
		// query.
		int type = il.getInvoiceLineType().getType();
		if (tg == null && data.getTurnoverGroupsPerLineTypes() != null) {
			tg = data.getTurnoverGroupsPerLineTypes().get(type);
		}
		// The bounds check makes type 5 against an array of length 4 give null rather than an
		// exception.
		if (tg == null && data.getTurnoverGroups() != null && type >= 0 && type < data.getTurnoverGroups().length) {
			tg = data.getTurnoverGroups()[type];
		}
		if (tg == null) {
			if (data.isTurnoverGroupObligated()) {
				throw new ServerArchipelException("No turnover group for invoice line " + il.getLineNumber() + " (" + il.getCode() + ")");
			}
			// When a group is not obligated, the line keeps whatever group it already had.
			return;
		}
		il.setTurnoverGroup(tg);
		// Lines with ID 0 are not saved yet, so they get the group only in memory.
		if (data.isUpdateInvoiceLine() && il.getID() > 0) {
			DbUtils.update("update INVOICELINE set TURNOVERGROUP_ID = ? where INVOICELINE_ID = ?", tg.getID(), il.getID());
		}
	}

	/** The group that the line's sub type has in the map of its kind of line, or null. */
	private TurnoverGroup bySubtype(TurnoverGroupForInvoiceLineProcessingDTO data, InvoiceLine il) {
		long subtype = il.getInvoiceLineSubType();
		// The first non-null array among repair, service costs and budget is used on its own. For
		// example, sub type 5 against an array of length 3 gives null, and the emblem and loss
		// maps are not tried.
		TurnoverGroup[] perSubtype = data.getTurnoverGroupsPerSubtypesRepair() != null ? data.getTurnoverGroupsPerSubtypesRepair()
				: data.getTurnoverGroupsPerSubtypesServiceCosts() != null ? data.getTurnoverGroupsPerSubtypesServiceCosts()
				: data.getTurnoverGroupsPerSubtypesBudget();
		if (perSubtype != null) {
			return subtype >= 0 && subtype < perSubtype.length ? perSubtype[(int) subtype] : null;
		}
		if (data.getTurnoverGroupsPerSubtypesEmblem() != null) {
			return data.getTurnoverGroupsPerSubtypesEmblem().get(subtype);
		}
		if (data.getTurnoverGroupsPerSubtypesLoss() != null) {
			Object tg = data.getTurnoverGroupsPerSubtypesLoss().get(subtype);
			return tg instanceof TurnoverGroup ? (TurnoverGroup) tg : null;
		}
		return null;
	}
}
