/*
 * Generates one direct invoice for a customer from the work orders in the parameters.
 * createInvoiceHeaderObject makes a header whose start and end are the invoice date, with type 4
 * and status "2", and it loads special charges and comments onto the customer.
 * doGenerateInvoiceLines has InvoiceLineSales build the lines and then records the parameter work
 * orders as processed. saveInvoiceHeaderAndLines attaches collected work-order lines to those
 * recorded orders, so it must run after line generation. It then creates and splits the invoice
 * and keeps the first result.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorSalesNoteEU extends AbstractCustomerInvoiceGenerator<Customer> {
	
	/**
	 * The first invoice returned by the last successful save; it stays unchanged when nothing is
	 * generated.
	 */
	private InvoiceHeader createdInvoice;
	
	public InvoiceHeader getCreatedInvoice() {
		return createdInvoice;
	}

	public void setCreatedInvoice(InvoiceHeader createdInvoice) {
		this.createdInvoice = createdInvoice;
	}

	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,
			ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		ArrayList<InvoiceHeader> generatedInvoices = null;
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// Without lines, the message is written to the error log and then thrown as
		// InvoiceGenerationException.
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			// The recorded work orders must carry their lines before the invoice is created.
			relinkWorkOrderLines();
			generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);
			for (Iterator<WorkOrder> it = parameters.getWorkOrders().iterator(); it.hasNext();) {
				WorkOrder wo = it.next();
				// Origin 6 is labelled a sales note and any other origin a credit note; one entry
				// is logged per work order, whatever the outcome.
				writeMessageLOG((wo.getOrigin() == 6 ? "Sales note: "
						: "Credit note: ") + wo.getWorkOrderNumber());				
			}		
			// Splitting can yield several invoices, but only the first is kept and returned.
			if (generatedInvoices != null  && !generatedInvoices.isEmpty()) {
				createdInvoice = generatedInvoices.get(0);
				return generatedInvoices.get(0);
			} else {
				// The customer is logged as "number;name;last invoice date" at level 3 and counted
				// as not invoiced, and null is returned.
				addToLog(getParentInvoiceGenerator().getLogNotInvoicedCustomers(),
						invoiceHeader.getCustomer().getNumber() + ";"
								+ invoiceHeader.getCustomer().getName() + ";"
								+ pdCustomer.getLastInvoiceDate(invoiceHeader
										.getCustomer().getID()), 3);
				getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
				return null;
			}
		} else {
			this.writeErrorLOG(res.getString("Customer") + " "
					+ invoiceHeader.getCustomer().getNumber() + ","
					+ res.getString("no_invoice_created") + ","
					+ res.getString("nothing_found_to"));
			throw new InvoiceGenerationException(res.getString("Customer") + " "
					+ invoiceHeader.getCustomer().getNumber() + ","
					+ res.getString("no_invoice_created") + ","
					+ res.getString("nothing_found_to"));
		}
	}

	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
		InvoiceLineSales lineSalesNotes = Main.getBean(InvoiceLineSales.class);
		lineSalesNotes.doGenerateDirectLinesEU(invoiceHeader);
		// Runs only after the lines exist, so the work orders are recorded as invoiced only once
		// lines were built.
		saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters,
			Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters,
				getInvoiceEntities().getDirectInvoiceFrequency());
		invoiceHeader.setEndDate(getGlobalParam().getInvoiceDate());
		invoiceHeader.setInvoiceType(4);
		invoiceHeader.setStartDate(getGlobalParam().getInvoiceDate());
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		// Splitting is switched off on the customer object.
		customer.setSplitInvoices(0);
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("2"));
		return invoiceHeader;
	}

	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate)
			throws ServerArchipelException {
		return true;
	}

	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		// Only cost centers, work-order lines and the given work orders are collected; any other
		// name yields null.
		List<?> linesToInvoiceForSalesCreditNotes;
		InvoiceParametersForCustomerDTO param = getParam();
		switch (name) {
		case COSTCENTERS:
			linesToInvoiceForSalesCreditNotes = pdCostCenter.getInfoCollection(param.getCustomer().getID());
			break;
		case WORKORDERSFORSALES:
			// The flag is true only when the emblems-on-sales-note setting equals 1.
			linesToInvoiceForSalesCreditNotes = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
					param.getInvoiceBU(), param.getCustomer(), param.getWorkOrders(),
					getSettingOrModule().getSettingEmblemsOnSalesNote() == 1);
			break;
		case SALES_CREDIT_NOTELINES:
			// A copy of the parameter work orders, or null when there are none.
			linesToInvoiceForSalesCreditNotes = param.getWorkOrders() == null ? null
					: new ArrayList<WorkOrder>(param.getWorkOrders());
			break;
		default:
			linesToInvoiceForSalesCreditNotes = null;
		}
		return linesToInvoiceForSalesCreditNotes;
	}

	/**
	 * Each collected line is appended to the matching work order, found by equals, in the
	 * processed list, and that order's line list is created if absent. Lines of orders not in that
	 * list are skipped, and nothing happens when either list is null. Example: lines A1 and A2 of
	 * order A and B1 of order B, with only A recorded, give A the lines A1 and A2.
	 */
	protected void relinkWorkOrderLines() throws ServerArchipelException {
		ArrayList salesAndCreditNotesLines = (ArrayList<?>) getInitialCollection(
				CustomerCollection.WORKORDERSFORSALES);
		ArrayList salesAndCreditNotesInvoiced = getInvoiceEntities().getProcessedInvoiceEntities()
				.getSalesAndCreditNotesInvoiced();
		if (salesAndCreditNotesInvoiced != null && salesAndCreditNotesLines != null) {
			Iterator	itLines = salesAndCreditNotesLines.iterator();
			while (itLines.hasNext()) {
				WorkOrderLine wol = (WorkOrderLine) itLines.next();
				int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
				if (idx >= 0) {
					WorkOrder wo = (WorkOrder) salesAndCreditNotesInvoiced.get(idx);
					if (wo.getAllWorkOrderLines() == null) {
						wo.setAllWorkOrderLines(new ArrayList());
					}					
					wo.getAllWorkOrderLines().add(wol);
				}
			}			
		}
	}
	
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException {
		ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities()
				.getProcessedInvoiceEntities();
		// The processed list must already exist, because the work orders are appended to it rather
		// than replacing it.
		ArrayList workOrders = (ArrayList<?>) getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
		if (workOrders != null) {
			processedInvoiceEntities.getSalesAndCreditNotesInvoiced().addAll(workOrders);
		}
	}

}
