/*
 * Builds a credit invoice that reverses the rent lines of an existing invoice header, which is
 * passed in as the processed object. validateCustomerAndLogInfo stores that header, and
 * createInvoiceHeaderObject depends on it: it turns a credit copy of the header into the new
 * header, reloads customer, debtor and addresses, and clears its lines. doGenerateInvoiceLines
 * then refills the lines from the original's rent product lines. Lines that have details are
 * rebuilt through InvoiceLineRentRqa, and lines without details are credit-copied directly.
 * saveInvoiceHeaderAndLines stores the result without splitting, and only when at least one line
 * exists.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.rent.InvoiceLineRentRqa;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorFromAdvanceInArrear extends AbstractCustomerInvoiceGenerator<InvoiceHeader> {

	/**
	 * Used by loadInvoiceHeaderInfo to load addresses and by getComment to load the customer's
	 * language.
	 */
	private PDAddress pdAddress;
	private PDLanguage pdLanguage;

	/**
	 * Set by validateCustomerAndLogInfo and read by createInvoiceHeaderObject,
	 * loadInvoiceHeaderInfo and getComment, so it must be set before the header is created;
	 * doGenerateInvoiceLines works on its own parameter instead.
	 */
	private InvoiceHeader originalInvoiceHeader;

	/**
	 * Left empty, so nothing about this credit is recorded in the processed customer collections.
	 */
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,
			ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// A header with no lines is not saved and null is returned; otherwise the entities are
		// flagged before the header is created as one invoice without splitting.
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			invoiceEntities.setFromInAdvToInArrear(true);
			return ihc.createInvoiceNoSplit(this, parameters, invoiceHeader, false);
		}
		return null;
	}

	@Override
	protected boolean validateCustomerAndLogInfo(InvoiceHeader po, Customer customer, Date invoiceDate)
			throws ServerArchipelException {
		// Every header is accepted; the only effect is remembering it for the later steps.
		originalInvoiceHeader = po;
		return true;
	}

	@Override
	protected void doGenerateInvoiceLines(InvoiceHeader po) throws ServerArchipelException {
		InvoiceHeader originalInvoiceHeader = po;
		List<InvoiceLine> invoiceLines = originalInvoiceHeader.getInvoiceLines();
		if (invoiceLines != null) {
			boolean otherBM = false;
			List<InvoiceLine> invoiceLinesOtherBM = new ArrayList<InvoiceLine>();
			for (Iterator<InvoiceLine> it = invoiceLines.iterator(); it.hasNext();) {
				InvoiceLine crtIl = it.next();
				// Only product lines of subtype 7 or 8 are carried over; every other line of the
				// original is left out of the credit.
				if (crtIl instanceof InvoiceLineProduct && (crtIl.getInvoiceLineSubType() == 7L
						|| crtIl.getInvoiceLineSubType() == 8L)) { // rent
					List oldInvoiceLineDetails = crtIl.getAllInvoiceLineDetails();
					// The details were read before this, and the original line object is now
					// pointed at the credit header.
					crtIl.setInvoiceHeader(invoiceHeader);
					if (oldInvoiceLineDetails != null && !oldInvoiceLineDetails.isEmpty()) {
						// Credit versions of the details, together with a product descriptor built
						// from the line, let InvoiceLineRentRqa create the new lines directly on
						// invoiceHeader.
						List allInvoiceLineDetails = InvoiceHeader
								.makeCreditInvoiceLineDetails(crtIl.getAllInvoiceLineDetails(), invoiceHeader);
						ProductListPerCustomer plpc = addPLPCInfo(crtIl);
						InvoiceLineRentRqa ilrentRQA = Main.getBean(InvoiceLineRentRqa.class);
						ilrentRQA.createInvoiceLines(invoiceHeader, plpc, allInvoiceLineDetails, null, false);
					} else {
						// Rent lines without details cannot go through the rent line builder, so
						// they are gathered for direct credit copies after the loop.
						otherBM = true;
						invoiceLinesOtherBM.add(crtIl);
					}
				}
			}
			// Example: two rent lines, one with details and one without, give one line built by
			// InvoiceLineRentRqa and one appended credit copy.
			if (otherBM) {
				getInvoiceEntities().setFromInAdvToInArrear(true);
				// This adds credit copies of only the detail-less lines to the header's line list.
				if (invoiceHeader.getInvoiceLines() == null) {
					invoiceHeader.setInvoiceLines(InvoiceHeader.makeCreditInvoiceLines(invoiceLinesOtherBM, true));
				} else {
					invoiceHeader.getInvoiceLines().addAll(InvoiceHeader.makeCreditInvoiceLines(invoiceLinesOtherBM, true));
				}
			}
		}

	}

	/**
	 * Builds a transient ProductListPerCustomer from the line's product, size, finishing, billing
	 * and soil count fields plus its code and description; the caller passes only
	 * InvoiceLineProduct lines, which the casts require.
	 */
	private ProductListPerCustomer addPLPCInfo(InvoiceLine crtIl) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setProduct(((InvoiceLineProduct) crtIl).getProduct());
		plpc.setSizeDefinition(((InvoiceLineProduct) crtIl).getSizeDefinition());
		plpc.setFinishingMethod(((InvoiceLineProduct) crtIl).getFinishingMethod());
		plpc.setCustomCode(crtIl.getCode());
		plpc.setCustomDescription(crtIl.getDescription());
		plpc.setBillingMethod(((InvoiceLineProduct) crtIl).getBillingMethod());
		plpc.setSoilCountMethod(((InvoiceLineProduct) crtIl).getSoilCountMethod());
		return plpc;
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer cu,
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		// copy header
		pdInvoiceHeader.load(originalInvoiceHeader);
		// The new header is a credit copy of the original and takes the status stored under key
		// "1" in the invoice status map.
		invoiceHeader = (InvoiceHeader) originalInvoiceHeader.makeCreditCopy(false);
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		loadInvoiceHeaderInfo();
		return invoiceHeader;
	}

	private void loadInvoiceHeaderInfo() throws ServerArchipelException {
		// The invoice number is read here before it is replaced with -999 further down.
		invoiceHeader.setInvoiceComments(getComment() + " " + invoiceHeader.getInvoiceNumber());

		// The original's customer supplies the visit and invoice addresses, while its debtor,
		// loaded separately, becomes the customer of the new header.
		Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
		// get customer info
		pdCustomer.loadInfo(customer);
		// get visit address
		pdAddress.loadInfo(customer.getVisitAddress());

		Customer cust = new Customer(originalInvoiceHeader.getDebtor().getID());
		pdCustomer.loadCustomerInfoForInvoice(cust);
		invoiceHeader.setCustomer(cust);
		// get invoice address
		Address invAddress = customer.getInvoiceAddress();
		// The invoice address comes from the customer and falls back to the debtor's; when both
		// are null, the header gets a null address.
		if (invAddress == null) {
			invAddress = cust.getInvoiceAddress();
		}
		if (invAddress != null) {
			pdAddress.loadInfo(invAddress);
		}
		invoiceHeader.setAddress(invAddress);
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		invoiceHeader.setDebtor(cust.getDebtor());
		invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setInvoiceLines(null); // set in doGenerateInvoiceLines()
	}

	/**
	 * Returns null for every collection name.
	 */
	@Override
	protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
		return null;
	}

	private String getComment() throws ServerArchipelException {
		String commInCustLang = null;
		// Without a customer or a customer language, no localized text is looked up.
		Language lang = (originalInvoiceHeader.getCustomer() == null
				|| originalInvoiceHeader.getCustomer().getLanguage() == null) ? null
				: new Language(originalInvoiceHeader.getCustomer().getLanguage().getID());
		if (lang != null) {
			pdLanguage.loadInfo(lang);
			// The code must have at least five characters: characters one and two give the
			// language and four and five the country, so "nl-BE" gives Locale("nl", "BE").
			String langCode = lang.getCode().substring(0, 2).toLowerCase();
			String country = lang.getCode().substring(3, 5).toUpperCase();
			ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res",
					new Locale(langCode, country));
			if (myResources != null) {
				commInCustLang = myResources.getString("txtCreditComment");
			}
		}
		// A missing or blank localized text falls back to the generator's default bundle.
		if (commInCustLang == null || "".equals(commInCustLang.trim())) {
			commInCustLang = res.getString("txtCreditComment");
		}
		return commInCustLang;
	}

}
