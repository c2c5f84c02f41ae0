/*
 * Fills a new invoice header from the customer and the run's global parameters, then persists
 * headers with their lines. A generator first calls createInvoiceHeaderObject, adds lines to the
 * empty list it gets back, and then calls createInvoiceUS or createCreditInvoiceRouteControlUS,
 * both of which go through save. Save sets the totals before the header is created, and creates
 * each line after it so the lines can point at the header's ID. createCreditInvoiceHeader writes
 * only the header and leaves the lines to the caller.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds invoice headers for the customer invoice generators and saves them with their lines.
 */
@Service
@Scope("prototype")
public class InvoiceHeaderCreator {

	/**
	 * Used to create the header rows in save and createCreditInvoiceHeader; its ID is returned and
	 * set back on the header.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	/**
	 * Used only in save, once per line, after the header exists.
	 */
	private PDInvoiceLine pdInvoiceLine;

	/**
	 * A new header for the customer: its debtor, addresses and currency, the run's invoice date
	 * and business unit, the parameters' period (without a start when only its end is given: all not invoiced up to
	 * it; the invoice date when neither is given) and invoice type, no number yet (-999) and no lines.
	 */
	public InvoiceHeader createInvoiceHeaderObject(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer,
			InvoiceParametersForCustomerDTO param, InvoiceFrequency invoiceFrequency) {
		// A null frequency becomes ID 0, which the overload treats as no frequency, so the
		// header's frequency stays unset.
		return createInvoiceHeaderObject(custInvGen, customer, param, invoiceFrequency == null ? 0 : invoiceFrequency.getID());
	}

	/**
	 * Reads the invoice date from the running generator's global parameters, so custInvGen must
	 * have them set; customer and param must be non-null.
	 */
	public InvoiceHeader createInvoiceHeaderObject(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer,
			InvoiceParametersForCustomerDTO param, long invoiceFrequencyID) {
		InvoiceHeader ih = new InvoiceHeader();
		Date invoiceDate = custInvGen.getGlobalParam().getInvoiceDate();
		ih.setCustomer(customer);
		ih.setDebtor(customer.getDebtor());
		ih.setAddress(customer.getInvoiceAddress());
		ih.setDeliveryAddress(customer.getVisitAddress());
		ih.setCurrency(customer.getCurrency());
		ih.setInvoiceDate(invoiceDate);
		// The start follows the parameters whenever either bound is given, even when that makes it
		// null. With start null and end 31 March, the start stays null (all not invoiced up to the
		// end). With both null, start and end are both the invoice date.
		ih.setStartDate(param.getStartDate() != null || param.getEndDate() != null ? param.getStartDate() : invoiceDate);
		ih.setEndDate(param.getEndDate() != null ? param.getEndDate() : invoiceDate);
		// A business unit in the customer's parameters takes precedence over the run-wide one.
		ih.setInvoiceBusinessUnit(param.getInvoiceBU() != null ? param.getInvoiceBU() : custInvGen.getGlobalParam().getInvoiceBU());
		// Zero or negative IDs leave the frequency unset instead of pointing at a nonexistent
		// record.
		if (invoiceFrequencyID > 0) {
			ih.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		}
		// An invoice type of 0 or below falls back to type 1.
		ih.setInvoiceType(param.getInvoiceType() > 0 ? param.getInvoiceType() : 1);
		// -999 marks the header as not yet numbered.
		ih.setInvoiceNumber(-999L);
		// Starts with an empty, mutable list so line generators can add to it directly.
		ih.setInvoiceLines(new ArrayList<>());
		return ih;
	}

	/** Saves the direct invoice with its lines; null when it has no lines. */
	public InvoiceHeader createInvoiceUS(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		// A null header, a null line list or an empty one is not saved, and the caller gets null
		// instead of a saved header.
		if (invoiceHeader == null || invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			return null;
		}
		return save(invoiceHeader);
	}

	/** Saves the loss credit invoice built from the main one; null when it has no lines. */
	public InvoiceHeader createCreditInvoiceRouteControlUS(InvoiceEntities invoiceEntities, InvoiceHeader creditInvoiceHeader,
			InvoiceParametersForCustomerDTO param, ProcessedCustomerCollections processed) throws ServerArchipelException {
		// Only the credit header and the entities are passed on; the parameters and processed
		// collections play no part in what is saved here.
		return createInvoiceUS(creditInvoiceHeader, invoiceEntities);
	}

	/** Totals the credit invoice and saves the header (its lines are saved by the caller). */
	public InvoiceHeader createCreditInvoiceHeader(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
		// The total must be set before create, because it is stored with the header row.
		creditInvoiceHeader.setTotalAmountExclVAT(totalExclVAT(creditInvoiceHeader));
		// The lines are not saved here, so the caller must save them after this returns, when the
		// header has its ID.
		creditInvoiceHeader.setID(pdInvoiceHeader.create(creditInvoiceHeader));
		return creditInvoiceHeader;
	}

	/** Totals the header, saves it and then each of its lines against it. */
	InvoiceHeader save(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Excludes tax lines, while the pre-billed and pay amounts below include them.
		invoiceHeader.setTotalAmountExclVAT(totalExclVAT(invoiceHeader));
		// the amount billed, tax lines included, is what is to be paid (finalization takes no invoice of amount zero)
		double total = invoiceHeader.getInvoiceLines().stream().filter(InvoiceLine::isExtend).mapToDouble(InvoiceLine::getAmount).sum();
		invoiceHeader.setPreBilledAmount(total);
		invoiceHeader.setPayThisAmount(total);
		// The header is created before the loop, because each line is linked to it and needs its
		// ID.
		invoiceHeader.setID(pdInvoiceHeader.create(invoiceHeader));
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Sets the back-reference on every line, even when a generator already set it, so all
			// lines point at this saved header.
			line.setInvoiceHeader(invoiceHeader);
			line.setID(pdInvoiceLine.create(line));
		}
		return invoiceHeader;
	}

	/** The sum of the extended lines' amounts, tax lines (type 18) left out. */
	static double totalExclVAT(InvoiceHeader invoiceHeader) {
		double total = 0;
		if (invoiceHeader.getInvoiceLines() != null) {
			for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
				// A line without a type counts as non-tax. Example: extended lines of 100 (type
				// 1), 21 (type 18) and 5 (no type) give 105, and an unextended line adds nothing.
				boolean tax = line.getInvoiceLineType() != null && line.getInvoiceLineType().getID() == 18L;
				if (line.isExtend() && !tax) {
					total += line.getAmount();
				}
			}
		}
		return total;
	}
}
