/*
 * Reads swing stock quantities directly from the database rather than from collections of the
 * customer invoice generator, grouped per product and size. Each group with a positive quantity
 * and a customer price becomes a product line through the base class helpers.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Swing stock charges: the stock quantities that the status quo recorded for the customer (invoice business unit of the
 * run) and that are not invoiced yet, per product and size, at the customer's rent price (price type 2).
 */
@Service
@Scope("prototype")
public class InvoiceLineStockCharge extends AbstractInvoiceLineGenerator {

	public InvoiceLineStockCharge() {
		super(29, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Without an invoice business unit in the run parameters, the query has nothing to filter
		// on, so no lines are made.
		if (!isLineDefined() || custInvGen.getParam().getInvoiceBU() == null) {
			return;
		}
		// Rows already tied to an invoice header are left out. Quantities of several status quo
		// rows for the same product and size are summed into one row.
		for (Object[] row : DbUtils.queryRows("select S.PRODUCT_LINK_ID, S.SIZEDEFINITION_LINK_ID, sum(S.QUANTITY) from SQSTOCKCHARGE S"
				+ " join STATUSQUOHEADER H on H.STATUSQUOHEADER_ID = S.STATUSQUOHEADER_ID where S.CUSTOMER_LINK_ID = ? and H.INVOICEBUSINESSUNIT_ID = ?"
				+ " and S.INVOICEHEADER_ID is null group by S.PRODUCT_LINK_ID, S.SIZEDEFINITION_LINK_ID", invoiceHeader.getCustomer().getID(),
				custInvGen.getParam().getInvoiceBU().getID())) {
			long qty = DbUtils.asLong(row[2]);
			double price = getCustomerPrice(invoiceHeader, 2, DbUtils.asLong(row[0]), DbUtils.asLong(row[1]));
			// A group summing to zero or less, or one without a customer rent price, gives no
			// line. Product and size are passed as objects built from their IDs alone.
			if (qty > 0 && price != 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, new Product(DbUtils.asLong(row[0])), new SizeDefinition(DbUtils.asLong(row[1])), null,
						qty, price));
			}
		}
	}
}
