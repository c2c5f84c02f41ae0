/*
 * Groups, for one customer and one invoice line type, the tax definition and the turnover groups,
 * so both can be handled as one object.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;

/**
 * The tax and the turnover groups of one invoice line type for a customer, stored together.
 */
public class CustomerInvLineTypeTaxTurnoverDef extends PersistentObject {

	private Customer customer;
	private InvoiceLineType invLineType;
	private CustomerInvLineTypeTaxDef tax;
	/**
	 * A raw List, so any element type is accepted and readers must cast each element.
	 */
	private List turnovergroups;

	public CustomerInvLineTypeTaxTurnoverDef() {
	}

	public CustomerInvLineTypeTaxTurnoverDef(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public InvoiceLineType getInvLineType() {
		return invLineType;
	}

	public void setInvLineType(InvoiceLineType invLineType) {
		this.invLineType = invLineType;
	}

	public CustomerInvLineTypeTaxDef getTax() {
		return tax;
	}

	public void setTax(CustomerInvLineTypeTaxDef tax) {
		this.tax = tax;
	}

	public List getTurnovergroups() {
		return turnovergroups;
	}

	/**
	 * Stores the given list itself, so later changes made by the caller show here; null is
	 * accepted.
	 */
	public void setTurnovergroups(List turnovergroups) {
		this.turnovergroups = turnovergroups;
	}

}
