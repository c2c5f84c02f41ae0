/*
 * Supplies the customer-specific steps of AbstractCustomerInvoiceGenerator for a single Customer.
 * createInvoiceHeaderObject stores the header in the shared invoiceHeader field, and line
 * generation, collect and saveInvoiceHeaderAndLines all read that field, so the header must be
 * built first. collect gives the line generators the product lists, delivery notes, miscellaneous
 * charges and cost centers of the customer. After saving, updateProcessedCustomerCollection marks
 * the delivery notes and charges as invoiced, except in simulation runs.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.rent.InvoiceLineRentBM6;
import obvatia.bl.invgen.line.rent.InvoiceLineRentDirectUS;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The invoice of one customer for a period: the rent of its product list, what its delivery notes
 * and miscellaneous charges hold that was not yet invoiced up to the end of the period (the cut-off date), with its
 * special charges, minimum and taxes. Used for periodical and for correction invoices.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorForCorrections extends AbstractCustomerInvoiceGenerator<Customer> {

	@Override
	protected void resetInvoiceEntities() {
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	/**
	 * Left empty, so this generator never creates a separate credit-loss header.
	 */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	/**
	 * Never rejects a customer; it only logs the number and name.
	 */
	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {
		writeMessageLOG("Customer " + customer.getNumber() + " " + customer.getName());
		return true;
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO param, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		// The result goes into the shared invoiceHeader field, which the later steps use instead
		// of this return value.
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, param, customer.getInvoiceFrequency());
		invoiceHeader.setSplitLevel(customer.getSplitInvoices());
		// The customer's special charges are loaded here, before any line generator runs on this
		// header.
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
		// A new header gets the status stored under key "1" in the status map.
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		return invoiceHeader;
	}

	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
		// Every generator works on the same header in this fixed order; special charge and minimum
		// lines depend on the parameters, and taxes always run last.
		Main.getBean(InvoiceLineRentDirectUS.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineRentBM6.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineWashGenerator.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineSales.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineMiscellaneous.class).doMainGenerateDirectLines(invoiceHeader);
		if (getParam().isCreateSpecialChargeLines()) {
			Main.getBean(InvoiceLineSpecialCharge.class).doMainGenerateDirectLines(invoiceHeader);
		}
		if (getParam().isCreateMinInvAmountLines()) {
			Main.getBean(InvoiceLineMinimum.class).doMainGenerateDirectLines(invoiceHeader);
		}
		Main.getBean(InvoiceLineTaxes.class).doMainGenerateDirectLines(invoiceHeader);
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		// Returns the header split into one or more invoices; in a simulation the flag is passed
		// on to the creator.
		ArrayList<InvoiceHeader> generated = Main.getBean(InvoiceHeaderAndLinesCreator.class).createAndSplitInvoice(this, parameters,
				invoiceHeader, isSimulation());
		// An empty result means nothing was invoiced: the customer is logged as "number;name;last
		// invoice date" at level 3, counted, and null is returned.
		if (generated.isEmpty()) {
			addToLog(getParentInvoiceGenerator().getLogNotInvoicedCustomers(), invoiceHeader.getCustomer().getNumber() + ";"
					+ invoiceHeader.getCustomer().getName() + ";" + pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()), 3);
			getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
			return null;
		}
		writeMessageLOG("\tInvoice created for customer " + invoiceHeader.getCustomer().getNumber());
		// Only the first of the split invoices is returned.
		return generated.get(0);
	}

	@Override
	protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
		Customer customer = getParam().getCustomer();
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		switch (name) {
		case PLPC:
			return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID(),
					getInvoiceEntities().isGenerateFromProcess());
		case DELIVERYNOTE:
			// Delivery notes given in the parameters are used instead of searching for them; in
			// both cases their lines to invoice are filled before they are returned.
			if (getParam().getDeliveryNotes() != null) {
				pdPackingNoteLine.fillLinesToInvoice(getParam().getDeliveryNotes());
				return getParam().getDeliveryNotes();
			}
			List<PackingNote> notes = Main.getBean(CustomerInvoiceUtillityBean.class).findDeliveryNotesToInvoice(this, invoiceHeader,
					getInvoiceEntities().getCustomerActivities());
			pdPackingNoteLine.fillLinesToInvoice(notes);
			return notes;
		case MISCLINES:
			// Open charges not yet invoiced up to the header's end date, for the header's invoice
			// business unit, or -1 when it has none; this needs invoiceHeader to exist already.
			return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), PDMiscellaneousCharge.STATUS_OPEN,
					invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, invoiceHeader.getEndDate(),
					getInvoiceEntities().isGenerateFromProcess());
		case COSTCENTERS:
			return pdCostCenter.getInfoCollection(customer.getID());
		// Any other collection name yields null.
		default:
			return null;
		}
	}

	/** Marks the delivery notes and miscellaneous charges that the invoice took in as invoiced. */
	@Override
	@SuppressWarnings("unchecked")
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processed)
			throws ServerArchipelException {
		// A simulation marks nothing as invoiced.
		if (isSimulation()) {
			return;
		}
		// The items collected for this invoice (none when a collection is null) are added to the
		// processed collections, and everything they hold is then marked against this header.
		processed.getProcessedDeliveryNotes().addAll((Collection<? extends PackingNote>) nonNull(getInitialCollection(CustomerCollection.DELIVERYNOTE)));
		processed.getMiscLines().addAll((Collection<? extends MiscellaneousCharge>) nonNull(getInitialCollection(CustomerCollection.MISCLINES)));
		pdPackingNote.setDeliveryNotesToInvoiced(processed.getProcessedDeliveryNotes(), invoiceHeader);
		pdMiscellaneousCharge.setLinesToInvoiced(processed.getMiscLines(), invoiceHeader);
	}

	/** A simulation run (e.g. the turnover forecast) saves and marks nothing. */
	private boolean isSimulation() {
		// Only periodical parameters with the simulation-job flag set count as a simulation; any
		// other parameter type is a real run.
		return getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO p && p.isSimulationJob();
	}

	private static Collection<?> nonNull(Collection<?> c) {
		// Returns an empty list, so addAll adds nothing when nothing was collected.
		return c != null ? c : List.of();
	}
}
