package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Helpers of the line generators: tax groups and the amounts that special charges are taken on. */
@Service
@Scope("prototype")
public class InvoiceLineUtilityBean {

	/**
	 * The tax group of an object (2: a product) on lines of the invoice line type for a taxable customer, in the
	 * customer's country; null for a customer that is not taxable.
	 */
	public TaxGroup getTaxGroup(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceEntities invoiceEntities, Customer customer,
			int objectType, long objectID, int invoiceLineType) throws ServerArchipelException {
		if (!customer.isTaxable() || customer.getCountry() == null) {
			return null;
		}
		return Main.getBean(InvoiceLineTaxes.class).getApplicableTaxGroup(objectType, objectID, customer.getCountry().getID(), customer.getID(), invoiceLineType,
				custInvGen.getGlobalParam().getInvoiceDate());
	}

	/**
	 * Adds the line's amount to each special charge that is taken on the line's type (a charge
	 * without line types is taken on every line). With settlement, credit lines are left out.
	 */
	public void addSpecialChargesToInvLine(InvoiceLine line, List<SpecialCharge> specialCharges, Map<SpecialCharge, Double> amounts,
			boolean settlementActive) {
		if (specialCharges == null || amounts == null || (settlementActive && line.getAmount() < 0)) {
			return;
		}
		for (SpecialCharge sc : specialCharges) {
			if (appliesTo(sc, line.getInvoiceLineType())) {
				amounts.merge(sc, line.getAmount(), Double::sum);
			}
		}
	}

	private static boolean appliesTo(SpecialCharge sc, InvoiceLineType type) {
		if (!(sc instanceof CustomerSpecialCharge csc) || csc.getInvoiceLineTypes() == null || csc.getInvoiceLineTypes().isEmpty()) {
			return true;
		}
		return type != null && csc.getInvoiceLineTypes().stream().anyMatch(t -> t.getID() == type.getID());
	}
}
