/*
 * Bills weight per weighing category of the customer. The entry method walks
 * WEIGHINGCATEGORYPERCUSTOMER and sums each category's net weight over the soil and/or clean
 * ticket line collections through netWeight. It then looks up a type 5 price for the category on
 * the invoice date. netWeight reads its collection from the customer invoice generator on every
 * call, so it runs once per category and flag.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Weighing lines: per weighing category of the customer, the net weight (gross less tare) of its soil ticket lines (when
 * it is weighed soiled) or clean ticket lines (when weighed clean) not invoiced yet, at its weight price (price type 5).
 */
@Service
@Scope("prototype")
public class InvoiceLineSoilClean_Weighing extends AbstractInvoiceLineGenerator {

	public InvoiceLineSoilClean_Weighing() {
		super(12, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		List<?> categories = custInvGen.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER);
		if (categories == null) {
			return;
		}
		for (Object o : categories) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) o;
			double weight = 0;
			// A category weighed both soiled and clean adds both sums: 40 net soiled plus 35 net
			// clean bills 75.
			if (wcpc.isWeightSoiled()) {
				weight += netWeight(CustomerCollection.SOILTICKETLINES, wcpc);
			}
			if (wcpc.isWeightClean()) {
				weight += netWeight(CustomerCollection.CLEANTICKETLINES, wcpc);
			}
			// The price lookup is skipped when the weight is exactly 0, so such a category never
			// reaches the price helper and gets no line.
			GenericPrice price = weight == 0 ? null : Main.getBean(PricesPDHelper.class).findPrice(5, wcpc, invoiceHeader.getInvoiceDate(), false);
			if (price != null && price.getPrice() != 0) {
				// The quantity is the summed weight, the category ID doubles as the code, and the
				// description is the fixed text "Weight".
				InvoiceLineProduct line = createLine(invoiceHeader, String.valueOf(wcpc.getWeighingCategory().getID()), "Weight", weight, price.getPrice());
				line.setWeighingCategory(wcpc.getWeighingCategory());
				line.setTaxGroup(wcpc.getTaxGroup());
				addLine(invoiceHeader, line);
			}
		}
	}

	private double netWeight(CustomerCollection name, WeighingCategoryPerCustomer wcpc) throws ServerArchipelException {
		double weight = 0;
		List<?> lines = custInvGen.getInitialCollection(name);
		for (Object o : lines == null ? List.of() : lines) {
			WeighingTicketLine line = (WeighingTicketLine) o;
			// Ticket lines without a category are ignored, and categories are matched by ID.
			if (line.getWeighingCategory() != null && line.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
				// Net weight is gross less tare for each ticket line: gross 52.5 with tare 2.5
				// adds 50.
				weight += line.getGrossWeight() - line.getTareWeight();
			}
		}
		return weight;
	}
}
