/*
 * Saves a generated invoice, either whole or as one invoice per processing business unit. The
 * lines are grouped by unit in the order they first appear. The original header takes the first
 * group and copies of it take the rest. A simulation only fills in the total excluding VAT and
 * saves nothing.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Saves a generated invoice with its lines, split into one invoice per processing business unit
 * when the header's split level asks for it.
 */
@Service
@Scope("prototype")
public class InvoiceHeaderAndLinesCreator {

	/** The saved invoices (the first is the main one); empty when the header has no lines. */
	public ArrayList<InvoiceHeader> createAndSplitInvoice(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceParametersForCustomerDTO param,
			InvoiceHeader invoiceHeader, boolean simulation) throws ServerArchipelException {
		ArrayList<InvoiceHeader> created = new ArrayList<>();
		// A null or empty line list gives an empty result, which callers read as no invoice made.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			return created;
		}
		// A split level of 0 or less keeps all lines on one invoice.
		if (invoiceHeader.getSplitLevel() <= 0) {
			created.add(createInvoiceNoSplit(custInvGen, param, invoiceHeader, simulation));
			return created;
		}
		Map<Long, List<InvoiceLine>> linesPerBU = new LinkedHashMap<>();
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Lines without a processing business unit are grouped under -1.
			long bu = line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit().getID() : -1L;
			linesPerBU.computeIfAbsent(bu, k -> new ArrayList<>()).add(line);
		}
		boolean first = true;
		for (List<InvoiceLine> lines : linesPerBU.values()) {
			InvoiceHeader ih = first ? invoiceHeader : (InvoiceHeader) invoiceHeader.makeCopy();
			ih.setInvoiceLines(lines);
			created.add(createInvoiceNoSplit(custInvGen, param, ih, simulation));
			first = false;
		}
		return created;
	}

	/** Saves the header and its lines as one invoice; a simulation saves nothing. */
	public InvoiceHeader createInvoiceNoSplit(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceParametersForCustomerDTO param,
			InvoiceHeader invoiceHeader, boolean simulation) throws ServerArchipelException {
		if (simulation) {
			// The simulated header keeps its lines and gets only its total, and the unsaved header
			// itself is returned.
			invoiceHeader.setTotalAmountExclVAT(InvoiceHeaderCreator.totalExclVAT(invoiceHeader));
			return invoiceHeader;
		}
		return Main.getBean(InvoiceHeaderCreator.class).save(invoiceHeader);
	}
}
