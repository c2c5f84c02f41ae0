/*
 * Computes the invoice's tax in two passes. First, attachTaxesToInvoiceLines gives every untaxed
 * line that is not a tax line a tax group, looked up through pdTaxGroup by product, country,
 * customer and line type. Then the extended lines are grouped per tax group ID in first-seen
 * order, and one tax line is added per group. getApplicableTaxGroup is also called from
 * InvoiceLineUtilityBean, so its product-only rule holds there as well.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Tax lines (invoice line type 18): gives the invoice lines their tax group and adds one tax line
 * per tax group, its amount the group's rate on the sum of its lines.
 */
@Service
@Scope("prototype")
public class InvoiceLineTaxes extends AbstractInvoiceLineGenerator {

	/**
	 * Data access for tax group lookups, used only by getApplicableTaxGroup.
	 */
	private PDTaxGroup pdTaxGroup;

	public InvoiceLineTaxes() {
		super(18, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceHeader.getInvoiceLines() == null) {
			return;
		}
		// Tax groups are attached first, so lines that had no tax group before are grouped below
		// as well.
		attachTaxesToInvoiceLines(custInvGen, invoiceHeader, invoiceEntities);
		Map<Long, List<InvoiceLine>> linesPerTaxGroup = new LinkedHashMap<>();
		Map<Long, TaxGroup> taxGroups = new LinkedHashMap<>();
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Only extended lines that have a tax group count. Existing tax lines are left out, so
			// tax is never charged on tax.
			if (line.isExtend() && line.getTaxGroup() != null && !isTaxLine(line)) {
				// The LinkedHashMap keeps the tax lines in the order their groups first appear on
				// the invoice.
				linesPerTaxGroup.computeIfAbsent(line.getTaxGroup().getID(), id -> new ArrayList<>()).add(line);
				// The first TaxGroup object seen for an ID stands for the whole group.
				taxGroups.putIfAbsent(line.getTaxGroup().getID(), line.getTaxGroup());
			}
		}
		for (Map.Entry<Long, List<InvoiceLine>> e : linesPerTaxGroup.entrySet()) {
			TaxGroup taxGroup = taxGroups.get(e.getKey());
			double taxable = 0;
			for (InvoiceLine line : e.getValue()) {
				taxable += line.getAmount();
			}
			InvoiceLineProduct taxLine = createLine(invoiceHeader, taxGroup.getCode(), taxGroup.getDescription(), 1,
					taxable * taxGroup.getTaxRate() / 100.0);
			taxLine.setTaxGroup(taxGroup);
			taxLine.setSubjectToMinimum(false);
			addLine(invoiceHeader, taxLine);
		}
	}

	/** Gives every line of the invoice without a tax group the one that applies to it. */
	public void attachTaxesToInvoiceLines(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			InvoiceEntities invoiceEntities) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		// Without a customer country there is nothing to look the tax group up by.
		if (invoiceHeader.getInvoiceLines() == null || customer == null || customer.getCountry() == null) {
			return;
		}
		// A non-taxable customer passes null, which makes each per-line call return without
		// setting a group.
		Country taxableCountry = customer.isTaxable() ? customer.getCountry() : null;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			if (line.getTaxGroup() == null && !isTaxLine(line)) {
				// hasVertexTax is always false here, so every call from this method takes the
				// lookup path.
				attachTaxesToASingleInvoiceLineUS(line, false, taxableCountry, customer.getCountry().getID());
			}
		}
	}

	/**
	 * Gives a product line of a taxable customer (taxable country set) its tax group; with the
	 * external tax service (hasVertexTax) the service sets the taxes instead.
	 */
	public void attachTaxesToASingleInvoiceLineUS(InvoiceLine line, boolean hasVertexTax, Country taxableCountry, long countryID)
			throws ServerArchipelException {
		// Only product lines that carry a product get a group; every other line is left unchanged.
		if (hasVertexTax || taxableCountry == null || !(line instanceof InvoiceLineProduct product) || product.getProduct() == null) {
			return;
		}
		InvoiceHeader ih = line.getInvoiceHeader();
		// A missing header or customer gives -1 as the customer ID, and a missing line type gives
		// 0. The lookup still runs with those values.
		long customerID = ih != null && ih.getCustomer() != null ? ih.getCustomer().getID() : -1L;
		int lineType = line.getInvoiceLineType() != null ? (int) line.getInvoiceLineType().getID() : 0;
		line.setTaxGroup(getApplicableTaxGroup(2, product.getProduct().getID(), countryID, customerID, lineType,
				ih != null ? ih.getInvoiceDate() : null));
	}

	/**
	 * The tax group of an object (2: a product; other objects have no tax definition) for the
	 * customer and invoice line type in the country; null when none is defined.
	 */
	public TaxGroup getApplicableTaxGroup(int objectType, long objectID, long countryID, long customerID, int invoiceLineType, Date date)
			throws ServerArchipelException {
		// Only object type 2 (a product) has a tax definition. The date argument is not read by
		// this lookup.
		if (objectType != 2) {
			return null;
		}
		return pdTaxGroup.getTaxGroupForProduct(objectID, countryID, customerID, invoiceLineType);
	}

	private static boolean isTaxLine(InvoiceLine line) {
		// 18 is the tax line type, the same type this generator passes to its base class.
		return line.getInvoiceLineType() != null && line.getInvoiceLineType().getID() == 18L;
	}
}
