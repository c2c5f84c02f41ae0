/*
 * Charges garment insurance for customers who have it. For each product, size and finishing method
 * entry in the insurance line collection, the price helper looks up an insurance price for the
 * invoice date, and a product line for the entry's quantity is added.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Garment insurance: per product, size and finishing method of the customer's garments, their quantity (in circulation or
 * maximum inventory, by the insurance method) at the customer's insurance price (price type 9).
 */
@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurance extends AbstractInvoiceLineGenerator {

	public InvoiceLineGarmentInsurance() {
		super(6, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A garment insurance value of 0 means no insurance lines; InvoiceLineImageCare runs only
		// in that case.
		if (!isLineDefined() || invoiceHeader.getCustomer().getGarmentInsurance() == 0) {
			return;
		}
		List<?> lines = custInvGen.getInitialCollection(CustomerCollection.INSURANCELINES_PER_PSFM);
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			CustomerProdSizeFM psfm = (CustomerProdSizeFM) o;
			// The price depends on all three IDs, the invoice date and whether the image care
			// module is on.
			GenericPrice price = Main.getBean(PricesPDHelper.class).findInsurancePrice(invoiceHeader.getCustomer().getID(), psfm.getProduct().getID(),
					psfm.getSizeDefinition().getID(), psfm.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), settingsAndModules.isModuleImageCare());
			// A missing price, a price of 0 or a quantity of 0 or less leaves the entry off.
			if (price != null && price.getPrice() != 0 && psfm.getQuantity() > 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, psfm.getProduct(), psfm.getSizeDefinition(), psfm.getFinishingMethod(),
						psfm.getQuantity(), price.getPrice()));
			}
		}
	}
}
