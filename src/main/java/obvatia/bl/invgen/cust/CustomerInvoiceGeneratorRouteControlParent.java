/*
 * Abstract base for generators that invoice route stops, with two helpers for subclasses.
 * getDeliveryNotes loads the customer's packing notes that are not yet invoiced for the route
 * control, business unit and invoice date, fills their lines, and prepares those lines against the
 * customer's product list. getDistinctDeliveryDates reduces such notes to their charged delivery
 * dates.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class CustomerInvoiceGeneratorRouteControlParent
		extends AbstractCustomerInvoiceGenerator<RouteStop> {

	protected List<?> getDeliveryNotes(InvoiceParametersForCustomerDTO param, Customer customer, Date invoiceDate,
			boolean isGenerateFromProcess) throws ServerArchipelException {
		RouteControl routeControl = param.getRouteControl();
		CustomerInvoiceUtillityBean utility = Main
				.getBean(CustomerInvoiceUtillityBean.class);
		// Every status in the packing-note status map is accepted.
		List<Status> allowedStatuses = new ArrayList<>(getInvoiceEntities().getStatusPackingNote().values());
		List<PackingNote> deliveryNotes = pdPackingNote.getNotInvoicedNotesAlsoFromOtherRC(customer.getID(),
				allowedStatuses, session.getCurrentBusinessUnit().getID(), routeControl.getID(), invoiceDate,
				false, false, true, false, isGenerateFromProcess);
		pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
		ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<>();
		// The product-list initial collection is copied into a new list, and addAll requires it to
		// be non-null.
		plpcLines.addAll((Collection<? extends ProductListPerCustomer>) getInitialCollection(CustomerCollection.PLPC));
		utility.prepareDeliveryNoteLines(this, plpcLines, deliveryNotes, false);
		return deliveryNotes;
	}

	/**
	 * Returns null, not an empty set, when the list is null or empty or when every note has a
	 * free-of-charge reason; elements must be PackingNote. Example: three charged notes on two
	 * dates plus one free note give a set of two dates.
	 */
	protected HashSet<Date> getDistinctDeliveryDates(ArrayList<?> deliveryNotes) {
		HashSet<Date> deliveryDates = null;
		if (deliveryNotes != null && deliveryNotes.size() >= 1) {
			Iterator<?> itDNotes = deliveryNotes.iterator();
			while (itDNotes.hasNext()) {
				PackingNote pn = (PackingNote) itDNotes.next();
				if (pn.getFreeOfChargeReason() == null) {
					if (deliveryDates == null) {
						deliveryDates = new HashSet<Date>();
					}
					deliveryDates.add(pn.getDeliveryDate());
				}
			}
		}
		return deliveryDates;
	}

}
