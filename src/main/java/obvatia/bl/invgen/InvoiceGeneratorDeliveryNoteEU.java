/*
 * Invoices delivery notes through the correction customer generator. When the run asks for one
 * invoice for all, initializeFixedData first groups the input notes by customer in
 * notesPerCustomer. doGenerate then hands a customer's whole group over on that customer's first
 * note and returns an empty list for the others. Without that flag the map stays empty and each
 * note is invoiced alone.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorForCorrections;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Direct invoices of given delivery notes: one invoice per note, or, with "one invoice for all",
 * one per customer for all its notes, dated on the run's invoice date.
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorDeliveryNoteEU extends AbstractInvoiceGenerator<PackingNote> {

	protected PDPackingNote pdPackingNote;
	/** With one invoice for all: the notes of each customer, invoiced with the customer's first note. */
	private final Map<Long, List<PackingNote>> notesPerCustomer = new LinkedHashMap<>();

	@Override
	protected void initializeFixedData(List<PackingNote> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Emptied first so that a reused instance does not keep the groups of an earlier run.
		notesPerCustomer.clear();
		// The cast requires the run's parameters to be InvoiceParametersForDirectInvoiceEUDTO, and
		// any other type fails with ClassCastException.
		if (((InvoiceParametersForDirectInvoiceEUDTO) param).isOneInvoiceForAll()) {
			for (PackingNote pn : inputParams) {
				pdPackingNote.loadInfo(pn);
				// Insertion order is kept: notes A and B of customer 1 and note C of customer 2
				// give 1→[A, B] and 2→[C].
				notesPerCustomer.computeIfAbsent(pn.getCustomer().getID(), id -> new ArrayList<>()).add(pn);
			}
		}
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(PackingNote note) throws ServerArchipelException {
		List<InvoiceHeader> created = new ArrayList<>();
		pdPackingNote.loadInfo(note);
		List<PackingNote> notes;
		// An empty map means no grouping. The single note is wrapped in a modifiable ArrayList,
		// unlike the fixed list from List.of.
		if (notesPerCustomer.isEmpty()) {
			notes = new ArrayList<>(List.of(note));
		} else {
			// Removing the group hands it out once. In the example above, A takes [A, B], B finds
			// nothing and returns an empty list, and C takes [C].
			notes = notesPerCustomer.remove(note.getCustomer().getID());
			if (notes == null) {
				return created; // invoiced with an earlier note of the customer
			}
		}
		Customer customer = note.getCustomer();
		pdCustomer.loadInfo(customer);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		// The run's business unit wins, and without one the session's current business unit is
		// used.
		custParams.setInvoiceBU(invoiceParametersForGlobalUseDTO.getInvoiceBU() != null ? invoiceParametersForGlobalUseDTO.getInvoiceBU()
				: session.getCurrentBusinessUnit());
		custParams.setInvoiceType(4);
		custParams.setDeliveryNotes(notes);
		custParams.setCreateSpecialChargeLines(true);
		CustomerInvoiceGeneratorForCorrections cig = Main.getBean(CustomerInvoiceGeneratorForCorrections.class);
		// The customer generator gets its parent and the run's parameters before doGenerate, which
		// also receives this run's invoiceEntities.
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		InvoiceHeader ih = cig.doGenerate(customer, invoiceEntities, custParams);
		// A null header means no invoice was made for these notes, so the result stays empty.
		if (ih != null) {
			created.add(ih);
		}
		return created;
	}

	@Override
	protected List<?> collect(PackingNote po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(PackingNote obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(PackingNote obj) throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<PackingNote> inputParams) throws ServerArchipelException {
	}
}
