/*
 * For each product list line, charges the linen bought out under it. Every row of the buyout
 * collection is matched to that line through its rental quantity adjustment, and a nonzero
 * quantity becomes a line at the line's replacement price.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Merchandise buyout of linen: the quantity of each buyout (its rental quantity adjustment) of the product list line, at the
 * line's replacement price (price type 3).
 */
@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_NonGarments extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineMerchandiseBuyoutCharge_NonGarments() {
		super(38, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Merchandise Buyout Charge Non Garments";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<?> rows = custInvGen.getInitialCollection(CustomerCollection.MBYO_NONGARMENTS);
		double replacementPrice = plpc.getCurrentPriceValue(3);
		// An absent collection or a replacement price of 0 ends the call before any query runs.
		if (rows == null || replacementPrice == 0) {
			return;
		}
		for (Object o : rows) {
			Object[] row = (Object[]) o;
			// The adjustment's distribution point ID comes from whichever of its two columns is
			// set. The join to this product list line means buyouts of other lines return no row.
			List<Object[]> rqa = DbUtils.queryRows("select RQA.QUANTITY from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD"
					+ " where RQA.RENTALQTYADJUSTMENT_ID = ? and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = coalesce(RQA.PRODUCTLISTPERDISTRIBPOINT_ID,"
					+ " RQA.PRODUCTLISTPERDISTRIBUTIONPOINT_ID) and PLPD.PRODUCTLISTPERCUSTOMER_ID = ?", DbUtils.asLong(row[1]), plpc.getID());
			// No row or a null quantity counts as 0 and skips the row; a quantity of 4 at a
			// replacement price of 12.5 gives one line of 4 at 12.5.
			double qty = rqa.isEmpty() || rqa.get(0)[0] == null ? 0 : ((Number) rqa.get(0)[0]).doubleValue();
			if (qty != 0) {
				InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), qty, replacementPrice);
				line.setProduct(plpc.getProduct());
				line.setSizeDefinition(plpc.getSizeDefinition());
				line.setFinishingMethod(plpc.getFinishingMethod());
				line.setTaxGroup(taxGroup);
				addLine(invoiceHeader, line);
				// The row is marked processed only when it produced a line.
				invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO().add(row);
			}
		}
	}
}
