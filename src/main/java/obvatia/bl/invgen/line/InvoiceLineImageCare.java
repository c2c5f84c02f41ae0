/*
 * Charges image care for each product, size and finishing method entry of the insurance line
 * collection, reading the customer's price directly from the image care price table. It runs only
 * with the image care module on and for customers without garment insurance, which is the reverse
 * of the condition InvoiceLineGarmentInsurance checks.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Image care: per product, size and finishing method of the customer's garments, their quantity at the customer's image
 * care price. With garment insurance the image care is in the insurance price (InvoiceLineGarmentInsurance), so no line.
 */
@Service
@Scope("prototype")
public class InvoiceLineImageCare extends AbstractInvoiceLineGenerator {

	public InvoiceLineImageCare() {
		super(10, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || !settingsAndModules.isModuleImageCare() || invoiceHeader.getCustomer().getGarmentInsurance() != 0) {
			return;
		}
		List<?> lines = custInvGen.getInitialCollection(CustomerCollection.INSURANCELINES_PER_PSFM);
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			CustomerProdSizeFM psfm = (CustomerProdSizeFM) o;
			// Rows for the exact size or for no size that started by the invoice date are ordered
			// by size and then by newest start date, and the first row wins. The finishing method
			// plays no part in this lookup.
			List<Object[]> price = DbUtils.queryRows("select PRICE from CUSTOMERIMAGECAREPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ?"
					+ " and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and STARTDATE <= ? order by SIZEDEFINITION_ID, STARTDATE desc",
					invoiceHeader.getCustomer().getID(), psfm.getProduct().getID(), psfm.getSizeDefinition().getID(), invoiceHeader.getInvoiceDate());
			// An entry with no price row, a price of 0 or no quantity gets no line.
			if (!price.isEmpty() && DbUtils.asDouble(price.get(0)[0]) != 0 && psfm.getQuantity() > 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, psfm.getProduct(), psfm.getSizeDefinition(), psfm.getFinishingMethod(),
						psfm.getQuantity(), DbUtils.asDouble(price.get(0)[0])));
			}
		}
	}
}
